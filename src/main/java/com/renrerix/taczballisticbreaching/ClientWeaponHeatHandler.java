/*
 * Tracks a heat level for each shooting entity on the client and turns it into barrel particle
 * effects. recordShot adds heat according to weapon traits, caps how many shooters are tracked,
 * and returns a multiplier that grows with heat. tick cools each entry, drops stale ones, and
 * spawns smoke, haze and glow once heat passes set fractions of the configured maximum. The shared
 * static map holds one HeatState per shooter entity id, and clear empties it. For the local
 * player, the muzzle is re-anchored to the camera every tick, and the entry is dropped once the
 * recorded weapon is no longer held.
 */
package com.renrerix.taczballisticbreaching;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientWeaponHeatHandler {
    /**
     * Shots and effects beyond 56 blocks are ignored; the distance is compared squared, so no
     * square root is needed.
     */
    private static final double MAX_VISIBLE_DISTANCE_SQR = 56.0D * 56.0D;
    /**
     * Cap on tracked shooters; above it, trimHeatSources evicts the entries with the oldest shots.
     */
    private static final int MAX_ACTIVE_HEAT_SOURCES = 28;
    /**
     * Keyed by shooter entity id; an entry is created on the first shot and removed by tick,
     * trimHeatSources or clear.
     */
    private static final Map<Integer, HeatState> HEAT = new HashMap<>();

    private ClientWeaponHeatHandler() {
    }

    /**
     * Returns 1.0 when heat is disabled, no world is loaded, or the muzzle is beyond 56 blocks.
     * Otherwise it returns 1 plus the heat ratio times 0.55 for automatic fire or 0.28 for other
     * fire; a ratio of 0.5 gives 1.275 or 1.14.
     */
    public static double recordShot(MuzzleSmokePacket packet, Vec3 muzzle, Vec3 forward) {
        if (!BallisticBlockConfig.ENABLE_WEAPON_HEAT.get()) {
            return 1.0D;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.player.distanceToSqr(muzzle) > MAX_VISIBLE_DISTANCE_SQR) {
            return 1.0D;
        }

        long now = System.currentTimeMillis();
        // Each shot refreshes every weapon field, so a shooter who switches weapon keeps the heat
        // already built up but gains the new weapon's per-shot amount.
        HeatState state = HEAT.computeIfAbsent(packet.shooterId(), ignored -> new HeatState());
        state.muzzle = muzzle;
        state.forward = forward;
        state.localPlayer = minecraft.player.getId() == packet.shooterId();
        state.kind = MuzzleSmokeNetwork.WeaponKind.byId(packet.weaponKind());
        state.automatic = packet.automatic();
        state.suppressed = packet.suppressed();
        state.highCaliber = packet.highCaliber();
        // The held stack is copied only for the local player; tick later checks it against both
        // hands to detect a weapon switch.
        if (state.localPlayer) {
            state.heldItem = minecraft.player.getMainHandItem().copy();
        }
        state.lastShotMillis = now;

        double add = heatPerShot(state);
        // Heat is capped at the configured maximum. Trimming runs after this update, so the
        // just-fired shooter already has the newest timestamp when the oldest entry is chosen.
        state.heat = Math.min(BallisticBlockConfig.MAX_HEAT_LEVEL.get(), state.heat + add);
        trimHeatSources();

        double heatRatio = heatRatio(state);
        // Above 92% heat, each shot may also add an overheat smoke burst.
        if (heatRatio > 0.92D && BallisticBlockConfig.ENABLE_BARREL_SMOKE.get()) {
            spawnOverheatBurst(minecraft.level, minecraft.level.random, state);
        }

        return 1.0D + heatRatio * (packet.automatic() ? 0.55D : 0.28D);
    }

    /**
     * For each entry the order matters. A local entry whose weapon is no longer held is dropped
     * first. Then the muzzle moves to the camera and heat cools before the removal test, so the
     * test sees this tick's cooled value. Entries out of view range are kept and keep cooling but
     * spawn nothing.
     */
    public static void tick() {
        if (!BallisticBlockConfig.ENABLE_WEAPON_HEAT.get() || HEAT.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        RandomSource random = level.random;
        Iterator<Map.Entry<Integer, HeatState>> iterator = HEAT.entrySet().iterator();
        while (iterator.hasNext()) {
            HeatState state = iterator.next().getValue();
            if (state.localPlayer && !isStillHoldingSourceWeapon(player, state)) {
                iterator.remove();
                continue;
            }
            updateLocalMuzzle(player, state);
            cool(level, state);

            // Removed once nearly cold or once the memory window since the last shot has passed,
            // whichever comes first.
            if (state.heat <= 0.05D || now - state.lastShotMillis > heatMemoryMillis(state)) {
                iterator.remove();
                continue;
            }
            if (player.distanceToSqr(state.muzzle) > MAX_VISIBLE_DISTANCE_SQR) {
                continue;
            }

            // Thresholds on the fraction of maximum heat: haze above 0.46, smoke above 0.48, glow
            // above 0.82.
            double ratio = heatRatio(state);
            if (ratio > 0.48D && BallisticBlockConfig.ENABLE_BARREL_SMOKE.get()) {
                spawnBarrelSmoke(level, random, state, ratio);
            }
            if (ratio > 0.46D && BallisticBlockConfig.ENABLE_HEAT_DISTORTION.get()) {
                spawnHeatHaze(level, random, state, ratio);
            }
            if (ratio > 0.82D && BallisticBlockConfig.ENABLE_HOT_BARREL_GLOW.get()) {
                spawnHotGlow(level, random, state, ratio);
            }
            maybeCoolingTick(level, random, state, ratio, now);
        }
    }

    public static void clear() {
        HEAT.clear();
    }

    /**
     * Base heat by kind, then multiplied for automatic fire (1.25 for rifles, 1.55 for others),
     * high calibre (1.35) and suppressed (1.45). An automatic rifle adds 4.5 per shot; a
     * suppressed high-calibre sniper adds 6.5*1.35*1.45 ≈ 12.72.
     */
    private static double heatPerShot(HeatState state) {
        double base = switch (state.kind) {
            case PISTOL -> 2.0D;
            case RIFLE -> 3.6D;
            case SHOTGUN -> 4.4D;
            case SNIPER -> 6.5D;
        };
        if (state.automatic) {
            base *= state.kind == MuzzleSmokeNetwork.WeaponKind.RIFLE ? 1.25D : 1.55D;
        }
        if (state.highCaliber) {
            base *= 1.35D;
        }
        if (state.suppressed) {
            base *= 1.45D;
        }
        return base;
    }

    /**
     * Removes 0.18 times the configured speed per tick, never going below zero. The amount rises
     * 1.85x once 900 ms have passed since the last shot, drops to 0.58x when suppressed, and rises
     * 2.4x when rain falls at the muzzle. At speed 1, an idle unsuppressed weapon in rain loses
     * about 0.80 per tick.
     */
    private static void cool(ClientLevel level, HeatState state) {
        double cooling = 0.18D * BallisticBlockConfig.WEAPON_COOLING_SPEED.get();
        long sinceShot = System.currentTimeMillis() - state.lastShotMillis;
        if (sinceShot > 900L) {
            cooling *= 1.85D;
        }
        if (state.suppressed) {
            cooling *= 0.58D;
        }
        if (level.isRainingAt(BlockPos.containing(state.muzzle))) {
            cooling *= 2.4D;
        }
        state.heat = Math.max(0.0D, state.heat - cooling);
    }

    /**
     * Places the local muzzle 0.48 blocks ahead of the eyes for pistols or 0.72 for other kinds,
     * then 0.055 to the right and 0.08 down. A zero look vector falls back to the last forward.
     * Looking straight up or down uses world +X as right, because the cross product with up
     * vanishes.
     */
    private static void updateLocalMuzzle(Player player, HeatState state) {
        if (!state.localPlayer) {
            return;
        }
        Vec3 forward = player.getLookAngle();
        forward = forward.lengthSqr() < 0.001D ? state.forward : forward.normalize();
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        double length = state.kind == MuzzleSmokeNetwork.WeaponKind.PISTOL ? 0.48D : 0.72D;
        state.forward = forward;
        state.muzzle = player.getEyePosition()
                .add(forward.scale(length))
                .add(right.scale(0.055D))
                .add(0.0D, -0.08D, 0.0D);
    }

    /**
     * Matches by item type alone, in either hand; an empty recorded stack counts as not held, so
     * the entry is dropped.
     */
    private static boolean isStillHoldingSourceWeapon(Player player, HeatState state) {
        if (state.heldItem.isEmpty()) {
            return false;
        }
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        return sameItem(mainHand, state.heldItem) || sameItem(offHand, state.heldItem);
    }

    private static boolean sameItem(ItemStack current, ItemStack original) {
        return !current.isEmpty() && !original.isEmpty() && current.is(original.getItem());
    }

    /**
     * How long an entry may live after its last shot: 45 s for the local player, 16 s for
     * suppressed remote shooters, 10 s for other remote shooters.
     */
    private static long heatMemoryMillis(HeatState state) {
        if (state.localPlayer) {
            return 45_000L;
        }
        return state.suppressed ? 16_000L : 10_000L;
    }

    /**
     * Rolls a chance of 0.025 + 0.075*ratio, scaled to 45% on reduced graphics, so at full heat
     * the chance is 10% or 4.5%. The puff starts just behind the muzzle and drifts upward and
     * slightly forward. Colour, size and lifetime are set only when the engine returns a particle.
     */
    private static void spawnBarrelSmoke(ClientLevel level, RandomSource random, HeatState state, double ratio) {
        double chance = (0.025D + ratio * 0.075D) * graphicsMultiplier();
        if (random.nextDouble() > chance) {
            return;
        }
        Vec3 pos = state.muzzle
                .add(state.forward.scale(-0.04D))
                .add(randomSpread(random, 0.025D));
        Vec3 velocity = randomSpread(random, 0.012D)
                .add(0.0D, 0.025D + random.nextDouble() * 0.028D, 0.0D)
                .add(state.forward.scale(0.008D));
        Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                pos.x,
                pos.y,
                pos.z,
                velocity.x,
                velocity.y,
                velocity.z
        );
        if (particle != null) {
            float grey = 0.48F + random.nextFloat() * 0.16F;
            particle.setColor(grey, grey, grey);
            particle.scale((float) (0.16D + ratio * 0.24D));
            particle.setLifetime((int) (8.0D + ratio * 12.0D) + random.nextInt(5));
        }
    }

    /**
     * Skipped while more sources than the limit (5 on reduced graphics, 12 otherwise) are above
     * 0.46 heat. Otherwise it rolls (0.06 + 0.12*ratio) times the configured distortion strength
     * and spawns a short-lived tinted puff rising from just above the muzzle.
     */
    private static void spawnHeatHaze(ClientLevel level, RandomSource random, HeatState state, double ratio) {
        int maxDistortions = isReducedGraphics() ? 5 : 12;
        if (countVeryHotSources() > maxDistortions) {
            return;
        }
        if (random.nextDouble() > (0.06D + ratio * 0.12D) * BallisticBlockConfig.HEAT_DISTORTION_STRENGTH.get()) {
            return;
        }
        Vec3 pos = state.muzzle
                .add(0.0D, 0.05D + random.nextDouble() * 0.08D, 0.0D)
                .add(state.forward.scale(-0.03D))
                .add(randomSpread(random, 0.02D));
        Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                ParticleTypes.POOF,
                pos.x,
                pos.y,
                pos.z,
                0.0D,
                0.018D + random.nextDouble() * 0.018D,
                0.0D
        );
        if (particle != null) {
            particle.setColor(0.78F, 0.76F, 0.70F);
            particle.scale((float) (0.12D + ratio * 0.18D));
            particle.setLifetime(4 + random.nextInt(5));
        }
    }

    /**
     * Rolls 22% for suppressed weapons and 13% for others, scaled by the graphics multiplier, and
     * a suppressed glow sits 0.13 back along the barrel instead of 0.04. Dust size is 0.28 +
     * 0.38*glow, clamped to 0.10..1.0, so glow 0.5 gives 0.47. When glow exceeds 0.34 and the
     * spot's raw light is under 10, it also requests a metal breaching flash.
     */
    private static void spawnHotGlow(ClientLevel level, RandomSource random, HeatState state, double ratio) {
        double chance = state.suppressed ? 0.22D : 0.13D;
        if (random.nextDouble() > chance * graphicsMultiplier()) {
            return;
        }
        double glow = BallisticBlockConfig.BARREL_GLOW_INTENSITY.get() * ratio;
        Vec3 pos = state.muzzle
                .add(state.forward.scale(state.suppressed ? -0.13D : -0.04D))
                .add(randomSpread(random, 0.012D));
        DustParticleOptions hot = new DustParticleOptions(
                new Vector3f(1.0F, 0.22F + random.nextFloat() * 0.18F, 0.04F),
                (float) Mth.clamp(0.28D + glow * 0.38D, 0.10D, 1.0D)
        );
        Particle particle = Minecraft.getInstance().particleEngine.createParticle(hot, pos.x, pos.y, pos.z, 0.0D, 0.002D, 0.0D);
        if (particle != null) {
            particle.setLifetime(3 + random.nextInt(4));
        }
        if (glow > 0.34D && level.getMaxLocalRawBrightness(BlockPos.containing(pos)) < 10) {
            DynamicGunLightManager.addBreachingFlash(pos, ImpactMaterial.METAL, state.highCaliber);
        }
    }

    /**
     * Fires on 35% of calls, then makes three smoke attempts at full ratio, each still subject to
     * its own chance roll.
     */
    private static void spawnOverheatBurst(ClientLevel level, RandomSource random, HeatState state) {
        if (random.nextFloat() > 0.35F) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            spawnBarrelSmoke(level, random, state, 1.0D);
        }
    }

    private static void maybeCoolingTick(ClientLevel level, RandomSource random, HeatState state, double ratio, long now) {
    }

    /**
     * Heat as a fraction of the configured maximum, clamped to 0..1; a maximum below 1 is treated
     * as 1, so the division never uses zero or a tiny divisor.
     */
    private static double heatRatio(HeatState state) {
        return Mth.clamp(state.heat / Math.max(1.0D, BallisticBlockConfig.MAX_HEAT_LEVEL.get()), 0.0D, 1.0D);
    }

    /**
     * Removes the entry with the smallest last-shot time, one linear scan per removal, until at
     * most 28 remain.
     */
    private static void trimHeatSources() {
        while (HEAT.size() > MAX_ACTIVE_HEAT_SOURCES) {
            Integer oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<Integer, HeatState> entry : HEAT.entrySet()) {
                if (entry.getValue().lastShotMillis < oldestTime) {
                    oldestTime = entry.getValue().lastShotMillis;
                    oldest = entry.getKey();
                }
            }
            if (oldest == null) {
                return;
            }
            HEAT.remove(oldest);
        }
    }

    /**
     * Counts every tracked source above 0.46, near or far, so distant hot guns also count toward
     * the haze limit.
     */
    private static int countVeryHotSources() {
        int count = 0;
        for (HeatState state : HEAT.values()) {
            if (heatRatio(state) > 0.46D) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the particle and graphics settings as lowercase strings and treats any value
     * containing "minimal", "decreased" or "fast" as reduced.
     */
    private static boolean isReducedGraphics() {
        Minecraft minecraft = Minecraft.getInstance();
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String graphics = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        return particles.contains("minimal") || particles.contains("decreased") || graphics.contains("fast");
    }

    private static double graphicsMultiplier() {
        return isReducedGraphics() ? 0.45D : 1.0D;
    }

    /**
     * Each axis is independently uniform within ±amount/2.
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount
        );
    }

    /**
     * Mutable record for one shooter; the defaults (muzzle at the origin, forward along +Z, rifle
     * kind) apply until the first recordShot overwrites them.
     */
    private static final class HeatState {
        private Vec3 muzzle = Vec3.ZERO;
        private Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
        private MuzzleSmokeNetwork.WeaponKind kind = MuzzleSmokeNetwork.WeaponKind.RIFLE;
        private boolean automatic;
        private boolean suppressed;
        private boolean highCaliber;
        private boolean localPlayer;
        private ItemStack heldItem = ItemStack.EMPTY;
        /**
         * Heat is in the same units as the configured maximum. lastShotMillis is wall-clock time
         * and drives the idle cooling boost, expiry and eviction.
         */
        private double heat;
        private long lastShotMillis;
        private long lastTickSoundMillis;
    }
}
