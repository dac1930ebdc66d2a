/*
 * Turns a flashbang detonation packet from the server into client sound, particles and HUD
 * effects. handle() plays the sounds, spawns a particle burst limited per second, and raises the
 * static timers and strengths below. tick() runs them down once per client tick, and render()
 * turns them into a white screen fill and a pale edge vignette. Overlapping detonations combine
 * through Math.max, so a weaker or shorter blast never cuts short a stronger one already showing.
 * clear() zeroes all of this state.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientFlashbangFxHandler {
    /**
     * Ticks left on the white flash overlay. When tick() brings it to zero, it also zeroes both
     * flash strengths.
     */
    private static float flashTicks;
    /**
     * Duration of the latest detonation strong enough to flash, at least 1. It is overwritten
     * rather than maxed, so flashTicks can exceed it.
     */
    private static float flashDuration;
    private static float flashStrength;
    private static float directStrength;
    /**
     * Not clamped: the packet's blur times effectStrength. tick() shrinks it by 0.88 each tick, so
     * 1.0 drops under render's 0.01 cutoff after about 37 ticks.
     */
    private static float blurStrength;
    /**
     * Capped by handle at 28 ticks, or 36 for indoor reverb. render reads it over 36, so only the
     * indoor cap reaches full vignette.
     */
    private static float vignetteTicks;
    private static float tinnitusTicks;
    /**
     * Denominator for render's ring weight. A value of 0 means there has been no tinnitus yet, and
     * render checks for it before dividing.
     */
    private static float tinnitusDuration;

    /**
     * Wall-clock second of the current limiter window. -1 matches no real second, so the first
     * call always opens a new window.
     */
    private static long limiterSecond = -1L;
    private static int detonationsThisSecond;

    private ClientFlashbangFxHandler() {
    }

    /**
     * Returns before any sound if there is no level or player, or if flashbangs are off in config.
     * A packet at or below 0.01 strength still gets audio, a fixed 0.16 camera shake, smoke
     * lighting and the flashlight hook, but no screen effects.
     */
    public static void handle(FlashbangDetonationFxPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null || !BallisticBlockConfig.ENABLE_FLASHBANG.get()) {
            return;
        }

        Vec3 detonation = new Vec3(packet.x(), packet.y(), packet.z());
        double distance = player.getEyePosition().distanceTo(detonation);
        playAudio(level, player, detonation, distance, packet);

        // The distance check runs first, so a detonation beyond 96 blocks never uses up one of the
        // eight limiter slots.
        if (distance < 96.0 && reserveDetonation()) {
            spawnDetonationParticles(level, level.random, detonation, packet.indoor());
        }

        if (packet.effectStrength() > 0.01F) {
            // Taking the max means a distant second flash can't dim an overlay already at full
            // strength.
            flashStrength = Math.max(flashStrength, Mth.clamp(packet.effectStrength(), 0.0F, 1.0F));
            directStrength = Math.max(directStrength, Mth.clamp(packet.directStrength(), 0.0F, 1.0F));
            // The floor of 1 stops render from dividing by a zero duration.
            flashDuration = Math.max(1.0F, packet.flashDurationTicks());
            flashTicks = Math.max(flashTicks, flashDuration);
            blurStrength = Math.max(blurStrength, packet.blurStrength() * packet.effectStrength());
            // The vignette lasts 55% of the flash, capped at 28 ticks; a 40-tick flash gives 22.
            // Indoors with reverb the share is 68% capped at 36, so 40 ticks gives 27.2.
            vignetteTicks = Math.max(vignetteTicks, Math.min(28.0F, packet.flashDurationTicks() * 0.55F));
            if (BallisticBlockConfig.ENABLE_FLASHBANG_INDOOR_REVERB.get() && packet.indoor()) {
                vignetteTicks = Math.max(vignetteTicks, Math.min(36.0F, packet.flashDurationTicks() * 0.68F));
            }
            // Tinnitus length scales with strength; 100 ticks at 0.5 strength gives 50. Between
            // 0.24 and 0.28, playAudio still plays the ring sound but no visual ring weight is
            // set.
            if (packet.effectStrength() > 0.28F) {
                tinnitusDuration = Math.max(1.0F, packet.tinnitusDurationTicks()
                        * Mth.clamp(packet.effectStrength(), 0.20F, 1.0F));
                tinnitusTicks = Math.max(tinnitusTicks, tinnitusDuration);
            }
            ClientCameraShakeHandler.flashbang(detonation, packet.effectStrength());
        } else {
            ClientCameraShakeHandler.flashbang(detonation, 0.16F);
        }
        ClientIndoorSmokeManager.illuminate(detonation, packet.indoor() ? 1.35 : 0.90, 1.0F, 0.96F, 0.80F);
        ClientNightstickFlashlightHandler.explosion(detonation);
    }

    /**
     * Called once per client tick from ClientForgeEvents. Zeroing the strengths when the flash
     * ends lets the next detonation's max start from nothing instead of an old peak.
     */
    public static void tick() {
        if (flashTicks > 0.0F) {
            flashTicks = Math.max(0.0F, flashTicks - 1.0F);
            if (flashTicks <= 0.0F) {
                flashStrength = 0.0F;
                directStrength = 0.0F;
            }
        }
        if (vignetteTicks > 0.0F) {
            vignetteTicks = Math.max(0.0F, vignetteTicks - 1.0F);
        }
        if (tinnitusTicks > 0.0F) {
            tinnitusTicks = Math.max(0.0F, tinnitusTicks - 1.0F);
        }
        blurStrength *= 0.88F;
    }

    /**
     * Drawn after the GUI each frame. Nothing is drawn while the GUI is hidden or there is no
     * player.
     */
    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null) {
            return;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        if (flashTicks > 0.0F && flashDuration > 0.0F && flashStrength > 0.01F) {
            // Attack fades in over the first 8% of the duration; a countdown that an earlier, longer
            // flash holds past the duration stays at full. Decay is the squared remaining
            // fraction: at half time, 0.25.
            float elapsed = 1.0F - Mth.clamp(flashTicks / flashDuration, 0.0F, 1.0F);
            float attack = elapsed < 0.08F && flashTicks <= flashDuration ? elapsed / 0.08F : 1.0F;
            float decay = flashTicks / flashDuration;
            decay *= decay;
            // Looking straight at the blast scales the overlay by 0.86, looking away by 0.32. Full
            // strength and direct view at half time gives 1 × 0.25 × 0.86 = 0.215, which is alpha
            // 54. The 0.92 cap keeps alpha at or below 234.
            float lookBoost = 0.32F + directStrength * 0.54F;
            int alpha = (int) (Mth.clamp(flashStrength * attack * decay * lookBoost, 0.0F, 0.92F) * 255.0F);
            if (alpha > 1) {
                graphics.fill(0, 0, width, height, argb(alpha, 255, 255, 255));
            }
        }

        if (vignetteTicks > 0.0F || blurStrength > 0.01F || tinnitusTicks > 0.0F) {
            // 36 vignette ticks give full weight; 18 give 0.5.
            float vignette = Mth.clamp(vignetteTicks / 36.0F, 0.0F, 1.0F);
            float ringWeight = tinnitusDuration <= 0.0F
                    ? 0.0F
                    : Mth.clamp(tinnitusTicks / tinnitusDuration, 0.0F, 1.0F);
            // The larger of vignette and blur sets the base, and the remaining ringing adds up to
            // 0.22 on top.
            float strength = Mth.clamp(Math.max(vignette, blurStrength) + ringWeight * 0.22F, 0.0F, 1.0F);
            // Strips are one twelfth of the shorter side, at least 10 pixels, and corners one
            // sixth. On a 480×270 GUI that is 22 and 45.
            int edge = Math.max(10, Math.min(width, height) / 12);
            int corner = Math.max(edge, Math.min(width, height) / 6);
            // Peak alphas of 44 and 34 out of 255 keep the frame faint. The corner squares lie
            // over the strips, so the corners get both fills.
            int edgeAlpha = (int) (strength * 44.0F);
            int cornerAlpha = (int) (strength * 34.0F);

            graphics.fill(0, 0, width, edge, argb(edgeAlpha, 228, 232, 236));
            graphics.fill(0, height - edge, width, height, argb(edgeAlpha, 228, 232, 236));
            graphics.fill(0, 0, edge, height, argb(edgeAlpha, 228, 232, 236));
            graphics.fill(width - edge, 0, width, height, argb(edgeAlpha, 228, 232, 236));

            graphics.fill(0, 0, corner, corner, argb(cornerAlpha, 210, 216, 224));
            graphics.fill(width - corner, 0, width, corner, argb(cornerAlpha, 210, 216, 224));
            graphics.fill(0, height - corner, corner, height, argb(cornerAlpha, 210, 216, 224));
            graphics.fill(width - corner, height - corner, width, height, argb(cornerAlpha, 210, 216, 224));
        }
    }

    /**
     * Setting limiterSecond back to -1 makes the next burst open a fresh window.
     */
    public static void clear() {
        flashTicks = 0.0F;
        flashDuration = 0.0F;
        flashStrength = 0.0F;
        directStrength = 0.0F;
        blurStrength = 0.0F;
        vignetteTicks = 0.0F;
        tinnitusTicks = 0.0F;
        tinnitusDuration = 0.0F;
        limiterSecond = -1L;
        detonationsThisSecond = 0;
    }

    /**
     * All sounds play at the player's own eyes, so distance is carried only by volume. Volume is
     * 1.35 at point blank (0.16 + 1.20, clamped), 0.76 at 28 blocks and 0.16 beyond 56.
     */
    private static void playAudio(
            ClientLevel level,
            Player player,
            Vec3 detonation,
            double distance,
            FlashbangDetonationFxPacket packet
    ) {
        double audioRange = 56.0;
        float volumeFalloff = (float) Mth.clamp(1.0 - distance / audioRange, 0.0, 1.0);
        float volume = Mth.clamp(0.16F + volumeFalloff * 1.20F, 0.0F, 1.35F);
        float pitch = 0.96F + level.random.nextFloat() * 0.08F;

        level.playLocalSound(
                player.getX(),
                player.getEyeY(),
                player.getZ(),
                ModSounds.FLASHBANG_DETONATE.get(),
                SoundSource.PLAYERS,
                volume,
                pitch,
                false
        );

        if (packet.indoor()
                && BallisticBlockConfig.ENABLE_FLASHBANG_INDOOR_REVERB.get()
                && distance < 42.0) {
            // Reverb volume falls linearly from 0.85 at the blast to 0 at 42 blocks; 21 blocks
            // gives 0.425.
            float reverb = (float) Mth.clamp((1.0 - distance / 42.0) * 0.85, 0.0, 0.90);
            level.playLocalSound(
                    player.getX(),
                    player.getEyeY(),
                    player.getZ(),
                    ModSounds.FLASHBANG_INDOOR.get(),
                    SoundSource.PLAYERS,
                    reverb,
                    0.90F + level.random.nextFloat() * 0.08F,
                    false
            );
        }

        if (packet.effectStrength() > 0.24F && packet.tinnitusDurationTicks() > 0) {
            // Ring volume is 0.72 times strength; strength 0.5 gives 0.36.
            float ringVolume = Mth.clamp(packet.effectStrength() * 0.72F, 0.08F, 0.72F);
            level.playLocalSound(
                    player.getX(),
                    player.getEyeY(),
                    player.getZ(),
                    ModSounds.FLASHBANG_RING.get(),
                    SoundSource.PLAYERS,
                    ringVolume,
                    1.0F,
                    false
            );
        }
    }

    /**
     * Spawns three groups at the blast. First come 14 dust particles: 7 pale flash and 7 orange
     * sparks. Next come grey smoke puffs, 10 indoors or 6 outdoors. Last come 6 end-rod streaks.
     * The first two groups go through particleEngine so the returned particle can be retimed and
     * tinted.
     */
    private static void spawnDetonationParticles(
            ClientLevel level,
            RandomSource random,
            Vec3 detonation,
            boolean indoor
    ) {
        DustParticleOptions flash = new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.78F), 1.05F);
        DustParticleOptions spark = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.25F), 0.55F);
        for (int i = 0; i < 14; i++) {
            Vec3 dir = randomDirection(random);
            Vec3 pos = detonation.add(dir.scale(0.05D + random.nextDouble() * 0.16D))
                    .add(0.0D, random.nextDouble() * 0.22D, 0.0D);
            Vec3 vel = dir.scale(0.08D + random.nextDouble() * 0.22D)
                    .add(0.0D, 0.025D + random.nextDouble() * 0.05D, 0.0D);
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    i < 7 ? flash : spark,
                    pos.x,
                    pos.y,
                    pos.z,
                    vel.x,
                    vel.y,
                    vel.z
            );
            if (particle != null) {
                // Flash and spark dust lives only 4 to 8 ticks.
                particle.setLifetime(4 + random.nextInt(5));
            }
        }

        int smoke = indoor ? 10 : 6;
        for (int i = 0; i < smoke; i++) {
            Vec3 dir = randomDirection(random);
            Vec3 pos = detonation.add(dir.scale(random.nextDouble() * 0.25D))
                    .add(0.0D, random.nextDouble() * 0.28D, 0.0D);
            Vec3 vel = dir.scale(0.015D + random.nextDouble() * 0.035D)
                    .add(0.0D, 0.012D + random.nextDouble() * 0.025D, 0.0D);
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.x,
                    pos.y,
                    pos.z,
                    vel.x,
                    vel.y,
                    vel.z
            );
            if (particle != null) {
                particle.setColor(0.62F, 0.62F, 0.60F);
                // Indoor smoke is larger (0.20–0.32 vs 0.16–0.24) and lives longer (24–37 vs 15–24
                // ticks).
                particle.scale(indoor ? 0.20F + random.nextFloat() * 0.12F : 0.16F + random.nextFloat() * 0.08F);
                particle.setLifetime(indoor ? 24 + random.nextInt(14) : 15 + random.nextInt(10));
            }
        }

        for (int i = 0; i < 6; i++) {
            Vec3 dir = randomDirection(random);
            level.addParticle(ParticleTypes.END_ROD,
                    detonation.x,
                    detonation.y + 0.10D,
                    detonation.z,
                    dir.x * 0.08D,
                    Math.abs(dir.y) * 0.04D,
                    dir.z * 0.08D);
        }
    }

    // Allows at most 8 particle bursts per wall-clock second.
    private static boolean reserveDetonation() {
        // Once a second has passed, the count starts again at zero. In the same second, the ninth
        // and later calls return false without counting.
        long second = System.currentTimeMillis() / 1000L;
        if (second != limiterSecond) {
            limiterSecond = second;
            detonationsThisSecond = 0;
        }
        if (detonationsThisSecond >= 8) {
            return false;
        }
        detonationsThisSecond++;
        return true;
    }

    /**
     * Picks a uniform horizontal heading with a vertical part from -0.08 to 0.42 before
     * normalising, so particles mostly spread outward and slightly up. A vertical part of 0.42 is
     * about 23 degrees of elevation.
     */
    private static Vec3 randomDirection(RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double up = random.nextDouble() * 0.50D - 0.08D;
        return new Vec3(Math.cos(angle), up, Math.sin(angle)).normalize();
    }

    /**
     * Only alpha is clamped; the colour channels must already be 0–255, as every caller here
     * passes them.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return Mth.clamp(alpha, 0, 255) << 24 | red << 16 | green << 8 | blue;
    }
}
