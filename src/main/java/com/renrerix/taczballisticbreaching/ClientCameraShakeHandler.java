/*
 * Produces a single client-side camera wobble from game events. Each public entry point applies
 * its own config toggle and passes fixed strength, roll and pitch weights, frequency and duration
 * multiplier to trigger. trigger applies distance falloff and throttling, then merges the request
 * into one shared static state. tick must run once per game tick to count the shake down.
 * offset(partialTick) turns the current state into a fading sine-based pitch and roll. clear wipes
 * everything. A newer accepted trigger replaces the frequency and weights of the running one.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientCameraShakeHandler {
    /**
     * Within this many milliseconds of the last accepted trigger, a request weaker than 90% of the
     * current strength is dropped.
     */
    private static final long MIN_TRIGGER_INTERVAL_MILLIS = 55L;

    private static float ticksRemaining;
    private static float durationTicks;
    private static float strength;
    private static float frequency;
    private static float rollWeight;
    private static float pitchWeight;
    private static long lastTriggerMillis;

    private ClientCameraShakeHandler() {
    }

    public static void shotgun(Vec3 source, boolean suppressed, boolean highCaliber) {
        if (!BallisticBlockConfig.ENABLE_SHOTGUN_SHAKE.get()) {
            return;
        }

        // Example: a suppressed high-caliber shot gives 0.24*1.25*0.45=0.135 before distance
        // scaling.
        float base = 0.24F * (highCaliber ? 1.25F : 1.0F) * (suppressed ? 0.45F : 1.0F);
        trigger(source, base, 0.75F, 1.0F, 2.2F, 0.80F);
    }

    public static void heavyAutomatic(Vec3 source, boolean suppressed) {
        if (!BallisticBlockConfig.ENABLE_SHOTGUN_SHAKE.get()) {
            return;
        }

        trigger(source, 0.08F * (suppressed ? 0.45F : 1.0F), 0.55F, 0.55F, 3.0F, 0.45F);
    }

    public static void suppression(Vec3 source, float closeness, boolean highCaliber) {
        if (!BallisticBlockConfig.ENABLE_SUPPRESSION_SHAKE.get()) {
            return;
        }

        float base = highCaliber ? 0.28F : 0.12F;
        // Closeness is clamped to 0..1; zero yields zero strength, which trigger ignores.
        trigger(source, base * Mth.clamp(closeness, 0.0F, 1.0F), 0.90F, 0.85F, 3.8F, 0.70F);
    }

    public static void breaching(Vec3 source, boolean heavy) {
        if (!BallisticBlockConfig.ENABLE_BREACHING_SHAKE.get()) {
            return;
        }

        trigger(source, heavy ? 0.34F : 0.20F, 0.80F, 0.95F, 2.0F, heavy ? 1.10F : 0.85F);
    }

    public static void closeImpact(Vec3 source, boolean heavy) {
        // No event-specific toggle here; only the global camera shake switch in trigger applies.
        trigger(source, heavy ? 0.16F : 0.075F, 0.50F, 0.60F, 2.6F, 0.55F);
    }

    public static void explosion(Vec3 source) {
        if (!BallisticBlockConfig.ENABLE_EXPLOSION_SHAKE.get()) {
            return;
        }

        trigger(source, 0.55F, 1.00F, 1.00F, 1.35F, 1.65F);
    }

    public static void flashbang(Vec3 source, float effectStrength) {
        // The clamp keeps a floor of 0.12*0.12=0.0144 even for very weak effects.
        trigger(source, 0.12F * Mth.clamp(effectStrength, 0.12F, 1.0F), 0.36F, 0.42F, 2.6F, 0.70F);
    }

    public static void tick() {
        if (ticksRemaining <= 0.0F) {
            return;
        }

        ticksRemaining = Math.max(0.0F, ticksRemaining - 1.0F);
        if (ticksRemaining <= 0.0F) {
            strength = 0.0F;
        }
    }

    /**
     * Age includes partialTick so the wave moves smoothly between ticks. Fade is the remaining
     * fraction squared: with 10 ticks total and 5 left it is 0.25. Roll and pitch use different
     * phase multipliers and an offset so they do not move in lockstep.
     */
    public static ShakeOffset offset(float partialTick) {
        if (!BallisticBlockConfig.ENABLE_CAMERA_SHAKE.get() || ticksRemaining <= 0.0F || strength <= 0.001F) {
            return ShakeOffset.NONE;
        }

        float age = (durationTicks - ticksRemaining) + partialTick;
        float fade = Mth.clamp(ticksRemaining / Math.max(1.0F, durationTicks), 0.0F, 1.0F);
        fade *= fade;
        float phase = age * frequency;
        float base = strength * fade;

        float roll = Mth.clamp(Mth.sin(phase * 1.17F) * base * rollWeight, -0.75F, 0.75F);
        float pitch = Mth.clamp(Mth.sin(phase * 0.83F + 1.3F) * base * pitchWeight * 0.42F, -0.35F, 0.35F);
        return new ShakeOffset(pitch, roll);
    }

    public static void clear() {
        ticksRemaining = 0.0F;
        durationTicks = 0.0F;
        strength = 0.0F;
        frequency = 0.0F;
        rollWeight = 0.0F;
        pitchWeight = 0.0F;
        lastTriggerMillis = 0L;
    }

    private static void trigger(
            Vec3 source,
            float baseStrength,
            float roll,
            float pitch,
            float freq,
            float durationMultiplier
    ) {
        if (!BallisticBlockConfig.ENABLE_CAMERA_SHAKE.get() || baseStrength <= 0.0F) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        // Drop weaker shakes that arrive right after a stronger one
        long now = System.currentTimeMillis();
        if (now - lastTriggerMillis < MIN_TRIGGER_INTERVAL_MILLIS && baseStrength < strength * 0.90F) {
            return;
        }

        double maxDistance = BallisticBlockConfig.CAMERA_SHAKE_MAX_DISTANCE.get();
        double distance = player.getEyePosition().distanceTo(source);
        if (distance > maxDistance) {
            return;
        }

        // Linear falloff to zero at the max distance, squared below. At half the max distance the
        // factor is 0.5*0.5=0.25.
        float distanceScale = (float) (1.0D - Mth.clamp(distance / maxDistance, 0.0D, 1.0D));

        float finalStrength = baseStrength * distanceScale * distanceScale * BallisticBlockConfig.CAMERA_SHAKE_INTENSITY.get().floatValue();
        finalStrength = Mth.clamp(finalStrength, 0.0F, 0.72F);
        if (finalStrength <= 0.006F) {
            return;
        }

        lastTriggerMillis = now;
        // The running strength decays to 65% and the larger value wins, so overlapping shakes
        // never add up past the stronger one.
        strength = Math.max(strength * 0.65F, finalStrength);
        // The duration is at least 2 ticks, and the remaining time keeps the longer of what was
        // left and the new duration.
        durationTicks = Math.max(2.0F, BallisticBlockConfig.CAMERA_SHAKE_DURATION_TICKS.get() * durationMultiplier);
        ticksRemaining = Math.max(ticksRemaining, durationTicks);
        frequency = freq;
        rollWeight = roll;
        pitchWeight = pitch;
    }

    /**
     * Pitch and roll offsets for one frame; NONE is a shared zero instance returned when no shake
     * applies.
     */
    public record ShakeOffset(float pitch, float roll) {
        static final ShakeOffset NONE = new ShakeOffset(0.0F, 0.0F);
    }
}
