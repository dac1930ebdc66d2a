// Stand-in for the game: a two-block-high door; removing one half removes the other.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    public DoorBlock(Properties properties) {
        super(properties, Map.of(HALF, DoubleBlockHalf.LOWER));
    }

    /**
     * The game's door drops its other half through neighbour shape updates; this stub sets that
     * half to air directly when one half is removed.
     */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (newState.is(this)) {
            return;
        }
        DoubleBlockHalf half = state.getValue(HALF);
        BlockPos otherPos = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState other = level.getBlockState(otherPos);
        if (other.is(this) && other.getValue(HALF) != half) {
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        }
    }
}
