// Stand-in for the game: which half of a two-block-high block (doors) a state is.
package net.minecraft.world.level.block.state.properties;

/**
 * No serialized names here, unlike the game's.
 */
public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
