/*
 * Keeps client-side scorch decals and draws them each frame. Explosions, final-break impacts and
 * hot muzzle fire each check config and distance to the player. They then either cast rays to find
 * surfaces (addRayScorch) or place one mark directly (addDirect), and both paths end in add, which
 * files the mark in the shared static MARKS map by chunk column. render must be called once per
 * frame with the camera: it first prunes old or unbacked marks, then batches every visible mark
 * into one position-color quad buffer drawn in a single call, and clear empties everything.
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
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class BurnMarkManager {
    /**
     * Squared 80-block radius compared with distanceToSqr, so no square root is taken. It limits
     * spawning by distance from the player and drawing by distance from the camera.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 80.0 * 80.0;
    /**
     * Lifts each decal just off the block face along its normal so it does not depth-fight the
     * surface; render stacks its inner layers a further 0.001 and 0.002 out.
     */
    private static final double SURFACE_OFFSET = 0.004;
    /**
     * Each deque holds marks oldest first because add appends at the tail, which lets add and
     * cleanup evict from the head.
     */
    private static final Map<ChunkPos, ArrayDeque<BurnMark>> MARKS = new HashMap<>();

    private BurnMarkManager() {
    }

    public static void addFromExplosion(Vec3 origin) {
        if (!BallisticBlockConfig.ENABLE_BURN_MARKS.get() || !BallisticBlockConfig.ENABLE_EXPLOSION_SCORCH.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null || minecraft.player.distanceToSqr(origin) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        RandomSource random = level.random;
        // A blast is indoor when its block cannot see sky; indoor blasts cast 12 rays instead of
        // 7, reach 5.8 blocks instead of 4.2, and bias more strongly downward.
        boolean indoor = !level.canSeeSky(BlockPos.containing(origin));
        int attempts = indoor ? 12 : 7;
        for (int i = 0; i < attempts; i++) {
            // The first ray always points straight down so the floor under the blast is tried
            // first; the rest are random with a downward bias.
            Vec3 direction = i == 0 ? new Vec3(0.0, -1.0, 0.0) : randomDirection(random, indoor ? 1.0 : 0.65);
            // Each ray starts from the origin jittered by up to ±0.3 per axis, and the mark size
            // is drawn from 0.72 to 1.34.
            addRayScorch(level, random, origin.add(randomSpread(random, 0.6)), direction,
                    indoor ? 5.8 : 4.2, 0.72 + random.nextDouble() * 0.62, BurnKind.EXPLOSION);
        }

        spawnSmokeWisps(level, random, origin, 8);
    }

    public static void addFromImpact(ImpactFxPacket packet, ImpactMaterial material) {
        if (!BallisticBlockConfig.ENABLE_BURN_MARKS.get() || !BallisticBlockConfig.ENABLE_BREACH_SCORCH.get()) {
            return;
        }
        if (!packet.finalBreak()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }

        Vec3 impact = new Vec3(packet.x(), packet.y(), packet.z());
        if (minecraft.player.distanceToSqr(impact) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        Vec3 normal = new Vec3(packet.normalX(), packet.normalY(), packet.normalZ());
        // A near-zero packet normal cannot be normalized meaningfully, so it falls back to
        // straight up.
        if (normal.lengthSqr() < 0.001) {
            normal = new Vec3(0.0, 1.0, 0.0);
        } else {
            normal = normal.normalize();
        }

        // Base size is 0.34 for metal, 0.48 for wood and 0.42 otherwise, and high caliber scales
        // it by 1.35 (wood becomes 0.648). The stored material comes from the packet's material
        // id, not from the material argument.
        double size = material == ImpactMaterial.METAL ? 0.34 : material == ImpactMaterial.WOOD ? 0.48 : 0.42;
        if (packet.highCaliberImpact()) {
            size *= 1.35;
        }
        addDirect(level, impact.add(normal.scale(SURFACE_OFFSET)), normal, backingBlockPos(impact, normal),
                ImpactMaterial.byId(packet.materialId()), size, BurnKind.BREACH);
    }

    public static void addHeatResidue(MuzzleSmokePacket packet, Vec3 muzzle, Vec3 forward, double heatSmokeMultiplier) {
        if (!BallisticBlockConfig.ENABLE_BURN_MARKS.get() || !BallisticBlockConfig.ENABLE_HEAT_RESIDUE.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null || minecraft.player.distanceToSqr(muzzle) > MAX_RENDER_DISTANCE_SQR) {
            return;
        }

        MuzzleSmokeNetwork.WeaponKind kind = MuzzleSmokeNetwork.WeaponKind.byId(packet.weaponKind());
        // Only heavy shots can leave residue: high caliber, sniper, shotgun, or automatic fire
        // whose heat multiplier exceeds 1.25.
        boolean heavy = packet.highCaliber() || kind == MuzzleSmokeNetwork.WeaponKind.SNIPER
                || kind == MuzzleSmokeNetwork.WeaponKind.SHOTGUN
                || (packet.automatic() && heatSmokeMultiplier > 1.25);
        if (!heavy) {
            return;
        }
        // Suppressed heavy shots go on only about 38% of the time.
        if (packet.suppressed() && level.random.nextFloat() > 0.38F) {
            return;
        }

        // Example: automatic high caliber gives 0.16 + 0.07 = 0.23, and with a multiplier of 2.0
        // (capped at 1.7) the final chance is 0.391.
        double chance = packet.automatic() ? 0.16 : 0.055;
        if (packet.highCaliber()) {
            chance += 0.07;
        }
        if (level.random.nextDouble() > chance * Math.min(1.7, heatSmokeMultiplier)) {
            return;
        }

        // The heat ray runs along the firing direction for 1.0 block on pistols and 1.8 otherwise,
        // giving a small mark of size 0.13 to 0.25.
        addRayScorch(level, level.random, muzzle, forward, kind == MuzzleSmokeNetwork.WeaponKind.PISTOL ? 1.0 : 1.8,
                0.13 + level.random.nextDouble() * 0.12, BurnKind.HEAT);
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.ENABLE_BURN_MARKS.get() || MARKS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        ClientLevel level = Minecraft.getInstance().level;
        // Pruning runs before drawing so expired or unbacked marks are never drawn. With a null
        // level, hasBackingBlock fails for every mark and all are removed.
        cleanup(level, now);

        Vec3 cameraPos = camera.getPosition();
        // Must be paired with endDepthTestedTranslucent below; the single QUADS buffer begun here
        // gets four vertices per addQuad call.
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        for (ArrayDeque<BurnMark> chunkMarks : MARKS.values()) {
            for (BurnMark mark : chunkMarks) {
                if (mark.position.distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQR
                        || !ClientEffectRenderSafety.canRenderAt(cameraPos, mark.position)) {
                    continue;
                }
                renderMark(buffer, matrix, cameraPos, mark, now, level);
            }
        }

        // build returns null when no vertex was added, for example when every mark was culled, and
        // the draw is then skipped.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        MARKS.clear();
    }

    private static void addRayScorch(ClientLevel level, RandomSource random, Vec3 origin, Vec3 direction,
                                     double distance, double size, BurnKind kind) {
        // A cap of zero or less would make add drop every mark anyway, so the raycast is skipped
        // early.
        if (BallisticBlockConfig.MAX_BURN_MARKS_PER_CHUNK.get() <= 0) {
            return;
        }

        Vec3 aimed = direction.lengthSqr() < 0.001 ? new Vec3(0.0, -1.0, 0.0) : direction.normalize();
        // The ray tests block collision shapes, ignores fluids, and passes the local player as the
        // context entity.
        BlockHitResult result = level.clip(new ClipContext(origin, origin.add(aimed.scale(distance)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, Minecraft.getInstance().player));
        if (result.getType() != HitResult.Type.BLOCK) {
            return;
        }

        // The normal comes from the face that was hit, so it is always axis-aligned.
        Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal()).normalize();
        Vec3 position = result.getLocation().add(normal.scale(SURFACE_OFFSET));
        BlockPos backing = backingBlockPos(position, normal);
        BlockState state = level.getBlockState(backing);
        ImpactMaterial material = ImpactMaterial.classify(state);
        addDirect(level, position, normal, backing, material, size, kind);
        // Heat marks spawn no smoke; explosion and breach hits spawn 2 to 4 wisps.
        if (kind != BurnKind.HEAT) {
            spawnSmokeWisps(level, random, position, 2 + random.nextInt(3));
        }
    }

    private static void addDirect(ClientLevel level, Vec3 position, Vec3 normal, BlockPos backing,
                                  ImpactMaterial material, double size, BurnKind kind) {
        RandomSource random = level.random;
        Basis basis = Basis.fromNormal(normal);
        // Position is jittered by up to ±0.0225 along the surface, size is scaled by 0.82 to 1.18,
        // and rotation is 0 to 2π. Opacity is kind × material × config, clamped to [0,1]: breach
        // on wood at config 1.0 gives 0.78 × 1.12 = 0.8736, while explosion on wood clamps 1.12 to
        // 1.0.
        BurnMark mark = new BurnMark(
                position.add(randomSurfaceOffset(random, basis, 0.045)),
                backing,
                normal,
                material,
                kind,
                size * (0.82 + random.nextDouble() * 0.36),
                random.nextFloat() * 6.2831855f,
                System.currentTimeMillis(),
                (float) Mth.clamp(kind.opacity * materialOpacity(material)
                        * BallisticBlockConfig.BURN_MARK_OPACITY.get(), 0.0, 1.0),
                random.nextInt(5)
        );
        add(mark);
    }

    private static void add(BurnMark mark) {
        // Flooring before the 4-bit shift keeps negative coordinates in the right 16-block chunk:
        // x = -0.5 floors to -1, which is chunk -1.
        ChunkPos chunkPos = new ChunkPos((int) Math.floor(mark.position.x) >> 4, (int) Math.floor(mark.position.z) >> 4);
        ArrayDeque<BurnMark> chunkMarks = MARKS.computeIfAbsent(chunkPos, ignored -> new ArrayDeque<>());
        chunkMarks.addLast(mark);
        int max = BallisticBlockConfig.MAX_BURN_MARKS_PER_CHUNK.get();
        // The cap is read on every add, so a lowered cap trims a chunk only when that chunk next
        // gets a mark.
        while (chunkMarks.size() > max) {
            chunkMarks.removeFirst();
        }
    }

    /**
     * Removes marks from the head of each chunk while they are older than the configured lifetime,
     * stopping at the first younger mark because deques are in creation order. It then drops marks
     * whose backing block is unloaded or air, and deletes emptied chunk entries through the
     * iterator so the map can be changed during iteration.
     */
    private static void cleanup(ClientLevel level, long now) {
        long lifetimeMillis = BallisticBlockConfig.BURN_MARK_LIFETIME_SECONDS.get() * 1000L;
        Iterator<Map.Entry<ChunkPos, ArrayDeque<BurnMark>>> mapIterator = MARKS.entrySet().iterator();
        while (mapIterator.hasNext()) {
            ArrayDeque<BurnMark> chunkMarks = mapIterator.next().getValue();
            while (!chunkMarks.isEmpty() && now - chunkMarks.peekFirst().createdMillis > lifetimeMillis) {
                chunkMarks.removeFirst();
            }
            chunkMarks.removeIf(mark -> !hasBackingBlock(level, mark));
            if (chunkMarks.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    private static boolean hasBackingBlock(ClientLevel level, BurnMark mark) {
        // False when there is no level, the backing chunk is not loaded, or the backing block is
        // air.
        return level != null && level.hasChunkAt(mark.backingPos) && !level.getBlockState(mark.backingPos).isAir();
    }

    private static void renderMark(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, BurnMark mark,
                                   long now, ClientLevel level) {
        float alpha = fadeAlpha(mark, now, level);
        if (alpha <= 0.01f) {
            return;
        }

        // The mark's stored rotation is applied each frame, so its orientation stays the same
        // between frames.
        Basis basis = Basis.fromNormal(mark.normal).rotated(mark.rotation);
        BurnStyle style = BurnStyle.forMaterial(mark.material, mark.kind);
        // Main stain quad: full size wide and 0.76 to 0.94 of size tall, from noise 0 to 4 times
        // 0.045. A near-black core follows, lifted 0.001, turned 0.72 rad, 0.68 × 0.42 of size, at
        // 62% opacity.
        addQuad(buffer, matrix, cameraPos, mark.position, basis, mark.size, mark.size * (0.76 + mark.noise * 0.045),
                style.r, style.g, style.b, mark.opacity * alpha);
        addQuad(buffer, matrix, cameraPos, mark.position.add(mark.normal.scale(0.001)), basis.rotated(0.72f),
                mark.size * 0.68, mark.size * 0.42, 0.020f, 0.018f, 0.015f, mark.opacity * 0.62f * alpha);

        // Explosion marks and marks on wood get three edge streaks spaced 2.05 rad apart. They sit
        // on an ellipse of 0.24 × 0.18 size, are lifted 0.002, and are drawn in the style's edge
        // color at 38% opacity.
        if (mark.kind == BurnKind.EXPLOSION || mark.material == ImpactMaterial.WOOD) {
            for (int i = 0; i < 3; i++) {
                double angle = mark.rotation + i * 2.05;
                Vec3 offset = basis.tangent.scale(Math.cos(angle) * mark.size * 0.24)
                        .add(basis.bitangent.scale(Math.sin(angle) * mark.size * 0.18));
                addQuad(buffer, matrix, cameraPos, mark.position.add(offset).add(mark.normal.scale(0.002)), basis.rotated((float) angle),
                        mark.size * 0.42, mark.size * 0.12, style.edgeR, style.edgeG, style.edgeB,
                        mark.opacity * 0.38f * alpha);
            }
        }
    }

    /**
     * Age is in seconds, the lifetime is at least 1 second, and rain on sky-exposed surfaces ages
     * marks 2.6 times faster. Alpha stays at 1 for the first 16% of life, then follows a power
     * curve to 0. For a 100 s lifetime at 58 s, normalized is 0.58 and alpha is 0.5^1.25 ≈ 0.42.
     * Rain-faded marks stay in MARKS until cleanup's unscaled lifetime runs out.
     */
    private static float fadeAlpha(BurnMark mark, long now, ClientLevel level) {
        double lifetime = Math.max(1.0, BallisticBlockConfig.BURN_MARK_LIFETIME_SECONDS.get());
        double age = (now - mark.createdMillis) / 1000.0;
        if (level != null && level.isRainingAt(mark.backingPos.above()) && level.canSeeSky(mark.backingPos.above())) {
            age *= 2.6;
        }
        double normalized = Mth.clamp(age / lifetime, 0.0, 1.0);
        if (normalized <= 0.16) {
            return 1.0f;
        }
        return (float) Math.pow(1.0 - ((normalized - 0.16) / 0.84), 1.25);
    }

    /**
     * Vertices are made relative to the camera before the pose matrix is applied. The corner
     * alphas of 0.72, 0.88, 1.0 and 0.82 give each quad uneven shading.
     */
    private static void addQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, Vec3 center, Basis basis,
                                double width, double height, float r, float g, float b, float a) {
        Vec3 c = center.subtract(cameraPos);
        Vec3 tx = basis.tangent.scale(width * 0.5);
        Vec3 by = basis.bitangent.scale(height * 0.5);
        vertex(buffer, matrix, c.subtract(tx).subtract(by), r, g, b, a * 0.72f);
        vertex(buffer, matrix, c.add(tx).subtract(by), r, g, b, a * 0.88f);
        vertex(buffer, matrix, c.add(tx).add(by), r, g, b, a);
        vertex(buffer, matrix, c.subtract(tx).add(by), r, g, b, a * 0.82f);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float r, float g, float b, float a) {
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z).setColor(r, g, b, a);
    }

    /**
     * Each wisp rises at 0.018 to 0.046 with sideways drift of up to ±0.006. Its grey is 0.18 to
     * 0.30, scale is 0.32 to 0.74, and lifetime is 18 to 35. A null particle is skipped.
     */
    private static void spawnSmokeWisps(ClientLevel level, RandomSource random, Vec3 position, int count) {
        for (int i = 0; i < count; i++) {
            Vec3 velocity = randomSpread(random, 0.012).add(0.0, 0.018 + random.nextDouble() * 0.028, 0.0);
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    position.x,
                    position.y,
                    position.z,
                    velocity.x,
                    velocity.y,
                    velocity.z
            );
            if (particle != null) {
                float grey = 0.18f + random.nextFloat() * 0.12f;
                particle.setColor(grey, grey, grey);
                particle.scale(0.32f + random.nextFloat() * 0.42f);
                particle.setLifetime(18 + random.nextInt(18));
            }
        }
    }

    /**
     * Takes a random vector in a ±1 cube and shifts its y down by the bias; with bias 1.0, y falls
     * in -2 to 0, so rays point level or down.
     */
    private static Vec3 randomDirection(RandomSource random, double verticalBias) {
        Vec3 direction = randomSpread(random, 2.0).add(0.0, -verticalBias, 0.0);
        return direction.lengthSqr() < 0.001 ? new Vec3(0.0, -1.0, 0.0) : direction.normalize();
    }

    /**
     * Each component is uniform in [-amount/2, amount/2).
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount
        );
    }

    private static Vec3 randomSurfaceOffset(RandomSource random, Basis basis, double amount) {
        return basis.tangent.scale((random.nextDouble() - 0.5) * amount)
                .add(basis.bitangent.scale((random.nextDouble() - 0.5) * amount));
    }

    /**
     * Steps 0.03 back against the normal so the point lands inside the block that owns the
     * surface; a hit on a positive face would otherwise floor into the air block beside it.
     */
    private static BlockPos backingBlockPos(Vec3 position, Vec3 normal) {
        return BlockPos.containing(position.subtract(normal.scale(0.030)));
    }

    /**
     * Material multiplier for opacity; wood exceeds 1, which is why addDirect clamps the product.
     */
    private static double materialOpacity(ImpactMaterial material) {
        return switch (material) {
            case WOOD -> 1.12;
            case METAL -> 0.72;
            case GLASS -> 0.48;
            case STONE -> 0.92;
            default -> 0.78;
        };
    }

    private record BurnMark(Vec3 position, BlockPos backingPos, Vec3 normal, ImpactMaterial material,
                            BurnKind kind, double size, float rotation, long createdMillis, float opacity, int noise) {
    }

    /**
     * Base opacity for each source of mark, multiplied in addDirect.
     */
    private enum BurnKind {
        EXPLOSION(1.0f),
        BREACH(0.78f),
        HEAT(0.46f);

        private final float opacity;

        BurnKind(float opacity) {
            this.opacity = opacity;
        }
    }

    private record BurnStyle(float r, float g, float b, float edgeR, float edgeG, float edgeB) {
        /**
         * The first match wins: metal, glass and wood get their colors whatever the kind, and the
         * heat style applies only to other materials.
         */
        static BurnStyle forMaterial(ImpactMaterial material, BurnKind kind) {
            if (material == ImpactMaterial.METAL) {
                return new BurnStyle(0.10f, 0.075f, 0.055f, 0.34f, 0.18f, 0.08f);
            }
            if (material == ImpactMaterial.GLASS) {
                return new BurnStyle(0.12f, 0.12f, 0.12f, 0.22f, 0.20f, 0.17f);
            }
            if (material == ImpactMaterial.WOOD) {
                return new BurnStyle(0.035f, 0.026f, 0.018f, 0.18f, 0.08f, 0.035f);
            }
            if (kind == BurnKind.HEAT) {
                return new BurnStyle(0.070f, 0.060f, 0.052f, 0.16f, 0.11f, 0.07f);
            }
            return new BurnStyle(0.045f, 0.042f, 0.038f, 0.15f, 0.12f, 0.085f);
        }
    }

    private record Basis(Vec3 tangent, Vec3 bitangent) {
        /**
         * Picks the x axis as helper when the normal is near vertical so the cross product never
         * nears zero. For normal (0,1,0) this gives tangent (0,0,1) and bitangent (1,0,0), both
         * perpendicular to the normal.
         */
        static Basis fromNormal(Vec3 normal) {
            Vec3 up = Math.abs(normal.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 tangent = up.cross(normal).normalize();
            Vec3 bitangent = normal.cross(tangent).normalize();
            return new Basis(tangent, bitangent);
        }

        /**
         * Rotates both in-plane axes by the angle in radians; they stay perpendicular.
         */
        Basis rotated(float angle) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Vec3 rotatedTangent = tangent.scale(cos).add(bitangent.scale(sin));
            Vec3 rotatedBitangent = bitangent.scale(cos).subtract(tangent.scale(sin));
            return new Basis(rotatedTangent, rotatedBitangent);
        }
    }
}
