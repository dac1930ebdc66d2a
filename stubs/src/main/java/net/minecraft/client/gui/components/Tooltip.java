// Stand-in for the game: the text shown when hovering a widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** The tooltip's text (stand-in: the game splits it into lines for drawing). */
    public Component message() {
        return message;
    }
}
