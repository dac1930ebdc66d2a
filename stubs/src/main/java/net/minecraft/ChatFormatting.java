// Stand-in for the game: the named text colours.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN(0x00AA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** The colour as 0xRRGGBB. */
    public Integer getColor() {
        return color;
    }
}
