// Stand-in for the game: a trapdoor.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    /**
     * The game's constructor also takes a BlockSetType.
     */
    public TrapDoorBlock(Properties properties) {
        super(properties);
    }
}
