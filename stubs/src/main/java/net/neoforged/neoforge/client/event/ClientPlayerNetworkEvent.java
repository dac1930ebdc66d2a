// Stand-in for the loader: the client player's connection events.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves its server or world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        /**
         * The player is dropped here; NeoForge's event keeps it for getPlayer.
         */
        public LoggingOut(LocalPlayer player) {
        }
    }
}
