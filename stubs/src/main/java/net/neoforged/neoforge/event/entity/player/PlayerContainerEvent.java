// Stand-in for the loader: events about a player's open container menu.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public abstract class PlayerContainerEvent extends PlayerEvent {
    protected PlayerContainerEvent(Player player) {
        super(player);
    }

    /** Posted after a player opens a container menu. */
    public static class Open extends PlayerContainerEvent {
        public Open(Player player) {
            super(player);
        }
    }
}
