/*
 * Runs a toggleable flashlight that needs the nightstick attachment. tick reads presses of the K
 * key and forces the light off when the nightstick is gone or the config disables it. It tells the
 * server only when the on/off state changes, and it lights smoke at points along the beam. render
 * draws the beam as translucent quads. Both rebuild the beam with a ray cast from just below and
 * right of the eye. explosion opens a short flicker window that both read, and clear resets
 * everything and reports off.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class ClientNightstickFlashlightHandler {
    /**
     * Default key K; the strings are translation keys for the binding and its category.
     */
    private static final KeyMapping TOGGLE_FLASHLIGHT = new KeyMapping(
            "key.tacz_tactical_breaching.toggle_nightstick_flashlight",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.tacz_tactical_breaching"
    );

    /**
     * 80 blocks, squared to match distanceToSqr.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 80.0 * 80.0;

    private static boolean enabled = false;
    /**
     * Last state sent to the server; sendServerState compares against it so packets go only on
     * change.
     */
    private static boolean lastSentEnabled = false;
    /**
     * Wall-clock end of the flicker window; 0 means no flicker.
     */
    private static long flickerUntilMillis = 0L;
    /**
     * Time of the last smoke lighting pass, used for the 70 ms throttle.
     */
    private static long lastSmokeLightMillis = 0L;

    private ClientNightstickFlashlightHandler() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_FLASHLIGHT);
    }

    public static void tick() {
        // Drains every queued press and flips once per press, so two presses in one tick cancel
        // out. Presses made without a nightstick are used up and ignored.
        while (TOGGLE_FLASHLIGHT.consumeClick()) {
            if (hasNightstick()) {
                enabled = !enabled;
            }
        }

        // Losing the nightstick, or the flashlight being switched off in the config, turns the
        // light off, so it does not return when the item is regained.
        if (!hasNightstick() || !BallisticBlockConfig.ENABLE_NIGHTSTICK_FLASHLIGHT.get()) {
            enabled = false;
        }

        sendServerState(enabled && hasNightstick());

        if (enabled) {
            illuminateSmoke();
        }
    }

    /**
     * Checks run cheapest first: state, then the world, then camera distance, then the
     * render-safety test between camera and beam end.
     */
    public static void render(PoseStack poseStack, Camera camera) {
        if (!enabled || !BallisticBlockConfig.ENABLE_NIGHTSTICK_FLASHLIGHT.get() || !hasNightstick()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            return;
        }

        Beam beam = currentBeam(level, player);
        if (beam.origin().distanceToSqr(camera.getPosition()) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        if (!ClientEffectRenderSafety.canRenderAt(camera.getPosition(), beam.end())) {
            return;
        }

        renderBeam(poseStack, camera, beam, level);
    }

    /**
     * Only explosions strictly within 14 blocks start the 420 ms flicker. A later one restarts the
     * window from now.
     */
    public static void explosion(Vec3 center) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.distanceToSqr(center) >= 14.0 * 14.0) {
            return;
        }

        flickerUntilMillis = System.currentTimeMillis() + 420L;
    }

    /**
     * sendServerState(false) sends a packet only if on was the last state sent.
     */
    public static void clear() {
        enabled = false;
        sendServerState(false);
        flickerUntilMillis = 0L;
        lastSmokeLightMillis = 0L;
    }

    private static boolean hasNightstick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return false;
        }
        return NightstickAttachmentUtil.hasNightstick(player);
    }

    private static void sendServerState(boolean shouldBeEnabled) {
        if (shouldBeEnabled == lastSentEnabled) {
            return;
        }
        lastSentEnabled = shouldBeEnabled;
        ModNetwork.sendToServer(new NightstickFlashlightPacket(shouldBeEnabled));
    }

    /**
     * The origin sits 0.42 ahead, 0.075 right and 0.105 below the eye. Looking straight up makes
     * the cross product zero, so right falls back to +X. The ray hits block colliders and ignores
     * fluids.
     */
    private static Beam currentBeam(ClientLevel level, LocalPlayer player) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 0.001) {
            look = new Vec3(0.0, 0.0, 1.0);
        } else {
            look = look.normalize();
        }

        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }

        Vec3 origin = player.getEyePosition()
                .add(look.scale(0.42D))
                .add(right.scale(0.075D))
                .add(0.0D, -0.105D, 0.0D);

        double range = BallisticBlockConfig.FLASHLIGHT_RANGE.get().doubleValue();
        BlockHitResult hit = level.clip(new ClipContext(
                origin,
                origin.add(look.scale(range)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // On a miss the beam runs its full configured range.
        Vec3 end = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation()
                : origin.add(look.scale(range));

        // On a hit this is the struck face's normal; on a miss it points back along the look
        // direction.
        Vec3 normal = hit.getType() == HitResult.Type.BLOCK
                ? Vec3.atLowerCornerOf(hit.getDirection().getNormal()).normalize()
                : look.scale(-1.0D);

        return new Beam(origin, end, look, normal, hit.getType() == HitResult.Type.BLOCK);
    }

    private static void illuminateSmoke() {
        long now = System.currentTimeMillis();

        // Smoke lighting is updated at most once every 70 ms.
        if (now - lastSmokeLightMillis < 70L) {
            return;
        }

        if (!BallisticBlockConfig.ENABLE_NIGHTSTICK_DYNAMIC_LIGHTING.get()) {
            return;
        }

        lastSmokeLightMillis = now;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            return;
        }

        Beam beam = currentBeam(level, player);

        double baseIntensity = BallisticBlockConfig.FLASHLIGHT_INTENSITY.get().doubleValue();
        double flicker = flickerScale(level);
        double intensity = baseIntensity * flicker;

        // Integer range / 2, held to 4–10 samples; range 16 gives 8 points.
        int steps = Math.max(4, Math.min(10, BallisticBlockConfig.FLASHLIGHT_RANGE.get() / 2));
        Vec3 delta = beam.end().subtract(beam.origin());

        // Light sample points along the beam, fading with distance from the origin.
        for (int i = 1; i <= steps; i++) {
            // t starts at 1/steps, so the origin itself is not lit and the last sample sits on the
            // end.
            double t = i / (double) steps;
            Vec3 sample = beam.origin().add(delta.scale(t));
            // Fades linearly to 58% of intensity at the beam end.
            double localIntensity = intensity * (1.0D - t * 0.42D);
            ClientIndoorSmokeManager.illuminate(sample, localIntensity, 1.0F, 0.92F, 0.72F);
        }
    }

    /**
     * Positions are made relative to the camera. Two crossed fans, a core strip and an optional
     * hotspot all go into one QUADS buffer drawn once between the safety begin/end calls.
     */
    private static void renderBeam(PoseStack poseStack, Camera camera, Beam beam, ClientLevel level) {
        Vec3 cam = camera.getPosition();
        double length = beam.origin().distanceTo(beam.end());
        if (length <= 0.05) {
            return;
        }

        float darknessBoost = darknessBoost(level, beam);
        float flicker = flickerScale(level);
        float intensity = (float) BallisticBlockConfig.FLASHLIGHT_INTENSITY.get().doubleValue() * darknessBoost * flicker;
        // A beam dimmed this far is skipped rather than drawn invisibly.
        if (intensity <= 0.01F) {
            return;
        }

        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        Vec3 forward = beam.forward();
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }

        // Perpendicular to both forward and right, giving the vertical fan axis.
        Vec3 up = right.cross(forward).normalize();
        Vec3 start = beam.origin().subtract(cam);
        Vec3 end = beam.end().subtract(cam);

        // Widens 0.115 per block from 0.18, capping at 1.85 around 14.5 blocks; length 10 gives
        // 1.33 wide, 1.09 high.
        double farWidth = Math.min(1.85D, 0.18D + length * 0.115D);
        double farHeight = farWidth * 0.82D;

        addConeFace(builder, matrix, start, end, right, farWidth, 1.0F, 0.92F, 0.70F, 0.115F * intensity);
        addConeFace(builder, matrix, start, end, up, farHeight, 1.0F, 0.92F, 0.70F, 0.075F * intensity);
        addCore(builder, matrix, start, end, right, up, length, intensity);

        if (beam.hitBlock()) {
            renderHotspot(builder, matrix, cam, beam, right, up, intensity, farWidth);
        }

        MeshData mesh = builder.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    /**
     * A diamond: a faint vertex at the origin, full alpha at the end centre and zero alpha at the
     * two side corners, so the face fades toward its edges.
     */
    private static void addConeFace(BufferBuilder builder, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 axis, double halfFar, float r, float g, float b, float alpha) {
        Vec3 offset = axis.scale(halfFar);
        vertex(builder, matrix, start, r, g, b, alpha * 0.08F);
        vertex(builder, matrix, end.add(offset), r, g, b, 0.0F);
        vertex(builder, matrix, end, r, g, b, alpha);
        vertex(builder, matrix, end.subtract(offset), r, g, b, 0.0F);
    }

    /**
     * A narrow strip along the diagonal of right and up, only 0.18 of its width at the origin. Its
     * half-width is 0.035 + 0.018 per block, capped at 0.34.
     */
    private static void addCore(BufferBuilder builder, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 right, Vec3 up, double length, float intensity) {
        double coreHalf = Math.min(0.34D, 0.035D + length * 0.018D);
        Vec3 offset = right.add(up).normalize().scale(coreHalf);
        vertex(builder, matrix, start.subtract(offset.scale(0.18D)), 1.0F, 0.96F, 0.78F, 0.12F * intensity);
        vertex(builder, matrix, start.add(offset.scale(0.18D)), 1.0F, 0.96F, 0.78F, 0.12F * intensity);
        vertex(builder, matrix, end.add(offset), 1.0F, 0.95F, 0.72F, 0.035F * intensity);
        vertex(builder, matrix, end.subtract(offset), 1.0F, 0.95F, 0.72F, 0.035F * intensity);
    }

    /**
     * Lifted 0.006 off the hit face so it is not drawn in the block surface's plane. The corners
     * are transparent and the bright vertex sits slightly off centre.
     */
    private static void renderHotspot(BufferBuilder builder, Matrix4f matrix, Vec3 cam, Beam beam, Vec3 right, Vec3 up, float intensity, double farWidth) {
        Vec3 center = beam.end().add(beam.normal().scale(0.006D)).subtract(cam);
        double size = farWidth * 0.46D;
        Vec3 rx = right.scale(size);
        Vec3 uy = up.scale(size);
        vertex(builder, matrix, center.subtract(rx).subtract(uy), 1.0F, 0.92F, 0.68F, 0.0F);
        vertex(builder, matrix, center.add(rx).subtract(uy), 1.0F, 0.92F, 0.68F, 0.0F);
        vertex(builder, matrix, center.add(rx.scale(0.18D)).add(uy.scale(0.18D)), 1.0F, 0.95F, 0.76F, 0.34F * intensity);
        vertex(builder, matrix, center.subtract(rx).add(uy), 1.0F, 0.92F, 0.68F, 0.0F);
    }

    /**
     * Indoors in the dark gives 1.28 + 0.62 = 1.90; outdoors in bright light gives 0.72 × 0.42 ≈
     * 0.30; the result is clamped to 0.18–2.10.
     */
    private static float darknessBoost(ClientLevel level, Beam beam) {
        BlockPos pos = BlockPos.containing(beam.end());
        int blockLight = level.getMaxLocalRawBrightness(pos);
        boolean outdoors = level.canSeeSky(pos);
        float boost = outdoors ? 0.72F : 1.28F;

        if (blockLight <= 7) {
            boost += 0.62F;
        } else if (blockLight >= 13) {
            boost *= 0.42F;
        }

        return Mth.clamp(boost, 0.18F, 2.10F);
    }

    /**
     * Outside the flicker window the scale is 1. Inside it a sine of game time swings between 0.50
     * and 0.94, so the clamp to 0.42–1.0 is never reached.
     */
    private static float flickerScale(ClientLevel level) {
        long remaining = flickerUntilMillis - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 1.0F;
        }

        float time = level.getGameTime() * 1.7F;
        float wave = 0.72F + Mth.sin(time) * 0.22F;
        return Mth.clamp(wave, 0.42F, 1.0F);
    }

    /**
     * Transforms by the pose matrix and attaches the colour, matching the POSITION_COLOR format.
     */
    private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 pos, float r, float g, float b, float a) {
        builder.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, a);
    }

    /**
     * When hitBlock is false, end lies at full range and normal is the reversed look direction.
     */
    private record Beam(Vec3 origin, Vec3 end, Vec3 forward, Vec3 normal, boolean hitBlock) {
    }
}
