/*
 * Scales a bullet's damage each time it passes through glass, keeping the running multiplier in
 * the bullet's persistent data. Starting from 1.0, two passes with a configured 0.7 give 0.49, and
 * negative products clamp to 0.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.nbt.CompoundTag;

final class GlassPassthrough {
    private static final String MULTIPLIER_KEY = "tacz_tactical_breaching:glass_passthrough_multiplier";

    private GlassPassthrough() {
    }

    static void apply(EntityKineticBullet bullet) {
        CompoundTag data = bullet.getPersistentData();
        float current = data.contains(MULTIPLIER_KEY) ? data.getFloat(MULTIPLIER_KEY) : 1.0F;
        float updated = (float) Math.max(0.0, current * BallisticBlockConfig.GLASS_PASSTHROUGH_DAMAGE_MULTIPLIER.get());
        TaczBulletDamageCompat.storeMultiplierAndTryApply(bullet, MULTIPLIER_KEY, updated);
    }
}
