/*
 * Keeps a client-side, in-memory set of bullet-hole decals grouped by chunk and draws them as
 * textured quads each frame. addFromImpact turns an impact packet into one decal, or four to six
 * scattered ones for shotgun hits. Each decal is lifted slightly off the surface along the normal,
 * then passed through the per-chunk and global caps. render first prunes expired decals and those
 * whose backing block is gone or unloaded, then batches every decal within 72 blocks into one quad
 * mesh drawn from a six-cell atlas texture. Each chunk's deque is kept in insertion order, so its
 * head is its oldest decal, and the expiry and trimming loops rely on that.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class BulletDecalManager {
    private static final ResourceLocation DECAL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tacz_tactical_breaching",
            "textures/effect/impact_decal_atlas.png"
    );
    /**
     * Stored squared so the render loop can compare against distanceToSqr without a square root:
     * 72 * 72 = 5184.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0D * 72.0D;
    /**
     * Lifts each decal off the face along the normal so it does not z-fight with the block
     * surface.
     */
    private static final double SURFACE_OFFSET = 0.0035D;
    /**
     * A small in-plane random shift given to every decal, so that repeated hits on the same point
     * do not stack exactly.
     */
    private static final double STACKING_JITTER = 0.018D;
    /**
     * Decals keyed by chunk column. cleanup, removeNear and global trimming drop any entry whose
     * deque becomes empty.
     */
    private static final Map<ChunkPos, ArrayDeque<BulletDecal>> DECALS = new HashMap<>();

    private BulletDecalManager() {
    }

    public static void addFromImpact(ImpactFxPacket packet) {
        // Final-break impacts never leave a decal. Penetration exits leave one only when exit
        // decals are enabled.
        if (!BallisticBlockConfig.IMPACT_DECALS_ENABLED.get()
                || !BallisticBlockConfig.ENABLE_BULLET_DECALS.get()
                || packet.finalBreak()
                || (packet.penetrationExit() && !BallisticBlockConfig.ENABLE_EXIT_DECALS.get())) {
            return;
        }
        int maxPerChunk = BallisticBlockConfig.MAX_IMPACT_DECALS_PER_CHUNK.get();
        if (maxPerChunk <= 0) {
            return;
        }

        // Uses the client level's random source when a level exists, otherwise a fresh one.
        RandomSource random = Minecraft.getInstance().level == null
                ? RandomSource.create()
                : Minecraft.getInstance().level.random;
        Vec3 normal = normalizedNormal(packet);
        Vec3 base = new Vec3(packet.x(), packet.y(), packet.z()).add(normal.scale(SURFACE_OFFSET));
        Basis impactBasis = Basis.fromNormal(normal);
        ImpactMaterial material = BallisticBlockConfig.MATERIAL_SPECIFIC_IMPACTS.get()
                ? ImpactMaterial.byId(packet.materialId())
                : ImpactMaterial.GENERIC;
        // Shotgun impacts make 4 to 6 decals, because nextInt(3) yields 0 to 2. Every other impact
        // makes one.
        int count = packet.shotgunImpact() ? 4 + random.nextInt(3) : 1;
        for (int i = 0; i < count; i++) {
            Vec3 position = base.add(randomSurfaceOffset(random, impactBasis, STACKING_JITTER));
            // Multi-decal and automatic-fire impacts get extra spread on top of the jitter.
            // randomSurfaceOffset centres each draw on zero, so the spread is up to ±0.09 per
            // surface axis for shotguns and ±0.0175 otherwise.
            if (count > 1 || packet.automaticImpact()) {
                double spread = packet.shotgunImpact() ? 0.18D : 0.035D;
                position = position.add(randomSurfaceOffset(random, impactBasis, spread));
            }
            // The optional size variation falls in [0.82, 1.18).
            double randomScale = BallisticBlockConfig.BULLET_HOLE_RANDOM_SCALE.get()
                    ? 0.82D + random.nextDouble() * 0.36D
                    : 1.0D;
            // Example: base size 0.1 at scale 1.0 on a high-calibre shotgun hit gives 0.1 * 1.45 *
            // 0.72 = 0.1044.
            double size = BallisticBlockConfig.BULLET_DECAL_SIZE.get() * randomScale;
            if (packet.highCaliberImpact()) {
                size *= 1.45D;
            }
            if (packet.shotgunImpact()) {
                size *= 0.72D;
            }
            // Rotation is uniform in [0, 2π) when enabled. Creation time is wall-clock
            // milliseconds, which expiry and fading compare against.
            BulletDecal decal = new BulletDecal(
                    position,
                    backingBlockPos(position, normal),
                    normal,
                    material,
                    size,
                    BallisticBlockConfig.BULLET_HOLE_RANDOM_ROTATION.get() ? random.nextFloat() * ((float) Math.PI * 2.0F) : 0.0F,
                    System.currentTimeMillis(),
                    packet.highCaliberImpact(),
                    packet.armorPiercingImpact()
            );
            add(decal);
        }
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.IMPACT_DECALS_ENABLED.get()
                || !BallisticBlockConfig.ENABLE_BULLET_DECALS.get()
                || DECALS.isEmpty()) {
            return;
        }

        // Uses the same wall clock as createdMillis, so lifetime is measured in real time rather
        // than game ticks.
        long now = System.currentTimeMillis();
        // Expiry and backing-block pruning run here, once per rendered frame, before anything is
        // drawn.
        cleanup(Minecraft.getInstance().level, now);
        Vec3 cameraPos = camera.getPosition();
        // Paired with endDepthTestedTranslucent at the end; a return placed between the two would
        // leave that render state applied.
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, DECAL_TEXTURE);
        Matrix4f matrix = poseStack.last().pose();

        // All visible decals go into a single QUADS batch with position, UV and colour, giving one
        // draw call per frame.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (ArrayDeque<BulletDecal> chunkDecals : DECALS.values()) {
            for (BulletDecal decal : chunkDecals) {
                if (decal.position().distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQR) {
                    continue;
                }
                if (!ClientEffectRenderSafety.canRenderAt(cameraPos, decal.position())) {
                    continue;
                }
                renderDecal(buffer, matrix, cameraPos, decal);
            }
        }
        MeshData meshData = buffer.build();
        // build returns null when no vertex was added, for example when every decal was out of
        // range, and then the draw is skipped.
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        DECALS.clear();
    }

    /**
     * A decal is removed when either its own point or the centre of its backing block lies within
     * radius. This lets decals on a block's face be caught through the block centre even when the
     * decal point itself is outside the radius.
     */
    public static void removeNear(Vec3 position, double radius) {
        double radiusSqr = radius * radius;
        Iterator<Map.Entry<ChunkPos, ArrayDeque<BulletDecal>>> mapIterator = DECALS.entrySet().iterator();
        while (mapIterator.hasNext()) {
            ArrayDeque<BulletDecal> chunkDecals = mapIterator.next().getValue();
            chunkDecals.removeIf(decal -> decal.position().distanceToSqr(position) <= radiusSqr
                    || Vec3.atCenterOf(decal.backingPos()).distanceToSqr(position) <= radiusSqr);
            if (chunkDecals.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    private static void add(BulletDecal decal) {
        // Floors the coordinates before shifting right by 4, so negative positions land in the
        // correct chunk: x = -0.5 floors to -1, giving chunk -1.
        ChunkPos chunkPos = new ChunkPos(((int) Math.floor(decal.position().x)) >> 4,
                ((int) Math.floor(decal.position().z)) >> 4);
        ArrayDeque<BulletDecal> chunkDecals = DECALS.computeIfAbsent(chunkPos, ignored -> new ArrayDeque<>());
        chunkDecals.addLast(decal);
        int maxPerChunk = BallisticBlockConfig.MAX_IMPACT_DECALS_PER_CHUNK.get();
        // The per-chunk cap evicts from the head, which is the oldest decal. Example: with cap 3
        // and 3 already stored, the new decal is appended and the previous head is dropped.
        while (chunkDecals.size() > maxPerChunk) {
            chunkDecals.removeFirst();
        }
        // The global cap is applied after the per-chunk cap.
        trimGlobalDecals();
    }

    private static void cleanup(ClientLevel level, long now) {
        // The lifetime is configured in ticks, at 50 ms each, and clamped to at least one tick.
        // Example: 1200 ticks gives 60000 ms.
        long lifetimeMillis = Math.max(1L, BallisticBlockConfig.BULLET_HOLE_LIFETIME_TICKS.get().intValue()) * 50L;
        Iterator<Map.Entry<ChunkPos, ArrayDeque<BulletDecal>>> mapIterator = DECALS.entrySet().iterator();
        while (mapIterator.hasNext()) {
            ArrayDeque<BulletDecal> chunkDecals = mapIterator.next().getValue();
            // Expired decals are popped only from the head. Each deque is in creation order, so
            // the first decal that has not expired ends the scan.
            while (!chunkDecals.isEmpty() && now - chunkDecals.peekFirst().createdMillis() > lifetimeMillis) {
                chunkDecals.removeFirst();
            }
            chunkDecals.removeIf(decal -> !hasBackingBlock(level, decal));
            if (chunkDecals.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    private static boolean hasBackingBlock(ClientLevel level, BulletDecal decal) {
        // A null level or an unloaded chunk counts as having no backing block, so the decal is
        // dropped.
        if (level == null || !level.hasChunkAt(decal.backingPos())) {
            return false;
        }
        return !level.getBlockState(decal.backingPos()).isAir();
    }

    private static void trimGlobalDecals() {
        int max = BallisticBlockConfig.MAX_IMPACT_DECALS.get();
        // A non-positive global cap turns decals off entirely by wiping the map.
        if (max <= 0) {
            DECALS.clear();
            return;
        }
        int total = 0;
        for (ArrayDeque<BulletDecal> chunkDecals : DECALS.values()) {
            total += chunkDecals.size();
        }
        // Each pass evicts one decal from the chunk whose head is oldest, so the oldest decal
        // across all chunks goes first. Every pass rescans all chunks.
        while (total > max) {
            ChunkPos oldestChunk = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<ChunkPos, ArrayDeque<BulletDecal>> entry : DECALS.entrySet()) {
                BulletDecal first = entry.getValue().peekFirst();
                if (first != null && first.createdMillis() < oldestTime) {
                    oldestTime = first.createdMillis();
                    oldestChunk = entry.getKey();
                }
            }
            if (oldestChunk == null) {
                return;
            }
            ArrayDeque<BulletDecal> chunkDecals = DECALS.get(oldestChunk);
            if (chunkDecals == null || chunkDecals.isEmpty()) {
                DECALS.remove(oldestChunk);
                continue;
            }
            chunkDecals.removeFirst();
            total--;
            if (chunkDecals.isEmpty()) {
                DECALS.remove(oldestChunk);
            }
        }
    }

    private static void renderDecal(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, BulletDecal decal) {
        // Turns the surface basis by the decal's stored angle, so the atlas cell is not oriented
        // the same way on every hole.
        Basis basis = Basis.fromNormal(decal.normal()).rotated(decal.rotation());
        DecalStyle style = DecalStyle.forMaterial(decal.material(), decal.highCaliber(), decal.armorPiercing());
        float alpha = getFadeAlpha(decal);
        // Decals that have almost faded are skipped rather than emitted as invisible quads.
        if (alpha <= 0.01F) {
            return;
        }
        // The quad size is the decal size times the style's width and height scales. The final
        // alpha is the style alpha times the fade.
        addTexturedQuad(buffer, matrix, cameraPos, decal.position(), basis,
                decal.size() * style.widthScale(), decal.size() * style.heightScale(),
                style.r(), style.g(), style.b(), style.alpha() * alpha,
                style.u0(), style.v0(), style.u1(), style.v1());
    }

    /**
     * Opacity holds at 1 for the first 8% of the lifetime, then falls as (1 - p)^1.35. Example:
     * lifetime 1000 ms and age 540 ms give a normalised age of 0.54, so p = (0.54 - 0.08) / 0.92 =
     * 0.5 and alpha = 0.5^1.35 ≈ 0.39.
     */
    private static float getFadeAlpha(BulletDecal decal) {
        double lifetime = Math.max(1.0D, BallisticBlockConfig.BULLET_HOLE_LIFETIME_TICKS.get().intValue() * 50.0D);
        double age = System.currentTimeMillis() - decal.createdMillis();
        double normalizedAge = Math.max(0.0D, Math.min(1.0D, age / lifetime));
        double holdTime = 0.08D;
        if (normalizedAge <= holdTime) {
            return 1.0F;
        }
        double fadeProgress = (normalizedAge - holdTime) / (1.0D - holdTime);
        return (float) Math.max(0.0D, Math.pow(1.0D - fadeProgress, 1.35D));
    }

    private static void renderDetail(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, BulletDecal decal, Basis basis,
                                     DecalStyle style, float alpha) {
        switch (decal.material()) {
            case GLASS -> {
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(0.0F), decal.size() * 1.35D, decal.size() * 0.045D,
                        0.85F, 0.92F, 0.96F, 0.42F * alpha);
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(1.05F), decal.size() * 1.05D, decal.size() * 0.035D,
                        0.85F, 0.92F, 0.96F, 0.34F * alpha);
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(2.25F), decal.size() * 0.95D, decal.size() * 0.03D,
                        0.85F, 0.92F, 0.96F, 0.32F * alpha);
            }
            case WOOD -> {
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(0.35F), decal.size() * 1.25D, decal.size() * 0.09D,
                        0.64F, 0.42F, 0.20F, 0.50F * alpha);
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(1.85F), decal.size() * 0.75D, decal.size() * 0.055D,
                        0.80F, 0.57F, 0.30F, 0.42F * alpha);
            }
            case METAL -> {
                addQuad(buffer, matrix, cameraPos, decal.position().add(decal.normal().scale(0.001D)), basis,
                        decal.size() * 1.35D, decal.size() * 1.35D, 0.060F, 0.055F, 0.050F, 0.20F * alpha);
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(0.80F), decal.size() * 1.0D, decal.size() * 0.05D,
                        0.78F, 0.72F, 0.60F, 0.38F * alpha);
            }
            case STONE -> {
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(0.20F), decal.size() * 1.10D, decal.size() * 0.045D,
                        style.r() * 0.55F, style.g() * 0.55F, style.b() * 0.55F, 0.55F * alpha);
                addLine(buffer, matrix, cameraPos, decal.position(), basis.rotated(2.10F), decal.size() * 0.80D, decal.size() * 0.035D,
                        style.r() * 0.60F, style.g() * 0.60F, style.b() * 0.60F, 0.45F * alpha);
            }
            default -> {
            }
        }
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, Vec3 center, Basis basis,
                                double length, double width, float r, float g, float b, float a) {
        addQuad(buffer, matrix, cameraPos, center.add(basis.tangent().scale(length * 0.08D)), basis,
                length, width, r, g, b, a);
    }

    private static void addQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, Vec3 center, Basis basis,
                                double width, double height, float r, float g, float b, float a) {
        addTexturedQuad(buffer, matrix, cameraPos, center, basis, width, height, r, g, b, a,
                0.0F, 0.0F, 1.0F / 6.0F, 1.0F);
    }

    private static void addTexturedQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, Vec3 center, Basis basis,
                                        double width, double height, float r, float g, float b, float a,
                                        float u0, float v0, float u1, float v1) {
        // Positions are made camera-relative before the float cast, which keeps precision near the
        // viewer.
        Vec3 c = center.subtract(cameraPos);
        Vec3 tx = basis.tangent().scale(width * 0.5D);
        Vec3 by = basis.bitangent().scale(height * 0.5D);
        // Corners run counter-clockwise from the bottom-left when seen from the normal's side. v1
        // sits on the bottom edge and v0 on the top, so the atlas cell stands upright along the
        // bitangent.
        vertex(buffer, matrix, c.subtract(tx).subtract(by), r, g, b, a, u0, v1);
        vertex(buffer, matrix, c.add(tx).subtract(by), r, g, b, a, u1, v1);
        vertex(buffer, matrix, c.add(tx).add(by), r, g, b, a, u1, v0);
        vertex(buffer, matrix, c.subtract(tx).add(by), r, g, b, a, u0, v0);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float r, float g, float b, float a) {
        vertex(buffer, matrix, position, r, g, b, a, 0.5F, 0.5F);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float r, float g, float b, float a, float u, float v) {
        // The pose matrix is applied to each vertex as it is added.
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(r, g, b, a)
                .setUv(u, v);
    }

    private static Vec3 normalizedNormal(ImpactFxPacket packet) {
        Vec3 normal = new Vec3(packet.normalX(), packet.normalY(), packet.normalZ());
        // A near-zero normal, with squared length under 0.001, falls back to straight up so that
        // the basis and offsets stay defined.
        return normal.lengthSqr() < 0.001D ? new Vec3(0.0D, 1.0D, 0.0D) : normal.normalize();
    }

    private static Vec3 randomSurfaceOffset(RandomSource random, Basis basis, double amount) {
        return basis.tangent().scale((random.nextDouble() - 0.5D) * amount)
                .add(basis.bitangent().scale((random.nextDouble() - 0.5D) * amount));
    }

    private static BlockPos backingBlockPos(Vec3 position, Vec3 normal) {
        // Steps 0.03 back through the surface along the normal to pick the block the decal rests
        // on. After the 0.0035 lift, this lands about 0.0265 inside that block.
        return BlockPos.containing(position.subtract(normal.scale(0.03D)));
    }

    private record BulletDecal(Vec3 position, BlockPos backingPos, Vec3 normal, ImpactMaterial material, double size,
                               float rotation, long createdMillis, boolean highCaliber, boolean armorPiercing) {
    }

    private record Basis(Vec3 tangent, Vec3 bitangent) {
        static Basis fromNormal(Vec3 normal) {
            // Picks a helper axis that is not close to parallel with the normal, so the cross
            // product is not near zero: X for mostly vertical normals (|y| > 0.9), Y otherwise.
            // Example: for normal (0,0,1), tangent = (0,1,0)×(0,0,1) = (1,0,0) and bitangent =
            // (0,0,1)×(1,0,0) = (0,1,0).
            Vec3 up = Math.abs(normal.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 tangent = up.cross(normal).normalize();
            Vec3 bitangent = normal.cross(tangent).normalize();
            return new Basis(tangent, bitangent);
        }

        /**
         * Rotates both axes by the angle within the surface plane, which keeps them perpendicular
         * to each other and to the normal.
         */
        Basis rotated(float angle) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Vec3 rotatedTangent = tangent.scale(cos).add(bitangent.scale(sin));
            Vec3 rotatedBitangent = bitangent.scale(cos).subtract(tangent.scale(sin));
            return new Basis(rotatedTangent, rotatedBitangent);
        }
    }

    private record DecalStyle(float r, float g, float b, float alpha, float u0, float v0, float u1, float v1,
                              double widthScale, double heightScale) {
        static DecalStyle forMaterial(ImpactMaterial material, boolean highCaliber, boolean armorPiercing) {
            // When either material toggle is off, every decal uses cell 4 with a dark tint, made
            // more opaque for armour-piercing hits.
            if (!BallisticBlockConfig.ENABLE_MATERIAL_SPECIFIC_DECALS.get()
                    || !BallisticBlockConfig.MATERIAL_SPECIFIC_IMPACTS.get()) {
                return atlas(4, 0.045F, 0.040F, 0.035F, armorPiercing ? 0.78F : 0.62F, 1.0D, 1.0D);
            }
            // Armour-piercing hits scale the tint by 0.62 and high-calibre hits raise the opacity.
            // Glass and dirt ignore both.
            float darken = armorPiercing ? 0.62F : 1.0F;
            float alpha = highCaliber ? 0.78F : 0.66F;
            return switch (material) {
                case GLASS -> atlas(2, 0.72F, 0.86F, 0.96F, 0.44F, 1.35D, 1.35D);
                case WOOD -> atlas(1, 0.200F * darken, 0.115F * darken, 0.052F * darken, alpha, 0.92D, 0.82D);
                case METAL -> atlas(3, 0.055F * darken, 0.052F * darken, 0.048F * darken, alpha + 0.10F, 0.78D, 0.78D);
                case STONE -> atlas(0, 0.065F * darken, 0.062F * darken, 0.057F * darken, alpha, 1.08D, 1.08D);
                case DIRT -> atlas(5, 0.240F, 0.180F, 0.100F, 0.58F, 1.12D, 0.92D);
                default -> atlas(4, 0.052F * darken, 0.047F * darken, 0.040F * darken, alpha * 0.82F, 1.0D, 1.0D);
            };
        }

        // Cells are laid out side by side in a six-column texture atlas
        private static DecalStyle atlas(int cell, float r, float g, float b, float alpha, double widthScale, double heightScale) {
            // Example: cell 2 spans u from 2/6 to 3/6, while v always covers the full height.
            float u0 = cell / 6.0F;
            float u1 = (cell + 1) / 6.0F;
            return new DecalStyle(r, g, b, alpha, u0, 0.0F, u1, 1.0F, widthScale, heightScale);
        }
    }
}
