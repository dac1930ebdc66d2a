// Stand-in for the game: how much detail a tooltip shows; the stand-in host has only the normal level.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {
    };
}
