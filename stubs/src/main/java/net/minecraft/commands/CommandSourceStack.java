// Stand-in for the game: who runs a command, with what permission, where, and where its answers go.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    /** Stand-in-only: the success messages this source was sent, in order. */
    public final List<Component> successMessages = new ArrayList<>();
    /** Stand-in-only: the failure messages this source was sent, in order. */
    public final List<Component> failureMessages = new ArrayList<>();

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Entity entity;

    /** Stand-in constructor: the entity is null for the server console. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel, Entity entity) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Answers the source (a player also gets it in chat); with allowLogging the other operators
     * online are told as well, in grey.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        successMessages.add(text);
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(text);
        }
        // Unlike the game, the sendCommandFeedback game rule is not checked here, and the note is
        // grey but not italic.
        if (allowLogging && server != null) {
            String name = entity != null ? entity.getName().getString() : "Server";
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != entity && server.getPlayerList().isOp(other.getGameProfile())) {
                    other.sendSystemMessage(Component.literal("[" + name + ": " + text.getString() + "]").withStyle(ChatFormatting.GRAY));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        failureMessages.add(message);
        if (entity instanceof ServerPlayer player) {
            // The player gets the message unstyled here, while the game shows failures in red.
            player.sendSystemMessage(message);
        }
    }
}
