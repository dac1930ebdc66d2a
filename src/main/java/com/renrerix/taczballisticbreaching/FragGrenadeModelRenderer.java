/*
 * Draws the V40 frag grenade model into a pose stack for entity rendering and other display
 * contexts. render scales and turns the pose and raises the light to a floor. It then draws either
 * a mesh read once from a text resource or, when no mesh loaded, three coloured boxes. During the
 * last 20 fuse ticks it also blinks a bright cap box on top. The mesh load and the texture check
 * each run at most once per session, guarded by static flags, so a failure is logged once and
 * never retried. All geometry ends in vertex, which clamps colour and writes position, UV,
 * overlay, light and normal.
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

final class FragGrenadeModelRenderer {
    /**
     * Shared by the mesh render type, the fallback and glow boxes, and the entity renderer's
     * texture lookup.
     */
    private static final ResourceLocation GRENADE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tacz_tactical_breaching",
            "textures/entity/v40_frag_grenade.png");
    private static final ResourceLocation GRENADE_MESH = ResourceLocation.fromNamespaceAndPath(
            "tacz_tactical_breaching",
            "models/entity/v40_frag_grenade.mesh");
    /**
     * Built once when the class loads and used only for the mesh path; the fallback and glow boxes
     * use a cutout render type on the same texture.
     */
    private static final RenderType GRENADE_TRIANGLES = FragGrenadeRenderTypes.v40Triangles(GRENADE_TEXTURE);
    /**
     * Stays null until a load succeeds, and after a failed load it stays null for good, because
     * meshLoadAttempted blocks any second try.
     */
    private static MeshData mesh;
    private static boolean meshLoadAttempted;
    private static boolean textureChecked;

    private FragGrenadeModelRenderer() {
    }

    static ResourceLocation textureLocation() {
        return GRENADE_TEXTURE;
    }

    static void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       ItemDisplayContext context, float rollDegrees) {
        // A fuse count of -1 never passes the fuseTicks > 0 test, so this overload draws no glow.
        render(poseStack, buffer, packedLight, context, rollDegrees, -1);
    }

    static void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       ItemDisplayContext context, float rollDegrees, int fuseTicks) {
        warnIfTextureMissing();
        poseStack.pushPose();
        // The GUI context draws at full size and every other context at 0.66, so the entity's own
        // 0.58 scale gives about 0.383 overall.
        float scale = context == ItemDisplayContext.GUI ? 1.0F : 0.66F;
        poseStack.scale(scale, scale, scale);
        // The roll is reused here at a fraction as a turn about Y, for example 100 degrees of roll
        // gives 22 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(rollDegrees * 0.22F));

        // Light is read once and shared by the mesh or the fallback boxes; the glow box ignores
        // it.
        int modelLight = readableLight(packedLight);
        MeshData loadedMesh = mesh();
        if (loadedMesh == null) {
            renderFallback(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(GRENADE_TEXTURE)), modelLight);
        } else {
            renderMesh(loadedMesh, poseStack, buffer.getBuffer(GRENADE_TRIANGLES), modelLight);
        }
        // The cap is on for fuse values 1 to 20 whose remainder mod 6 is below 4, so it blinks
        // four ticks on, two off: 20 (2) and 15 (3) show it, 17 (5) and 16 (4) do not. pulse rises
        // as the fuse runs down, e.g. fuseTicks 5 gives pulse 0.75 and green 0.38 + 0.165 = 0.545.
        if (fuseTicks > 0 && fuseTicks <= 20 && fuseTicks % 6 < 4) {
            float pulse = 1.0F - fuseTicks / 20.0F;
            VertexConsumer glowConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(GRENADE_TEXTURE));
            // FULL_BRIGHT keeps the cap lit even in darkness.
            box(poseStack, glowConsumer, LightTexture.FULL_BRIGHT,
                    -0.018F, 0.315F, -0.018F,
                    0.018F, 0.365F, 0.018F,
                    1.0F, 0.38F + pulse * 0.22F, 0.08F);
        }
        // Popping undoes the scale and turn, leaving the caller's stack as it was.
        poseStack.popPose();
    }

    // Each vertex is 9 floats: position (x, y, z), normal (nx, ny, nz), colour (r, g, b).
    private static void renderMesh(MeshData mesh, PoseStack poseStack, VertexConsumer consumer, int light) {
        Matrix4f pose = poseStack.last().pose();
        // Normals turn with the pose through its normal matrix.
        Matrix3f normal = poseStack.last().normal();
        float[] vertices = mesh.vertices();
        // Vertices are emitted in file order; the i + 8 bound means a trailing group shorter than
        // 9 floats is never read. Every mesh vertex gets UV (0, 0), so its colour comes from the
        // stored r, g, b.
        for (int i = 0; i + 8 < vertices.length; i += 9) {
            Vector3f turned = normal.transform(new Vector3f(vertices[i + 3], vertices[i + 4], vertices[i + 5]));
            vertex(consumer, pose, light,
                    vertices[i], vertices[i + 1], vertices[i + 2],
                    vertices[i + 6], vertices[i + 7], vertices[i + 8],
                    0.0F, 0.0F,
                    turned.x(), turned.y(), turned.z());
        }
    }

    /**
     * Reads one vertex per text line: blank lines and lines starting with # are skipped, lines
     * without exactly 9 tokens are logged and skipped, and the rest are parsed as floats. One
     * unparseable number throws NumberFormatException, which aborts the whole load and leaves the
     * fallback boxes in use.
     */
    private static MeshData mesh() {
        if (meshLoadAttempted) {
            return mesh;
        }
        // The flag is set before any lookup or I/O, so the missing-resource and exception paths
        // are not retried on the next frame.
        meshLoadAttempted = true;
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(GRENADE_MESH);
        if (resource.isEmpty()) {
            TaczTacticalBreaching.LOGGER.warn("Missing V40 frag grenade mesh: {}", GRENADE_MESH);
            return null;
        }

        List<Float> values = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Splits on runs of whitespace, so "0 0.1 0  0 1 0  1 1 1" still yields 9 parts.
                String[] parts = trimmed.split("\\s+");
                if (parts.length != 9) {
                    TaczTacticalBreaching.LOGGER.warn("Skipping malformed V40 frag grenade mesh line: {}", trimmed);
                    continue;
                }
                for (String part : parts) {
                    values.add(Float.parseFloat(part));
                }
            }
        } catch (IOException | NumberFormatException exception) {
            TaczTacticalBreaching.LOGGER.warn("Could not load V40 frag grenade mesh: {}", GRENADE_MESH, exception);
            return null;
        }

        // The values are unboxed into a primitive array once, so drawing does not unbox per frame.
        // A file holding only comments gives an empty but non-null mesh, which draws nothing and
        // does not fall back to the boxes.
        float[] bakedVertices = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            bakedVertices[i] = values.get(i);
        }
        mesh = new MeshData(bakedVertices);
        return mesh;
    }

    /**
     * Three boxes stacked along Y: the lowest runs from -0.28 to 0.18, a wider and darker one from
     * 0.16 to 0.29, and a small light one from 0.29 to 0.34.
     */
    private static void renderFallback(PoseStack poseStack, VertexConsumer consumer, int light) {
        box(poseStack, consumer, light, -0.13F, -0.28F, -0.13F, 0.13F, 0.18F, 0.13F, 0.18F, 0.30F, 0.11F);
        box(poseStack, consumer, light, -0.18F, 0.16F, -0.12F, 0.18F, 0.29F, 0.12F, 0.05F, 0.05F, 0.045F);
        box(poseStack, consumer, light, -0.06F, 0.29F, -0.06F, 0.06F, 0.34F, 0.06F, 0.62F, 0.52F, 0.28F);
    }

    /**
     * Only logs; drawing goes ahead whether or not the texture exists.
     */
    private static void warnIfTextureMissing() {
        if (textureChecked) {
            return;
        }
        textureChecked = true;
        // A RuntimeException from the lookup is logged rather than allowed to break the frame.
        try {
            if (Minecraft.getInstance().getResourceManager().getResource(GRENADE_TEXTURE).isEmpty()) {
                TaczTacticalBreaching.LOGGER.warn("Missing V40 frag grenade texture: {}", GRENADE_TEXTURE);
            }
        } catch (RuntimeException exception) {
            TaczTacticalBreaching.LOGGER.warn("Could not verify V40 frag grenade texture: {}", GRENADE_TEXTURE, exception);
        }
    }

    /**
     * Block light is raised to at least 6 and sky light to at least 5 out of 15, so a packed value
     * of block 2, sky 0 becomes 6, 5, while 15, 15 is unchanged.
     */
    private static int readableLight(int packedLight) {
        int block = Math.max(LightTexture.block(packedLight), 6);
        int sky = Math.max(LightTexture.sky(packedLight), 5);
        return LightTexture.pack(block, sky);
    }

    /**
     * Emits six quads, one per side, each shaded by a fixed factor: top 1.08, +Z 1.0, +X 0.94, -X
     * 0.91, -Z 0.84, bottom 0.72. Because vertex clamps colour, a channel of 1.0 on the top face
     * stays 1.0.
     */
    private static void box(PoseStack poseStack, VertexConsumer consumer, int light,
                            float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ,
                            float r, float g, float b) {
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();

        face(consumer, pose, normal, light, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, r, g, b, 0, 0, 1);
        face(consumer, pose, normal, light, maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, r * 0.84F, g * 0.84F, b * 0.84F, 0, 0, -1);
        face(consumer, pose, normal, light, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, r * 1.08F, g * 1.08F, b * 1.08F, 0, 1, 0);
        face(consumer, pose, normal, light, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, r * 0.72F, g * 0.72F, b * 0.72F, 0, -1, 0);
        face(consumer, pose, normal, light, maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, r * 0.94F, g * 0.94F, b * 0.94F, 1, 0, 0);
        face(consumer, pose, normal, light, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, r * 0.91F, g * 0.91F, b * 0.91F, -1, 0, 0);
    }

    /**
     * Writes the four corners in the order given and transforms the normal once for the whole
     * face.
     */
    private static void face(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, int light,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             float r, float g, float b,
                             float nx, float ny, float nz) {
        // UVs run from 0 to 1 on every face, so each box face maps the whole texture. The normal
        // turns with the pose.
        Vector3f turned = normal.transform(new Vector3f(nx, ny, nz));
        vertex(consumer, pose, light, x1, y1, z1, r, g, b, 0.0F, 0.0F, turned.x(), turned.y(), turned.z());
        vertex(consumer, pose, light, x2, y2, z2, r, g, b, 1.0F, 0.0F, turned.x(), turned.y(), turned.z());
        vertex(consumer, pose, light, x3, y3, z3, r, g, b, 1.0F, 1.0F, turned.x(), turned.y(), turned.z());
        vertex(consumer, pose, light, x4, y4, z4, r, g, b, 0.0F, 1.0F, turned.x(), turned.y(), turned.z());
    }

    /**
     * Every vertex gets alpha 1, no overlay and the light passed in; colour channels are clamped
     * to the range 0 to 1 before writing.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, int light,
                               float x, float y, float z,
                               float r, float g, float b,
                               float u, float v,
                               float nx, float ny, float nz) {
        consumer.addVertex(pose, x, y, z)
                .setColor(Mth.clamp(r, 0.0F, 1.0F), Mth.clamp(g, 0.0F, 1.0F),
                        Mth.clamp(b, 0.0F, 1.0F), 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Holds the flat array of 9-float vertex groups built by mesh().
     */
    private record MeshData(float[] vertices) {
    }
}
