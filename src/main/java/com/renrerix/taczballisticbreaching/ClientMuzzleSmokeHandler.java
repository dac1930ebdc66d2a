/*
 * Turns a muzzle-smoke packet received on the client into the local effects of one gunshot. Heat,
 * light, acoustics, camera shake and sustained-fire effects run first. After that come
 * campfire-smoke puffs and, sometimes, a small orange dust flash. handle is the only entry point.
 * It ignores shots more than 64 blocks from the player, sizes the smoke from weapon kind, caliber,
 * suppressor, fire streak and particle setting, then claims slots from a per-second budget. The
 * budget counter and the per-shooter streak map are static, so every shooter's shots draw on the
 * same budget.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientMuzzleSmokeHandler {
    /**
     * Kept squared so it can be compared directly with distanceToSqr, which avoids a square root
     * (64 blocks).
     */
    private static final double MAX_VISIBLE_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * Longest gap between an automatic shooter's shots that still continues a streak; streaks idle
     * for three times this (4200 ms) are purged.
     */
    private static final long BUILDUP_WINDOW_MILLIS = 1400L;
    /**
     * Applied after the heat multiplier, e.g. 10 × 1.0 × 0.38 = 3.8, rounded up to 4 puffs.
     */
    private static final double CAMPFIRE_SMOKE_DENSITY_MULTIPLIER = 0.38;

    /**
     * Wall-clock second (millis / 1000) that particlesThisSecond counts for; -1 forces a reset on
     * first use.
     */
    private static long limiterSecond = -1L;
    private static int particlesThisSecond = 0;
    /**
     * Keyed by the shooter id carried in the packet.
     */
    private static final Map<Integer, FireStreak> FIRE_STREAKS = new HashMap<>();

    private ClientMuzzleSmokeHandler() {
    }

    /**
     * The non-smoke effects run before the smoke config check, so turning smoke off leaves heat,
     * light, sound and shake working.
     */
    public static void handle(MuzzleSmokePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            return;
        }

        Vec3 muzzlePos = new Vec3(packet.x(), packet.y(), packet.z());
        if (player.distanceToSqr(muzzlePos) > MAX_VISIBLE_DISTANCE_SQR) {
            return;
        }

        RandomSource random = level.random;
        Vec3 forward = new Vec3(packet.forwardX(), packet.forwardY(), packet.forwardZ());
        // A near-zero direction falls back to +Z so the forward offsets below still move the
        // particles.
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }

        // The heat multiplier returned here feeds smoke density, indoor smoke and heat residue.
        double heatMultiplier = ClientWeaponHeatHandler.recordShot(packet, muzzlePos, forward);
        DynamicGunLightManager.addMuzzleFlash(muzzlePos.add(forward.scale(0.08D)), packet);
        ClientGunshotAcousticsHandler.shot(packet, muzzlePos, forward);
        triggerCameraShake(packet, muzzlePos);
        if (packet.automatic()) {
            ClientSuppressionEffectsHandler.triggerSustainedFire(muzzlePos, packet.highCaliber(), packet.suppressed());
        }

        if (!BallisticBlockConfig.ENABLE_MUZZLE_SMOKE.get()) {
            return;
        }

        int amount = calculateAmount(packet);
        amount = (int) Math.ceil(amount * heatMultiplier * CAMPFIRE_SMOKE_DENSITY_MULTIPLIER);
        amount = reduceForParticleSettings(minecraft, amount);
        // Asks for one slot beyond the smoke; a granted extra slot pays for the flash at the end.
        // With 4 puffs and 3 slots left, 3 puffs and no flash; with 10 left, 5 reserved, 4 puffs
        // plus a flash.
        int reservedAmount = reserveParticleBudget(amount + 1);
        // Zero when the second's budget is spent or the configured maximum is not positive; indoor
        // smoke and residue are skipped too.
        if (reservedAmount <= 0) {
            return;
        }

        int smokeAmount = Math.min(amount, reservedAmount);
        spawnSmoke(level, random, muzzlePos, forward, smokeAmount, packet);
        ClientIndoorSmokeManager.addWeaponSmoke(packet, muzzlePos, forward, smokeAmount, heatMultiplier);
        BurnMarkManager.addHeatResidue(packet, muzzlePos, forward, heatMultiplier);

        if (reservedAmount > smokeAmount) {
            spawnMuzzleFlash(level, random, muzzlePos, forward);
        }
    }

    /**
     * Shotguns get only the shotgun shake. Snipers and high-caliber guns get it with high caliber
     * forced on, and automatics add the heavy-automatic shake on top, so a high-caliber automatic
     * gets both.
     */
    private static void triggerCameraShake(MuzzleSmokePacket packet, Vec3 muzzlePos) {
        MuzzleSmokeNetwork.WeaponKind kind = MuzzleSmokeNetwork.WeaponKind.byId(packet.weaponKind());
        if (kind == MuzzleSmokeNetwork.WeaponKind.SHOTGUN) {
            ClientCameraShakeHandler.shotgun(muzzlePos, packet.suppressed(), packet.highCaliber());
            return;
        }
        if (kind == MuzzleSmokeNetwork.WeaponKind.SNIPER || packet.highCaliber()) {
            ClientCameraShakeHandler.shotgun(muzzlePos, packet.suppressed(), true);
        }
        if (packet.automatic()) {
            ClientCameraShakeHandler.heavyAutomatic(muzzlePos, packet.suppressed());
        }
    }

    /**
     * Worked example with base 6: rifle 6, high caliber ceil(7.5) = 8, suppressed floor(3.04) = 3.
     * Pistols never go below 1.
     */
    private static int calculateAmount(MuzzleSmokePacket packet) {
        int base = BallisticBlockConfig.MUZZLE_SMOKE_AMOUNT.get();
        MuzzleSmokeNetwork.WeaponKind kind = MuzzleSmokeNetwork.WeaponKind.byId(packet.weaponKind());

        int amount = switch (kind) {
            case PISTOL -> Math.max(1, (int) Math.ceil(base * 0.65D));
            case RIFLE -> base;
            case SHOTGUN -> (int) Math.ceil(base * 1.35D);
            case SNIPER -> (int) Math.ceil(base * 1.35D);
        };

        if (packet.highCaliber()) {
            amount = (int) Math.ceil(amount * 1.25D);
        }

        if (packet.suppressed()) {
            // Flooring could reach 0, so the max keeps at least one puff for suppressed shots.
            amount = Math.max(1, (int) Math.floor(amount * 0.38D));
        }

        if (packet.automatic() && BallisticBlockConfig.DYNAMIC_SMOKE_BUILDUP.get()) {
            double buildup = getBuildupMultiplier(packet.shooterId());
            amount = (int) Math.ceil(amount * buildup);
        }

        // This cap of 14 is applied before handle multiplies by heat and density.
        return Math.min(amount, 14);
    }

    /**
     * A first shot, or one after more than 1400 ms, restarts the count at 1 and returns 1.0. Each
     * later shot raises the count, up to 12, and returns 1 + count × 0.11: second shot 1.22, cap
     * 2.32. The immutable record is replaced on every shot.
     */
    private static double getBuildupMultiplier(int shooterId) {
        long now = System.currentTimeMillis();
        cleanupStreaks(now);

        FireStreak streak = FIRE_STREAKS.get(shooterId);
        if (streak == null || now - streak.lastShotMillis > BUILDUP_WINDOW_MILLIS) {
            FIRE_STREAKS.put(shooterId, new FireStreak(now, 1));
            return 1.0D;
        }

        int nextCount = Math.min(streak.shots + 1, 12);
        FIRE_STREAKS.put(shooterId, new FireStreak(now, nextCount));
        return 1.0D + nextCount * 0.11D;
    }

    /**
     * Runs on every buildup call so entries for shooters no longer firing do not pile up in the
     * map.
     */
    private static void cleanupStreaks(long now) {
        Iterator<Map.Entry<Integer, FireStreak>> iterator = FIRE_STREAKS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().lastShotMillis > BUILDUP_WINDOW_MILLIS * 3L) {
                iterator.remove();
            }
        }
    }

    /**
     * Matches the option's text form by substring: "minimal" divides by 3 (7 → 2), "decreased" by
     * 2 (7 → 3), never below 1.
     */
    private static int reduceForParticleSettings(Minecraft minecraft, int amount) {
        String mode = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        if (mode.contains("minimal")) {
            return Math.max(1, amount / 3);
        }
        if (mode.contains("decreased")) {
            return Math.max(1, amount / 2);
        }
        return amount;
    }

    private static int reserveParticleBudget(int requested) {
        // The configured rate is held to at most 24 per second.
        int maxPerSecond = Math.min(BallisticBlockConfig.MAX_SMOKE_PARTICLES_PER_SECOND.get(), 24);
        if (maxPerSecond <= 0 || requested <= 0) {
            return 0;
        }

        // Fixed one-second buckets rather than a sliding window, so a burst straddling a boundary
        // can get close to two budgets.
        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != limiterSecond) {
            limiterSecond = currentSecond;
            particlesThisSecond = 0;
        }

        int available = Math.max(0, maxPerSecond - particlesThisSecond);
        // Partial grants are allowed, so callers must use the returned count.
        int reserved = Math.min(requested, available);
        particlesThisSecond += reserved;
        return reserved;
    }

    /**
     * The indoor test runs once per shot. Indoors lifetimes are 12% longer, outdoors 12% shorter.
     */
    private static void spawnSmoke(ClientLevel level, RandomSource random, Vec3 muzzlePos, Vec3 forward, int amount, MuzzleSmokePacket packet) {
        float baseScale = BallisticBlockConfig.MUZZLE_SMOKE_SCALE.get().floatValue();
        int lifetime = Math.max(8, BallisticBlockConfig.MUZZLE_SMOKE_LIFETIME_TICKS.get());
        boolean indoors = isIndoor(level, muzzlePos);
        double indoorMultiplier = indoors ? 1.12D : 0.88D;

        for (int i = 0; i < amount; i++) {
            spawnGrenadeStylePuff(random, muzzlePos, forward, baseScale, lifetime, indoorMultiplier, packet, indoors);
        }
    }

    private static void spawnGrenadeStylePuff(RandomSource random, Vec3 muzzlePos, Vec3 forward, float baseScale, int baseLifetime, double indoorMultiplier, MuzzleSmokePacket packet, boolean indoors) {
        // The start point jitters ±0.0175 on each axis and sits 0.03–0.08 ahead along forward.
        Vec3 side = randomSpread(random, 0.035D);
        Vec3 start = side.add(forward.scale(0.03D + random.nextDouble() * 0.05D));

        // Forward drift, an upward lift that is weaker indoors, and a small random jitter.
        Vec3 velocity = forward.scale(0.022D + random.nextDouble() * 0.035D)
                .add(0.0D, 0.035D + random.nextDouble() * (indoors ? 0.035D : 0.050D), 0.0D)
                .add(randomSpread(random, 0.018D));

        Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                muzzlePos.x + start.x,
                muzzlePos.y + start.y,
                muzzlePos.z + start.z,
                velocity.x,
                velocity.y,
                velocity.z
        );

        // Nothing more can be set when the engine hands back no particle.
        if (particle == null) {
            return;
        }

        // Grey 0.25–0.39, with green and blue slightly lowered for a warm tint.
        float grey = 0.25F + random.nextFloat() * 0.14F;
        particle.setColor(grey, grey * 0.96F, grey * 0.90F);

        // 1.35–2.0 × configured scale; suppressed shots shrink to 58%, high caliber grows 10%.
        float scale = baseScale * (1.35F + random.nextFloat() * 0.65F);
        if (packet.suppressed()) {
            scale *= 0.58F;
        }
        if (packet.highCaliber()) {
            scale *= 1.10F;
        }
        particle.scale(scale);

        // E.g. base 20 indoors: (40 + 0..7) × 1.12 gives 45–52 ticks; never under 8.
        int lifetime = (int) Math.round((baseLifetime * 2.0D + random.nextInt(8)) * indoorMultiplier);
        particle.setLifetime(Math.max(8, lifetime));
    }

    private static void spawnMuzzleFlash(ClientLevel level, RandomSource random, Vec3 muzzlePos, Vec3 forward) {
        // Where light is above 8 the flash shows only 35% of the time; in darker spots it always
        // shows.
        if (level.getMaxLocalRawBrightness(BlockPos.containing(muzzlePos)) > 8 && random.nextFloat() > 0.35F) {
            return;
        }

        Vec3 flashPos = muzzlePos.add(forward.scale(0.035D));
        // Orange dust of size 0.65–1.0.
        DustParticleOptions flash = new DustParticleOptions(
                new Vector3f(1.0F, 0.62F, 0.18F),
                0.65F + random.nextFloat() * 0.35F
        );

        Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                flash,
                flashPos.x,
                flashPos.y,
                flashPos.z,
                forward.x * 0.015D,
                forward.y * 0.015D,
                forward.z * 0.015D
        );

        if (particle != null) {
            // Lives only 2–3 ticks.
            particle.setLifetime(2 + random.nextInt(2));
        }
    }

    /**
     * Indoor means no sky view and a brightness under 12.
     */
    private static boolean isIndoor(ClientLevel level, Vec3 position) {
        BlockPos pos = BlockPos.containing(position);
        if (level.canSeeSky(pos)) {
            return false;
        }

        int brightness = level.getMaxLocalRawBrightness(pos);
        return brightness < 12;
    }

    /**
     * Each axis is uniform in [-amount/2, amount/2).
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount
        );
    }

    private record FireStreak(long lastShotMillis, int shots) {
    }
}
