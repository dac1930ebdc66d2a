/*
 * Drives client-side screen effects for nearby explosions and indoor gunfire. The two trigger
 * methods turn a source position into an intensity, raise the shared static blur, stress and
 * direction values, and may start an ear-ringing timer. tick decays those values on each call, and
 * render draws translucent fills from whatever remains, so the overlay appears after a trigger and
 * fades as tick keeps running. Both triggers first pass one per-second cap, and clear wipes all
 * state, including that cap.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientSuppressionEffectsHandler {
    /**
     * Wall-clock second that the limiter count belongs to; -1 means no second has been counted
     * yet, so the first reserveEffect call resets the count.
     */
    private static long limiterSecond = -1L;
    private static int effectsThisSecond;

    /**
     * Decaying values written by addVisualPressure, scaled down by tick and drawn by render; blur
     * stays within 0..1 and stress within 0..0.55.
     */
    private static float blurIntensity;
    private static float stressIntensity;
    /**
     * The last source's offset toward the camera's right and up, each clamped to -1..1.
     */
    private static float directionX;
    private static float directionY;

    /**
     * Remaining ringing ticks and the length of the current ringing run; startRinging compares the
     * two to decide whether a new request may restart the run.
     */
    private static int ringingTicks;
    private static int ringingDuration;

    private ClientSuppressionEffectsHandler() {
    }

    /**
     * Intensity falls linearly from 1 at the eye to 0 at the range, and the range is never below 6
     * blocks. For example, distance 5 with a 20-block range gives 0.75, a pressure of
     * clamp(1.0125) = 1.0, and ringing for the configured ticks times 1.75. The limiter slot is
     * taken before this check, so a source weaker than 0.02 still uses one.
     */
    public static void triggerExplosion(Vec3 explosionPos) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null || !reserveEffect()) {
            return;
        }

        double distance = player.getEyePosition().distanceTo(explosionPos);
        double range = Math.max(6.0D, BallisticBlockConfig.CAMERA_SHAKE_MAX_DISTANCE.get());
        float intensity = (float) (1.0D - Mth.clamp(distance / range, 0.0D, 1.0D));
        if (intensity <= 0.02F) {
            return;
        }

        addVisualPressure(player, explosionPos, Mth.clamp(intensity * 1.35F, 0.0F, 1.0F));
        startRinging((int) (BallisticBlockConfig.EAR_RINGING_DURATION_TICKS.get() * (1.0F + intensity)), 0.28F + intensity * 0.30F);
    }

    /**
     * Only unsuppressed fire within the suppression radius plus 6 blocks counts, and only when the
     * player is indoors. With radius 10 the range is 16, and a shooter 4 blocks away gives
     * intensity 0.75. That yields pressure 0.315 for high calibre or 0.195 otherwise, and because
     * 0.75 > 0.55 it also makes a half-length ringing request. A limiter slot is used before the
     * range and indoor checks.
     */
    public static void triggerSustainedFire(Vec3 gunPos, boolean highCaliber, boolean suppressed) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null || suppressed || !reserveEffect()) {
            return;
        }

        double range = BallisticBlockConfig.SUPPRESSION_EFFECT_RADIUS.get() + 6.0D;
        double distance = player.getEyePosition().distanceTo(gunPos);
        if (distance > range || !isIndoor(level, player)) {
            return;
        }

        float intensity = (float) (1.0D - Mth.clamp(distance / range, 0.0D, 1.0D));
        addVisualPressure(player, gunPos, intensity * (highCaliber ? 0.42F : 0.26F));
        if (intensity > 0.55F) {
            startRinging(BallisticBlockConfig.EAR_RINGING_DURATION_TICKS.get() / 2, 0.12F + intensity * 0.12F);
        }
    }

    /**
     * Decay is exponential per call: blur at 1.0 drops below render's 0.01 threshold after 27
     * calls, and stress at its 0.55 cap after 32. ringingTicks counts down and stops at zero.
     */
    public static void tick() {
        blurIntensity *= 0.84F;
        stressIntensity *= 0.88F;
        directionX *= 0.86F;
        directionY *= 0.86F;
        if (ringingTicks > 0) {
            ringingTicks--;
        }
    }

    /**
     * Nothing is drawn while the GUI is hidden or there is no player. The stress tint alpha is at
     * most 0.45*32 = 14, and the blur alpha is strength capped at 0.28, so at most 71.
     */
    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null) {
            return;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        if (BallisticBlockConfig.ENABLE_STRESS_EFFECTS.get() && stressIntensity > 0.01F) {
            int alpha = (int) (Mth.clamp(stressIntensity, 0.0F, 0.45F) * 32.0F);
            graphics.fill(0, 0, width, height, argb(alpha, 112, 118, 124));
        }

        if (BallisticBlockConfig.ENABLE_SUPPRESSION_BLUR.get() && blurIntensity > 0.01F) {
            float strength = (float) (blurIntensity * BallisticBlockConfig.SUPPRESSION_BLUR_STRENGTH.get());
            int alpha = (int) (Mth.clamp(strength, 0.0F, 0.28F) * 255.0F);
            // Thicknesses scale with the shorter screen side: on a 480x270 GUI, edge is 24 and
            // side is 45, and both have a floor of 12.
            int edge = Math.max(12, Math.min(width, height) / 11);
            int side = Math.max(edge, Math.min(width, height) / 6);
            int peripheralColor = argb(alpha, 95, 103, 110);
            int directionalColor = argb((int) (alpha * 0.62F), 95, 103, 110);

            // A uniform border on all four sides at 62% of the blur alpha, drawn whatever the
            // direction.
            graphics.fill(0, 0, width, edge, directionalColor);
            graphics.fill(0, height - edge, width, height, directionalColor);
            graphics.fill(0, 0, edge, height, directionalColor);
            graphics.fill(width - edge, 0, width, height, directionalColor);

            // The ±0.12 dead zone stops sources nearly straight ahead or behind from tinting
            // either side band.
            if (directionX < -0.12F) {
                graphics.fill(0, 0, side, height, peripheralColor);
            } else if (directionX > 0.12F) {
                graphics.fill(width - side, 0, width, height, peripheralColor);
            }

            // Screen y grows downward, so a source above (positive directionY) tints the top band.
            if (directionY > 0.18F) {
                graphics.fill(0, 0, width, side, peripheralColor);
            } else if (directionY < -0.18F) {
                graphics.fill(0, height - side, width, height, peripheralColor);
            }
        }
    }

    /**
     * Every field returns to its initial value, including the limiter, so the next trigger starts
     * a fresh per-second count.
     */
    public static void clear() {
        blurIntensity = 0.0F;
        stressIntensity = 0.0F;
        directionX = 0.0F;
        directionY = 0.0F;
        ringingTicks = 0;
        ringingDuration = 0;
        limiterSecond = -1L;
        effectsThisSecond = 0;
    }

    /**
     * Intensities only rise here, as the max of the current and new values, so a weak event never
     * shortens a stronger one's fade; the direction, however, is overwritten by the latest source.
     */
    private static void addVisualPressure(Player player, Vec3 sourcePos, float value) {
        if (value <= 0.0F) {
            return;
        }

        if (BallisticBlockConfig.ENABLE_SUPPRESSION_BLUR.get()) {
            blurIntensity = Math.max(blurIntensity, Math.min(1.0F, value));
        }
        if (BallisticBlockConfig.ENABLE_STRESS_EFFECTS.get()) {
            stressIntensity = Math.max(stressIntensity, Math.min(0.55F, value * 0.55F));
        }

        Vec3 toSource = sourcePos.subtract(player.getEyePosition()).normalize();
        Vec3 look = player.getLookAngle().normalize();
        // right = look × world-up, which is near zero when looking almost straight up or down. In
        // that case the direction update is skipped and the previous direction stays, although the
        // intensities above were already raised.
        Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() <= 0.001D) {
            return;
        }

        right = right.normalize();
        directionX = (float) Mth.clamp(toSource.dot(right), -1.0D, 1.0D);
        Vec3 up = right.cross(look).normalize();
        directionY = (float) Mth.clamp(toSource.dot(up), -1.0D, 1.0D);
    }

    /**
     * A run is capped at 160 ticks. A request that would not lengthen it is ignored while more
     * than half the current run remains. Example: 50 of 80 ticks left and a 40-tick request gives
     * clamped 50, and 50 > 40, so nothing changes; with 30 left and a 20-tick request, the run
     * restarts at 30 and the duration becomes 30.
     */
    private static void startRinging(int ticks, float intensity) {
        if (!BallisticBlockConfig.ENABLE_SUPPRESSION_RINGING.get() || ticks <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) {
            return;
        }

        int clamped = Math.min(160, Math.max(ticks, ringingTicks));
        if (clamped <= ringingTicks && ringingTicks > ringingDuration * 0.5F) {
            return;
        }

        ringingTicks = clamped;
        ringingDuration = clamped;
    }

    /**
     * Fixed-window limiter keyed on wall-clock seconds: the count resets when the second changes,
     * and each granted call uses one slot. A configured maximum of zero or less blocks every
     * effect.
     */
    private static boolean reserveEffect() {
        int max = BallisticBlockConfig.MAX_SUPPRESSION_EFFECTS_PER_SECOND.get();
        if (max <= 0) {
            return false;
        }
        long second = System.currentTimeMillis() / 1000L;
        if (second != limiterSecond) {
            limiterSecond = second;
            effectsThisSecond = 0;
        }
        if (effectsThisSecond >= max) {
            return false;
        }
        effectsThisSecond++;
        return true;
    }

    /**
     * Both conditions must hold: the block position cannot see the sky, and its raw local light is
     * below 12.
     */
    private static boolean isIndoor(ClientLevel level, Player player) {
        BlockPos pos = player.blockPosition();
        return !level.canSeeSky(pos) && level.getMaxLocalRawBrightness(pos) < 12;
    }

    /**
     * Packs the channels into a 0xAARRGGBB int; only alpha is clamped, so the colour channels must
     * already be within 0..255, as every caller's constants are.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return Mth.clamp(alpha, 0, 255) << 24
                | red << 16
                | green << 8
                | blue;
    }
}
