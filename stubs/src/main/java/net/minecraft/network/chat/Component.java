// Stand-in for the game: a piece of chat or interface text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text, without styling. */
    String getString();
}
