// Stand-in for the game: a stained glass block.
package net.minecraft.world.level.block;

public class StainedGlassBlock extends Block {
    /**
     * The game's constructor also takes a DyeColor.
     */
    public StainedGlassBlock(Properties properties) {
        super(properties);
    }
}
