// Stand-in for the game: tinted glass.
package net.minecraft.world.level.block;

public class TintedGlassBlock extends Block {
    public TintedGlassBlock(Properties properties) {
        super(properties);
    }
}
