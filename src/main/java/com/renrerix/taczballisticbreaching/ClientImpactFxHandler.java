/*
 * Turns server impact packets into client effects: bullet decals, glass and physical debris,
 * screen dust, burn marks, lights, camera shake, sounds, smoke and material particles. handle()
 * drops impacts more than 64 blocks from the player, passes the packet to the other managers, and
 * then spends a per-second particle budget on smoke first and material particles second. Two
 * static limiters, each keyed to the current wall-clock second, are shared across all calls and
 * cap particles and ricochet sounds. Ricochet and wood sounds are played here only when
 * ClientDynamicImpactSoundHandler reports that it is not enabled.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientImpactFxHandler {
    /**
     * Stored squared so it can be compared with distanceToSqr directly; this is a 64-block radius.
     */
    private static final double MAX_VISIBLE_DISTANCE_SQR = 64.0D * 64.0D;
    /**
     * The epoch second of the current particle window. The initial -1 forces a reset on the first
     * reservation.
     */
    private static long limiterSecond = -1L;
    private static int particlesThisSecond;
    /**
     * The same windowing as the particle limiter, but counting ricochet sounds.
     */
    private static long ricochetLimiterSecond = -1L;
    private static int ricochetSoundsThisSecond;

    private ClientImpactFxHandler() {
    }

    public static void handle(ImpactFxPacket packet) {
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

        // On a final break, decals within 0.8 blocks are removed before the decal for this impact
        // is added.
        if (packet.finalBreak()) {
            BulletDecalManager.removeNear(impact, 0.8D);
        }
        BulletDecalManager.addFromImpact(packet);
        // For a penetration exit with penetration particles disabled, the decal is still added,
        // but debris, sounds, lights and particles are all skipped.
        if (packet.penetrationExit() && !BallisticBlockConfig.ENABLE_PENETRATION_PARTICLES.get()) {
            return;
        }
        GlassShardDebrisManager.addFromImpact(packet);
        ClientScreenDustHandler.trigger(packet, impact, player);
        // When material-specific impacts are off, every impact is GENERIC, so none of the metal,
        // stone or wood branches below apply.
        ImpactMaterial material = BallisticBlockConfig.MATERIAL_SPECIFIC_IMPACTS.get()
                ? ImpactMaterial.byId(packet.materialId())
                : ImpactMaterial.GENERIC;
        ClientDynamicImpactSoundHandler.playBlockImpact(packet, material);
        PhysicalDebrisManager.addFromImpact(packet, material);
        BurnMarkManager.addFromImpact(packet, material);

        boolean metalImpact = material == ImpactMaterial.METAL;
        boolean hardImpact = material == ImpactMaterial.STONE;
        boolean woodImpact = material == ImpactMaterial.WOOD;
        // A final break gets a breaching flash plus camera shake, and the shake's flag is set for
        // high-caliber or metal impacts. A non-breaking metal hit gets only a spark flash.
        if (packet.finalBreak()) {
            DynamicGunLightManager.addBreachingFlash(impact, material, packet.highCaliberImpact());
            ClientCameraShakeHandler.breaching(impact, packet.highCaliberImpact() || metalImpact);
        } else if (metalImpact) {
            DynamicGunLightManager.addSparkFlash(impact);
        }

        // With the hard-blocks-only option set, smoke is allowed only on STONE or METAL.
        boolean smokeAllowed = BallisticBlockConfig.ENABLE_IMPACT_SMOKE.get()
                && (!BallisticBlockConfig.IMPACT_SMOKE_ONLY_ON_HARD_BLOCKS.get()
                || material == ImpactMaterial.STONE
                || material == ImpactMaterial.METAL);
        int smokeAmount = smokeAllowed ? BallisticBlockConfig.IMPACT_SMOKE_AMOUNT.get() : 0;
        int materialParticles = getMaterialParticleRequest(material, packet);
        // The budget is the request clipped to what is left this second. For example, a limit of
        // 100 with 90 already used and 30 requested gives 10.
        int budget = reserveParticleBudget(smokeAmount + materialParticles);
        // Even with no particle budget, the impact sounds still play, so the particle cap never
        // silences hits.
        if (budget <= 0) {
            if (metalImpact || hardImpact) {
                playRicochet(level, level.random, player, impact, packet, material);
            }
            if (woodImpact) {
                playWoodImpact(level, level.random, impact, packet);
            }
            return;
        }

        RandomSource random = level.random;
        Vec3 normal = new Vec3(packet.normalX(), packet.normalY(), packet.normalZ());
        // A near-zero normal falls back to straight up; otherwise it is normalized so the offsets
        // scaled by it below are in blocks.
        if (normal.lengthSqr() < 0.001D) {
            normal = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            normal = normal.normalize();
        }

        // Smoke is paid for first. For example, a budget of 10 with a smoke amount of 6 leaves 4
        // for material particles.
        if (smokeAmount > 0) {
            int smokeToSpawn = Math.min(smokeAmount, budget);
            spawnSmoke(level, random, impact, normal, smokeToSpawn);
            budget -= smokeToSpawn;
        }

        if (metalImpact || hardImpact) {
            playRicochet(level, random, player, impact, packet, material);
        }
        if (woodImpact) {
            playWoodImpact(level, random, impact, packet);
        }

        if (budget > 0) {
            spawnMaterialParticles(level, random, material, impact, normal, budget, packet);
        }
    }

    /**
     * Wood multipliers compound, with a ceiling after each step. A base of 10 with shotgun,
     * high-caliber and final-break flags gives 16, then 22, then 49, and the result is capped at
     * 96. Glass asks for 5 particles, and any other case asks for 4, including metal with sparks
     * disabled.
     */
    private static int getMaterialParticleRequest(ImpactMaterial material, ImpactFxPacket packet) {
        if (material == ImpactMaterial.METAL && BallisticBlockConfig.ENABLE_METAL_SPARKS.get()) {
            return BallisticBlockConfig.METAL_SPARK_AMOUNT.get();
        }
        if (material == ImpactMaterial.WOOD && BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.get()) {
            int amount = BallisticBlockConfig.WOOD_SPLINTER_AMOUNT.get();
            if (packet.shotgunImpact()) {
                amount = (int) Math.ceil(amount * 1.60D);
            }
            if (packet.highCaliberImpact()) {
                amount = (int) Math.ceil(amount * 1.35D);
            }
            if (packet.finalBreak()) {
                amount = (int) Math.ceil(amount * 2.20D);
            }
            return Math.min(amount, 96);
        }
        if (material == ImpactMaterial.GLASS) {
            return 5;
        }
        return 4;
    }

    private static int reserveParticleBudget(int requested) {
        int maxPerSecond = BallisticBlockConfig.MAX_IMPACT_PARTICLES_PER_SECOND.get();
        // A non-positive per-second limit disables impact particles entirely, and a non-positive
        // request reserves nothing without touching the counter.
        if (maxPerSecond <= 0 || requested <= 0) {
            return 0;
        }

        // Windows are fixed wall-clock seconds, not a sliding window, so the counter resets at
        // each second boundary.
        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != limiterSecond) {
            limiterSecond = currentSecond;
            particlesThisSecond = 0;
        }

        // Clamped at zero in case the configured limit drops below the count already used this
        // second.
        int available = Math.max(0, maxPerSecond - particlesThisSecond);
        int reserved = Math.min(requested, available);
        particlesThisSecond += reserved;
        return reserved;
    }

    private static void spawnSmoke(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count) {
        float size = BallisticBlockConfig.IMPACT_SMOKE_SIZE.get().floatValue();
        int lifetime = BallisticBlockConfig.IMPACT_SMOKE_LIFETIME_TICKS.get();
        for (int i = 0; i < count; i++) {
            Vec3 offset = randomSpread(random, 0.045D).add(normal.scale(0.035D));
            Vec3 velocity = randomSpread(random, 0.018D).add(normal.scale(0.012D + random.nextDouble() * 0.018D));

            // The particle engine is called directly to get the Particle object so its color,
            // scale and lifetime can be set. That object can be null, which is checked below.
            net.minecraft.client.particle.Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    impact.x + offset.x,
                    impact.y + offset.y,
                    impact.z + offset.z,
                    velocity.x,
                    velocity.y,
                    velocity.z);
            if (particle != null) {
                float grey = 0.42F + random.nextFloat() * 0.16F;
                particle.setColor(grey, grey, grey);
                particle.scale(size * (0.75F + random.nextFloat() * 0.35F));
                // The configured lifetime varies by -2 to +2 ticks, with a floor of 2.
                particle.setLifetime(Math.max(2, lifetime + random.nextInt(5) - 2));
            }
        }
    }

    private static void spawnMaterialParticles(ClientLevel level, RandomSource random, ImpactMaterial material, Vec3 impact, Vec3 normal, int budget, ImpactFxPacket packet) {
        switch (material) {
            case WOOD -> spawnWoodSplinters(level, random, impact, normal, budget, packet);
            case GLASS -> spawnItemBurst(level, random, impact, normal, budget, new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.WHITE_STAINED_GLASS_PANE)), 0.032D);
            case METAL -> {
                // Sparks take up to the configured spark amount, and any budget beyond that
                // becomes grey dust. With sparks disabled, the whole budget is dust.
                int sparks = BallisticBlockConfig.ENABLE_METAL_SPARKS.get() ? Math.min(BallisticBlockConfig.METAL_SPARK_AMOUNT.get(), budget) : 0;
                spawnMetalSparks(level, random, impact, normal, sparks);
                if (budget > sparks) {
                    spawnDust(level, random, impact, normal, budget - sparks, new Vector3f(0.36F, 0.36F, 0.34F), 0.55F);
                }
            }
            case STONE -> spawnDust(level, random, impact, normal, budget, new Vector3f(0.42F, 0.42F, 0.40F), 0.68F);
            case DIRT -> spawnDust(level, random, impact, normal, budget, new Vector3f(0.46F, 0.36F, 0.24F), 0.72F);
            default -> spawnDust(level, random, impact, normal, budget, new Vector3f(0.38F, 0.36F, 0.33F), 0.50F);
        }
    }

    private static void spawnWoodSplinters(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count, ImpactFxPacket packet) {
        // With splinters disabled, brown dust is spawned in place of plank particles.
        if (!BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.get()) {
            spawnDust(level, random, impact, normal, count, new Vector3f(0.55F, 0.36F, 0.18F), 0.70F);
            return;
        }

        int lifetime = BallisticBlockConfig.WOOD_SPLINTER_LIFETIME_TICKS.get();
        // The boosts add together: shotgun, high-caliber and final break together give 1.92, which
        // scales both the sideways spread and the outward speed.
        double velocityBoost = 1.0D;
        if (packet.shotgunImpact()) {
            velocityBoost += 0.25D;
        }
        if (packet.highCaliberImpact()) {
            velocityBoost += 0.22D;
        }
        if (packet.finalBreak()) {
            velocityBoost += 0.45D;
        }

        // This dust is spawned on top of the splinters and is not taken from the budget. For
        // example, 49 splinters add max(2, 12) = 12 dust.
        int dustCount = Math.max(2, count / 4);
        spawnDust(level, random, impact, normal, dustCount, new Vector3f(0.58F, 0.39F, 0.20F), 0.72F);

        ParticleOptions splinter = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.OAK_PLANKS));
        for (int i = 0; i < count; i++) {
            Vec3 offset = randomSpread(random, 0.045D).add(normal.scale(0.035D));
            Vec3 velocity = randomSpread(random, 0.060D * velocityBoost)
                    .add(normal.scale((0.055D + random.nextDouble() * 0.115D) * velocityBoost));
            net.minecraft.client.particle.Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    splinter,
                    impact.x + offset.x,
                    impact.y + offset.y,
                    impact.z + offset.z,
                    velocity.x,
                    velocity.y,
                    velocity.z);
            if (particle != null) {
                particle.scale(0.55F + random.nextFloat() * 0.50F);
                // The lifetime varies by -3 to +3 ticks, with a floor of 2.
                particle.setLifetime(Math.max(2, lifetime + random.nextInt(7) - 3));
            }
        }
    }

    private static void spawnMetalSparks(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count) {
        int lifetime = BallisticBlockConfig.METAL_SPARK_LIFETIME_TICKS.get();
        for (int i = 0; i < count; i++) {
            // Each spark is a colored dust particle that is randomly either orange or yellow, and
            // its lifetime below varies by -1 to +1 tick with a floor of 1.
            Vector3f color = random.nextBoolean() ? new Vector3f(1.0F, 0.66F, 0.08F) : new Vector3f(1.0F, 0.90F, 0.24F);
            DustParticleOptions spark = new DustParticleOptions(color, 0.55F + random.nextFloat() * 0.35F);
            Vec3 offset = randomSpread(random, 0.025D).add(normal.scale(0.035D));
            Vec3 velocity = randomSpread(random, 0.065D).add(normal.scale(0.09D + random.nextDouble() * 0.12D));
            net.minecraft.client.particle.Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    spark,
                    impact.x + offset.x,
                    impact.y + offset.y,
                    impact.z + offset.z,
                    velocity.x,
                    velocity.y,
                    velocity.z);
            if (particle != null) {
                particle.setLifetime(Math.max(1, lifetime + random.nextInt(3) - 1));
            }
        }
    }

    /**
     * The checks run from cheapest to costliest, and the chance roll comes before
     * reserveRicochetSound, so failed rolls do not use up the per-second sound quota.
     */
    private static void playRicochet(ClientLevel level, RandomSource random, Player player, Vec3 impact, ImpactFxPacket packet, ImpactMaterial material) {
        if (ClientDynamicImpactSoundHandler.enabled()) {
            return;
        }
        if (!BallisticBlockConfig.ENABLE_RICOCHET_SOUNDS.get()) {
            return;
        }
        if (material == ImpactMaterial.METAL && !BallisticBlockConfig.ENABLE_METAL_RICOCHET_SOUND.get()) {
            return;
        }
        if (material != ImpactMaterial.METAL && material != ImpactMaterial.STONE) {
            return;
        }

        double maxDistance = BallisticBlockConfig.RICOCHET_MAX_DISTANCE.get();
        if (player.distanceToSqr(impact) > maxDistance * maxDistance) {
            return;
        }

        double chance = material == ImpactMaterial.METAL
                ? BallisticBlockConfig.RICOCHET_SOUND_CHANCE_METAL.get()
                : BallisticBlockConfig.RICOCHET_SOUND_CHANCE_HARD_BLOCK.get();
        if (chance <= 0.0D || random.nextDouble() > chance) {
            return;
        }
        if (!reserveRicochetSound()) {
            return;
        }

        SoundEvent sound = chooseRicochetSound(random, material);

        float pitch = getRicochetPitch(random, packet, material);
        // The volume is the config value times 0.82 to 1.14, times 1.25 for high caliber and 0.72
        // for stone, then capped at 4.0 when played.
        float volume = BallisticBlockConfig.RICOCHET_VOLUME.get().floatValue() * (0.82F + random.nextFloat() * 0.32F);
        if (packet.highCaliberImpact()) {
            volume *= 1.25F;
        }
        if (material == ImpactMaterial.STONE) {
            volume *= 0.72F;
        }
        level.playLocalSound(impact.x, impact.y, impact.z, sound, SoundSource.BLOCKS, Math.min(volume, 4.0F), pitch, false);
    }

    /**
     * Uses the same fixed wall-clock-second window as the particle limiter. A true result has
     * already counted the sound.
     */
    private static boolean reserveRicochetSound() {
        int maxPerSecond = BallisticBlockConfig.RICOCHET_MAX_SOUNDS_PER_SECOND.get();
        if (maxPerSecond <= 0) {
            return false;
        }

        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != ricochetLimiterSecond) {
            ricochetLimiterSecond = currentSecond;
            ricochetSoundsThisSecond = 0;
        }

        if (ricochetSoundsThisSecond >= maxPerSecond) {
            return false;
        }

        ricochetSoundsThisSecond++;
        return true;
    }

    /**
     * Metal picks one of three hit sounds with equal odds, and anything else picks stone or
     * deepslate hit sounds 50/50.
     */
    private static SoundEvent chooseRicochetSound(RandomSource random, ImpactMaterial material) {
        if (material == ImpactMaterial.METAL) {
            int variant = random.nextInt(3);
            if (variant == 0) {
                return SoundEvents.CHAIN_HIT;
            }
            if (variant == 1) {
                return SoundEvents.ANVIL_LAND;
            }
            return SoundType.METAL.getHitSound();
        }
        return random.nextBoolean() ? SoundType.STONE.getHitSound() : SoundType.DEEPSLATE.getHitSound();
    }

    /**
     * The base pitch is 0.85 to 1.25. High caliber lowers it by 0.12 to 0.22, otherwise it rises
     * by 0.08 to 0.16, and stone lowers it by a further 0.05. The result is clamped to 0.85 to
     * 1.25, so a base of 0.90 with a high-caliber drop of 0.15 ends at 0.85.
     */
    private static float getRicochetPitch(RandomSource random, ImpactFxPacket packet, ImpactMaterial material) {
        float pitch = 0.85F + random.nextFloat() * 0.40F;
        if (packet.highCaliberImpact()) {
            pitch -= 0.12F + random.nextFloat() * 0.10F;
        } else {
            pitch += 0.08F + random.nextFloat() * 0.08F;
        }
        if (material == ImpactMaterial.STONE) {
            pitch -= 0.05F;
        }
        return Math.max(0.85F, Math.min(1.25F, pitch));
    }

    private static void playWoodImpact(ClientLevel level, RandomSource random, Vec3 impact, ImpactFxPacket packet) {
        if (ClientDynamicImpactSoundHandler.enabled()) {
            return;
        }
        if (!BallisticBlockConfig.ENABLE_WOOD_IMPACT_SOUND.get()) {
            return;
        }
        // For example, a final break from a high-caliber shotgun gives 0.75 + 0.12 + 0.10 = 0.97,
        // and the total is capped at 1.0. The pitch ranges from 0.9 to 1.18.
        float volume = packet.finalBreak() ? 0.75F : 0.38F;
        if (packet.shotgunImpact()) {
            volume += 0.12F;
        }
        if (packet.highCaliberImpact()) {
            volume += 0.10F;
        }
        float pitch = 0.9F + random.nextFloat() * 0.28F;
        level.playLocalSound(impact.x, impact.y, impact.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, Math.min(volume, 1.0F), pitch, false);
    }

    private static void spawnDust(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count, Vector3f color, float scale) {
        DustParticleOptions dust = new DustParticleOptions(color, scale);
        spawnSimple(level, random, impact, normal, count, dust, 0.042D);
    }

    private static void spawnItemBurst(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count, net.minecraft.core.particles.ParticleOptions options, double speed) {
        spawnSimple(level, random, impact, normal, count, options, speed);
    }

    /**
     * Uses level.addParticle, which returns no particle, so no per-particle scale or lifetime is
     * set here. The outward speed is speed times 0.45 to 1.10 along the normal.
     */
    private static void spawnSimple(ClientLevel level, RandomSource random, Vec3 impact, Vec3 normal, int count, net.minecraft.core.particles.ParticleOptions options, double speed) {
        for (int i = 0; i < count; i++) {
            Vec3 offset = randomSpread(random, 0.035D).add(normal.scale(0.025D));
            Vec3 velocity = randomSpread(random, speed).add(normal.scale(speed * (0.45D + random.nextDouble() * 0.65D)));
            level.addParticle(options, impact.x + offset.x, impact.y + offset.y, impact.z + offset.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Each axis is uniform within plus or minus half of amount, so the spread fills a cube rather
     * than a sphere.
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3((random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount);
    }
}
