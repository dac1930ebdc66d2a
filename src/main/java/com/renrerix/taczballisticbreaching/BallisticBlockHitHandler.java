/*
 * Resolves each server-side bullet-on-block hit into stored block damage, impact effects, possible
 * breaking and penetration. BallisticBlockTarget splits the hit into the struck state and position
 * and the state and position that take damage. Non-damageable blocks only get effects and a
 * penetration attempt. Damageable blocks get scaled damage applied through BallisticDamageStore,
 * then either break or have their progress updated. The level tick and server stop handlers tick
 * and clear that store.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.event.server.AmmoHitBlockEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class BallisticBlockHitHandler {
    private BallisticBlockHitHandler() {
    }

    /**
     * Highest priority runs this before normal-priority listeners of the event. The four impact
     * flags are computed once and reused for every effect and penetration call below.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAmmoHitBlock(AmmoHitBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockHitResult hitResult = event.getHitResult();
        BallisticBlockTarget target = BallisticBlockTarget.fromHit(level, hitResult.getBlockPos(), event.getState());
        boolean shotgunImpact = BulletDamageCalculator.isShotgunImpact(event.getAmmo(), hitResult.getLocation());
        boolean highCaliberImpact = BulletDamageCalculator.isHighCaliber(event.getAmmo());
        boolean armorPiercingImpact = BulletDamageCalculator.isArmorPiercing(event.getAmmo());
        boolean automaticImpact = BulletDamageCalculator.isAutomaticWeapon(event.getAmmo());

        // Non-damageable blocks take no stored damage: they only show the impact, and the event is
        // cancelled only if the bullet penetrates.
        if (!BallisticBlockRules.isDamageable(target.damageState())) {
            ImpactFxNetwork.sendImpact(level, hitResult.getLocation(), hitResult.getDirection(), target.hitState(), target.hitPos(), shotgunImpact, highCaliberImpact, armorPiercingImpact, automaticImpact, false);
            if (MaterialPenetration.tryPenetrate(level, event.getAmmo(), target.hitState(), target.hitPos(), hitResult.getLocation(), hitResult.getDirection(), shotgunImpact, highCaliberImpact, armorPiercingImpact, automaticImpact)) {
                event.setCanceled(true);
            }

            return;
        }

        boolean glassTarget = BallisticBlockRules.isGlassTarget(target.damageState());
        // Damageable glass hits cancel the event up front, whatever the damage below turns out to
        // be.
        if (glassTarget) {
            event.setCanceled(true);
        }

        double maxHp = BallisticBlockRules.getMaxHp(target.damageState());
        double damage = BulletDamageCalculator.calculate(event.getAmmo(), hitResult.getLocation());
        if (glassTarget) {
            // Glass HP is raised to a floor for its kind, and the damage is scaled and capped, so
            // a single hit takes at most 82% of the max HP.
            maxHp = effectiveGlassHp(target.damageState(), maxHp);
            damage = scaleGlassDamage(damage, maxHp, shotgunImpact, highCaliberImpact);
        }

        // Non-positive damage still shows the impact but leaves the stored damage untouched.
        if (damage <= 0) {
            ImpactFxNetwork.sendImpact(level, hitResult.getLocation(), hitResult.getDirection(), target.hitState(), target.hitPos(), shotgunImpact, highCaliberImpact, armorPiercingImpact, automaticImpact, false);
            return;
        }

        // The returned HP sets the effect's broken flag and decides between destroying the block
        // and updating its progress.
        double remainingHp = BallisticDamageStore.applyDamage(
                level,
                target.damagePos(),
                target.damageState().getBlock(),
                maxHp,
                damage,
                level.getGameTime()
        );

        ImpactFxNetwork.sendImpact(
                level,
                hitResult.getLocation(),
                hitResult.getDirection(),
                target.hitState(),
                target.hitPos(),
                shotgunImpact,
                highCaliberImpact,
                armorPiercingImpact,
                automaticImpact,
                remainingHp <= 0.0D
        );
        playImpactEffects(level, target.hitPos(), target.hitState(), hitResult.getLocation(), glassTarget);

        // Glass never penetrates here. For other blocks, penetration is tried before any destroy,
        // so it sees the damaged state and position as they were when hit.
        boolean penetrated = !glassTarget && MaterialPenetration.tryPenetrate(
                level,
                event.getAmmo(),
                target.damageState(),
                target.damagePos(),
                hitResult.getLocation(),
                hitResult.getDirection(),
                shotgunImpact,
                highCaliberImpact,
                armorPiercingImpact,
                automaticImpact
        );

        if (remainingHp <= 0.0) {
            breakBlock(level, target.damagePos(), target.damageState(), event.getAmmo().getOwner(), glassTarget);
        } else {
            BallisticDamageStore.updateProgress(level, target.damagePos(), remainingHp, maxHp);
        }

        // With passthrough on, GlassPassthrough adjusts the ammo, and an entity hit is checked
        // from 0.08 blocks past the impact point along the bullet's travel.
        if (glassTarget && BallisticBlockConfig.GLASS_PASSTHROUGH_ENABLED.get()) {
            GlassPassthrough.apply(event.getAmmo());
            Vec3 direction = event.getAmmo().getDeltaMovement();
            // A nearly stopped bullet is given the reverse of the hit face's normal, pointing on
            // through the glass, as its direction, so normalize gets a non-zero vector.
            if (direction.lengthSqr() < 1.0E-5) {
                direction = new Vec3(
                        -hitResult.getDirection().getStepX(),
                        -hitResult.getDirection().getStepY(),
                        -hitResult.getDirection().getStepZ()
                );
            }

            Vec3 afterGlass = hitResult.getLocation().add(direction.normalize().scale(0.08));
            MaterialPenetration.tryHitEntityAfterPenetration(level, event.getAmmo(), afterGlass, direction);
            event.setCanceled(true);
        } else if (penetrated) {
            event.setCanceled(true);
        }
    }

    /**
     * Ticks the damage store once per server level after each level tick, using that level's game
     * time.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            BallisticDamageStore.tick(level, level.getGameTime());
        }
    }

    /**
     * Empties the damage store when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        BallisticDamageStore.clearAll();
    }

    /**
     * Clears the stored damage first, then spawns glass shards at the block center before
     * destroyBlock removes it. Drops follow DROP_ITEMS, and the bullet's owner is passed as the
     * breaker.
     */
    private static void breakBlock(ServerLevel level, BlockPos pos, BlockState state, Entity breaker, boolean glassTarget) {
        BallisticDamageStore.clear(level, pos);
        if (glassTarget) {
            playGlassBreakEffects(level, pos, state);
        }

        level.destroyBlock(
                pos,
                BallisticBlockConfig.DROP_ITEMS.get(),
                breaker,
                3
        );
    }

    /**
     * Glass gets 12 item-shard particles at the hit point; other blocks get 10 block particles
     * with a small spread. Disabling impact particles turns both off.
     */
    private static void playImpactEffects(ServerLevel level, BlockPos pos, BlockState state, Vec3 hitLocation, boolean glassTarget) {
        if (!BallisticBlockConfig.SHOW_IMPACT_PARTICLES.get()) {
            return;
        }

        if (glassTarget) {
            spawnGlassShards(level, state, hitLocation, 12);
        } else {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state),
                    hitLocation.x,
                    hitLocation.y,
                    hitLocation.z,
                    10,
                    0.08,
                    0.08,
                    0.08,
                    0.02
            );
        }
    }

    private static void playGlassBreakEffects(ServerLevel level, BlockPos pos, BlockState state) {
        Vec3 center = Vec3.atCenterOf(pos);
        if (BallisticBlockConfig.SHOW_IMPACT_PARTICLES.get()) {
            spawnGlassShards(level, state, center, 28);
        }
    }

    /**
     * Uses the block's item for shard particles. A block with no item form gives an empty stack,
     * so block particles of the state are sent instead, with the same spread.
     */
    private static void spawnGlassShards(ServerLevel level, BlockState state, Vec3 location, int count) {
        ItemStack shardItem = new ItemStack(state.getBlock().asItem());
        if (shardItem.isEmpty()) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, state),
                    location.x,
                    location.y,
                    location.z,
                    count,
                    0.12,
                    0.12,
                    0.12,
                    0.04
            );
            return;
        }

        level.sendParticles(
                new ItemParticleOption(ParticleTypes.ITEM, shardItem),
                location.x,
                location.y,
                location.z,
                count,
                0.12,
                0.12,
                0.12,
                0.04
        );
    }

    /**
     * Raises the configured HP to a floor by glass kind, checked in order: tinted 72; panes 28,
     * whether stained or with a path ending in _glass_pane or equal to glass_pane; other stained
     * glass or any path containing glass 48. A configured 20 on a plain pane becomes 28, while 100
     * is kept.
     */
    private static double effectiveGlassHp(BlockState state, double configuredHp) {
        if (state.getBlock() instanceof TintedGlassBlock) {
            return Math.max(configuredHp, 72.0);
        }
        if (state.getBlock() instanceof StainedGlassPaneBlock || blockPath(state).endsWith("_glass_pane") || blockPath(state).equals("glass_pane")) {
            return Math.max(configuredHp, 28.0);
        }
        if (state.getBlock() instanceof StainedGlassBlock || blockPath(state).contains("glass")) {
            return Math.max(configuredHp, 48.0);
        }

        return configuredHp;
    }

    /**
     * Shotgun wins over high caliber when choosing the multiplier. For 48 HP glass, 30 normal
     * damage gives 14.4, under the 27.84 cap, while 80 high-caliber damage gives 49.6, capped to
     * 39.36.
     */
    private static double scaleGlassDamage(double damage, double maxHp, boolean shotgunImpact, boolean highCaliberImpact) {
        double multiplier = shotgunImpact ? 0.72 : highCaliberImpact ? 0.62 : 0.48;
        double cap = maxHp * (shotgunImpact || highCaliberImpact ? 0.82 : 0.58);
        return Math.min(damage * multiplier, cap);
    }

    /**
     * Block registry path without namespace, used by the name-based glass checks.
     */
    private static String blockPath(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }
}
