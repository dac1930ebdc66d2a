/*
 * Scales a TaCZ kinetic bullet's damage against blocks and classifies the shot from its gun and
 * ammo ids. calculate starts from the bullet's own damage at the hit point, then multiplies in a
 * global config factor, per-gun and per-ammo factors (1.0 when an id is not listed), and a shotgun
 * factor when the hit is within the configured close range of the shooter. Most classification
 * checks match lowercase substrings in the id paths. The shotgun test first asks TaCZ's gun index
 * and falls back to a "12g" ammo path.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class BulletDamageCalculator {
    private BulletDamageCalculator() {
    }

    static double calculate(EntityKineticBullet bullet, Vec3 hitLocation) {
        // Negative damage is floored at zero, so every multiplier below works on a non-negative
        // base. Example: base 10, global 1.5, gun 2.0, ammo unlisted, close-range shotgun 1.2
        // gives 10 * 1.5 * 2.0 * 1.0 * 1.2 = 36.
        double damage = Math.max(bullet.getDamage(hitLocation), 0.0F);
        ResourceLocation gunId = bullet.getGunId();
        ResourceLocation ammoId = bullet.getAmmoId();
        damage *= BallisticBlockConfig.DAMAGE_MULTIPLIER.get();
        damage *= BallisticBlockRules.getConfiguredMultiplier(gunId,
                BallisticBlockConfig.GUN_DAMAGE_MULTIPLIERS.get(), 1.0D);
        damage *= BallisticBlockRules.getConfiguredMultiplier(ammoId,
                BallisticBlockConfig.AMMO_DAMAGE_MULTIPLIERS.get(), 1.0D);
        if (isShotgun(gunId, ammoId) && isCloseRange(bullet, hitLocation)) {
            damage *= BallisticBlockConfig.SHOTGUN_CLOSE_RANGE_MULTIPLIER.get();
        }
        return damage;
    }

    /**
     * Runs the same shotgun and close-range test that calculate applies, so callers can flag the
     * impact without computing damage.
     */
    static boolean isShotgunImpact(EntityKineticBullet bullet, Vec3 hitLocation) {
        return isShotgun(bullet.getGunId(), bullet.getAmmoId()) && isCloseRange(bullet, hitLocation);
    }

    static boolean isHighCaliber(EntityKineticBullet bullet) {
        ResourceLocation gunId = bullet.getGunId();
        ResourceLocation ammoId = bullet.getAmmoId();
        return containsAny(gunId, "50", "bmg", "127", "m107", "m95", "338", "lapua", "762", "7_62", "7.62", "308")
                || containsAny(ammoId, "50", "bmg", "127", "338", "lapua", "762", "7_62", "7.62", "308");
    }

    static boolean isArmorPiercing(EntityKineticBullet bullet) {
        return containsAny(bullet.getAmmoId(), "ap", "armor_piercing", "armour_piercing", "fmj", "steel_core")
                || containsAny(bullet.getGunId(), "ap", "anti_material", "m107", "m95");
    }

    static boolean isAutomaticWeapon(EntityKineticBullet bullet) {
        return containsAny(bullet.getGunId(), "smg", "lmg", "mg", "ak", "m4", "m16", "scar", "g36",
                "vector", "minigun", "auto");
    }

    private static boolean isShotgun(ResourceLocation gunId, ResourceLocation ammoId) {
        try {
            // An index counts as a shotgun by its declared type or by firing more than one
            // projectile per shot. A runtime error while reading it is logged at debug level, and
            // the ammo check is used instead.
            if (TimelessAPI.getCommonGunIndex(gunId).map(BulletDamageCalculator::isShotgunIndex).orElse(false)) {
                return true;
            }
        } catch (RuntimeException exception) {
            TaczTacticalBreaching.LOGGER.debug("Could not inspect TaCZ gun index {}", gunId, exception);
        }
        return ammoId != null && ammoId.getPath().toLowerCase(Locale.ROOT).contains("12g");
    }

    private static boolean isShotgunIndex(CommonGunIndex index) {
        return "shotgun".equalsIgnoreCase(index.getType()) || index.getBulletData().getBulletAmount() > 1;
    }

    private static boolean isCloseRange(EntityKineticBullet bullet, Vec3 hitLocation) {
        // With no owner there is no shot origin, so the close-range bonus does not apply. Distance
        // is taken from the owner's position at the time of the call.
        Entity owner = bullet.getOwner();
        if (owner == null) {
            return false;
        }
        double closeRange = BallisticBlockConfig.SHOTGUN_CLOSE_RANGE.get();
        return owner.position().distanceTo(hitLocation) <= closeRange;
    }

    private static boolean containsAny(ResourceLocation id, String... needles) {
        // A null id matches nothing. Matching is a plain substring test on the lowercased path
        // only, so the namespace is ignored.
        if (id == null) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (path.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
