/*
 * Decides, on the server, whether a kinetic gun bullet that hit a block passes through it.
 * tryPenetrate classifies the hit block and sets a capability from the configured depth, the
 * material multiplier and a caliber multiplier. traceExit then steps along the flight path to find
 * where the solid blocks end. If the depth fits, losses are applied, the bullet is moved just past
 * the exit, tryHitEntityAfterPenetration looks for a target beyond the wall, and an impact effect
 * is sent. The bullet's persistent data holds a penetration count capped at six and a damage
 * multiplier that each penetration multiplies again.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

final class MaterialPenetration {
    /**
     * Persistent-data key for the bullet's running damage multiplier; each penetration multiplies
     * it by that penetration's damage loss.
     */
    private static final String DAMAGE_MULTIPLIER_KEY = "tacz_tactical_breaching:penetration_damage_multiplier";
    /**
     * Persistent-data key counting how many blocks this bullet has passed through; an absent key
     * reads as zero.
     */
    private static final String PENETRATION_COUNT_KEY = "tacz_tactical_breaching:penetration_count";
    /**
     * Once the stored count reaches this value, tryPenetrate refuses any further penetration.
     */
    private static final int MAX_PENETRATIONS_PER_BULLET = 6;
    /**
     * Sampling interval of traceExit, in blocks; it is also the smallest depth a trace reports.
     */
    private static final double STEP = 0.10D;

    private MaterialPenetration() {
    }

    /**
     * Returns true only after it has changed the bullet's count, damage multiplier, velocity and
     * position; every false return comes before any of those writes, so a false result leaves the
     * bullet as it was.
     */
    static boolean tryPenetrate(ServerLevel level, EntityKineticBullet bullet, BlockState state, BlockPos pos, Vec3 hitLocation, Direction hitDirection, boolean shotgunImpact, boolean highCaliberImpact, boolean armorPiercingImpact, boolean automaticImpact) {
        if (!BallisticBlockConfig.ENABLE_MATERIAL_PENETRATION.get() || state.isAir() || BallisticBlockRules.isGlassTarget(state)) {
            return false;
        }

        CompoundTag data = bullet.getPersistentData();
        int count = data.getInt(PENETRATION_COUNT_KEY);
        if (count >= MAX_PENETRATIONS_PER_BULLET) {
            return false;
        }

        // A near-zero velocity cannot be normalized into a usable direction, so the reverse of the
        // hit face's normal, pointing into the block, is used instead.
        Vec3 direction = bullet.getDeltaMovement();
        if (direction.lengthSqr() < 1.0E-5D) {
            direction = new Vec3(-hitDirection.getStepX(), -hitDirection.getStepY(), -hitDirection.getStepZ());
        }
        direction = direction.normalize();
        // A block that fits no penetration class (null) can't be passed through.
        PenetrationMaterial material = PenetrationMaterial.classify(state);
        if (material == null) {
            return false;
        }

        // Capability is the greatest depth, in blocks, the bullet may cross. For example, a
        // configured maximum depth of 2.0, a stone multiplier of 1.0 and 5.56 ammo (0.90) give
        // 1.8.
        double capability = BallisticBlockConfig.MAX_PENETRATION_DEPTH.get()
                * material.configMultiplier()
                * caliberMultiplier(bullet, shotgunImpact, highCaliberImpact, armorPiercingImpact);
        if (capability <= 0.02D) {
            return false;
        }

        // The trace may move into a harder material than the one first hit; capability is then
        // rescaled to the hardest material met, and the losses below use it too.
        TraceResult trace = traceExit(level, hitLocation, direction, material);
        // A null trace means no exit was found or a block with no class was met. For example, with
        // a capability of 1.8 against stone (multiplier 1.0) and a trace that crossed metal with
        // multiplier 0.5, the allowed depth is 1.8 × 0.5 / 1.0 = 0.9.
        if (trace == null || trace.depth > capability * trace.material.configMultiplier() / material.configMultiplier()) {
            return false;
        }
        material = trace.material;

        double depthFactor = Math.max(0.0D, trace.depth);
        // Losses grow linearly with depth and the material's loss scale, floored at 0.05 for
        // damage and 0.08 for velocity. For example, a damage loss of 0.3 per block through 0.5
        // blocks of metal (scale 1.65) gives 1 − 0.3 × 1.65 × 0.5 = 0.7525.
        double damageMultiplier = Math.max(0.05D, 1.0D - BallisticBlockConfig.DAMAGE_LOSS_PER_BLOCK.get() * material.lossScale() * depthFactor);
        double velocityMultiplier = Math.max(0.08D, 1.0D - BallisticBlockConfig.VELOCITY_LOSS_PER_BLOCK.get() * material.lossScale() * depthFactor);
        // Armour-piercing shots win back part of the loss, but the bonus can't push either
        // multiplier above 1.
        if (armorPiercingImpact) {
            damageMultiplier = Math.min(1.0D, damageMultiplier + 0.18D);
            velocityMultiplier = Math.min(1.0D, velocityMultiplier + 0.16D);
        }

        // The stored multiplier compounds: a bullet already at 0.85 that loses another 15% ends at
        // 0.85 × 0.85 = 0.7225.
        float currentDamageMultiplier = data.contains(DAMAGE_MULTIPLIER_KEY) ? data.getFloat(DAMAGE_MULTIPLIER_KEY) : 1.0F;
        float updatedDamageMultiplier = (float) Math.max(0.0D, currentDamageMultiplier * damageMultiplier);
        // The count is written before the multiplier is handed to TaczBulletDamageCompat, so it
        // rises whatever that call manages to apply.
        data.putInt(PENETRATION_COUNT_KEY, count + 1);
        TaczBulletDamageCompat.storeMultiplierAndTryApply(bullet, DAMAGE_MULTIPLIER_KEY, updatedDamageMultiplier);
        // Scales the bullet's actual velocity, so its speed drops by this factor and its heading
        // stays the same.
        bullet.setDeltaMovement(bullet.getDeltaMovement().scale(velocityMultiplier));
        // The bullet is placed 0.035 blocks past the first open sample along the normalized
        // direction, so it goes on from outside the block it just crossed.
        bullet.setPos(trace.exit.x + direction.x * 0.035D, trace.exit.y + direction.y * 0.035D, trace.exit.z + direction.z * 0.035D);
        // The entity search starts a little further out, at 0.04, ahead of the bullet's new
        // position.
        tryHitEntityAfterPenetration(level, bullet, trace.exit.add(direction.scale(0.04D)), direction);

        if (BallisticBlockConfig.ENABLE_EXIT_DECALS.get() || BallisticBlockConfig.ENABLE_PENETRATION_PARTICLES.get()) {
            // The effect's exit face is the axis direction closest to the travel direction; the
            // effect still carries the state of the block first hit and the last solid block
            // position.
            Direction exitDirection = Direction.getNearest(direction.x, direction.y, direction.z);
            ImpactFxNetwork.sendImpact(level, trace.exit, exitDirection, state, trace.exitPos, shotgunImpact, highCaliberImpact, armorPiercingImpact, automaticImpact, false, true);
        }
        return true;
    }

    /**
     * Searches a short segment beyond the exit for a live, pickable, non-spectator entity other
     * than the shooter and damages it with the bullet's damage at the hit point; returns whether
     * the hurt call succeeded.
     */
    static boolean tryHitEntityAfterPenetration(ServerLevel level, EntityKineticBullet bullet, Vec3 exit, Vec3 direction) {
        // A zero-length direction can't be normalized, so no search is made.
        if (direction.lengthSqr() < 1.0E-5D) {
            return false;
        }
        Vec3 normalized = direction.normalize();
        // The search length is 1.5 times the bullet's speed, clamped to 1.5–6 blocks: a speed of 3
        // gives 4.5, a speed of 0.5 gives 1.5 and a speed of 5 gives 6.
        double traceDistance = Math.max(1.5D, Math.min(6.0D, bullet.getDeltaMovement().length() * 1.5D));
        Vec3 end = exit.add(normalized.scale(traceDistance));
        // Candidates come from the bullet's box moved halfway along the segment and grown by one
        // block on every side; ProjectileUtil then keeps the closest one whose box the segment
        // from exit to end crosses.
        AABB area = bullet.getBoundingBox().move(normalized.scale(traceDistance * 0.5D)).inflate(1.0D);
        Entity owner = bullet.getOwner();
        // The owner is excluded by entity id; when there is no owner, no entity is excluded.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level, bullet, exit, end, area, entity -> entity.isAlive()
                && !entity.isSpectator()
                && entity.isPickable()
                && (owner == null || entity.getId() != owner.getId()));
        if (hit == null) {
            return false;
        }
        Entity target = hit.getEntity();
        // Damage is evaluated at the hit location; a value of zero or less counts as no hit, and
        // no hurt call is made.
        float damage = Math.max(0.0F, bullet.getDamage(hit.getLocation()));
        if (damage <= 0.0F) {
            return false;
        }
        // Uses a thrown-projectile damage source with the bullet as the direct entity and the
        // owner as the cause.
        boolean hurt = target.hurt(level.damageSources().thrown(bullet, owner), damage);
        if (hurt) {
            // After a successful hit the bullet moves to the hit point and the target's hurt
            // cooldown is cleared, so a following hit inside that cooldown is not ignored.
            bullet.setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
            if (target instanceof LivingEntity living) {
                living.invulnerableTime = 0;
            }
        }
        return hurt;
    }

    // Steps along the shot direction until the path leaves solid blocks; null if no exit or an unpenetrable block is met.
    private static TraceResult traceExit(ServerLevel level, Vec3 hitLocation, Vec3 direction, PenetrationMaterial material) {
        // The trace runs to the configured maximum depth, not to the bullet's capability;
        // tryPenetrate rejects results that are too deep afterwards.
        double maxDepth = BallisticBlockConfig.MAX_PENETRATION_DEPTH.get();
        // The start is nudged 0.03 blocks along the direction, past the hit surface.
        Vec3 start = hitLocation.add(direction.scale(0.03D));
        BlockPos lastSolidPos = BlockPos.containing(start);
        double traveled = 0.0D;
        boolean sawSolid = false;

        // Samples run from 0.1 up to one step past the maximum depth; with a maximum of 2.0 that
        // is about 21 samples.
        for (double d = STEP; d <= maxDepth + STEP; d += STEP) {
            Vec3 sample = start.add(direction.scale(d));
            BlockPos samplePos = BlockPos.containing(sample);
            BlockState sampleState = level.getBlockState(samplePos);
            // Non-air blocks with an empty collision shape count as open space, so the bullet can
            // exit into them.
            boolean solid = !sampleState.isAir() && !sampleState.getCollisionShape(level, samplePos).isEmpty();
            if (solid) {
                sawSolid = true;
                lastSolidPos = samplePos;
                traveled = d;
                PenetrationMaterial sampleMaterial = PenetrationMaterial.classify(sampleState);
                // Any solid block on the path that gets no material class ends the trace with no
                // exit.
                if (sampleMaterial == null) {
                    return null;
                }
                // Enum order ranks hardness, so the trace keeps the hardest material it has met.
                if (sampleMaterial.ordinal() > material.ordinal()) {
                    material = sampleMaterial;
                }
                continue;
            }
            // The first open sample after solid ones is the exit. For example, solid samples at
            // 0.1 to 0.4 and an open one at 0.5 give the exit at the 0.5 sample, a depth of 0.4,
            // and the block sampled at 0.4 as the exit block. Open samples before any solid one
            // are passed over.
            if (sawSolid) {
                return new TraceResult(sample, lastSolidPos, Math.max(STEP, traveled), material);
            }
        }
        // No open sample followed a solid one within range: either the solid run was too deep or
        // no solid sample was met.
        return null;
    }

    /**
     * Scales penetration by caliber, using substrings of the lower-cased ammo and gun id paths; a
     * null id reads as empty. The first matching class sets the base (0.75 by default), then
     * heavy-caliber and armour-piercing bonuses of 1.45 each stack on it. For example, ammo path
     * 762_ap gives 1.25 × 1.45 = 1.8125.
     */
    private static double caliberMultiplier(EntityKineticBullet bullet, boolean shotgunImpact, boolean highCaliberImpact, boolean armorPiercingImpact) {
        ResourceLocation ammoId = bullet.getAmmoId();
        ResourceLocation gunId = bullet.getGunId();
        String ammo = ammoId == null ? "" : ammoId.getPath().toLowerCase(Locale.ROOT);
        String gun = gunId == null ? "" : gunId.getPath().toLowerCase(Locale.ROOT);
        double multiplier = 0.75D;

        // The checks run in order, so pistol calibres, or any gun with pistol in its path, get
        // 0.45 even when later patterns would also match.
        if (ammo.contains("9mm") || ammo.contains("45acp") || gun.contains("pistol")) {
            multiplier = 0.45D;
        } else if (ammo.contains("556") || ammo.contains("5_56") || ammo.contains("5.56")) {
            multiplier = 0.90D;
        } else if (ammo.contains("762") || ammo.contains("7_62") || ammo.contains("7.62") || ammo.contains("308")) {
            multiplier = 1.25D;
        } else if (ammo.contains("12g") || shotgunImpact) {
            multiplier = ammo.contains("slug") ? 0.95D : 0.38D;
        }

        // Matching is by substring, so any ammo path containing 50 earns this bonus.
        if (highCaliberImpact || ammo.contains("50") || ammo.contains("338")) {
            multiplier *= 1.45D;
        }
        // Likewise, any ammo path containing ap earns the armour-piercing bonus.
        if (armorPiercingImpact || ammo.contains("ap") || ammo.contains("fmj") || ammo.contains("steel_core")) {
            multiplier *= 1.45D;
        }
        return multiplier;
    }

    /**
     * Declaration order ranks hardness from softest to hardest; traceExit compares ordinals, so
     * reordering changes which material a mixed path uses.
     */
    private enum PenetrationMaterial {
        WOOD,
        STONE,
        METAL,
        REINFORCED;

        /**
         * Checks run from hardest down: named tough vanilla blocks, or ids containing words such
         * as reinforced, vault or obsidian, come first; then metal from ImpactMaterial; then wood;
         * then stone by tags, sound type or words in the id path. Anything else returns null and
         * can't be penetrated.
         */
        static PenetrationMaterial classify(BlockState state) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
            SoundType sound = state.getSoundType();
            if (state.is(Blocks.OBSIDIAN)
                    || state.is(Blocks.CRYING_OBSIDIAN)
                    || state.is(Blocks.REINFORCED_DEEPSLATE)
                    || state.is(Blocks.NETHERITE_BLOCK)
                    || path.contains("reinforced")
                    || path.contains("armored")
                    || path.contains("armoured")
                    || path.contains("vault")
                    || path.contains("blast")
                    || path.contains("obsidian")) {
                return REINFORCED;
            }

            ImpactMaterial impactMaterial = ImpactMaterial.classify(state);
            if (impactMaterial == ImpactMaterial.METAL) {
                return METAL;
            }
            if (impactMaterial == ImpactMaterial.WOOD
                    || state.is(BlockTags.PLANKS)
                    || state.is(BlockTags.LOGS)
                    || state.is(BlockTags.FENCES)
                    || sound == SoundType.WOOD
                    || path.contains("crate")) {
                return WOOD;
            }
            if (impactMaterial == ImpactMaterial.STONE
                    || state.is(BlockTags.WALLS)
                    || sound == SoundType.STONE
                    || sound == SoundType.DEEPSLATE
                    || path.contains("stone")
                    || path.contains("concrete")
                    || path.contains("brick")
                    || path.contains("terracotta")
                    || path.contains("wall")
                    || path.contains("deepslate")) {
                return STONE;
            }
            return null;
        }

        /**
         * Per-material scale on the configured penetration depth, read from the config on each
         * call.
         */
        double configMultiplier() {
            return switch (this) {
                case WOOD -> BallisticBlockConfig.WOOD_PENETRATION_MULTIPLIER.get();
                case STONE -> BallisticBlockConfig.STONE_PENETRATION_MULTIPLIER.get();
                case METAL -> BallisticBlockConfig.METAL_PENETRATION_MULTIPLIER.get();
                case REINFORCED -> BallisticBlockConfig.REINFORCED_PENETRATION_MULTIPLIER.get();
            };
        }

        /**
         * Fixed weight on the per-block damage and velocity losses; reinforced blocks cost three
         * times what stone does.
         */
        double lossScale() {
            return switch (this) {
                case WOOD -> 0.65D;
                case STONE -> 1.0D;
                case METAL -> 1.65D;
                case REINFORCED -> 3.0D;
            };
        }
    }

    /**
     * exit is the first open sample point, exitPos is the last solid block before it, and depth is
     * at least STEP.
     */
    private record TraceResult(Vec3 exit, BlockPos exitPos, double depth, PenetrationMaterial material) {
    }
}
