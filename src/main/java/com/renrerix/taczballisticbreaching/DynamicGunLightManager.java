/*
 * Draws short-lived client-side glow flashes for muzzle fire, bullet sparks and breaching impacts.
 * The public add methods scale a configured intensity by weapon or material. They all pass through
 * the private add, which filters by distance, weakens flashes under reduced graphics and queues a
 * flash record in a bounded static deque. It also lights nearby smoke and may spawn a dust
 * particle. Each frame, render drops expired flashes and batches every remaining one in range into
 * a single translucent quad draw. The size and alpha of each flash fade quadratically with age.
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
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class DynamicGunLightManager {
    /**
     * Cap on queued flashes: once a 37th flash is appended, add evicts the oldest one from the
     * head.
     */
    private static final int MAX_ACTIVE_LIGHTS = 36;
    /**
     * Kept oldest-first because add appends at the tail; read by render and pruned by cleanup and
     * add.
     */
    private static final ArrayDeque<DynamicLightFlash> LIGHTS = new ArrayDeque<>();

    private DynamicGunLightManager() {
    }

    /**
     * Worked example with a base intensity of 1.0 for a high-caliber, suppressed shotgun with the
     * suppressor option on: 1.0 × 1.55 × 1.25 × 0.28 ≈ 0.54. The result is an orange flash that
     * lasts 95 ms at full range scale.
     */
    public static void addMuzzleFlash(Vec3 position, MuzzleSmokePacket packet) {
        if (!BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING.get()) {
            return;
        }

        double intensity = BallisticBlockConfig.MUZZLE_FLASH_LIGHT_INTENSITY.get();
        // The switch expression has no default, so the compiler requires a case for every
        // WeaponKind constant.
        intensity *= switch (MuzzleSmokeNetwork.WeaponKind.byId(packet.weaponKind())) {
            case PISTOL -> 0.72D;
            case RIFLE -> 1.0D;
            case SHOTGUN, SNIPER -> 1.55D;
        };

        if (packet.highCaliber()) {
            intensity *= 1.25D;
        }

        if (packet.suppressed() && BallisticBlockConfig.REDUCED_LIGHTING_FOR_SUPPRESSORS.get()) {
            intensity *= 0.28D;
        }

        add(position, 1.0F, 0.55F, 0.16F, intensity, 95L, 1.00D);
    }

    /**
     * Sparks need both the global toggle and the spark toggle. They use their own intensity
     * setting, an 80 ms life and under half the range scale.
     */
    public static void addSparkFlash(Vec3 position) {
        if (!BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING.get() || !BallisticBlockConfig.ENABLE_SPARK_LIGHTING.get()) {
            return;
        }

        add(position, 1.0F, 0.78F, 0.18F, BallisticBlockConfig.SPARK_LIGHT_INTENSITY.get(), 80L, 0.45D);
    }

    /**
     * The base is the muzzle intensity × 1.60 for high caliber or × 1.15 otherwise. Metal gives
     * the longest yellow-orange flash, glass a bluish one at 85 %, and any other material, null
     * included, a dimmer orange one at 72 %.
     */
    public static void addBreachingFlash(Vec3 position, ImpactMaterial material, boolean highCaliber) {
        if (!BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING.get()) {
            return;
        }

        double intensity = BallisticBlockConfig.MUZZLE_FLASH_LIGHT_INTENSITY.get() * (highCaliber ? 1.60D : 1.15D);

        if (material == ImpactMaterial.METAL) {
            add(position, 1.0F, 0.68F, 0.16F, intensity, 130L, 0.85D);
        } else if (material == ImpactMaterial.GLASS) {
            add(position, 0.78F, 0.90F, 1.0F, intensity * 0.85D, 120L, 0.65D);
        } else {
            add(position, 1.0F, 0.55F, 0.20F, intensity * 0.72D, 110L, 0.70D);
        }
    }

    /**
     * Expects a pose stack whose matrix takes camera-relative positions, since vertices are
     * emitted relative to the camera. Expired flashes are pruned first; flashes past the distance
     * cutoff, or rejected by canRenderAt, are skipped.
     */
    public static void render(PoseStack poseStack, Camera camera) {
        // Returning here skips all render-state work; any expired flashes stay queued until a
        // later frame.
        if (!BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING.get() || LIGHTS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanup(now);

        Vec3 cameraPos = camera.getPosition();
        // Same cutoff as in add: a configured range of 3 gives 15 blocks, while a range of 1 hits
        // the 8-block floor.
        double maxDistance = Math.max(8.0D, BallisticBlockConfig.DYNAMIC_LIGHT_RANGE.get() * 5.0D);

        // The render state entered here is left by endDepthTestedTranslucent at the end of this
        // method, on every path past the early return.
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();

        BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // Becomes true once any flash has emitted quads, so an empty batch is never drawn.
        boolean hasGeometry = false;

        for (DynamicLightFlash light : LIGHTS) {
            if (light.position.distanceToSqr(cameraPos) > maxDistance * maxDistance) {
                continue;
            }
            if (!ClientEffectRenderSafety.canRenderAt(cameraPos, light.position)) {
                continue;
            }

            hasGeometry |= renderLight(builder, matrix, cameraPos, light, now);
        }

        // build always runs so the builder begun above is finished; the null check covers a build
        // with no vertices.
        MeshData meshData = builder.build();
        if (hasGeometry && meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        LIGHTS.clear();
    }

    /**
     * Drops flashes with non-positive intensity and flashes farther from the player than the
     * render cutoff; with no player, that check is skipped. Range = configured range × rangeScale
     * × intensity clamped to 0.25–2.40. For example, range 3 with scale 0.45 and intensity 0.8
     * gives 1.08 blocks.
     */
    private static void add(Vec3 position, float r, float g, float b, double intensity, long lifetimeMillis, double rangeScale) {
        if (intensity <= 0.0D) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            double maxDistance = Math.max(8.0D, BallisticBlockConfig.DYNAMIC_LIGHT_RANGE.get() * 5.0D);
            if (minecraft.player.distanceToSqr(position) > maxDistance * maxDistance) {
                return;
            }
        }

        // This runs before range is computed, so reduced graphics also shrinks range. Lifetime
        // halves with a 35 ms floor: 95 ms becomes 47 and 80 ms becomes 40.
        if (isReducedGraphics(minecraft)) {
            intensity *= 0.55D;
            lifetimeMillis = Math.max(35L, lifetimeMillis / 2L);
        }

        double darknessBoost = getDarknessBoost(position);
        double range = BallisticBlockConfig.DYNAMIC_LIGHT_RANGE.get() * rangeScale * Mth.clamp(intensity, 0.25D, 2.40D);

        LIGHTS.addLast(new DynamicLightFlash(
                position,
                r,
                g,
                b,
                (float) intensity,
                (float) range,
                System.currentTimeMillis(),
                lifetimeMillis,
                (float) darknessBoost
        ));
        // Smoke is lit with the already adjusted intensity and colour.
        ClientIndoorSmokeManager.illuminate(position, intensity, r, g, b);

        // Drop the oldest lights once the cap is exceeded
        while (LIGHTS.size() > MAX_ACTIVE_LIGHTS) {
            LIGHTS.removeFirst();
        }

        addSmokeGlowParticle(position, r, g, b, intensity);
    }

    /**
     * Age is elapsed time as a fraction of lifetime, and fade is (1 − age)². At half life, fade is
     * 0.25 and the radius is range × 0.5125. Alpha is 0.12 × intensity × darknessBoost × fade,
     * capped at 0.42. Returns false when a flash is expired or too faint, so render knows whether
     * anything was drawn.
     */
    private static boolean renderLight(BufferBuilder builder, Matrix4f matrix, Vec3 cameraPos, DynamicLightFlash light, long now) {
        // The lifetime floor of 1 prevents a division by zero.
        float age = (now - light.createdMillis) / Math.max(1.0F, light.lifetimeMillis);
        if (age >= 1.0F) {
            return false;
        }

        float fade = (1.0F - age) * (1.0F - age);
        float alpha = Mth.clamp(0.12F * light.intensity * light.darknessBoost * fade, 0.0F, 0.42F);

        if (alpha <= 0.001F) {
            return false;
        }

        float radius = light.range * (0.35F + 0.65F * fade);
        Vec3 center = light.position.subtract(cameraPos);

        // Three crossed axis-aligned planes: XY at full alpha, XZ and YZ at 72 %.
        addQuad(builder, matrix, center, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), radius, light, alpha);
        addQuad(builder, matrix, center, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), radius, light, alpha * 0.72F);
        addQuad(builder, matrix, center, new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D), radius, light, alpha * 0.72F);

        return true;
    }

    /**
     * Emits one quad. Three of its corners sit at the radius with zero alpha. The fourth sits only
     * 16 % of the way toward the top-right corner and carries the alpha, so colour is strongest
     * near the centre and blends to transparent at the edges.
     */
    private static void addQuad(BufferBuilder builder, Matrix4f matrix, Vec3 center, Vec3 rightAxis, Vec3 upAxis, float radius, DynamicLightFlash light, float alpha) {
        Vec3 right = rightAxis.scale(radius);
        Vec3 up = upAxis.scale(radius);

        vertex(builder, matrix, center.subtract(right).subtract(up), light.r, light.g, light.b, 0.0F);
        vertex(builder, matrix, center.add(right).subtract(up), light.r, light.g, light.b, 0.0F);
        vertex(builder, matrix, center.add(right.scale(0.16D)).add(up.scale(0.16D)), light.r, light.g, light.b, alpha);
        vertex(builder, matrix, center.subtract(right).add(up), light.r, light.g, light.b, 0.0F);
    }

    private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 position, float r, float g, float b, float a) {
        builder.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(r, g, b, a);
    }

    /**
     * Removes flashes strictly older than their lifetime. A flash exactly at its lifetime survives
     * here, but renderLight draws nothing for it because its age is ≥ 1.
     */
    private static void cleanup(long now) {
        Iterator<DynamicLightFlash> iterator = LIGHTS.iterator();
        while (iterator.hasNext()) {
            DynamicLightFlash light = iterator.next();
            if (now - light.createdMillis > light.lifetimeMillis) {
                iterator.remove();
            }
        }
    }

    /**
     * Matches substrings of the lower-cased option values. String.valueOf turns a null option into
     * the text "null", which matches nothing here.
     */
    private static boolean isReducedGraphics(Minecraft minecraft) {
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String graphics = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        return particles.contains("minimal") || particles.contains("decreased") || graphics.contains("fast");
    }

    /**
     * Boost starts at 1.25 where the block cannot see the sky and at 1.0 otherwise. Raw brightness
     * ≤ 7 adds 0.45; ≥ 13 multiplies by 0.55. A dark indoor spot gives 1.70, a bright outdoor one
     * 0.55, and brightness 8–12 keeps the base value.
     */
    private static double getDarknessBoost(Vec3 position) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 1.0D;
        }

        int brightness = minecraft.level.getMaxLocalRawBrightness(BlockPos.containing(position));
        boolean indoor = !minecraft.level.canSeeSky(BlockPos.containing(position));
        double boost = indoor ? 1.25D : 1.0D;

        if (brightness <= 7) {
            boost += 0.45D;
        } else if (brightness >= 13) {
            boost *= 0.55D;
        }

        return boost;
    }

    private static void addSmokeGlowParticle(Vec3 position, float r, float g, float b, double intensity) {
        Minecraft minecraft = Minecraft.getInstance();
        // Roughly 28 % of calls, where nextFloat exceeds 0.72, spawn nothing; so does every call
        // made without a level.
        if (minecraft.level == null || minecraft.level.random.nextFloat() > 0.72F) {
            return;
        }

        // Size is 0.55 + 0.18 × intensity, clamped to 0.25–1.20; intensity 1.0 gives 0.73.
        DustParticleOptions glow = new DustParticleOptions(
                new Vector3f(r, g, b),
                (float) Mth.clamp(0.55D + intensity * 0.18D, 0.25D, 1.20D)
        );

        minecraft.level.addParticle(glow, position.x, position.y, position.z, 0.0D, 0.006D, 0.0D);
    }

    /**
     * Holds one flash. createdMillis comes from the wall clock, which is the same clock render
     * uses to compute age.
     */
    private record DynamicLightFlash(
            Vec3 position,
            float r,
            float g,
            float b,
            float intensity,
            float range,
            long createdMillis,
            long lifetimeMillis,
            float darknessBoost
    ) {
    }
}
