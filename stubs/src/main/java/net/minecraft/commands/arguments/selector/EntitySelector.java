// Stand-in for the game: a parsed entity selector (a player name, @s, @p, @a or @e) and its lookup.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String playerName;
    private final char kind;

    /** A selector for the online player of this name. */
    public EntitySelector(String playerName) {
        this.playerName = playerName;
        this.kind = 0;
    }

    /** A selector by its letter: 's' self, 'p' nearest player, 'a' all players, 'e' all entities. */
    public EntitySelector(char kind) {
        this.playerName = null;
        this.kind = kind;
    }

    public int getMaxResults() {
        return kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
    }

    public boolean includesEntities() {
        return kind == 'e' || kind == 's';
    }

    public boolean isSelfSelector() {
        return kind == 's';
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // Unlike the game, using a selector needs no permission level 2 here.
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw new CommandSyntaxException("No player was found");
        }
        return players.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        return switch (kind) {
            case 's' -> source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            case 'p' -> source.getLevel().players().stream()
                    .filter(player -> !player.isRemoved())
                    .min(Comparator.comparingDouble(player -> player.distanceToSqr(source.getPosition())))
                    .<List<ServerPlayer>>map(List::of)
                    .orElse(List.of());
            default -> new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        };
    }

    @Override
    public String toString() {
        return playerName != null ? playerName : "@" + kind;
    }
}
