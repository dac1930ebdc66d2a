/*
 * Plays client-side near-miss sounds when gun bullets pass close to the local player. Each tick,
 * tick() finds live bullets near the player that have not yet been handled. For each one it
 * measures how close the bullet's last-tick path came to the player's head and body. Passes within
 * the configured radius get the bullet id recorded and a sound whose volume and pitch depend on
 * closeness and on a caliber guess made from id substrings. A per-second limiter caps how many
 * sounds play, and repeated close heavy passes can add a ringing sound. All state is static and
 * shared across ticks, and clear() resets it.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.entity.EntityKineticBullet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientSuppressionSoundHandler {
    /**
     * Half-width of the box searched for bullets around the player, which is separate from the
     * configured trigger radius.
     */
    private static final double TRACK_RADIUS = 24.0D;
    private static final long BULLET_MEMORY_MILLIS = 2500L;
    private static final long TINNITUS_WINDOW_MILLIS = 2600L;
    /**
     * Maps each bullet entity id to the millisecond it triggered, so a bullet plays at most once
     * while its entry lives; cleanup drops entries after BULLET_MEMORY_MILLIS.
     */
    private static final Map<Integer, Long> TRIGGERED_BULLETS = new HashMap<>();
    /**
     * Starts at -1 so the first reserveSound call always starts a new second and resets the
     * counter.
     */
    private static long limiterSecond = -1L;
    private static int soundsThisSecond;
    /**
     * Counts close high-caliber passes in the current window; lastHeavyPassMillis marks the latest
     * one.
     */
    private static int recentHeavyPasses;
    private static long lastHeavyPassMillis;
    private static long lastTinnitusMillis;

    private ClientSuppressionSoundHandler() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null || !BallisticBlockConfig.ENABLE_SUPPRESSION_SOUNDS.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Expired entries are removed before the scan, so a bullet still alive after 2.5 s can
        // trigger again.
        cleanup(now);

        // The larger of the two configured radii decides what counts as a flyby.
        double radius = Math.max(BallisticBlockConfig.SUPPRESSION_RADIUS.get(), BallisticBlockConfig.SUPPRESSION_EFFECT_RADIUS.get());
        AABB area = player.getBoundingBox().inflate(TRACK_RADIUS);
        for (EntityKineticBullet bullet : level.getEntitiesOfClass(EntityKineticBullet.class, area, candidate -> candidate.isAlive() && !TRIGGERED_BULLETS.containsKey(candidate.getId()))) {
            if (!BallisticBlockConfig.ENABLE_SHOOTER_SUPPRESSION.get() && isLocalShooter(bullet, player)) {
                continue;
            }
            Flyby flyby = closestFlyby(bullet, player, radius);
            if (flyby == null) {
                continue;
            }
            // The id is recorded before playing, so a bullet is marked even when the limiter
            // rejects its sound.
            TRIGGERED_BULLETS.put(bullet.getId(), now);
            playSuppression(level, player, bullet, flyby, radius);
        }
    }

    public static void clear() {
        TRIGGERED_BULLETS.clear();
        soundsThisSecond = 0;
        limiterSecond = -1L;
        recentHeavyPasses = 0;
        lastHeavyPassMillis = 0L;
        lastTinnitusMillis = 0L;
    }

    /**
     * Uses the segment from the previous position (current minus this tick's motion) to the
     * current position, so a fast bullet that skipped past the player between ticks is still
     * caught. Head and body (55% of box height) are both tested, and the nearer pass wins.
     */
    private static Flyby closestFlyby(EntityKineticBullet bullet, Player player, double radius) {
        Vec3 current = bullet.position();
        Vec3 previous = current.subtract(bullet.getDeltaMovement());
        Vec3 head = player.getEyePosition();
        Vec3 body = player.position().add(0.0D, player.getBbHeight() * 0.55D, 0.0D);

        ClosestPoint headPass = closestPointOnSegment(previous, current, head);
        ClosestPoint bodyPass = closestPointOnSegment(previous, current, body);
        ClosestPoint closest = headPass.distance <= bodyPass.distance ? headPass : bodyPass;
        if (closest.distance > radius) {
            return null;
        }
        return new Flyby(closest.position, closest.distance);
    }

    /**
     * Projects the point onto the segment and clamps to the ends, e.g. start (0,0,0), end
     * (10,0,0), point (4,3,0): t = 40/100 = 0.4, closest (4,0,0), distance 3; point (-2,1,0) gives
     * t = -0.2, clamped to 0, distance √5.
     */
    private static ClosestPoint closestPointOnSegment(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        // A near-zero segment would divide by almost zero, so it is treated as a single point.
        if (lengthSqr < 0.00001D) {
            return new ClosestPoint(start, start.distanceTo(point));
        }
        double t = point.subtract(start).dot(segment) / lengthSqr;
        t = Mth.clamp(t, 0.0D, 1.0D);
        Vec3 closest = start.add(segment.scale(t));
        return new ClosestPoint(closest, closest.distanceTo(point));
    }

    private static void playSuppression(ClientLevel level, Player player, EntityKineticBullet bullet, Flyby flyby, double radius) {
        if (!reserveSound()) {
            return;
        }

        RandomSource random = level.random;
        boolean highCaliber = isHighCaliber(bullet);
        boolean smallCaliber = isSmallCaliber(bullet);
        // Closeness runs from 1 at contact to 0 at the radius, e.g. distance 1.5 with radius 6
        // gives 0.75, so volume is the configured value times 0.35 + 0.7125 = 1.0625.
        double closeness = 1.0D - Mth.clamp(flyby.distance / radius, 0.0D, 1.0D);
        float volume = BallisticBlockConfig.SUPPRESSION_VOLUME.get().floatValue() * (0.35F + (float) closeness * 0.95F);
        float pitch = 1.05F + random.nextFloat() * 0.30F;

        // High caliber is checked first, so a bullet matching both caliber tests is treated as
        // high caliber.
        if (highCaliber) {
            volume *= 1.35F;
            pitch -= 0.28F + random.nextFloat() * 0.08F;
        } else if (smallCaliber) {
            volume *= 0.82F;
            pitch += 0.12F + random.nextFloat() * 0.10F;
        }
        if (isIndoor(level, player)) {
            volume *= 1.18F;
        }

        SoundEvent sound = chooseFlybySound(random, highCaliber, smallCaliber, closeness);
        // Volume is capped at 4 and pitch kept within 0.65–1.55 after all the multipliers and
        // random offsets.
        level.playLocalSound(flyby.position.x, flyby.position.y, flyby.position.z, sound, SoundSource.PLAYERS, Math.min(volume, 4.0F), Mth.clamp(pitch, 0.65F, 1.55F), false);

        ClientSuppressionEffectsHandler.triggerFlyby(flyby.position, (float) closeness, highCaliber, false);
        // Camera shake and the ringing counter only respond to high-caliber passes closer than
        // 0.78.
        if (highCaliber && closeness > 0.78D) {
            ClientCameraShakeHandler.suppression(flyby.position, (float) closeness, true);
            registerHeavySuppression(level, player, random, flyby.position);
        }
    }

    /**
     * Very close passes (above 0.82) take the blast sounds even for small calibers, because that
     * test comes before the small-caliber branch.
     */
    private static SoundEvent chooseFlybySound(RandomSource random, boolean highCaliber, boolean smallCaliber, double closeness) {
        if (highCaliber || closeness > 0.82D) {
            return random.nextBoolean() ? SoundEvents.FIREWORK_ROCKET_BLAST : SoundEvents.GENERIC_EXPLODE.value();
        }
        if (smallCaliber) {
            return random.nextBoolean() ? SoundEvents.ARROW_SHOOT : SoundEvents.CROSSBOW_SHOOT;
        }

        int variant = random.nextInt(3);
        if (variant == 0) {
            return SoundEvents.TRIDENT_THROW.value();
        }
        if (variant == 1) {
            return SoundEvents.CROSSBOW_SHOOT;
        }
        return SoundEvents.ARROW_SHOOT;
    }

    /**
     * The counter restarts if more than 2600 ms passed since the previous heavy pass, so ringing
     * needs three heavy passes each within that gap of the last, plus 3500 ms since the last
     * ringing.
     */
    private static void registerHeavySuppression(ClientLevel level, Player player, RandomSource random, Vec3 position) {
        long now = System.currentTimeMillis();
        if (now - lastHeavyPassMillis > TINNITUS_WINDOW_MILLIS) {
            recentHeavyPasses = 0;
        }
        recentHeavyPasses++;
        lastHeavyPassMillis = now;

        if (recentHeavyPasses >= 3 && now - lastTinnitusMillis > 3500L) {
            // The cooldown timestamp is updated before the config check, so the cooldown runs even
            // with ringing disabled.
            lastTinnitusMillis = now;
            if (!BallisticBlockConfig.ENABLE_SUPPRESSION_RINGING.get()) {
                return;
            }
            level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.18F, 1.65F + random.nextFloat() * 0.18F, false);
            level.playLocalSound(position.x, position.y, position.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.12F, 1.9F, false);
        }
    }

    /**
     * Counts sounds per wall-clock second; the counter resets when the second changes, not on a
     * sliding window, and a limit of zero or less blocks every sound.
     */
    private static boolean reserveSound() {
        int maxPerSecond = BallisticBlockConfig.SUPPRESSION_MAX_SOUNDS_PER_SECOND.get();
        if (maxPerSecond <= 0) {
            return false;
        }
        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != limiterSecond) {
            limiterSecond = currentSecond;
            soundsThisSecond = 0;
        }
        if (soundsThisSecond >= maxPerSecond) {
            return false;
        }
        soundsThisSecond++;
        return true;
    }

    private static void cleanup(long now) {
        Iterator<Map.Entry<Integer, Long>> iterator = TRIGGERED_BULLETS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() > BULLET_MEMORY_MILLIS) {
                iterator.remove();
            }
        }
    }

    private static boolean isLocalShooter(EntityKineticBullet bullet, Player player) {
        Entity owner = bullet.getOwner();
        return owner != null && owner.getId() == player.getId();
    }

    private static boolean isIndoor(ClientLevel level, Player player) {
        // Indoor means no sky above the player's block and light below 12; both must hold.
        return !level.canSeeSky(player.blockPosition()) && level.getMaxLocalRawBrightness(player.blockPosition()) < 12;
    }

    private static boolean isHighCaliber(EntityKineticBullet bullet) {
        // Matches plain substrings of the gun or ammo id path, so any path containing one of these
        // fragments counts.
        return containsAny(bullet.getGunId(), "50", "bmg", "127", "m107", "m95", "338", "lapua", "762", "7_62", "7.62", "308", "sniper")
                || containsAny(bullet.getAmmoId(), "50", "bmg", "127", "338", "lapua", "762", "7_62", "7.62", "308", "12g");
    }

    private static boolean isSmallCaliber(EntityKineticBullet bullet) {
        return containsAny(bullet.getAmmoId(), "9mm", "45acp", "380", "22lr", "57", "5_7")
                || containsAny(bullet.getGunId(), "pistol", "glock", "m1911", "m9", "smg", "vector");
    }

    /**
     * Only the path is lowercased and searched; the namespace is ignored and a null id never
     * matches.
     */
    private static boolean containsAny(ResourceLocation id, String... needles) {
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

    /**
     * Point on the bullet path nearest the player and its distance, used as the sound position.
     */
    private record Flyby(Vec3 position, double distance) {
    }

    private record ClosestPoint(Vec3 position, double distance) {
    }
}
