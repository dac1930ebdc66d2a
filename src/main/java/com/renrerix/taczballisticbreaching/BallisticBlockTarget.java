/*
 * Resolves which position takes the damage when a shot hits a block, while keeping the actual hit
 * position alongside it. A hit on a door's upper half is redirected to the block below when that
 * block is the same door block, so both halves share one damage record; every other hit is damaged
 * where it lands. Both positions are stored immutable so a caller's mutable position can change
 * later without affecting the record.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

record BallisticBlockTarget(BlockPos damagePos, BlockState damageState, BlockPos hitPos, BlockState hitState) {
    static BallisticBlockTarget fromHit(Level level, BlockPos hitPos, BlockState hitState) {
        BlockPos damagePos = hitPos;
        BlockState damageState = hitState;

        if (hitState.getBlock() instanceof DoorBlock && hitState.hasProperty(DoorBlock.HALF)) {
            if (hitState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                BlockPos lowerPos = hitPos.below();
                BlockState lowerState = level.getBlockState(lowerPos);
                // If the block below is a different block, damage stays on the upper half that was
                // hit.
                if (lowerState.getBlock() == hitState.getBlock()) {
                    damagePos = lowerPos;
                    damageState = lowerState;
                }
            }
        }

        return new BallisticBlockTarget(damagePos.immutable(), damageState, hitPos.immutable(), hitState);
    }
}
