/*
 * Spawns and draws client-side debris when an impact packet reports a destroyed block.
 * addFromImpact turns the packet's hit point and face into pieces and files them in the static
 * DEBRIS map. render first drops expired pieces, then draws each nearby piece as one coloured
 * quad. No piece is ticked: positionAt works out a piece's place from its creation time on every
 * frame, so only the start state is stored. addFromImpact, render, cleanup and clear all work on
 * that one map.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Client-side pieces thrown out when a block is destroyed: planks, glass chunks, bent metal or
 * rubble, by the block's impact material. Stored per chunk, oldest first, like the glass shards.
 */
@OnlyIn(Dist.CLIENT)
public final class PhysicalDebrisManager {
    /**
     * Squared so it can be compared with distanceToSqr without a square root per piece.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * Downward acceleration in blocks per tick squared. It is used both for the arc height and for
     * the flight time.
     */
    private static final double GRAVITY = 0.08;

    /**
     * Keyed by the chunk of each piece's start position. Each deque is in creation order because
     * add appends pieces with the current time.
     */
    private static final Map<ChunkPos, ArrayDeque<Debris>> DEBRIS = new HashMap<>();

    private PhysicalDebrisManager() {
    }

    public static void addFromImpact(ImpactFxPacket packet, ImpactMaterial material) {
        // Debris only comes from a destroyed block.
        if (!packet.finalBreak() || !BallisticBlockConfig.ENABLE_PHYSICAL_DEBRIS.get()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // A cap of zero or less turns debris off entirely, since add would drop every piece at
        // once.
        if (level == null || BallisticBlockConfig.MAX_DEBRIS_PER_CHUNK.get() <= 0) {
            return;
        }

        RandomSource random = level.random;
        Vec3 normal = new Vec3(packet.normalX(), packet.normalY(), packet.normalZ());
        // Face steps arrive as axis units such as (0, 1, 0). An all-zero vector falls back to
        // straight up, so the pieces still get a direction.
        normal = normal.lengthSqr() < 0.001 ? new Vec3(0.0, 1.0, 0.0) : normal.normalize();
        // Starts 0.05 blocks out from the face along the normal.
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z()).add(normal.scale(0.05));
        float[] color = colorOf(material);
        int count = amountOf(material);
        if (packet.highCaliberImpact()) {
            // For example, 5 pieces become ceil(6.5) = 7 on a high-calibre hit.
            count = (int) Math.ceil(count * 1.3);
        }
        for (int i = 0; i < count; i++) {
            // Per-tick velocity is 0.04 to 0.12 along the normal, plus up to ±0.08 on each axis,
            // plus an upward lift of 0.05 to 0.15.
            Vec3 velocity = normal.scale(0.04 + random.nextDouble() * 0.08)
                    .add(randomSpread(random, 0.16))
                    .add(0.0, 0.05 + random.nextDouble() * 0.10, 0.0);
            // Pieces start on the open side of the hit face: the broken block still stands when
            // this arrives, and a piece started inside it would come to rest on its top.
            Vec3 spread = randomSpread(random, 0.5);
            // inward is the spread's component into the face, or zero when the spread already
            // points outward.
            double inward = Math.min(0.0, spread.dot(normal));
            // Subtracting twice the inward part mirrors the spread across the face. For example,
            // normal (0, 1, 0) and spread (0.1, -0.2, 0.1) give inward -0.2 and offset (0.1, 0.2,
            // 0.1).
            Vec3 position = origin.add(spread.subtract(normal.scale(2.0 * inward)));
            float shade = 0.8F + random.nextFloat() * 0.2F;
            // The ground height is found once at spawn. Size is 0.04 to 0.12, base rotation is 0
            // to 2π, and spin is up to ±4 radians per second.
            add(new Debris(position, velocity, findGroundY(level, position), 0.04 + random.nextDouble() * 0.08,
                    random.nextFloat() * (float) Math.PI * 2.0F, (random.nextFloat() - 0.5F) * 8.0F,
                    color[0] * shade, color[1] * shade, color[2] * shade, color[3], System.currentTimeMillis()));
        }
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.ENABLE_PHYSICAL_DEBRIS.get() || DEBRIS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Expired pieces are removed before drawing, and empty chunks are dropped, so the loop
        // below sees only live pieces.
        cleanup(now);

        Vec3 cameraPos = camera.getPosition();
        // The begin call is paired with endDepthTestedTranslucent after the draw; the render state
        // in between applies to the whole batch.
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        // Every visible piece is added to one QUADS batch with four vertices each and drawn in a
        // single call.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (ArrayDeque<Debris> chunkDebris : DEBRIS.values()) {
            for (Debris debris : chunkDebris) {
                Vec3 position = debris.positionAt(now);
                if (position.distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQR || !ClientEffectRenderSafety.canRenderAt(cameraPos, position)) {
                    continue;
                }
                renderPiece(buffer, matrix, cameraPos, debris, position, now);
            }
        }
        // build returns null when no vertex was added, for example when every piece is out of
        // range, and the draw is then skipped.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        DEBRIS.clear();
    }

    private static int amountOf(ImpactMaterial material) {
        return switch (material) {
            case WOOD -> BallisticBlockConfig.WOOD_DEBRIS_AMOUNT.get();
            case GLASS -> BallisticBlockConfig.GLASS_DEBRIS_AMOUNT.get();
            case METAL -> BallisticBlockConfig.METAL_DEBRIS_AMOUNT.get();
            // Any other material, DIRT included, uses the concrete amount.
            default -> BallisticBlockConfig.CONCRETE_DEBRIS_AMOUNT.get();
        };
    }

    private static float[] colorOf(ImpactMaterial material) {
        return switch (material) {
            case WOOD -> new float[] {0.55F, 0.40F, 0.24F, 1.0F};
            // An alpha of 0.65 makes glass pieces translucent; the other materials are opaque.
            case GLASS -> new float[] {0.78F, 0.92F, 1.0F, 0.65F};
            case METAL -> new float[] {0.62F, 0.63F, 0.66F, 1.0F};
            case DIRT -> new float[] {0.42F, 0.31F, 0.21F, 1.0F};
            default -> new float[] {0.56F, 0.56F, 0.54F, 1.0F};
        };
    }

    private static void add(Debris debris) {
        // The chunk comes from the floored start x and z shifted right by 4. For example, x = -0.5
        // floors to -1, and -1 >> 4 is -1, so the piece is filed under chunk -1, not 0.
        ChunkPos chunkPos = new ChunkPos(((int) Math.floor(debris.start.x)) >> 4, ((int) Math.floor(debris.start.z)) >> 4);
        ArrayDeque<Debris> chunkDebris = DEBRIS.computeIfAbsent(chunkPos, ignored -> new ArrayDeque<>());
        chunkDebris.addLast(debris);
        // Oldest pieces go first once a chunk is over its cap.
        while (chunkDebris.size() > BallisticBlockConfig.MAX_DEBRIS_PER_CHUNK.get()) {
            chunkDebris.removeFirst();
        }
    }

    private static void cleanup(long now) {
        // The lifetime is read from the config on every call, so a changed setting applies to
        // pieces already alive.
        long lifetimeMillis = BallisticBlockConfig.DEBRIS_LIFETIME_SECONDS.get() * 1000L;
        Iterator<ArrayDeque<Debris>> iterator = DEBRIS.values().iterator();
        while (iterator.hasNext()) {
            ArrayDeque<Debris> chunkDebris = iterator.next();
            // Each deque is oldest first, so trimming stops at the first piece still within its
            // lifetime.
            while (!chunkDebris.isEmpty() && now - chunkDebris.peekFirst().createdMillis > lifetimeMillis) {
                chunkDebris.removeFirst();
            }
            if (chunkDebris.isEmpty()) {
                // Empty chunk entries are removed so the map does not keep keys for chunks with no
                // debris.
                iterator.remove();
            }
        }
    }

    private static void renderPiece(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, Debris debris, Vec3 position, long now) {
        double ageSeconds = (now - debris.createdMillis) / 1000.0;
        // Fades over the last quarter of the lifetime.
        double lifetime = Math.max(1.0, BallisticBlockConfig.DEBRIS_LIFETIME_SECONDS.get());
        // The lifetime has a floor of one second. For a 20 s lifetime the factor stays 1 until 15
        // s, and at 17.5 s it is (20 - 17.5) / 5 = 0.5.
        float alpha = debris.alpha * (float) Math.min(1.0, (lifetime - ageSeconds) / (lifetime * 0.25));
        if (alpha <= 0.01F) {
            return;
        }
        // A piece counts as landed within 0.002 of its ground height.
        boolean landed = position.y <= debris.groundY + 0.002;
        // A landed piece is drawn at its base rotation with no spin; in flight the angle grows by
        // spin radians per second.
        double angle = debris.baseRotation + (landed ? 0.0 : debris.spin * ageSeconds);
        Vec3 tangent = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)).scale(debris.size);
        // In flight, the second half-edge is vertical at 0.6 of the size, so the quad stands
        // upright and turns about the vertical axis. Once landed, it is the tangent turned 90
        // degrees in the horizontal plane, so the quad lies flat.
        Vec3 bitangent = landed ? new Vec3(-tangent.z, 0.0, tangent.x) : new Vec3(0.0, debris.size * 0.6, 0.0);
        // Vertices are made relative to the camera, matching the pose matrix.
        Vec3 center = position.subtract(cameraPos);
        // The four corners go around the quad in order (-t-b, +t-b, +t+b, -t+b) so QUADS forms one
        // face.
        vertex(buffer, matrix, center.subtract(tangent).subtract(bitangent), debris, alpha);
        vertex(buffer, matrix, center.add(tangent).subtract(bitangent), debris, alpha);
        vertex(buffer, matrix, center.add(tangent).add(bitangent), debris, alpha);
        vertex(buffer, matrix, center.subtract(tangent).add(bitangent), debris, alpha);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, Debris debris, float alpha) {
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(debris.red, debris.green, debris.blue, alpha);
    }

    private static double findGroundY(ClientLevel level, Vec3 position) {
        BlockPos start = BlockPos.containing(position);
        // The search depth is clamped to between 16 and 96 blocks below the start. For example,
        // start y = 70 with a minimum build height of -64 gives min(96, max(16, 134)) = 96.
        int maxSearch = Math.min(96, Math.max(16, start.getY() - level.getMinBuildHeight()));
        for (int i = 0; i <= maxSearch; i++) {
            BlockPos pos = start.below(i);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                // This is the top of the first block below that has any collision shape, raised by
                // 0.012 so a flat piece lies just above the block's top.
                return pos.getY() + 1.012;
            }
        }
        // With no ground found, the resting height is 4 blocks below the minimum build height, so
        // the piece keeps falling out of view.
        return level.getMinBuildHeight() - 4.0;
    }

    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3((random.nextDouble() - 0.5) * amount, (random.nextDouble() - 0.5) * amount, (random.nextDouble() - 0.5) * amount);
    }

    private record Debris(Vec3 start, Vec3 velocity, double groundY, double size, float baseRotation, float spin,
                          float red, float green, float blue, float alpha, long createdMillis) {
        // There is no tick call, so the arc follows the clock: velocity is per tick, 20 ticks a second.
        Vec3 positionAt(long now) {
            // Milliseconds are converted to ticks at 50 ms per tick, with a floor of zero.
            double ticks = Math.max(0.0, (now - createdMillis) / 50.0);
            // A piece stops where it lands: its flight ends when the arc reaches the ground.
            double drop = Math.max(0.0, start.y - groundY);
            // Flight time is the positive root of start.y + vy·t - g·t²/2 = groundY. For example,
            // vy = 0.1 and a drop of 1.0 give (0.1 + √0.17) / 0.08 ≈ 6.4 ticks.
            double flight = (velocity.y + Math.sqrt(velocity.y * velocity.y + 2.0 * GRAVITY * drop)) / GRAVITY;
            double t = Math.min(ticks, flight);
            // After t reaches the flight time, x and z stop moving too. The max keeps y from
            // dipping below groundY through rounding.
            double y = Math.max(groundY, start.y + velocity.y * t - 0.5 * GRAVITY * t * t);
            return new Vec3(start.x + velocity.x * t, y, start.z + velocity.z * t);
        }
    }
}
