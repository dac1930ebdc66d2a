/*
 * Draws the flashbang grenade model for both entity and item display contexts. render scales and
 * spins the pose and raises the light. It then draws a vertex mesh loaded once from a resource
 * file, or three colored boxes when that mesh could not be loaded, and near the end of the fuse it
 * adds a blinking, full-bright tip. The mesh load and the texture check each run at most once,
 * guarded by static flags, so a missing resource logs one warning instead of one per frame. Each
 * mesh line holds 11 floats: position, normal, color and UV.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class FlashbangGrenadeModelRenderer {
    private static final ResourceLocation FLASHBANG_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "textures/entity/low_poly_flashbang.png");
    private static final ResourceLocation FLASHBANG_MESH =
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "models/entity/low_poly_flashbang.mesh");
    /**
     * Used only for the loaded mesh; the fallback boxes and the fuse glow both draw through
     * entityCutoutNoCull with the same texture.
     */
    private static final RenderType FLASHBANG_TRIANGLES = FragGrenadeRenderTypes.flashbangTriangles(FLASHBANG_TEXTURE);

    /**
     * Null both before the first load and after a failed one; meshLoadAttempted tells the two
     * apart.
     */
    private static MeshData mesh;
    private static boolean meshLoadAttempted;
    private static boolean textureChecked;

    private FlashbangGrenadeModelRenderer() {
    }

    static ResourceLocation textureLocation() {
        return FLASHBANG_TEXTURE;
    }

    /**
     * Passes a fuse of -1, which never meets the fuseTicks > 0 test, so no glow is drawn.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ItemDisplayContext context, float rollDegrees) {
        render(poseStack, buffer, packedLight, context, rollDegrees, -1);
    }

    static void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ItemDisplayContext context, float rollDegrees, int fuseTicks) {
        warnIfTextureMissing();
        poseStack.pushPose();

        // GUI icons get 0.92; every other context, including the world entity, gets 0.58.
        float scale = context == ItemDisplayContext.GUI ? 0.92F : 0.58F;
        poseStack.scale(scale, scale, scale);
        // Spins about Y by 18% of the roll, so a roll of 100 degrees turns the model 18 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(rollDegrees * 0.18F));

        int modelLight = readableLight(packedLight);
        MeshData loadedMesh = mesh();
        if (loadedMesh == null) {
            renderFallback(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(FLASHBANG_TEXTURE)), modelLight);
        } else {
            renderMesh(loadedMesh, poseStack, buffer.getBuffer(FLASHBANG_TRIANGLES), modelLight);
        }

        // Shows the glow only in the last 12 ticks, two ticks on and two off: it is lit at 12, 9,
        // 8, 5, 4 and 1, since only those leave a remainder of 0 or 1 mod 4.
        if (fuseTicks > 0 && fuseTicks <= 12 && fuseTicks % 4 < 2) {
            // pulse rises from 0 at tick 12 to 11/12 at tick 1, lifting green from 0.90 to about
            // 0.973.
            float pulse = 1.0F - fuseTicks / 12.0F;
            VertexConsumer glowConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(FLASHBANG_TEXTURE));
            // 0xF000F0 packs block and sky light at 15, so the tip ignores the world light.
            box(poseStack, glowConsumer, 0xF000F0, -0.018F, 0.42F, -0.018F, 0.018F, 0.47F, 0.018F, 1.0F, 0.90F + pulse * 0.08F, 0.62F);
        }

        // Restores the caller's pose so the scale and spin above do not leak out.
        poseStack.popPose();
    }

    private static void renderMesh(MeshData mesh, PoseStack poseStack, VertexConsumer consumer, int light) {
        Matrix4f pose = poseStack.last().pose();
        // Normals turn with the pose through its normal matrix.
        Matrix3f normal = poseStack.last().normal();
        float[] vertices = mesh.vertices();
        // Steps 11 floats per vertex: 0 to 2 position, 3 to 5 normal, 6 to 8 color, 9 and 10 UV;
        // the bound drops any trailing partial group.
        for (int i = 0; i + 10 < vertices.length; i += 11) {
            Vector3f turned = normal.transform(new Vector3f(vertices[i + 3], vertices[i + 4], vertices[i + 5]));
            vertex(
                    consumer,
                    pose,
                    light,
                    vertices[i],
                    vertices[i + 1],
                    vertices[i + 2],
                    vertices[i + 6],
                    vertices[i + 7],
                    vertices[i + 8],
                    vertices[i + 9],
                    vertices[i + 10],
                    turned.x(),
                    turned.y(),
                    turned.z()
            );
        }
    }

    /**
     * Loads lazily on first render and returns the cached result, null included, on every later
     * call.
     */
    private static MeshData mesh() {
        if (meshLoadAttempted) {
            return mesh;
        }

        // Set before reading, so a failed load is not retried each frame.
        meshLoadAttempted = true;
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(FLASHBANG_MESH);
        if (resource.isEmpty()) {
            TaczTacticalBreaching.LOGGER.warn("Missing low-poly flashbang mesh: {}", FLASHBANG_MESH);
            return null;
        }

        List<Float> values = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                String[] parts = trimmed.split("\\s+");
                // A line with the wrong token count is skipped and loading goes on, but a bad
                // number on an 11-token line throws NumberFormatException and aborts the whole
                // load.
                if (parts.length != 11) {
                    TaczTacticalBreaching.LOGGER.warn("Skipping malformed low-poly flashbang mesh line: {}", trimmed);
                    continue;
                }
                for (String part : parts) {
                    values.add(Float.parseFloat(part));
                }
            }
        } catch (IOException | NumberFormatException exception) {
            // mesh stays null, so every later call returns null and the fallback boxes are drawn
            // from then on.
            TaczTacticalBreaching.LOGGER.warn("Could not load low-poly flashbang mesh: {}", FLASHBANG_MESH, exception);
            return null;
        }

        // An empty or comment-only file still yields a non-null mesh with no vertices, so nothing
        // is drawn and the fallback is not used.
        float[] bakedVertices = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            bakedVertices[i] = values.get(i);
        }
        mesh = new MeshData(bakedVertices);
        return mesh;
    }

    /**
     * Stacks a dark body from -0.35 to 0.31, a wider dark cap from 0.28 to 0.42 that overlaps it
     * by 0.03, and a pale knob from 0.42 to 0.50.
     */
    private static void renderFallback(PoseStack poseStack, VertexConsumer consumer, int light) {
        box(poseStack, consumer, light, -0.12F, -0.35F, -0.12F, 0.12F, 0.31F, 0.12F, 0.025F, 0.027F, 0.028F);
        box(poseStack, consumer, light, -0.16F, 0.28F, -0.10F, 0.16F, 0.42F, 0.10F, 0.045F, 0.046F, 0.043F);
        box(poseStack, consumer, light, -0.04F, 0.42F, -0.04F, 0.04F, 0.50F, 0.04F, 0.78F, 0.70F, 0.46F);
    }

    /**
     * Runs once. Any RuntimeException from the resource lookup is logged rather than thrown, so
     * rendering continues.
     */
    private static void warnIfTextureMissing() {
        if (textureChecked) {
            return;
        }

        textureChecked = true;
        try {
            if (Minecraft.getInstance().getResourceManager().getResource(FLASHBANG_TEXTURE).isEmpty()) {
                TaczTacticalBreaching.LOGGER.warn("Missing low-poly flashbang texture: {}", FLASHBANG_TEXTURE);
            }
        } catch (RuntimeException exception) {
            TaczTacticalBreaching.LOGGER.warn("Could not verify low-poly flashbang texture: {}", FLASHBANG_TEXTURE, exception);
        }
    }

    /**
     * Raises block light to at least 7 and sky light to at least 5: block 0 and sky 15 becomes 7
     * and 15, and block 12 and sky 0 becomes 12 and 5.
     */
    private static int readableLight(int packedLight) {
        int block = Math.max(LightTexture.block(packedLight), 7);
        int sky = Math.max(LightTexture.sky(packedLight), 5);
        return LightTexture.pack(block, sky);
    }

    /**
     * Emits six axis-aligned quads, one per face, each shaded by a fixed factor: top 1.08, front
     * 1.0, east 0.94, west 0.91, back 0.84, bottom 0.72.
     */
    private static void box(
            PoseStack poseStack,
            VertexConsumer consumer,
            int light,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float r,
            float g,
            float b
    ) {
        // Reads the current pose once and shares it across all six faces.
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        face(consumer, pose, normal, light, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, r, g, b, 0.0F, 0.0F, 1.0F);
        face(consumer, pose, normal, light, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, r * 0.84F, g * 0.84F, b * 0.84F, 0.0F, 0.0F, -1.0F);
        // The 1.08 factor can push a channel past 1; vertex clamps it back.
        face(consumer, pose, normal, light, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, r * 1.08F, g * 1.08F, b * 1.08F, 0.0F, 1.0F, 0.0F);
        face(consumer, pose, normal, light, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, r * 0.72F, g * 0.72F, b * 0.72F, 0.0F, -1.0F, 0.0F);
        face(consumer, pose, normal, light, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, r * 0.94F, g * 0.94F, b * 0.94F, 1.0F, 0.0F, 0.0F);
        face(consumer, pose, normal, light, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, r * 0.91F, g * 0.91F, b * 0.91F, -1.0F, 0.0F, 0.0F);
    }

    /**
     * Emits one quad with UVs from 0 to 1 at its corners, in the order given. The normal turns with
     * the pose through the normal matrix.
     */
    private static void face(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normalMatrix,
            int light,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4,
            float r,
            float g,
            float b,
            float nx,
            float ny,
            float nz
    ) {
        // Transformed once per face and shared by its four corners.
        Vector3f turned = normalMatrix.transform(new Vector3f(nx, ny, nz));
        vertex(consumer, pose, light, x1, y1, z1, r, g, b, 0.0F, 0.0F, turned.x(), turned.y(), turned.z());
        vertex(consumer, pose, light, x2, y2, z2, r, g, b, 1.0F, 0.0F, turned.x(), turned.y(), turned.z());
        vertex(consumer, pose, light, x3, y3, z3, r, g, b, 1.0F, 1.0F, turned.x(), turned.y(), turned.z());
        vertex(consumer, pose, light, x4, y4, z4, r, g, b, 0.0F, 1.0F, turned.x(), turned.y(), turned.z());
    }

    /**
     * Positions go through the pose matrix here, while normals arrive already transformed. Colors
     * are clamped to 0 to 1, with alpha fixed at 1 and no overlay.
     */
    private static void vertex(
            VertexConsumer consumer,
            Matrix4f pose,
            int light,
            float x,
            float y,
            float z,
            float r,
            float g,
            float b,
            float u,
            float v,
            float nx,
            float ny,
            float nz
    ) {
        consumer.addVertex(pose, x, y, z)
                .setColor(Mth.clamp(r, 0.0F, 1.0F), Mth.clamp(g, 0.0F, 1.0F), Mth.clamp(b, 0.0F, 1.0F), 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Wraps the flat float array read from the mesh file, 11 floats per vertex.
     */
    private record MeshData(float[] vertices) {
    }
}
