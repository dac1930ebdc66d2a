/*
 * Simulates and draws glass shard debris on the client for impact packets that hit glass.
 * addFromImpact builds a batch of shards with random velocity, spin and size, records each shard's
 * ground height once, and files the shards into per-chunk queues. render runs each frame: it first
 * drops expired shards, then computes every remaining shard's position from its creation time and
 * draws it as a translucent quad. Shards hold no mutable state, so their motion depends only on
 * the wall clock. Each chunk's queue is capped by evicting its oldest shards first, and clear
 * empties every queue.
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
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class GlassShardDebrisManager {
    /**
     * Shards farther than 64 blocks from the camera are skipped; the comparison uses squared
     * distance, so no square root is needed.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 64.0 * 64.0;
    private static final double GRAVITY = 0.075;

    /**
     * Keyed by the chunk of each shard's spawn point; each deque is in creation order, oldest
     * first, and both the per-chunk cap and cleanup rely on that.
     */
    private static final Map<ChunkPos, ArrayDeque<GlassShard>> SHARDS = new HashMap<>();

    private GlassShardDebrisManager() {
    }

    public static void addFromImpact(ImpactFxPacket packet) {
        if (!BallisticBlockConfig.ENABLE_GLASS_SHARDS.get()) {
            return;
        }
        if (ImpactMaterial.byId(packet.materialId()) != ImpactMaterial.GLASS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // A per-chunk cap of zero or less turns shards off; without this check, add would evict
        // every shard as soon as it was added.
        if (level == null || BallisticBlockConfig.MAX_GLASS_SHARDS_PER_CHUNK.get() <= 0) {
            return;
        }

        RandomSource random = level.random;
        Vec3 normal = normalizedNormal(packet);
        // Moves the origin 0.04 blocks out along the surface normal, so shards start just in front
        // of the hit face.
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z()).add(normal.scale(0.04));
        int count = calculateShardCount(packet);
        // Shotgun hits scatter wider, and high-caliber hits widen the spread further: a hit that
        // is both gets 0.14 * 1.35 = 0.189.
        double spread = packet.shotgunImpact() ? 0.14 : 0.075;
        if (packet.highCaliberImpact()) {
            spread *= 1.35;
        }

        for (int i = 0; i < count; i++) {
            // Each shard moves outward along the normal, gets a random sideways jitter, and always
            // gets an upward kick of 0.04 to 0.13, so it arcs before it falls.
            Vec3 velocity = normal.scale(0.025 + random.nextDouble() * 0.060)
                    .add(randomSpread(random, spread))
                    .add(0.0, 0.040 + random.nextDouble() * 0.090, 0.0);
            Vec3 position = origin.add(randomSpread(random, 0.08));
            // Ground height is sampled only once, at spawn, so a shard settles at this height even
            // if the blocks below change afterward.
            double groundY = findGroundY(level, position);
            GlassShard shard = new GlassShard(
                    position,
                    velocity,
                    groundY,
                    0.035 + random.nextDouble() * 0.055,
                    random.nextFloat() * (float) Math.PI * 2.0F,
                    (random.nextFloat() - 0.5F) * 9.0F,
                    (random.nextFloat() - 0.5F) * 9.0F,
                    (random.nextFloat() - 0.5F) * 9.0F,
                    System.currentTimeMillis(),
                    0.62F + random.nextFloat() * 0.20F
            );
            add(shard);
        }

        // The sparkle count is a third of the shard count, held between 2 and 8; 20 shards give 6
        // sparkles.
        spawnSparkles(level, random, origin, Math.min(8, Math.max(2, count / 3)));
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.ENABLE_GLASS_SHARDS.get() || SHARDS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Expired shards are pruned before drawing, so only live shards reach the buffer.
        cleanup(now);

        Vec3 cameraPos = camera.getPosition();
        ClientEffectRenderSafety.beginDepthTestedTranslucent();

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        // All visible shards go into a single QUADS batch with position and color, which is
        // uploaded in one draw call.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        for (ArrayDeque<GlassShard> chunkShards : SHARDS.values()) {
            for (GlassShard shard : chunkShards) {
                Vec3 position = shard.positionAt(now);
                if (position.distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQR) {
                    continue;
                }
                if (!ClientEffectRenderSafety.canRenderAt(cameraPos, position)) {
                    continue;
                }
                renderShard(buffer, matrix, cameraPos, shard, position, now);
            }
        }

        MeshData meshData = buffer.build();
        // build returns null when no vertices were added, for example when every shard is out of
        // range, and then nothing is drawn.
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }

        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        SHARDS.clear();
    }

    private static int calculateShardCount(ImpactFxPacket packet) {
        // The multipliers stack in order, rounding up after each one: a configured 20 on a pane
        // becomes 9, then 14 for a shotgun, 22 for high caliber and 30 for a final break; the
        // result is capped at 96.
        int amount = BallisticBlockConfig.GLASS_SHARD_AMOUNT.get();
        if (packet.glassPane()) {
            // Panes get under half as many shards, but never fewer than 2.
            amount = Math.max(2, (int) Math.ceil(amount * 0.45));
        }
        if (packet.shotgunImpact()) {
            amount = (int) Math.ceil(amount * 1.45);
        }
        if (packet.highCaliberImpact()) {
            amount = (int) Math.ceil(amount * 1.55);
        }
        if (packet.finalBreak()) {
            amount = (int) Math.ceil(amount * 1.35);
        }
        return Math.min(amount, 96);
    }

    private static void add(GlassShard shard) {
        // Floors the coordinate before shifting, so negative positions land in the right chunk: x
        // = -0.5 floors to -1 and gives chunk -1, not 0.
        ChunkPos chunkPos = new ChunkPos(
                ((int) Math.floor(shard.start.x)) >> 4,
                ((int) Math.floor(shard.start.z)) >> 4
        );
        ArrayDeque<GlassShard> chunkShards = SHARDS.computeIfAbsent(chunkPos, ignored -> new ArrayDeque<>());
        chunkShards.addLast(shard);

        int maxPerChunk = BallisticBlockConfig.MAX_GLASS_SHARDS_PER_CHUNK.get();
        // Evicts this chunk's oldest shards once the cap is exceeded, so a cap lowered at runtime
        // takes effect on the next add.
        while (chunkShards.size() > maxPerChunk) {
            chunkShards.removeFirst();
        }
    }

    private static void cleanup(long now) {
        long lifetimeMillis = BallisticBlockConfig.GLASS_SHARD_LIFETIME_SECONDS.get() * 1000L;
        Iterator<Map.Entry<ChunkPos, ArrayDeque<GlassShard>>> mapIterator = SHARDS.entrySet().iterator();
        while (mapIterator.hasNext()) {
            ArrayDeque<GlassShard> chunkShards = mapIterator.next().getValue();
            // Shards are appended in creation order, so pruning can stop at the first shard that
            // is still within its lifetime.
            while (!chunkShards.isEmpty() && now - chunkShards.peekFirst().createdMillis > lifetimeMillis) {
                chunkShards.removeFirst();
            }
            // Empty chunk entries are removed, so that SHARDS.isEmpty lets render exit early.
            if (chunkShards.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    private static void renderShard(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, GlassShard shard, Vec3 position, long now) {
        double ageSeconds = (now - shard.createdMillis) / 1000.0;
        // A shard counts as landed once its clamped height reaches the ground height, within a
        // small tolerance.
        boolean landed = position.y <= shard.groundY + 0.002;
        float alpha = shard.alpha;
        if (BallisticBlockConfig.GLASS_SHARD_FADE_OUT.get()) {
            double lifetime = Math.max(1.0, BallisticBlockConfig.GLASS_SHARD_LIFETIME_SECONDS.get());
            // Fading starts at 62% of the lifetime and drops linearly to zero at the end; with a
            // 10-second lifetime it starts at 6.2 s, and alpha is halved at 8.1 s.
            double fadeStart = lifetime * 0.62;
            if (ageSeconds > fadeStart) {
                alpha *= (float) Math.max(0.0, 1.0 - ((ageSeconds - fadeStart) / Math.max(1.0, lifetime - fadeStart)));
            }
        }
        // Nearly invisible shards are skipped, so they add no vertices.
        if (alpha <= 0.01F) {
            return;
        }

        // A landed shard stops spinning and its quad lies flat, because the bitangent becomes the
        // tangent's horizontal perpendicular; in flight the quad stays near upright, tilted
        // slightly by spinX and spinZ.
        double spin = landed ? 0.0 : ageSeconds;
        Vec3 tangent = new Vec3(
                Math.cos(shard.baseRotation + shard.spinY * spin),
                0.0,
                Math.sin(shard.baseRotation + shard.spinY * spin)
        ).normalize();
        Vec3 bitangent = landed
                ? new Vec3(-tangent.z, 0.0, tangent.x)
                : new Vec3(shard.spinX * 0.02, 1.0, shard.spinZ * 0.02).normalize();

        // Width ranges from 1 to 1.55 times the shard's size depending on its base rotation, and
        // height is 0.45 times the size, which gives elongated splinters.
        double sizeX = shard.size * (1.0 + Math.abs(Math.sin(shard.baseRotation)) * 0.55);
        double sizeY = shard.size * 0.45;
        // Positions are made relative to the camera before the pose matrix transforms them.
        Vec3 center = position.subtract(cameraPos);
        Vec3 tx = tangent.scale(sizeX);
        Vec3 by = bitangent.scale(sizeY);

        // The four corners are offset unevenly and tinted differently, so each quad looks like an
        // irregular pale blue shard rather than a rectangle.
        vertex(buffer, matrix, center.subtract(tx).subtract(by), 0.74F, 0.92F, 1.0F, alpha);
        vertex(buffer, matrix, center.add(tx).subtract(by.scale(0.45)), 0.92F, 0.98F, 1.0F, alpha * 0.85F);
        vertex(buffer, matrix, center.add(tx.scale(0.35)).add(by), 0.82F, 0.96F, 1.0F, alpha);
        vertex(buffer, matrix, center.subtract(tx.scale(0.65)).add(by.scale(0.35)), 0.62F, 0.84F, 1.0F, alpha * 0.72F);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float r, float g, float b, float a) {
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(r, g, b, a);
    }

    private static double findGroundY(ClientLevel level, Vec3 position) {
        BlockPos start = BlockPos.containing(position);
        // The downward scan covers the distance to the world bottom, but never less than 16 or
        // more than 96 blocks; the first block with a collision shape sets the ground at its base
        // plus 1.012.
        int maxSearch = Math.min(96, Math.max(16, start.getY() - level.getMinBuildHeight()));
        for (int i = 0; i <= maxSearch; i++) {
            BlockPos pos = start.below(i);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return pos.getY() + 1.012;
            }
        }
        // If nothing solid is found, the ground is placed below the world, so the shard keeps
        // falling.
        return level.getMinBuildHeight() - 4.0;
    }

    private static void spawnSparkles(ClientLevel level, RandomSource random, Vec3 origin, int count) {
        DustParticleOptions sparkle = new DustParticleOptions(new Vector3f(0.74F, 0.92F, 1.0F), 0.36F);
        for (int i = 0; i < count; i++) {
            Vec3 velocity = randomSpread(random, 0.035).add(0.0, 0.012 + random.nextDouble() * 0.020, 0.0);
            level.addParticle(
                    sparkle,
                    origin.x + randomSpread(random, 0.08).x,
                    origin.y + randomSpread(random, 0.08).y,
                    origin.z + randomSpread(random, 0.08).z,
                    velocity.x,
                    velocity.y,
                    velocity.z
            );
        }
    }

    private static Vec3 normalizedNormal(ImpactFxPacket packet) {
        Vec3 normal = new Vec3(packet.normalX(), packet.normalY(), packet.normalZ());
        // A normal that is nearly zero falls back to straight up.
        return normal.lengthSqr() < 0.001 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
    }

    private static Vec3 randomSpread(RandomSource random, double amount) {
        // Each axis is uniform in the range -amount/2 to amount/2.
        return new Vec3(
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount
        );
    }

    private record GlassShard(
            Vec3 start,
            Vec3 velocity,
            double groundY,
            double size,
            float baseRotation,
            float spinX,
            float spinY,
            float spinZ,
            long createdMillis,
            float alpha
    ) {
        // Ballistic arc from the spawn point, clamped to the ground height
        Vec3 positionAt(long now) {
            // Time is clamped at zero, so a clock that reads earlier than creation leaves the
            // shard at its start; the drop term is 10 * GRAVITY * t squared, so after 0.5 s it is
            // 0.1875 blocks.
            double t = Math.max(0.0, (now - createdMillis) / 1000.0);
            double x = start.x + velocity.x * t * 10.0;
            double y = start.y + velocity.y * t * 10.0 - 0.5 * GRAVITY * t * t * 20.0;
            double z = start.z + velocity.z * t * 10.0;
            if (y <= groundY) {
                y = groundY;
            }
            return new Vec3(x, y, z);
        }
    }
}
