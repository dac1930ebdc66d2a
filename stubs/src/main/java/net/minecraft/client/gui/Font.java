// Stand-in for the game: the text font, with fixed-width glyphs (6 GUI pixels a character).
package net.minecraft.client.gui;

public class Font {
    private static final int GLYPH_WIDTH = 6;

    public int width(String text) {
        return text.length() * GLYPH_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int characters = Math.max(0, Math.min(text.length(), maxWidth / GLYPH_WIDTH));
        return text.substring(0, characters);
    }
}
