// Stand-in for the game: the command argument naming one player (by name, @s, @p; @a and @e are refused for one player).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /**
     * This is the only factory here; the game also offers entity(), entities() and players().
     */
    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw BuiltInExceptions.at(reader, "Missing selector type");
            }
            char kind = reader.read();
            if ("spae".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw BuiltInExceptions.at(reader, "Unknown selector type '@" + kind + "'");
            }
            selector = new EntitySelector(kind);
        } else {
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            String name = reader.getString().substring(start, reader.getCursor());
            if (name.isEmpty() || name.length() > 16 || !name.chars().allMatch(c -> c == '_' || Character.isLetterOrDigit(c) && c < 128)) {
                reader.setCursor(start);
                throw BuiltInExceptions.at(reader, "Invalid name or UUID");
            }
            selector = new EntitySelector(name);
        }
        if (single && selector.getMaxResults() > 1) {
            reader.setCursor(start);
            throw BuiltInExceptions.at(reader, playersOnly
                    ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        if (playersOnly && selector.includesEntities() && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw BuiltInExceptions.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }
}
