/*
 * Turns a frag explosion packet into client-side sound, particles and effect triggers. handle
 * first drops the packet if there is no level or player, or if the player's eye is farther than
 * the configured sound distance. It then classifies the spot as indoor or outdoor and plays the
 * layered audio. Only within 128 blocks does it spawn smoke, shrapnel, dust and sparks and notify
 * the other client effect managers. Every particle batch is scaled by the graphics settings and
 * then cut to a per-second budget, and sounds are gated by a separate per-second budget; both
 * budgets live in static fields shared by every call.
 */
package com.renrerix.taczballisticbreaching;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientFragExplosionFxHandler {
    /**
     * Stored squared so it can be compared with distanceToSqr without a square root: 128 * 128 =
     * 16384.
     */
    private static final double MAX_VISUAL_DISTANCE_SQR = 128 * 128;

    /**
     * Epoch second of the current particle budget window; -1 can never equal a real second, so the
     * first call always starts a fresh window and clears particlesThisSecond.
     */
    private static long limiterSecond = -1L;
    private static int particlesThisSecond;
    /**
     * Same windowing as the particle fields, but for sounds; soundsThisSecond counts sound slots
     * granted in soundLimiterSecond.
     */
    private static long soundLimiterSecond = -1L;
    private static int soundsThisSecond;

    private ClientFragExplosionFxHandler() {
    }

    /**
     * The audio range check uses the eye position, while the visual range check uses distanceToSqr
     * from the player's entity position. Audio is played before the visual cutoff, so explosions
     * between 128 blocks and the configured sound distance are heard but not drawn.
     */
    public static void handle(FragExplosionFxPacket msg) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            return;
        }

        Vec3 center = new Vec3(msg.x(), msg.y(), msg.z());
        if (player.getEyePosition().distanceTo(center) > BallisticBlockConfig.FRAG_EXPLOSION_SOUND_DISTANCE.get()) {
            return;
        }

        RandomSource random = level.random;
        // Computed once and passed to both the audio and the particle code, so sounds and visuals
        // always agree on indoor or outdoor.
        boolean indoors = isIndoor(level, center);
        playLayeredExplosionAudio(level, random, player, center, player.getEyePosition().distanceTo(center), indoors);
        if (player.distanceToSqr(center) > MAX_VISUAL_DISTANCE_SQR) {
            return;
        }

        if (BallisticBlockConfig.ENABLE_FRAG_SMOKE.get()) {
            spawnSmoke(level, random, center, msg.radius(), indoors);
            ClientIndoorSmokeManager.addExplosionSmoke(center);
        }
        if (BallisticBlockConfig.ENABLE_FRAG_DEBRIS.get()) {
            spawnShrapnelBurst(level, random, center, msg.radius(), indoors);
            spawnDustAndSparks(level, random, center, msg.radius(), indoors);
        }
        if (BallisticBlockConfig.ENABLE_FRAG_INDOOR_PRESSURE.get()
                || BallisticBlockConfig.ENABLE_FRAG_CEILING_DUST.get()) {
            ClientShockwaveDustManager.explosion(center);
        }
        if (BallisticBlockConfig.ENABLE_FRAG_EAR_RINGING.get()) {
            ClientSuppressionEffectsHandler.triggerExplosion(center);
        }
        // These five calls run whenever the explosion is within visual range, whatever the toggles
        // above are set to.
        ClientCameraShakeHandler.explosion(center);
        ClientNightstickFlashlightHandler.explosion(center);
        DynamicGunLightManager.addBreachingFlash(center, ImpactMaterial.STONE, true);
        // The light intensity is 1.65 indoors and 1.20 outdoors, with a fixed warm orange colour.
        ClientIndoorSmokeManager.illuminate(center, indoors ? 1.65D : 1.20D, 1.0F, 0.66F, 0.25F);
        BurnMarkManager.addFromExplosion(center);
    }

    private static void spawnSmoke(ClientLevel level, RandomSource random, Vec3 center, float radius, boolean indoors) {
        Minecraft minecraft = Minecraft.getInstance();
        // Worked example indoors with radius 4: 4 * 6.5 = 26, which lies in [22, 70], so 26 is
        // requested. Outdoors with radius 2: (int) 10.4 = 10 is raised to the floor of 22. The
        // result is then halved or quartered by the graphics setting and finally cut to whatever
        // particle budget is left this second.
        int puffCount = reserveParticles(reduceForGraphics(minecraft, Mth.clamp((int) (radius * (indoors ? 6.5F : 5.2F)), 22, indoors ? 70 : 56)));
        for (int i = 0; i < puffCount; i++) {
            Vec3 direction = randomDirection(random);
            double speed = indoors ? 0.018D + random.nextDouble() * 0.045D : 0.028D + random.nextDouble() * 0.065D;
            // Puffs start up to 0.85 blocks out along their direction, with an extra vertical
            // offset between -0.05 and 0.70.
            Vec3 start = center.add(direction.scale(random.nextDouble() * 0.85D)).add(0.0D, random.nextDouble() * 0.75D - 0.05D, 0.0D);
            Vec3 velocity = direction.scale(speed).add(0.0D, 0.035D + random.nextDouble() * 0.055D, 0.0D).add(randomSpread(random, 0.010D));
            Particle smoke = minecraft.particleEngine.createParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
            // createParticle can return no particle, in which case the colour, size and lifetime
            // tweaks are skipped for that puff.
            if (smoke != null) {
                float grey = 0.18F + random.nextFloat() * 0.16F;
                smoke.setColor(grey, grey * 0.96F, grey * 0.90F);
                smoke.scale((indoors ? 0.80F : 0.64F) + random.nextFloat() * 0.48F);
                smoke.setLifetime(indoors ? 70 + random.nextInt(55) : 52 + random.nextInt(42));
            }
        }

        // The second batch is a darker rising column of smoke.
        int columnCount = reserveParticles(reduceForGraphics(minecraft, Mth.clamp((int) (radius * (indoors ? 5.0F : 4.2F)), 18, indoors ? 58 : 46)));
        for (int i = 0; i < columnCount; i++) {
            double yOffset = random.nextDouble();
            // One random yOffset sets both the height (0.28 to 1.63 above centre) and the base
            // radius (0.12 to 0.70, scaled by 0.75 to 1.40), so puffs placed higher sit farther
            // out and the column widens like a cone.
            double horizontal = (0.12D + yOffset * 0.58D) * (0.75D + random.nextDouble() * 0.65D);
            double angle = random.nextDouble() * Math.PI * 2.0D;
            Vec3 start = center.add(Math.cos(angle) * horizontal, 0.28D + yOffset * 1.35D, Math.sin(angle) * horizontal);
            Vec3 velocity = new Vec3((random.nextDouble() - 0.5D) * 0.035D, 0.09D + random.nextDouble() * (indoors ? 0.075D : 0.11D), (random.nextDouble() - 0.5D) * 0.035D);
            Particle smoke = minecraft.particleEngine.createParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
            if (smoke != null) {
                float grey = 0.08F + random.nextFloat() * 0.11F;
                smoke.setColor(grey, grey * 0.95F, grey * 0.88F);
                smoke.scale((indoors ? 1.05F : 0.88F) + random.nextFloat() * 0.55F);
                smoke.setLifetime(indoors ? 95 + random.nextInt(70) : 72 + random.nextInt(58));
            }
        }

        // The third batch is a lighter cap that starts 1.4 to 2.75 blocks above the centre and
        // drifts outward only horizontally.
        int topCount = reserveParticles(reduceForGraphics(minecraft, Mth.clamp((int) (radius * 2.0F), 8, indoors ? 26 : 20)));
        for (int i = 0; i < topCount; i++) {
            Vec3 direction = randomDirection(random);
            Vec3 start = center.add(direction.x * 0.35D, 1.4D + random.nextDouble() * 1.35D, direction.z * 0.35D);
            Vec3 velocity = new Vec3(direction.x * (0.025D + random.nextDouble() * 0.045D), 0.04D + random.nextDouble() * 0.045D, direction.z * (0.025D + random.nextDouble() * 0.045D));
            Particle smoke = minecraft.particleEngine.createParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
            if (smoke != null) {
                float grey = 0.12F + random.nextFloat() * 0.18F;
                smoke.setColor(grey, grey * 0.96F, grey * 0.90F);
                smoke.scale(0.90F + random.nextFloat() * 0.70F);
                smoke.setLifetime(indoors ? 85 + random.nextInt(60) : 62 + random.nextInt(44));
            }
        }
    }

    private static void spawnDustAndSparks(ClientLevel level, RandomSource random, Vec3 center, float radius, boolean indoors) {
        // Dust is denser indoors, with a factor of 8.8 and a cap of 96 against 6.4 and 72
        // outdoors. One option object is shared by every dust particle in the loop.
        int dustCount = reserveParticles(reduceForGraphics(Minecraft.getInstance(), Mth.clamp((int) (radius * (indoors ? 8.8F : 6.4F)), 26, indoors ? 96 : 72)));
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.46F, 0.44F, 0.38F), indoors ? 0.82F : 0.68F);
        for (int i = 0; i < dustCount; i++) {
            Vec3 direction = randomDirection(random);
            double speed = 0.055D + random.nextDouble() * (indoors ? 0.11D : 0.16D);
            Vec3 start = center.add(direction.scale(random.nextDouble() * 0.75D)).add(0.0D, random.nextDouble() * 0.65D - 0.12D, 0.0D);
            Vec3 velocity = direction.scale(speed).add(0.0D, 0.02D + random.nextDouble() * 0.07D, 0.0D).add(randomSpread(random, 0.018D));
            level.addParticle(dust, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
        }

        // Sparks live only 4 to 7 ticks, which makes them a brief flash, and each one randomly
        // takes one of two orange-yellow tints.
        int sparkCount = reserveParticles(reduceForGraphics(Minecraft.getInstance(), Mth.clamp((int) (radius * 2.0F), 8, 20)));
        for (int i = 0; i < sparkCount; i++) {
            Vector3f color = random.nextBoolean() ? new Vector3f(1.0F, 0.63F, 0.08F) : new Vector3f(1.0F, 0.88F, 0.22F);
            DustParticleOptions spark = new DustParticleOptions(color, 0.50F + random.nextFloat() * 0.25F);
            Vec3 direction = randomDirection(random);
            Vec3 start = center.add(direction.scale(0.18D + random.nextDouble() * 0.26D)).add(0.0D, 0.15D + random.nextDouble() * 0.25D, 0.0D);
            Vec3 velocity = direction.scale(0.08D + random.nextDouble() * 0.16D).add(0.0D, 0.02D + random.nextDouble() * 0.04D, 0.0D);
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(spark, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
            if (particle != null) {
                particle.setLifetime(4 + random.nextInt(4));
            }
        }

        // Each debris particle picks iron-nugget or flint item particles with equal odds.
        int debrisCount = reserveParticles(reduceForGraphics(Minecraft.getInstance(), Mth.clamp((int) (radius * 2.4F), 8, 26)));
        ItemParticleOption metalDebris = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.IRON_NUGGET));
        ItemParticleOption stoneDebris = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.FLINT));
        for (int i = 0; i < debrisCount; i++) {
            Vec3 direction = randomDirection(random);
            double speed = 0.08D + random.nextDouble() * 0.18D;
            Vec3 start = center.add(direction.scale(0.18D + random.nextDouble() * 0.36D)).add(0.0D, 0.15D + random.nextDouble() * 0.35D, 0.0D);
            Vec3 velocity = direction.scale(speed).add(0.0D, 0.055D + random.nextDouble() * 0.12D, 0.0D);
            level.addParticle(random.nextBoolean() ? metalDebris : stoneDebris, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
        }
    }

    private static void spawnShrapnelBurst(ClientLevel level, RandomSource random, Vec3 center, float radius, boolean indoors) {
        // Because the floor is 96, any radius under 8 requests 96 streaks; radius 10 gives 120.
        // Only the streaks themselves are counted against the budget. The CRIT added for each
        // streak, and the FIREWORK added in 45% of cases, come on top of that count.
        int streakCount = reserveParticles(reduceForGraphics(Minecraft.getInstance(), Mth.clamp((int) (radius * 12.0F), 96, indoors ? 180 : 160)));
        DustParticleOptions hotMetal = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.18F), 0.95F);
        DustParticleOptions coldMetal = new DustParticleOptions(new Vector3f(0.78F, 0.75F, 0.68F), 0.72F);
        for (int i = 0; i < streakCount; i++) {
            Vec3 direction = randomDirection(random);
            double speed = 0.34D + random.nextDouble() * (indoors ? 0.58D : 0.72D);
            Vec3 start = center.add(direction.scale(0.08D + random.nextDouble() * 0.22D)).add(0.0D, 0.18D + random.nextDouble() * 0.45D, 0.0D);
            Vec3 velocity = direction.scale(speed).add(randomSpread(random, 0.035D));

            // About 34% of streaks use the hot yellow metal colour and the rest use the grey one.
            DustParticleOptions streak = random.nextFloat() < 0.34F ? hotMetal : coldMetal;
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(streak, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
            if (particle != null) {
                particle.setLifetime(9 + random.nextInt(indoors ? 14 : 11));
            }

            // The crit and firework trails reuse the streak's start point at 95% and 60% of its
            // velocity, so they follow the same line but fall behind it.
            level.addParticle(ParticleTypes.CRIT, start.x, start.y, start.z, velocity.x * 0.95D, velocity.y * 0.95D, velocity.z * 0.95D);
            if (random.nextFloat() < 0.45F) {
                level.addParticle(ParticleTypes.FIREWORK, start.x, start.y, start.z, velocity.x * 0.60D, velocity.y * 0.60D, velocity.z * 0.60D);
            }
        }

        // Zingers are slower iron-nugget item particles: a factor of 4.2, a floor of 32, and a cap
        // of 72 indoors or 60 outdoors.
        int zingerCount = reserveParticles(reduceForGraphics(Minecraft.getInstance(), Mth.clamp((int) (radius * 4.2F), 32, indoors ? 72 : 60)));
        ItemParticleOption zingers = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.IRON_NUGGET));
        for (int i = 0; i < zingerCount; i++) {
            Vec3 direction = randomDirection(random);
            double speed = 0.18D + random.nextDouble() * 0.36D;
            Vec3 start = center.add(direction.scale(0.16D + random.nextDouble() * 0.32D)).add(0.0D, 0.12D + random.nextDouble() * 0.35D, 0.0D);
            Vec3 velocity = direction.scale(speed).add(0.0D, 0.04D + random.nextDouble() * 0.08D, 0.0D);
            level.addParticle(zingers, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
        }
    }

    private static void playLayeredExplosionAudio(ClientLevel level, RandomSource random, Player player, Vec3 center, double distance, boolean indoors) {
        // This is all-or-nothing: it reserves 4 slots within 32 blocks and 2 beyond, and if that
        // would pass the per-second cap, none of the layers play.
        if (!reserveSounds(distance < 32.0D ? 4 : 2)) {
            return;
        }

        // The floor of 16 keeps the falloff from collapsing when the configured distance is very
        // small. Example: distance 24 with a configured distance of 96 gives distanceScale 0.75
        // and tailVolume 0.22 + 0.75 * 1.35 = 1.2325.
        double soundDistance = Math.max(16, BallisticBlockConfig.FRAG_EXPLOSION_SOUND_DISTANCE.get());
        float distanceScale = (float) Mth.clamp(1.0D - distance / soundDistance, 0.0D, 1.0D);
        // The close factor falls to 0 at 48 blocks, and the 0.65 exponent keeps it high for
        // longer; at 24 blocks it is 0.5^0.65, about 0.64.
        float close = (float) Math.pow(Mth.clamp(1.0D - distance / 48.0D, 0.0D, 1.0D), 0.65D);
        float tailVolume = Mth.clamp(0.22F + distanceScale * 1.35F, 0.0F, 2.2F);
        float pitchJitter = random.nextFloat() * 0.08F;
        Vec3 listener = player.getEyePosition();

        // close stays above 0.02 only up to just under 48 blocks. Beyond that, the far sound plays
        // instead, and only if echo is enabled.
        boolean nearEnoughForClosePack = close > 0.02F;
        if (nearEnoughForClosePack) {
            // Each layer plays at the listener's eye, so the volumes computed here are the only
            // distance falloff applied.
            level.playLocalSound(listener.x, listener.y, listener.z, ModSounds.FRAG_EXPLOSION_CLOSE.get(), SoundSource.PLAYERS, 2.35F * close, 0.92F + pitchJitter, false);
        } else if (BallisticBlockConfig.ENABLE_EXPLOSION_ECHO.get()) {
            level.playLocalSound(listener.x, listener.y, listener.z, ModSounds.FRAG_EXPLOSION_FAR.get(), SoundSource.PLAYERS, tailVolume * 1.20F, 0.80F + random.nextFloat() * 0.08F, false);
        }
        if (indoors && BallisticBlockConfig.ENABLE_INDOOR_EXPLOSION_REVERB.get() && distance < 96.0D) {
            // Example: at 48 blocks (1 - 0.5) * 0.72 = 0.36. Near 96 blocks the value is held at
            // the 0.08 floor.
            float roomReverb = (float) Mth.clamp((1.0D - distance / 96.0D) * 0.72D, 0.08D, 0.72D);
            level.playLocalSound(listener.x, listener.y, listener.z, ModSounds.FRAG_EXPLOSION_INDOOR.get(), SoundSource.PLAYERS, roomReverb * 1.35F, 0.86F + random.nextFloat() * 0.08F, false);
        }
    }

    /**
     * Unlike reserveSounds, this can grant part of a request. With a configured cap of 300, 280
     * already used and 50 requested, it returns 20. The window is a calendar second, so the count
     * resets whenever the wall-clock second changes.
     */
    private static int reserveParticles(int requested) {
        if (requested <= 0) {
            return 0;
        }
        long second = System.currentTimeMillis() / 1000L;
        if (second != limiterSecond) {
            limiterSecond = second;
            particlesThisSecond = 0;
        }
        int allowed = Math.max(0, BallisticBlockConfig.MAX_SHOCKWAVE_PARTICLES.get() - particlesThisSecond);
        int actual = Math.min(requested, allowed);
        particlesThisSecond += actual;
        return actual;
    }

    /**
     * The cap is a fixed 10 slots per wall-clock second, and a request that would exceed it is
     * refused without changing the count.
     */
    private static boolean reserveSounds(int requested) {
        long second = System.currentTimeMillis() / 1000L;
        if (second != soundLimiterSecond) {
            soundLimiterSecond = second;
            soundsThisSecond = 0;
        }
        int limit = 10;
        if (soundsThisSecond + requested > limit) {
            return false;
        }
        soundsThisSecond += requested;
        return true;
    }

    /**
     * It matches on the lowercased text of the option values. A minimal particles setting keeps a
     * quarter, while a decreased setting or fast graphics keeps half. Each result is floored at 1,
     * so 26 becomes 6 under minimal and 13 under decreased.
     */
    private static int reduceForGraphics(Minecraft minecraft, int amount) {
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String fancy = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        if (particles.contains("minimal")) {
            return Math.max(1, amount / 4);
        }
        if (particles.contains("decreased") || fancy.contains("fast")) {
            return Math.max(1, amount / 2);
        }
        return amount;
    }

    /**
     * The heading is a random point on the horizontal unit circle with y drawn from [-0.18, 0.54),
     * then normalised to length 1. This biases bursts upward while still letting some fall
     * slightly.
     */
    private static Vec3 randomDirection(RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double y = random.nextDouble() * 0.72D - 0.18D;
        return new Vec3(Math.cos(angle), y, Math.sin(angle)).normalize();
    }

    /**
     * A spot with no sky view counts as indoors straight away. Otherwise each of the six
     * directions is probed up to 5 blocks for a non-air block that is solid-rendering or uses the
     * glass sound, and 4 or more blocked directions count as indoors.
     */
    private static boolean isIndoor(ClientLevel level, Vec3 center) {
        BlockPos centerPos = BlockPos.containing(center);
        if (!level.canSeeSky(centerPos)) {
            return true;
        }

        int enclosedSides = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            boolean foundBlocker = false;
            for (int i = 1; i <= 5; i++) {
                mutable.set(centerPos).move(direction, i);
                BlockState state = level.getBlockState(mutable);
                if (!state.isAir() && (state.isSolidRender(level, mutable) || state.getSoundType() == SoundType.GLASS)) {
                    foundBlocker = true;
                    break;
                }
            }
            if (foundBlocker) {
                enclosedSides++;
            }
        }
        return enclosedSides >= 4;
    }

    /**
     * Each axis gets an independent offset in [-amount/2, amount/2), which adds small jitter to
     * the velocities.
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3((random.nextDouble() - 0.5D) * amount, (random.nextDouble() - 0.5D) * amount, (random.nextDouble() - 0.5D) * amount);
    }
}
