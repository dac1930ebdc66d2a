// Stand-in for the game: a stained glass pane.
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends Block {
    /**
     * The game's constructor also takes a DyeColor.
     */
    public StainedGlassPaneBlock(Properties properties) {
        super(properties);
    }
}
