/*
 * Drives client-side explosion effects. explosion() scores how enclosed the blast point is, then
 * queues a drawn shockwave, spawns a one-off dust burst, queues ceiling dust emitters and triggers
 * shake, sound and light. Queued waves and emitters live in two static, size-capped deques. tick()
 * expires them and drives the emitters, and render() draws the waves as translucent quads each
 * frame. Every particle count passes through a graphics-setting reduction and a shared per-second
 * budget, and all timing uses wall-clock milliseconds rather than game ticks.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side shockwave dust and indoor pressure feedback.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientShockwaveDustManager {
    /**
     * Squared 80-block range, compared with squared distances so no square root is needed; it
     * gates new explosions, keeps emitters alive and culls waves at render time.
     */
    private static final double MAX_DISTANCE_SQR = 80.0 * 80.0;
    /**
     * When either cap is exceeded, the oldest entries at the head of the deque are dropped first.
     */
    private static final int MAX_WAVES = 24;
    private static final int MAX_FALLOFFS = 72;
    private static final ArrayDeque<Shockwave> WAVES = new ArrayDeque<>();
    private static final ArrayDeque<FalloffEmitter> FALLOFFS = new ArrayDeque<>();
    /**
     * Wall-clock second (millis / 1000) that particlesThisSecond counts for; -1 forces a reset on
     * the first reservation.
     */
    private static long limiterSecond = -1L;
    private static int particlesThisSecond;

    private ClientShockwaveDustManager() {}

    /**
     * Both the intensity and the indoor choice come from enclosureScore. For example, four blocked
     * sides (0.667) plus no sky view (+0.22) gives 0.887, which counts as indoor, so intensity =
     * configured value * 1.707. Outdoors the factor is a flat 0.28.
     */
    public static void explosion(Vec3 origin) {
        if (!BallisticBlockConfig.ENABLE_SHOCKWAVE_DUST.get()
                && !BallisticBlockConfig.ENABLE_INDOOR_PRESSURE_EFFECT.get()) return;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null || player.distanceToSqr(origin) > MAX_DISTANCE_SQR) return;

        double enclosure = enclosureScore(level, BlockPos.containing(origin));
        boolean indoorLike = enclosure >= 0.34;
        double intensity = BallisticBlockConfig.SHOCKWAVE_DUST_INTENSITY.get()
                * (indoorLike ? 0.82 + enclosure : 0.28);
        // This is reached only when the configured dust intensity is near zero, and it then
        // suppresses every effect, including pressure feedback.
        if (intensity <= 0.01) return;

        if (BallisticBlockConfig.ENABLE_SHOCKWAVE_DUST.get()) {
            addWave(level, origin, indoorLike, intensity);
            spawnShockwaveBurst(level, origin, indoorLike, intensity);
        }

        // Ceiling debris depends only on its own toggle and the indoor test, not on the shockwave
        // dust toggle.
        if (BallisticBlockConfig.ENABLE_DEBRIS_FALLOFF.get() && indoorLike) {
            addFalloffEmitters(level, origin, intensity, enclosure);
        }

        if (BallisticBlockConfig.ENABLE_INDOOR_PRESSURE_EFFECT.get()) {
            pressureFeedback(level, player, origin, indoorLike, intensity);
        }

        // The flash and smoke lighting run for every accepted explosion, indoor or not.
        DynamicGunLightManager.addBreachingFlash(origin, ImpactMaterial.STONE, true);
        ClientIndoorSmokeManager.illuminate(origin, 1.4 * intensity, 1.0f, 0.68f, 0.28f);
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            clear();
            return;
        }

        long now = System.currentTimeMillis();
        // A wave's age is measured from its creation time in milliseconds, so expiry does not
        // depend on the tick rate.
        WAVES.removeIf(wave -> now - wave.createdMillis > wave.lifetimeMillis);
        Iterator<FalloffEmitter> iterator = FALLOFFS.iterator();
        while (iterator.hasNext()) {
            FalloffEmitter emitter = iterator.next();
            // Emitters whose start time is still in the future have a negative age and are kept.
            // Emitters beyond 80 blocks of the player are discarded early, even if their lifetime
            // remains.
            if (now - emitter.createdMillis > emitter.lifetimeMillis
                    || player.distanceToSqr(emitter.position) > MAX_DISTANCE_SQR) {
                iterator.remove();
                continue;
            }
            spawnFalloff(level, emitter);
        }
    }

    /**
     * All visible waves go into one QUADS buffer and are drawn in a single call. The begin/end
     * safety calls bracket the whole draw and must stay paired.
     */
    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.ENABLE_SHOCKWAVE_DUST.get() || WAVES.isEmpty()) return;
        long now = System.currentTimeMillis();
        Vec3 cameraPos = camera.getPosition();
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Shockwave wave : WAVES) {
            if (wave.origin.distanceToSqr(cameraPos) > MAX_DISTANCE_SQR
                    || !ClientEffectRenderSafety.canRenderAt(cameraPos, wave.origin)) continue;
            renderWave(buffer, matrix, cameraPos, wave, now);
        }
        // build() can yield null when no vertex was added, for example when every wave was culled
        // or too faint, so the draw is skipped.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        WAVES.clear();
        FALLOFFS.clear();
        limiterSecond = -1L;
        particlesThisSecond = 0;
    }

    private static void addWave(ClientLevel level, Vec3 origin, boolean indoor, double intensity) {
        // Intensity is clamped to 0.10..2.20. Indoor waves last 950 ms and outdoor waves 560 ms,
        // and the random yaw varies how the crossed quads face.
        WAVES.addLast(new Shockwave(origin, indoor, (float) Mth.clamp(intensity, 0.10, 2.20),
                System.currentTimeMillis(), indoor ? 950 : 560, level.random.nextFloat() * Mth.TWO_PI));
        while (WAVES.size() > MAX_WAVES) {
            WAVES.removeFirst();
        }
    }

    private static void spawnShockwaveBurst(ClientLevel level, Vec3 origin, boolean indoor, double intensity) {
        RandomSource random = level.random;
        Minecraft minecraft = Minecraft.getInstance();
        // Example: indoors at intensity 1.0 gives ceil(58) = 58, halved to 29 on decreased
        // particles, then cut further by whatever budget is left this second.
        int baseCount = reduceForGraphics(minecraft, (int) Math.ceil((indoor ? 58.0 : 24.0) * intensity));
        int count = reserveParticles(baseCount);
        DustParticleOptions options = new DustParticleOptions(new Vector3f(0.50f, 0.48f, 0.42f), indoor ? 0.86f : 0.58f);

        for (int i = 0; i < count; i++) {
            Vec3 outward = randomHorizontal(random);
            double speed = (indoor ? 0.050 : 0.035) + random.nextDouble() * (indoor ? 0.130 : 0.070);
            Vec3 position = origin.add(outward.scale(random.nextDouble() * 0.55)).add(0.0, random.nextDouble() * 1.4 - 0.25, 0.0);
            Vec3 velocity = outward.scale(speed * intensity).add(0.0, 0.012 + random.nextDouble() * 0.040, 0.0)
                    .add(randomSpread(random, 0.018));
            // Every fourth particle (i = 0, 4, 8, ...) is created through the particle engine
            // rather than addParticle so its colour, scale and lifetime can be adjusted; the rest
            // are plain dust.
            if (i % 4 == 0) {
                Particle particle = minecraft.particleEngine.createParticle(
                        ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        position.x, position.y, position.z,
                        velocity.x, velocity.y, velocity.z);
                if (particle != null) {
                    float grey = 0.52f + random.nextFloat() * 0.15f;
                    particle.setColor(grey, grey, grey * 0.92f);
                    particle.scale((float) ((indoor ? 0.75 : 0.45) + random.nextDouble() * 0.65));
                    // For example, a configured 100 ticks gives 85 indoors or 36 outdoors, always
                    // kept within 8..160.
                    particle.setLifetime(Mth.clamp((int) (BallisticBlockConfig.DUST_LIFETIME_TICKS.get() * (indoor ? 0.85 : 0.36)), 8, 160));
                }
            } else {
                level.addParticle(options, position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
            }
        }
    }

    private static void addFalloffEmitters(ClientLevel level, Vec3 origin, double intensity, double enclosure) {
        RandomSource random = level.random;
        // The number of attempts is ceil(12 * intensity) clamped to 8..32; intensity 1.0 gives 12
        // attempts. Samples with no ceiling above produce no emitter.
        int attempts = Math.min(32, Math.max(8, (int) Math.ceil(12.0 * intensity)));
        for (int i = 0; i < attempts; i++) {
            Vec3 sample = origin.add(randomSpread(random, 7.2));
            BlockPos ceiling = findCeiling(level, BlockPos.containing(sample));
            if (ceiling == null) continue;
            ImpactMaterial material = ImpactMaterial.classify(level.getBlockState(ceiling));
            // The emitter sits 0.54 below the ceiling block's centre, just under its lower face,
            // jittered by up to 0.275 per axis.
            Vec3 pos = Vec3.atCenterOf(ceiling).add(0.0, -0.54, 0.0).add(randomSpread(random, 0.55));
            // The tick count is the configured lifetime * 0.55..1.30 * enclosure, clamped to
            // 18..180, then converted to milliseconds at 50 ms per tick.
            int ticks = Mth.clamp((int) (BallisticBlockConfig.DUST_LIFETIME_TICKS.get() * (0.55 + random.nextDouble() * 0.75) * enclosure), 18, 180);
            // The start time is pushed up to 259 ms into the future so emitters begin staggered,
            // and their lifetime counts from that delayed start.
            FALLOFFS.addLast(new FalloffEmitter(pos, material, (float) intensity,
                    System.currentTimeMillis() + random.nextInt(260), ticks * 50L, random.nextInt(5)));
            // Trimming inside the loop keeps the deque within MAX_FALLOFFS even when one explosion
            // adds many emitters.
            while (FALLOFFS.size() > MAX_FALLOFFS) {
                FALLOFFS.removeFirst();
            }
        }
    }

    private static void spawnFalloff(ClientLevel level, FalloffEmitter emitter) {
        long now = System.currentTimeMillis();
        if (now < emitter.createdMillis) return;
        // Per tick, an emitter fires with chance 1 / (3 + stagger), ranging from 1 in 3 to 1 in 7
        // because stagger is 0..4.
        if (level.random.nextInt(3 + emitter.stagger) != 0) return;

        // Two particles are requested only above intensity 1.2, and then only on a coin flip.
        int baseCount = emitter.intensity > 1.2f && level.random.nextBoolean() ? 2 : 1;
        int count = reserveParticles(reduceForGraphics(Minecraft.getInstance(), baseCount));
        // Returns once the per-second budget is exhausted; reduceForGraphics alone never returns
        // zero.
        if (count <= 0) return;
        RandomSource random = level.random;
        DustParticleOptions options = dustFor(emitter.material, random);
        for (int i = 0; i < count; i++) {
            Vec3 pos = emitter.position.add(randomSpread(random, 0.34));
            Vec3 velocity = randomSpread(random, 0.014).add(0.0, -0.024 - random.nextDouble() * 0.055, 0.0);
            // A quarter of glass particles get extra scatter so they spread more while falling.
            if (emitter.material == ImpactMaterial.GLASS && random.nextInt(4) == 0) {
                velocity = velocity.add(randomSpread(random, 0.026));
            }
            level.addParticle(options, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Example: indoors at 11 blocks, closeness = 1 - 11/22 = 0.5, so strength = 0.25 * intensity *
     * configured strength. Anything at or below 0.02 is ignored, and above 0.18 the stronger shake
     * is requested.
     */
    private static void pressureFeedback(ClientLevel level, Player player, Vec3 origin, boolean indoor, double intensity) {
        double distance = player.getEyePosition().distanceTo(origin);
        double maxDistance = indoor ? 22.0 : 13.0;
        if (distance > maxDistance) return;
        float closeness = (float) (1.0 - Mth.clamp(distance / maxDistance, 0.0, 1.0));
        float strength = (float) (closeness * closeness * intensity * BallisticBlockConfig.PRESSURE_EFFECT_STRENGTH.get());
        if (strength <= 0.02f) return;

        ClientCameraShakeHandler.breaching(origin, strength > 0.18f);
        ClientSuppressionEffectsHandler.triggerExplosion(origin);

        // The muffled thump's volume scales with strength but stays within 0.04..0.50, and it
        // plays at the player's own position.
        float volume = Mth.clamp(strength * (indoor ? 0.46f : 0.22f), 0.04f, 0.50f);
        level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.WOOL_BREAK, SoundSource.PLAYERS, volume, 0.52f + level.random.nextFloat() * 0.12f, false);
    }

    private static void renderWave(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, Shockwave wave, long now) {
        // Progress runs from 0 at creation to 1 at the end of the wave's lifetime, and the clamp
        // keeps it there even after the lifetime has passed.
        double progress = Mth.clamp((double) (now - wave.createdMillis) / wave.lifetimeMillis, 0.0, 1.0);
        // Opacity fades linearly to zero. Outdoor waves start well below half as opaque as indoor
        // ones (0.075 versus 0.18).
        float alpha = (float) ((1.0 - progress) * (wave.indoor ? 0.18 : 0.075) * wave.intensity);
        if (alpha <= 0.010f) return;
        // Radius grows with the square of progress. An indoor wave at intensity 1.0 and progress
        // 0.5 has radius 1.2 + 0.25 * 9 = 3.45.
        float radius = (float) ((wave.indoor ? 1.20 : 1.80) + progress * progress * (wave.indoor ? 9.0 : 6.0) * wave.intensity);
        float height = (float) (0.55 + progress * (wave.indoor ? 1.20 : 0.70));
        // Vertices are camera-relative because the pose matrix holds only the camera's rotation
        // and not its translation.
        Vec3 center = wave.origin.add(0.0, height * 0.5, 0.0).subtract(cameraPos);

        float red = wave.indoor ? 0.56f : 0.52f;
        float green = wave.indoor ? 0.54f : 0.53f;
        float blue = wave.indoor ? 0.49f : 0.50f;
        // x and z are perpendicular horizontal axes, so the two vertical quads cross. The second
        // quad is slightly smaller and dimmer.
        Vec3 x = new Vec3(Math.cos(wave.rotation), 0.0, Math.sin(wave.rotation));
        Vec3 z = new Vec3(-x.z, 0.0, x.x);
        addQuad(buffer, matrix, center, x, new Vec3(0.0, 1.0, 0.0), radius, height, red, green, blue, alpha);
        addQuad(buffer, matrix, center, z, new Vec3(0.0, 1.0, 0.0), radius * 0.82f, height * 0.92f, red, green, blue, alpha * 0.72f);
    }

    /**
     * Three corners get zero alpha and the fourth is replaced by a point near the centre carrying
     * the full alpha, so the shape fades from that point toward its edges.
     */
    private static void addQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 tangent, Vec3 bitangent,
                                float width, float height, float red, float green, float blue, float alpha) {
        Vec3 tx = tangent.scale(width);
        Vec3 by = bitangent.scale(height);
        vertex(buffer, matrix, center.subtract(tx).subtract(by), red, green, blue, 0.0f);
        vertex(buffer, matrix, center.add(tx).subtract(by), red, green, blue, 0.0f);
        vertex(buffer, matrix, center.add(tx.scale(0.18)).add(by.scale(0.18)), red, green, blue, alpha);
        vertex(buffer, matrix, center.subtract(tx).add(by), red, green, blue, 0.0f);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, float red, float green, float blue, float alpha) {
        buffer.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(red, green, blue, alpha);
    }

    /**
     * Only the wood colour varies between calls, through a small random red shift.
     */
    private static DustParticleOptions dustFor(ImpactMaterial material, RandomSource random) {
        return switch (material) {
            case WOOD -> new DustParticleOptions(new Vector3f(0.58f + random.nextFloat() * 0.08f, 0.39f, 0.20f), 0.72f);
            case GLASS -> new DustParticleOptions(new Vector3f(0.78f, 0.93f, 1.00f), 0.54f);
            case METAL -> new DustParticleOptions(new Vector3f(0.72f, 0.69f, 0.62f), 0.48f);
            case STONE -> new DustParticleOptions(new Vector3f(0.45f, 0.44f, 0.40f), 0.76f);
            default -> new DustParticleOptions(new Vector3f(0.49f, 0.46f, 0.40f), 0.68f);
        };
    }

    /**
     * Scans 1 to 7 blocks straight up and returns the first non-air block that renders solid, or
     * null when there is none. immutable() copies the position because the mutable one is reused.
     */
    private static BlockPos findCeiling(ClientLevel level, BlockPos start) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int y = 1; y <= 7; y++) {
            mutable.set(start).move(Direction.UP, y);
            BlockState state = level.getBlockState(mutable);
            if (!state.isAir() && state.isSolidRender(level, mutable)) return mutable.immutable();
        }
        return null;
    }

    /**
     * A direction counts as blocked when an opaque block or a glass-sounding block lies within 5
     * blocks. Example: 3 of 6 directions blocked gives 0.5, plus 0.22 without sky view and 0.10 in
     * low light, giving 0.82.
     */
    private static double enclosureScore(ClientLevel level, BlockPos pos) {
        int blocked = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            for (int distance = 1; distance <= 5; distance++) {
                mutable.set(pos).move(direction, distance);
                BlockState state = level.getBlockState(mutable);
                if (!state.isAir() && (state.isSolidRender(level, mutable) || state.getSoundType() == SoundType.GLASS)) {
                    blocked++;
                    break;
                }
            }
        }
        double score = blocked / 6.0;
        if (!level.canSeeSky(pos)) score += 0.22;
        if (level.getMaxLocalRawBrightness(pos) < 12) score += 0.10;
        return Mth.clamp(score, 0.0, 1.0);
    }

    /**
     * Example: with a limit of 400 and 390 already used this second, a request for 29 is granted
     * 10. The counter resets when the wall-clock second changes.
     */
    private static int reserveParticles(int requested) {
        if (requested <= 0) return 0;
        long secondKey = System.currentTimeMillis() / 1000L;
        if (secondKey != limiterSecond) {
            limiterSecond = secondKey;
            particlesThisSecond = 0;
        }
        int allowed = Math.max(0, BallisticBlockConfig.MAX_SHOCKWAVE_PARTICLES.get() - particlesThisSecond);
        int granted = Math.min(requested, allowed);
        particlesThisSecond += granted;
        return granted;
    }

    /**
     * Matches the lowercased text of the option values. On reduced settings the result is at least
     * 1, even when count is 0.
     */
    private static int reduceForGraphics(Minecraft minecraft, int count) {
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String graphics = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        if (particles.contains("minimal")) return Math.max(1, count / 4);
        if (particles.contains("decreased") || graphics.contains("fast")) return Math.max(1, count / 2);
        return count;
    }

    private static Vec3 randomHorizontal(RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    /**
     * Each axis is uniform within plus or minus half of spread.
     */
    private static Vec3 randomSpread(RandomSource random, double spread) {
        return new Vec3((random.nextDouble() - 0.5) * spread, (random.nextDouble() - 0.5) * spread, (random.nextDouble() - 0.5) * spread);
    }

    /**
     * An immutable snapshot of one drawn shockwave; its fields are read by tick() for expiry and
     * by renderWave for shape, colour and fade.
     */
    private record Shockwave(Vec3 origin, boolean indoor, float intensity, long createdMillis, long lifetimeMillis, float rotation) {}

    /**
     * createdMillis may lie in the future, and stagger, from 0 to 4, lowers how often the emitter
     * fires.
     */
    private record FalloffEmitter(Vec3 position, ImpactMaterial material, float intensity, long createdMillis, long lifetimeMillis, int stagger) {}
}
