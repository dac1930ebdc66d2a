/*
 * Keeps a bullet's penetration and glass-passthrough damage multipliers in its persistent data and
 * combines them by product. After each store it tries to pass the product to TaCZ through a
 * reflectively found setShotDamageMultiplier(float). The method is looked up once and cached, even
 * when it is missing. If the method is absent or the call fails, a warning is logged once, and
 * getDamageWithStoredMultipliers gives the reduced damage instead.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.entity.EntityKineticBullet;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

final class TaczBulletDamageCompat {
    static final String PENETRATION_DAMAGE_MULTIPLIER_KEY = "tacz_tactical_breaching:penetration_damage_multiplier";
    static final String GLASS_PASSTHROUGH_MULTIPLIER_KEY = "tacz_tactical_breaching:glass_passthrough_multiplier";

    private static boolean lookupComplete;
    private static boolean unavailableLogged;
    private static Method setShotDamageMultiplierMethod;

    private TaczBulletDamageCompat() {
    }

    static float getStoredMultiplier(EntityKineticBullet bullet, String key) {
        CompoundTag data = bullet.getPersistentData();
        // A missing key reads as 1.0, which leaves damage unchanged.
        return data.contains(key) ? data.getFloat(key) : 1.0F;
    }

    static void storeMultiplierAndTryApply(EntityKineticBullet bullet, String key, float multiplier) {
        // Negative inputs are stored as 0. The value is written before the product is taken, so
        // the call includes it. For example, penetration 0.5 with glass 0.8 sends 0.4.
        bullet.getPersistentData().putFloat(key, Math.max(0.0F, multiplier));
        tryApplyShotDamageMultiplier(bullet, combinedStoredMultiplier(bullet));
    }

    static float getDamageWithStoredMultipliers(EntityKineticBullet bullet, Vec3 hitLocation) {
        return Math.max(0.0F, bullet.getDamage(hitLocation) * combinedStoredMultiplier(bullet));
    }

    private static float combinedStoredMultiplier(EntityKineticBullet bullet) {
        CompoundTag data = bullet.getPersistentData();
        float penetration = data.contains(PENETRATION_DAMAGE_MULTIPLIER_KEY)
                ? data.getFloat(PENETRATION_DAMAGE_MULTIPLIER_KEY)
                : 1.0F;
        float glass = data.contains(GLASS_PASSTHROUGH_MULTIPLIER_KEY)
                ? data.getFloat(GLASS_PASSTHROUGH_MULTIPLIER_KEY)
                : 1.0F;
        // The product is floored at 0 to match the stored values.
        return Math.max(0.0F, penetration * glass);
    }

    private static void tryApplyShotDamageMultiplier(EntityKineticBullet bullet, float multiplier) {
        Method method = findSetShotDamageMultiplierMethod();
        if (method == null) {
            logUnavailableOnce();
            return;
        }

        try {
            method.invoke(bullet, multiplier);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logUnavailableOnce();
            TaczTacticalBreaching.LOGGER.debug(
                    "Could not invoke TaCZ bullet damage multiplier API; using fallback damage reduction.",
                    exception);
        }
    }

    private static Method findSetShotDamageMultiplierMethod() {
        if (lookupComplete) {
            return setShotDamageMultiplierMethod;
        }

        // The flag is set before the lookup, so a missing method is not searched for again and
        // null is returned from the cache.
        lookupComplete = true;
        try {
            setShotDamageMultiplierMethod = EntityKineticBullet.class.getMethod("setShotDamageMultiplier", float.class);
        } catch (NoSuchMethodException exception) {
            setShotDamageMultiplierMethod = null;
        }
        return setShotDamageMultiplierMethod;
    }

    private static void logUnavailableOnce() {
        if (unavailableLogged) {
            return;
        }

        unavailableLogged = true;
        TaczTacticalBreaching.LOGGER.warn(
                "TaCZ EntityKineticBullet#setShotDamageMultiplier(float) is unavailable; using internal penetration damage fallback only.");
    }
}
