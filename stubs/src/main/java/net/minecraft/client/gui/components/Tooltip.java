// Stand-in for the game: the text shown when hovering a widget; the stand-in host draws none.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        // The message is dropped, unlike the game's tooltip, which keeps it for display.
        return new Tooltip();
    }
}
