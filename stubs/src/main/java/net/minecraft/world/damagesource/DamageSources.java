// Stand-in for the game: the level's factory of common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * Only three of the game's many source factories exist here.
 */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null);

    public DamageSource generic() {
        return generic;
    }

    public DamageSource thrown(Entity projectile, Entity thrower) {
        return new DamageSource("thrown", projectile, thrower);
    }

    public DamageSource explosion(Entity source, Entity cause) {
        return new DamageSource(cause != null && source != null ? "explosion.player" : "explosion", source, cause);
    }
}
