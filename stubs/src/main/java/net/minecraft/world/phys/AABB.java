// Stand-in for the game: an axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 corner1, Vec3 corner2) {
        this(corner1.x, corner1.y, corner1.z, corner2.x, corner2.y, corner2.z);
    }

    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    /** True when the boxes overlap with a positive volume (touching faces do not count). */
    public boolean intersects(AABB other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ && maxZ > other.minZ;
    }

    public boolean contains(Vec3 point) {
        return point.x >= minX && point.x < maxX && point.y >= minY && point.y < maxY && point.z >= minZ && point.z < maxZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
    }

    /**
     * Where the segment from {@code from} to {@code to} enters the box, or empty when it misses,
     * ends before reaching it, or starts inside it.
     */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        Entry entry = entry(from, to);
        return entry == null ? Optional.empty() : Optional.of(lerp(from, to, entry.fraction()));
    }

    /**
     * The nearest entry of the segment into any of the boxes (given relative to {@code pos}), as a
     * block hit at {@code pos}; null when the segment enters none of them.
     */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        Entry best = null;
        for (AABB box : boxes) {
            Entry entry = box.move(pos.getX(), pos.getY(), pos.getZ()).entry(from, to);
            if (entry != null && (best == null || entry.fraction() < best.fraction())) {
                best = entry;
            }
        }
        return best == null ? null : new BlockHitResult(lerp(from, to, best.fraction()), best.face(), pos, false);
    }

    private record Entry(double fraction, Direction face) {
    }

    /** Slab test: the fraction in (0, 1] where the segment enters through a face, and that face. */
    private Entry entry(Vec3 from, Vec3 to) {
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] start = {from.x, from.y, from.z};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        Direction[] positiveEntry = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        Direction face = null;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0D) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double near = ((delta[axis] > 0.0D ? min[axis] : max[axis]) - start[axis]) / delta[axis];
            double far = ((delta[axis] > 0.0D ? max[axis] : min[axis]) - start[axis]) / delta[axis];
            if (near > enter) {
                enter = near;
                face = delta[axis] > 0.0D ? positiveEntry[axis] : positiveEntry[axis].getOpposite();
            }
            exit = Math.min(exit, far);
        }
        if (face == null || enter <= 0.0D || enter > 1.0D || enter > exit) {
            return null;
        }
        return new Entry(enter, face);
    }

    private static Vec3 lerp(Vec3 from, Vec3 to, double fraction) {
        return new Vec3(from.x + (to.x - from.x) * fraction, from.y + (to.y - from.y) * fraction, from.z + (to.z - from.z) * fraction);
    }

    @Override
    public boolean equals(Object other) {
        // Compares with ==, so 0.0 matches -0.0 and NaN matches nothing, unlike the game's AABB,
        // which compares each bound with Double.compare.
        return other instanceof AABB box && box.minX == minX && box.minY == minY && box.minZ == minZ
                && box.maxX == maxX && box.maxY == maxY && box.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(minX);
        hash = 31 * hash + Double.hashCode(minY);
        hash = 31 * hash + Double.hashCode(minZ);
        hash = 31 * hash + Double.hashCode(maxX);
        hash = 31 * hash + Double.hashCode(maxY);
        return 31 * hash + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
