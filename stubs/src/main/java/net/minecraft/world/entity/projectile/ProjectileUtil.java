// Stand-in for the game: finding the entity a projectile's path hits.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private static final double HIT_MARGIN = 0.3D;

    private ProjectileUtil() {
    }

    /**
     * The nearest entity in the area (other than the projectile, and passing the filter) whose box,
     * grown by a small margin, the segment from start to end crosses; null if none.
     */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB area, Predicate<Entity> filter) {
        Entity best = null;
        Vec3 bestHit = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : level.getEntities(projectile, area, filter)) {
            AABB box = entity.getBoundingBox().inflate(HIT_MARGIN);
            Optional<Vec3> hit = box.contains(start) ? Optional.of(start) : box.clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
                bestHit = hit.get();
            }
        }
        return best == null ? null : new EntityHitResult(best, bestHit);
    }
}
