// Stand-in for the game: the player of this client, in the client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class LocalPlayer extends Player {
    /** The profile is the server player's, so both have the same UUID. */
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the menu here and the server player's (as the close packet would), and the screen. */
    @Override
    public void closeContainer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer serverPlayer = server == null ? null : server.getPlayerList().getPlayer(getUUID());
        if (serverPlayer != null && serverPlayer.containerMenu != serverPlayer.inventoryMenu
                && serverPlayer.containerMenu.containerId == containerMenu.containerId) {
            serverPlayer.closeContainer();
        }
        clientSideCloseContainer();
    }

    /** The server closed the menu: the screen closes and the menu goes back to the inventory. */
    public void clientSideCloseContainer() {
        Minecraft.getInstance().setScreen(null);
        doCloseContainer();
    }
}
