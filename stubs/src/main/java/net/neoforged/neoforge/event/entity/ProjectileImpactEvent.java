// Stand-in for the loader: posted when a projectile hits a block or an entity.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
    private final HitResult rayTraceResult;

    public ProjectileImpactEvent(Entity projectile, HitResult rayTraceResult) {
        super(projectile);
        this.rayTraceResult = rayTraceResult;
    }

    public Entity getProjectile() {
        return getEntity();
    }

    public HitResult getRayTraceResult() {
        return rayTraceResult;
    }
}
