// Stand-in for the game: the integrated server, with its player list, its level and its commands.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private final Commands commands;
    private GameProfile singleplayerProfile;

    /**
     * Stand-in constructor: becomes the running server, makes an empty overworld and builds the
     * command tree (which posts the command registration event).
     */
    public MinecraftServer() {
        ServerLifecycleHooks.setCurrentServer(this);
        this.playerList = new PlayerList();
        this.overworld = new ServerLevel();
        this.commands = new Commands();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }
}
