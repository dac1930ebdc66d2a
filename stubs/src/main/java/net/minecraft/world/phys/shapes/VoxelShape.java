// Stand-in for the game: a block's shape as a set of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    /** No shape at all (air, light blocks, blocks without collision). */
    public static final VoxelShape EMPTY = new VoxelShape(List.of());
    /** A full cube. */
    public static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    private final List<AABB> boxes;

    private VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes in block-local coordinates. */
    public List<AABB> toAabbs() {
        return boxes;
    }

    /**
     * The hit of the segment on this shape placed at {@code pos}, or null. A segment that starts
     * inside the shape hits at once, facing back along the ray, with {@code inside} set.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 delta = to.subtract(from);
        if (isEmpty() || delta.lengthSqr() < 1.0E-7D) {
            return null;
        }
        // Nudges 1.0E-6 along the ray here, while the game steps 0.001 of the segment.
        Vec3 nudged = from.add(delta.normalize().scale(1.0E-6D));
        Vec3 local = nudged.subtract(new Vec3(pos.getX(), pos.getY(), pos.getZ()));
        for (AABB box : boxes) {
            if (box.contains(local)) {
                return new BlockHitResult(nudged, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }
}
