/*
 * Turns an ArmorHitFxPacket into client-side feedback at the impact point: particles, sounds, a
 * spark flash, an optional camera shake and a mark on the hit entity. handle only acts when armor
 * hit effects are enabled, a level and player exist, and the impact is within 64 blocks. It then
 * normalizes the packet's surface normal and fans the work out to the helpers below. The packet
 * flags (deflected, highCaliber, vehicleHit, armorPiercing, helmetHit, weakCaliber) scale counts,
 * speeds, volumes and pitches. Static counters shared by every call cap particles and sounds per
 * wall-clock second.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientArmorHitFxHandler {
    /**
     * Kept squared so it can be compared with distanceToSqr without a square root.
     */
    private static final double MAX_VISIBLE_DISTANCE_SQR = 64.0D * 64.0D;
    private static final int MAX_PARTICLES_PER_SECOND = 160;
    private static final int MAX_SOUNDS_PER_SECOND = 14;

    /**
     * Starts at -1 so the first reservation never matches the current second and resets the
     * counter.
     */
    private static long particleLimiterSecond = -1L;
    private static int particlesThisSecond;
    private static long soundLimiterSecond = -1L;
    private static int soundsThisSecond;

    private ClientArmorHitFxHandler() {
    }

    public static void handle(ArmorHitFxPacket packet) {
        if (!BallisticBlockConfig.ENABLE_ARMOR_HIT_EFFECTS.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            return;
        }

        Vec3 impact = new Vec3(packet.x(), packet.y(), packet.z());
        if (player.distanceToSqr(impact) > MAX_VISIBLE_DISTANCE_SQR) {
            return;
        }

        RandomSource random = level.random;
        Vec3 normal = new Vec3(packet.normalX(), packet.normalY(), packet.normalZ());
        // A near-zero normal has no usable direction, so straight up is used to keep spark and
        // smoke directions defined.
        if (normal.lengthSqr() < 0.001D) {
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            normal = normal.normalize();
        }

        spawnParticles(level, random, impact, normal, packet);
        // When the dynamic sound handler is enabled, playSounds and its per-second sound limiter
        // are skipped entirely.
        if (ClientDynamicImpactSoundHandler.enabled()) {
            ClientDynamicImpactSoundHandler.playArmorImpact(packet);
        } else {
            playSounds(level, random, impact, packet);
        }
        DynamicGunLightManager.addSparkFlash(impact);
        // Only deflections, high calibers and vehicle hits shake the camera; the heavier shake is
        // used for high caliber or vehicle hits.
        if (packet.deflected() || packet.highCaliber() || packet.vehicleHit()) {
            ClientCameraShakeHandler.closeImpact(impact, packet.highCaliber() || packet.vehicleHit());
        }
        visuallyStaggerTarget(level, packet);
    }

    /**
     * All counts are reserved from the particle limiter as one request, then handed out in order:
     * sparks, smoke, debris, streak, so under load the later kinds are cut first. Example with 10
     * configured sparks on a vehicle, high-caliber, armor-piercing hit: ceil(10*1.65)=17,
     * ceil(17*1.35)=23, floor(23*0.72)=16. The final value is never below 2 once armorPiercing
     * applies.
     */
    private static void spawnParticles(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, ArmorHitFxPacket packet) {
        int sparkCount = BallisticBlockConfig.ENABLE_ARMOR_SPARKS.get() ? BallisticBlockConfig.ARMOR_SPARK_AMOUNT.get() : 0;
        if (packet.vehicleHit()) {
            sparkCount = (int) Math.ceil(sparkCount * 1.65D);
        }
        if (packet.highCaliber()) {
            sparkCount = (int) Math.ceil(sparkCount * 1.35D);
        }
        if (packet.armorPiercing()) {
            sparkCount = Math.max(2, (int) Math.floor(sparkCount * 0.72D));
        }

        int smokeCount = packet.vehicleHit() || packet.highCaliber() ? 4 : 2;
        int debrisCount = packet.deflected() ? 4 : 2;
        int streakCount = packet.deflected() && BallisticBlockConfig.ENABLE_ARMOR_RICOCHET.get() ? 1 : 0;
        int budget = reserveParticles(sparkCount + smokeCount + debrisCount + streakCount);
        if (budget <= 0) {
            return;
        }

        int sparks = Math.min(sparkCount, budget);
        spawnSparks(level, random, impact, normal, sparks, packet);
        budget -= sparks;

        int smoke = Math.min(smokeCount, budget);
        spawnSmoke(level, random, impact, normal, smoke, packet);
        budget -= smoke;

        int debris = Math.min(debrisCount, budget);
        spawnMetalDebris(level, random, impact, normal, debris);
        budget -= debris;

        // The streak needs budget left after debris, and only one unit is counted for it.
        if (budget > 0 && streakCount > 0) {
            spawnRicochetStreak(level, random, impact, normal);
        }
    }

    /**
     * Particles are created through the particle engine rather than level.addParticle so the
     * returned Particle's lifetime can be set. That is only possible when it is non-null. Each
     * spark picks one of two warm tints and a size between 0.52 and 0.90.
     */
    private static void spawnSparks(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count, ArmorHitFxPacket packet) {
        for (int i = 0; i < count; i++) {
            Vector3f color = random.nextBoolean()
                    ? new Vector3f(1.0F, 0.68F, 0.08F)
                    : new Vector3f(1.0F, 0.92F, 0.25F);
            DustParticleOptions spark = new DustParticleOptions(color, 0.52F + random.nextFloat() * 0.38F);

            double speed = packet.deflected() ? 0.18D : 0.11D;
            if (packet.vehicleHit()) {
                speed *= 1.25D;
            }

            Vec3 tangent = randomSpread(random, 0.09D);
            // Outward speed ranges from speed to twice speed, plus sideways jitter. For a
            // deflected vehicle hit that is 0.18*1.25=0.225, giving 0.225 to 0.45.
            Vec3 velocity = normal.scale(speed + random.nextDouble() * speed).add(tangent);
            Vec3 offset = normal.scale(0.05D).add(randomSpread(random, 0.035D));

            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    spark,
                    impact.x + offset.x,
                    impact.y + offset.y,
                    impact.z + offset.z,
                    velocity.x,
                    velocity.y,
                    velocity.z
            );
            if (particle != null) {
                // Lifetime is 3 to 8 ticks when deflected, 3 to 6 otherwise.
                particle.setLifetime(3 + random.nextInt(packet.deflected() ? 6 : 4));
            }
        }
    }

    private static void spawnSmoke(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count, ArmorHitFxPacket packet) {
        for (int i = 0; i < count; i++) {
            // A slow outward drift plus a small constant upward push makes the smoke rise gently.
            Vec3 velocity = normal.scale(0.012D + random.nextDouble() * 0.018D)
                    .add(randomSpread(random, 0.012D))
                    .add(0.0D, 0.006D, 0.0D);
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    impact.x,
                    impact.y,
                    impact.z,
                    velocity.x,
                    velocity.y,
                    velocity.z
            );
            if (particle != null) {
                // The same random grey (0.42 to 0.60) goes into all three channels so the smoke
                // stays neutral.
                float grey = 0.42F + random.nextFloat() * 0.18F;
                particle.setColor(grey, grey, grey);
                particle.scale((packet.vehicleHit() ? 0.62F : 0.45F) + random.nextFloat() * 0.22F);
                particle.setLifetime(8 + random.nextInt(8));
            }
        }
    }

    private static void spawnMetalDebris(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count) {
        // A single dust option is shared by all debris particles; level.addParticle gives no
        // handle, so lifetime stays at its default.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.42F, 0.40F, 0.36F), 0.44F);
        for (int i = 0; i < count; i++) {
            Vec3 velocity = normal.scale(0.035D + random.nextDouble() * 0.04D).add(randomSpread(random, 0.035D));
            level.addParticle(dust, impact.x, impact.y, impact.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Draws four particles in a line spaced 0.08 apart along one jittered direction. All four
     * share the same velocity, so the line moves as a streak.
     */
    private static void spawnRicochetStreak(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal) {
        DustParticleOptions streak = new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.28F), 0.85F);
        Vec3 direction = normal.add(randomSpread(random, 0.36D)).normalize();
        for (int i = 0; i < 4; i++) {
            Vec3 pos = impact.add(direction.scale(0.08D * i));
            level.addParticle(streak, pos.x, pos.y, pos.z, direction.x * 0.16D, direction.y * 0.16D, direction.z * 0.16D);
        }
    }

    /**
     * A single limiter slot covers both the thud and the optional ping. Example volume with base
     * 1.0: random 0.72 to 1.07, times 1.35*1.22≈1.65 for a vehicle high-caliber hit. Pitch starts
     * at 0.86 to 1.14 and drops by 0.22 before being clamped to 0.65 to 1.55.
     */
    private static void playSounds(ClientLevel level, RandomSource random, Vec3 impact, ArmorHitFxPacket packet) {
        if (!reserveSound()) {
            return;
        }

        float baseVolume = BallisticBlockConfig.ARMOR_HIT_VOLUME.get().floatValue();
        float volume = baseVolume * (0.72F + random.nextFloat() * 0.35F);
        float pitch = 0.86F + random.nextFloat() * 0.28F;
        if (packet.vehicleHit()) {
            volume *= 1.35F;
            pitch -= 0.14F;
        }
        if (packet.highCaliber()) {
            volume *= 1.22F;
            pitch -= 0.08F;
        }
        if (packet.helmetHit()) {
            volume *= 1.12F;
            pitch += 0.22F;
        }

        SoundEvent thud = packet.vehicleHit() ? SoundEvents.ANVIL_LAND : SoundEvents.ARMOR_EQUIP_IRON.value();
        level.playLocalSound(
                impact.x,
                impact.y,
                impact.z,
                thud,
                SoundSource.PLAYERS,
                Math.min(volume, 4.0F),
                Mth.clamp(pitch, 0.65F, 1.55F),
                false
        );

        // A ping always follows a deflection; otherwise it plays with 42% chance for weak calibers
        // and 18% for the rest.
        if (packet.deflected() || random.nextFloat() < (packet.weakCaliber() ? 0.42F : 0.18F)) {
            float pingPitch = packet.helmetHit() ? 1.45F + random.nextFloat() * 0.25F : 0.95F + random.nextFloat() * 0.35F;
            level.playLocalSound(
                    impact.x,
                    impact.y,
                    impact.z,
                    choosePing(random, packet),
                    SoundSource.PLAYERS,
                    Math.min(volume * 0.72F, 3.0F),
                    pingPitch,
                    false
            );
        }
    }

    /**
     * Vehicle hits are checked before helmet hits, so a vehicle flag wins when both are set. Each
     * branch is a coin flip between two sounds.
     */
    private static SoundEvent choosePing(RandomSource random, ArmorHitFxPacket packet) {
        if (packet.vehicleHit()) {
            return random.nextBoolean() ? SoundEvents.CHAIN_HIT : SoundEvents.ANVIL_LAND;
        }
        if (packet.helmetHit()) {
            return random.nextBoolean() ? SoundEvents.SHIELD_BLOCK : SoundEvents.CHAIN_HIT;
        }
        return random.nextBoolean() ? SoundEvents.CHAIN_HIT : SoundEvents.TRIDENT_HIT;
    }

    private static void visuallyStaggerTarget(ClientLevel level, ArmorHitFxPacket packet) {
        Entity target = level.getEntity(packet.targetId());
        // Skipped when the entity is not present in the client level or the hit is not heavy,
        // vehicle or deflected.
        if (target == null || (!packet.highCaliber() && !packet.vehicleHit() && !packet.deflected())) {
            return;
        }

        target.hurtMarked = true;
    }

    /**
     * Returns how many of the requested particles fit in what is left of the 160 for the current
     * second, possibly zero. Example: with 150 already used, a request of 16 gets 10 and the
     * counter reaches 160.
     */
    private static int reserveParticles(int requested) {
        if (requested <= 0) {
            return 0;
        }

        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != particleLimiterSecond) {
            particleLimiterSecond = currentSecond;
            particlesThisSecond = 0;
        }

        int available = Math.max(0, MAX_PARTICLES_PER_SECOND - particlesThisSecond);
        int reserved = Math.min(requested, available);
        particlesThisSecond += reserved;
        return reserved;
    }

    /**
     * Uses the same one-second window as reserveParticles, but grants one sound at a time up to
     * 14.
     */
    private static boolean reserveSound() {
        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != soundLimiterSecond) {
            soundLimiterSecond = currentSecond;
            soundsThisSecond = 0;
        }

        if (soundsThisSecond >= MAX_SOUNDS_PER_SECOND) {
            return false;
        }

        soundsThisSecond++;
        return true;
    }

    /**
     * Each axis is uniform in [-amount/2, amount/2), centred on zero.
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount
        );
    }
}
