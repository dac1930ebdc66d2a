/*
 * Listens for damage and projectile impact events on the server and sends blood-hit effect packets
 * for bullet hits on living entities. Hits by kinetic bullets from either event go through
 * sendOnce, keyed by the bullet and target entity ids, and a recent-hit map suppresses repeats
 * within 3 ticks, so an impact event and a damage event for the same hit produce one packet.
 * Damage from other sources is accepted when its message id or its entity type ids contain
 * gun-related words, and the hash of the message id takes the place of a bullet id. The target's
 * armor, helmet and shield state, plus bullet traits from BulletDamageCalculator, shape the
 * packet.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.entity.EntityKineticBullet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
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

public final class BloodHitEffectHandler {
    /**
     * The window is inclusive: hits at ticks 100 and 103 collapse into one, and a hit at 104 sends
     * again.
     */
    private static final long DUPLICATE_WINDOW_TICKS = 3L;
    private static final Map<HitKey, Long> RECENT_HITS = new HashMap<>();

    private BloodHitEffectHandler() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!effectsEnabled() || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // Zero or negative damage after earlier handling produces no effect.
        if (event.getNewDamage() <= 0.0F) {
            return;
        }

        LivingEntity target = event.getEntity();
        sendFromDamageSource(level, event.getSource(), target, event.getNewDamage());
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!effectsEnabled()
                || !(event.getProjectile() instanceof EntityKineticBullet bullet)
                || !(bullet.level() instanceof ServerLevel level)) {
            return;
        }

        HitResult result = event.getRayTraceResult();
        if (result instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
            // Impact events carry no damage amount, so 0 is sent on this path.
            sendOnce(level, bullet, target, entityHit.getLocation(), 0.0F);
        }
    }

    private static void sendFromDamageSource(ServerLevel level, DamageSource source, LivingEntity target, float damageAmount) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof EntityKineticBullet bullet) {
            sendOnce(level, bullet, target, impactLocation(bullet, target), damageAmount);
            return;
        }

        if (!looksLikeTaCZBulletDamage(source)) {
            return;
        }

        Entity attacker = source.getEntity();
        // The fallback hit point is a quarter of the body height below the eyes. The direction
        // runs from the attacker to the target, or is the reversed look vector when there is no
        // attacker.
        Vec3 location = target.getEyePosition().add(0.0D, -target.getBbHeight() * 0.25D, 0.0D);
        Vec3 direction = attacker == null ? target.getLookAngle().scale(-1.0D) : target.position().subtract(attacker.position());
        // Distinct non-bullet hits with the same message id on the same target within the window
        // collapse into one packet.
        sendGenericOnce(level, target, source.getMsgId().hashCode(), location, direction, damageAmount);
    }

    private static void sendOnce(ServerLevel level, EntityKineticBullet bullet, LivingEntity target, Vec3 location, float damageAmount) {
        long now = level.getGameTime();
        cleanup(now);

        HitKey key = new HitKey(bullet.getId(), target.getId());
        Long previous = RECENT_HITS.get(key);
        if (previous != null && now - previous <= DUPLICATE_WINDOW_TICKS) {
            return;
        }
        RECENT_HITS.put(key, now);

        Vec3 direction = bullet.getDeltaMovement();
        // A bullet with near-zero velocity (squared length below 0.001) gets a direction from the
        // hit point toward the target's position instead.
        if (direction.lengthSqr() < 1.0e-3D) {
            direction = target.position().subtract(location);
        }

        ArmorProfile armor = armorProfile(target);
        boolean highCaliber = BulletDamageCalculator.isHighCaliber(bullet);
        boolean shotgun = BulletDamageCalculator.isShotgunImpact(bullet, location);
        boolean armorPiercing = BulletDamageCalculator.isArmorPiercing(bullet);
        // Counts as a helmet hit only when a helmet is worn and the hit point is at most 0.35
        // blocks below eye height.
        boolean helmetHit = armor.helmet && location.y >= target.getEyeY() - 0.35D;
        float armorReduction = armorReduction(armor, armorPiercing, highCaliber, shotgun);
        BloodHitFxNetwork.send(level, target, location, direction, highCaliber, shotgun, armorPiercing, armor.armored, helmetHit, armorReduction, damageAmount);
    }

    private static void sendGenericOnce(ServerLevel level, LivingEntity target, int sourceHash, Vec3 location, Vec3 direction, float damageAmount) {
        long now = level.getGameTime();
        cleanup(now);

        HitKey key = new HitKey(sourceHash, target.getId());
        Long previous = RECENT_HITS.get(key);
        if (previous != null && now - previous <= DUPLICATE_WINDOW_TICKS) {
            return;
        }
        RECENT_HITS.put(key, now);

        ArmorProfile armor = armorProfile(target);
        boolean helmetHit = armor.helmet && location.y >= target.getEyeY() - 0.35D;
        // This path knows nothing about the bullet, so armored targets get a fixed 0.42.
        float armorReduction = armor.armored ? 0.42F : 1.0F;
        BloodHitFxNetwork.send(level, target, location, direction, false, false, false, armor.armored, helmetHit, armorReduction, damageAmount);
    }

    /**
     * Needs the master switch plus at least one of the mist, splatter or physics options.
     */
    private static boolean effectsEnabled() {
        return BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.get()
                && (BallisticBlockConfig.ENABLE_BLOOD_MIST.get()
                || BallisticBlockConfig.ENABLE_WALL_SPLATTER.get()
                || BallisticBlockConfig.BLOOD_PHYSICS_ENABLED.get());
    }

    /**
     * Plain substring tests, so any message id containing a word like "projectile" qualifies.
     */
    private static boolean looksLikeTaCZBulletDamage(DamageSource source) {
        String messageId = source.getMsgId().toLowerCase(Locale.ROOT);
        if (containsAny(messageId, "tacz", "bullet", "gun", "kinetic", "projectile")) {
            return true;
        }

        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        return entityIdContains(attacker, "tacz", "bullet", "gun") || entityIdContains(direct, "tacz", "bullet", "kinetic");
    }

    private static boolean entityIdContains(Entity entity, String... needles) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String value = id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
        return containsAny(value, needles);
    }

    /**
     * Any non-empty armor slot marks the target as armored, but only an ArmorItem in the head slot
     * counts as a helmet. A shield makes the target armored only while blocking, yet the shield
     * flag is set whenever one is held or in use, and armorReduction lowers the value for it.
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
        if (isArmoredEntity(target)) {
            armored = true;
        }

        return new ArmorProfile(armored, helmet, shield);
    }

    private static boolean isShield(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.SHIELD);
    }

    private static boolean isArmoredEntity(LivingEntity target) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        // Only the path of the entity type id is tested, so any path containing one of these words
        // counts as armored.
        return containsAny(path, "armored", "armoured", "armor", "armour", "tank", "apc", "ifv", "vehicle", "turret", "mech", "drone");
    }

    /**
     * Unarmored targets give 1.0; otherwise the value is clamped to the range 0.12 to 0.82.
     * Examples: non-piercing high caliber gives 0.50, piercing high caliber gives 0.72, and a
     * non-piercing shotgun against a shield gives 0.12.
     */
    private static float armorReduction(ArmorProfile armor, boolean armorPiercing, boolean highCaliber, boolean shotgun) {
        if (!armor.armored) {
            return 1.0F;
        }

        double reduction = armorPiercing ? 0.56D : 0.34D;
        if (highCaliber) {
            reduction += 0.16D;
        }
        if (shotgun) {
            reduction -= 0.10D;
        }
        if (armor.shield) {
            reduction -= 0.12D;
        }
        return (float) Math.max(0.12D, Math.min(0.82D, reduction));
    }

    private static Vec3 impactLocation(EntityKineticBullet bullet, LivingEntity target) {
        Vec3 bulletPos = bullet.position();
        // The bullet's position is used when its squared distance to the target's feet is within
        // max(4, width² + height²), i.e. within 2 blocks or the box diagonal, and is then lifted
        // by 12% of the body height.
        if (bulletPos.distanceToSqr(target.position()) <= Math.max(4.0D, target.getBbWidth() * target.getBbWidth() + target.getBbHeight() * target.getBbHeight())) {
            return bulletPos.add(0.0D, target.getBbHeight() * 0.12D, 0.0D);
        }
        return target.getEyePosition().add(0.0D, -target.getBbHeight() * 0.25D, 0.0D);
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on every send and drops entries older than 80 ticks, well past the 3-tick window, so
     * only recent hits stay in the map.
     */
    private static void cleanup(long now) {
        Iterator<Map.Entry<HitKey, Long>> iterator = RECENT_HITS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() > 80L) {
                iterator.remove();
            }
        }
    }

    private record HitKey(int bulletId, int targetId) {
    }

    private record ArmorProfile(boolean armored, boolean helmet, boolean shield) {
    }
}
