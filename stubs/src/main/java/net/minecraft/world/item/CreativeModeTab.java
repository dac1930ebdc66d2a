// Stand-in for the game: a tab of the creative-mode item menu.
package net.minecraft.world.item;

public class CreativeModeTab {
    public CreativeModeTab() {
    }
}
