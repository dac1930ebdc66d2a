/*
 * Schedules and plays distant gunshot sounds on the client. handle turns each received packet into
 * a short burst of queued shots. Each shot is placed at a proxy point a fixed distance from the
 * listener toward the real shot, with falling volume, jittered pitch and a scattered position.
 * tick plays every shot whose wall-clock time has passed, subject to a per-second limiter, and
 * clear drops the queue and the limiter state. The queue and limiter counters are static and
 * shared by these three methods.
 */
package com.renrerix.taczballisticbreaching;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientDistantGunshotHandler {
    /**
     * Cap on pending shots across all packets; once reached, handle stops queuing, which cuts off
     * the rest of the current burst too.
     */
    private static final int MAX_QUEUED_SOUNDS = 160;
    private static final double DIRECTIONAL_PROXY_DISTANCE = 32.0D;
    private static final ArrayDeque<ScheduledGunshot> QUEUE = new ArrayDeque<>();
    /**
     * Wall-clock second that soundsThisSecond counts for; -1 never matches a real second, so the
     * first reservation always starts a fresh count.
     */
    private static long limiterSecond = -1L;
    private static int soundsThisSecond;

    private ClientDistantGunshotHandler() {
    }

    public static void handle(DistantGunshotPacket packet) {
        DistantGunshotAssetVerifier.verifyOnce();
        DistantGunshotSoundType soundType = DistantGunshotSoundType.byId(packet.soundType());
        TaczTacticalBreaching.LOGGER.info(
                "[DistantGunshots] Received distant gunshot packet originalShotPosition={} {} {} chosenSound={} volume={} pitch={} delay={}",
                format(packet.x()), format(packet.y()), format(packet.z()), soundType, format(packet.volume()),
                format(packet.pitch()), packet.delayMillis());
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null) {
            TaczTacticalBreaching.LOGGER.warn("[DistantGunshots] Client ignored packet: client level is null");
            return;
        }
        if (player == null) {
            TaczTacticalBreaching.LOGGER.warn("[DistantGunshots] Client ignored packet: local player is null");
            return;
        }
        if (packet.volume() <= 0.0F) {
            TaczTacticalBreaching.LOGGER.warn("[DistantGunshots] Client ignored packet: volume <= 0");
            return;
        }

        Vec3 sourceApproximatePosition = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 fakeSoundPosition = directionalProxy(player, sourceApproximatePosition);
        long now = System.currentTimeMillis();
        // Times use wall-clock milliseconds, not game ticks, and the packet delay shifts the whole
        // burst.
        long firstPlayAt = now + packet.delayMillis();
        // Burst count is clamped to 1..8 and spacing to 25..500 ms, so a count of 0 becomes 1, 12
        // becomes 8, and a spacing of 10 becomes 25.
        int queuedSounds = Math.max(1, Math.min(packet.burstCount(), 8));
        int spacing = Math.max(25, Math.min(packet.burstSpacingMillis(), 500));
        SoundEvent selectedSound = soundFor(soundType);

        TaczTacticalBreaching.LOGGER.info(
                "[DistantGunshots] fake sound position={} {} {} chosen sound event={} queuedSounds={} spacingMs={}",
                format(fakeSoundPosition.x), format(fakeSoundPosition.y), format(fakeSoundPosition.z),
                selectedSound.getLocation(), queuedSounds, spacing);

        RandomSource random = level.random;
        for (int i = 0; i < queuedSounds && QUEUE.size() < MAX_QUEUED_SOUNDS; i++) {
            // Each later shot is quieter by a factor of 0.86 per step: at packet volume 1.0 the
            // third shot (i = 2) plays at about 0.74.
            float volume = packet.volume() * (float) Math.pow(0.86D, i);
            // Pitch is jittered by at most ±0.04 and then kept within 0.45..1.8.
            float pitch = Mth.clamp(packet.pitch() + (random.nextFloat() - 0.5F) * 0.08F, 0.45F, 1.8F);
            // Offsets reach ±0.625 horizontally and ±0.325 vertically, so the shots of a burst do
            // not all sit on one point.
            Vec3 scattered = fakeSoundPosition.add(
                    (random.nextDouble() - 0.5D) * 1.25D,
                    (random.nextDouble() - 0.5D) * 0.65D,
                    (random.nextDouble() - 0.5D) * 1.25D);
            // Play time is firstPlayAt + i * spacing; with a 200 ms delay and 100 ms spacing the
            // shots fall due 200, 300 and 400 ms after receipt.
            QUEUE.addLast(new ScheduledGunshot(
                    scattered.x,
                    scattered.y,
                    scattered.z,
                    soundType,
                    volume,
                    pitch,
                    firstPlayAt + (long) i * spacing));
        }
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            // With no level loaded, pending shots and limiter state are discarded, so they never
            // play once a level is loaded again.
            clear();
            return;
        }

        long now = System.currentTimeMillis();
        Iterator<ScheduledGunshot> iterator = QUEUE.iterator();
        while (iterator.hasNext()) {
            ScheduledGunshot shot = iterator.next();
            // Shots from different packets can interleave out of time order, so a shot that is not
            // due is skipped rather than ending the scan.
            if (now < shot.playAtMillis()) {
                continue;
            }
            // A due shot is removed before the limiter check, so a shot the limiter refuses is
            // dropped and never retried.
            iterator.remove();
            if (!reserveSound()) {
                TaczTacticalBreaching.LOGGER.info("[DistantGunshots] Client sound limiter blocked distant gunshot playback");
                continue;
            }
            SoundEvent selectedSound = soundFor(shot.type());
            TaczTacticalBreaching.LOGGER.info(
                    "[DistantGunshots] playLocalSound called sound={} fakeSoundPosition={} {} {} volume={} pitch={}",
                    selectedSound.getLocation(), format(shot.x()), format(shot.y()), format(shot.z()), format(shot.volume()),
                    format(shot.pitch()));
            level.playLocalSound(shot.x(), shot.y(), shot.z(), selectedSound, SoundSource.PLAYERS, shot.volume(), shot.pitch(), false);
        }
    }

    public static void clear() {
        QUEUE.clear();
        limiterSecond = -1L;
        soundsThisSecond = 0;
    }

    // Places the sound at a fixed distance from the listener in the direction of the real shot.
    private static Vec3 directionalProxy(Player player, Vec3 sourceApproximatePosition) {
        Vec3 eye = player.getEyePosition();
        Vec3 direction = sourceApproximatePosition.subtract(eye);
        // If the listener is practically at the source, the look direction is used instead so that
        // normalize never gets a near-zero vector.
        if (direction.lengthSqr() < 0.0001D) {
            direction = player.getLookAngle();
        }
        direction = direction.normalize();
        // The proxy is always 32 blocks from the eye, so the real distance reaches the listener
        // only through the packet's volume, pitch, sound type and delay.
        return eye.add(direction.scale(DIRECTIONAL_PROXY_DISTANCE));
    }

    /**
     * Fixed-window limiter: the count resets whenever the wall-clock second changes. The cap is
     * read from config on every call, and a cap of zero or less blocks all playback.
     */
    private static boolean reserveSound() {
        long second = System.currentTimeMillis() / 1000L;
        if (second != limiterSecond) {
            limiterSecond = second;
            soundsThisSecond = 0;
        }
        int softCap = BallisticBlockConfig.MAX_DISTANT_GUNSHOT_SOUNDS_PER_SECOND.get();
        if (softCap <= 0 || soundsThisSecond >= softCap) {
            return false;
        }
        soundsThisSecond++;
        return true;
    }

    private static SoundEvent soundFor(DistantGunshotSoundType type) {
        // Exhaustive over the sound types; note that DISTANT_ECHO plays the DISTANT_CLOSE_ECHO
        // sound.
        return switch (type) {
            case NEAR_ECHO -> ModSounds.DISTANT_NEAR_ECHO.get();
            case DISTANT_ECHO -> ModSounds.DISTANT_CLOSE_ECHO.get();
            case FAR_ECHO -> ModSounds.DISTANT_FAR_ECHO.get();
            case EXTREME_ECHO -> ModSounds.DISTANT_EXTREME_ECHO.get();
            case MACHINEGUN_FAR -> ModSounds.DISTANT_MACHINEGUN_FAR.get();
            case SHOTGUN_ECHO -> ModSounds.DISTANT_SHOTGUN_ECHO.get();
            case SNIPER_ECHO -> ModSounds.DISTANT_SNIPER_ECHO.get();
            case PISTOL_POP -> ModSounds.DISTANT_PISTOL_POP.get();
            case RIFLE_ECHO -> ModSounds.DISTANT_RIFLE_ECHO.get();
            case RIFLE_POP -> ModSounds.DISTANT_RIFLE_POP.get();
        };
    }

    private static String format(double value) {
        // Locale.ROOT keeps a period as the decimal separator in log output whatever the user's
        // locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * One pending sound, with its position already scattered and an absolute wall-clock play time
     * in milliseconds.
     */
    private record ScheduledGunshot(double x, double y, double z, DistantGunshotSoundType type, float volume,
                                    float pitch, long playAtMillis) {
    }
}
