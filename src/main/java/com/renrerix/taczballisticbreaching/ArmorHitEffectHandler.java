/*
 * Turns kinetic-bullet hits on armored living entities, and on entities whose type name suggests
 * an armored vehicle, into hit-effect packets. On living targets it may also cut the damage when
 * the shot is judged deflected. Living hits arrive through the damage event, where worn armor and
 * shields are profiled. Other entity hits arrive through the projectile impact event. Both paths
 * derive the same caliber flags, roll shouldDeflect and end in sendOnce, which uses the static
 * RECENT_HITS map to send at most one effect per bullet and target within a short tick window.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/** Adds lightweight feedback when entity/vehicle hits look armored or deflect bullets. */
public final class ArmorHitEffectHandler {
    /**
     * Game ticks in which a repeat hit by the same bullet on the same target sends no further
     * effect; cleanup keeps entries for twenty times this, 80 ticks.
     */
    private static final long DUPLICATE_WINDOW_TICKS = 4;
    /**
     * Last game time an effect was sent, keyed by bullet and target entity ids; both handlers
     * share it and every sendOnce call prunes it.
     */
    private static final java.util.Map<HitKey, Long> RECENT_HITS = new java.util.HashMap<>();

    private ArmorHitEffectHandler() {
    }

    /**
     * Acts only on the server with effects enabled, and only when the direct source is a kinetic
     * bullet and armorProfile reports the target armored. A helmet hit needs a worn helmet and an
     * impact point no lower than 0.35 below eye height.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!BallisticBlockConfig.ENABLE_ARMOR_HIT_EFFECTS.get() || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }

        Entity direct = event.getSource().getDirectEntity();
        if (!(direct instanceof EntityKineticBullet bullet)) {
            return;
        }

        LivingEntity target = event.getEntity();
        ArmorProfile armor = armorProfile(target);
        if (!armor.armored) {
            return;
        }

        Vec3 location = impactLocation(bullet, target);
        boolean highCaliber = BulletDamageCalculator.isHighCaliber(bullet);
        boolean armorPiercing = BulletDamageCalculator.isArmorPiercing(bullet);
        boolean weakCaliber = isWeakCaliber(bullet);
        boolean helmetHit = armor.helmet && location.y >= target.getEyeY() - 0.35;
        boolean deflected = shouldDeflect(level, bullet, highCaliber, armorPiercing, weakCaliber, helmetHit, false, armor.shield);

        // Deflection only scales damage: 10 damage becomes 1.8 when the profile has a shield, or
        // 3.8 otherwise. The effect is sent whether or not the shot deflects.
        if (deflected && BallisticBlockConfig.ENABLE_ARMOR_RICOCHET.get()) {
            float multiplier = armor.shield ? 0.18F : 0.38F;
            event.setNewDamage(event.getNewDamage() * multiplier);
        }

        sendOnce(level, bullet, target, location, highCaliber, armorPiercing, weakCaliber, helmetHit, false, deflected);
    }

    /**
     * Handles only entity hits on non-living entities whose type name looks like an armored
     * vehicle. Living targets are handled by the damage event instead. It never changes damage,
     * and it passes vehicleHit true with helmet and shield false.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!BallisticBlockConfig.ENABLE_ARMOR_HIT_EFFECTS.get()
                || !(event.getProjectile() instanceof EntityKineticBullet bullet)
                || !(bullet.level() instanceof ServerLevel level)) {
            return;
        }

        HitResult result = event.getRayTraceResult();
        if (!(result instanceof EntityHitResult entityHit) || entityHit.getEntity() instanceof LivingEntity) {
            return;
        }

        Entity target = entityHit.getEntity();
        if (!isArmoredVehicle(target)) {
            return;
        }

        Vec3 location = entityHit.getLocation();
        boolean highCaliber = BulletDamageCalculator.isHighCaliber(bullet);
        boolean armorPiercing = BulletDamageCalculator.isArmorPiercing(bullet);
        boolean weakCaliber = isWeakCaliber(bullet);
        boolean deflected = shouldDeflect(level, bullet, highCaliber, armorPiercing, weakCaliber, false, true, false);
        sendOnce(level, bullet, target, location, highCaliber, armorPiercing, weakCaliber, false, true, deflected);
    }

    /**
     * Pruning runs first. A pair last sent at tick 100 is then dropped again at tick 104, while
     * tick 105 goes through and overwrites the stored time.
     */
    private static void sendOnce(
            ServerLevel level,
            EntityKineticBullet bullet,
            Entity target,
            Vec3 location,
            boolean highCaliber,
            boolean armorPiercing,
            boolean weakCaliber,
            boolean helmetHit,
            boolean vehicleHit,
            boolean deflected
    ) {
        long now = level.getGameTime();
        cleanup(now);
        HitKey key = new HitKey(bullet.getId(), target.getId());
        Long previous = RECENT_HITS.get(key);
        if (previous != null && now - previous <= DUPLICATE_WINDOW_TICKS) {
            return;
        }

        RECENT_HITS.put(key, now);
        // The normal is the reversed bullet velocity; a nearly stopped bullet (squared speed under
        // 0.001) falls back to the vector from the impact point to the target's position.
        Vec3 normal = bullet.getDeltaMovement().lengthSqr() < 0.001
                ? target.position().subtract(location)
                : bullet.getDeltaMovement().scale(-1.0);
        ArmorHitFxNetwork.send(level, target, location, normal, highCaliber, armorPiercing, weakCaliber, helmetHit, vehicleHit, deflected);
    }

    /**
     * Any non-empty armor slot makes the target armored, but helmet needs an ArmorItem for the
     * HEAD slot, so other worn head items count as armor but not as a helmet. Shield is set
     * whenever a shield is the use item or in either hand, blocking or not. Only blocking with a
     * shield can make an otherwise bare target armored.
     */
    private static ArmorProfile armorProfile(LivingEntity target) {
        boolean armored = false;
        boolean helmet = false;

        for (ItemStack stack : target.getArmorSlots()) {
            if (stack.isEmpty()) {
                continue;
            }

            armored = true;
            if (stack.getItem() instanceof ArmorItem armorItem && armorItem.getEquipmentSlot() == EquipmentSlot.HEAD) {
                helmet = true;
            }
        }

        boolean shield = isShield(target.getUseItem()) || isShield(target.getMainHandItem()) || isShield(target.getOffhandItem());
        if (target.isBlocking() && shield) {
            armored = true;
        }

        if (isArmoredVehicle(target)) {
            armored = true;
        }

        return new ArmorProfile(armored, helmet, shield);
    }

    private static boolean isShield(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.SHIELD);
    }

    /**
     * Matches the lower-cased entity type registry path against fixed substrings, so any path
     * containing "tank" matches; a missing key gives an empty path, which matches none.
     */
    private static boolean isArmoredVehicle(Entity target) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        return containsAny(path, "armored", "armoured", "armor", "armour", "tank", "apc", "ifv", "vehicle", "turret", "mech", "drone");
    }

    /**
     * Uses the bullet position, raised by 12% of the target height, when its squared distance to
     * the target's feet is within the larger of 4 and width² + height². For a 0.6 by 1.8 target
     * that bound is 4, or 2 blocks. Farther bullets fall back to a point a quarter of the height
     * below the eyes.
     */
    private static Vec3 impactLocation(EntityKineticBullet bullet, LivingEntity target) {
        Vec3 bulletPos = bullet.position();
        if (bulletPos.distanceToSqr(target.position()) <= Math.max(4.0, target.getBbWidth() * target.getBbWidth() + target.getBbHeight() * target.getBbHeight())) {
            return bulletPos.add(0.0, target.getBbHeight() * 0.12, 0.0);
        }
        return target.getEyePosition().add(0.0, -target.getBbHeight() * 0.25, 0.0);
    }

    /**
     * Adjusts the configured chance by the flag bonuses and penalties, clamps it to 0.02–0.92 and
     * rolls the level random. With a base of 0.3, a weak-caliber helmet hit gives 0.56. An
     * armor-piercing, high-caliber body hit gives -0.2, which is clamped to 0.02.
     */
    private static boolean shouldDeflect(
            ServerLevel level,
            EntityKineticBullet bullet,
            boolean highCaliber,
            boolean armorPiercing,
            boolean weakCaliber,
            boolean helmetHit,
            boolean vehicleHit,
            boolean shieldHit
    ) {
        if (!BallisticBlockConfig.ENABLE_ARMOR_RICOCHET.get()) {
            return false;
        }

        double chance = BallisticBlockConfig.ARMOR_RICOCHET_CHANCE.get();
        if (weakCaliber) {
            chance += 0.18;
        }
        if (helmetHit) {
            chance += 0.08;
        }
        if (shieldHit) {
            chance += 0.16;
        }
        if (vehicleHit) {
            chance += 0.12;
        }
        if (highCaliber) {
            chance -= 0.22;
        }
        if (armorPiercing) {
            chance -= 0.28;
        }
        if (BulletDamageCalculator.isShotgunImpact(bullet, bullet.position())) {
            chance += 0.12;
        }

        return level.random.nextDouble() < clamp(chance, 0.02, 0.92);
    }

    /**
     * True when either the ammo id path or the gun id path contains a listed substring; a null id
     * reads as empty and matches nothing.
     */
    private static boolean isWeakCaliber(EntityKineticBullet bullet) {
        ResourceLocation ammoId = bullet.getAmmoId();
        ResourceLocation gunId = bullet.getGunId();
        return containsAny(path(ammoId), "9mm", "45acp", "380", "22lr", "57", "5_7", "pistol")
                || containsAny(path(gunId), "pistol", "glock", "m1911", "m9", "smg", "vector");
    }

    private static String path(ResourceLocation id) {
        return id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Drops pairs last sent more than 80 ticks ago; entries between 5 and 80 ticks old stay in the
     * map but no longer block a resend.
     */
    private static void cleanup(long now) {
        RECENT_HITS.entrySet().removeIf(entry -> now - entry.getValue() > DUPLICATE_WINDOW_TICKS * 20L);
    }

    private record ArmorProfile(boolean armored, boolean helmet, boolean shield) {
    }

    private record HitKey(int bulletId, int targetId) {
    }
}
