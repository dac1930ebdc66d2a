// Stand-in for the game: a ray to clip against a level's blocks, and what counts as a hit.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;

    /**
     * The fluid and entity arguments are dropped here, while the game's clip context keeps both.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.shape(state, level, pos);
    }

    /** Which shape of a block the ray hits. */
    public enum Block {
        COLLIDER;

        VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos) {
            return state.getCollisionShape(level, pos);
        }
    }

    /** Which fluids the ray hits (the stand-in has none). */
    public enum Fluid {
        NONE
    }
}
