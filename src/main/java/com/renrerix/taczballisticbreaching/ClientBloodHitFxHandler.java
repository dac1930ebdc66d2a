/*
 * Client-side blood effects for bullet hits. A hit packet is turned into an amount scale, which
 * drives vanilla mist and dust particles, simulated droplets, and wall and ground decal records.
 * tick runs once per game tick: it moves droplets, turns droplets that hit blocks into small
 * decals, and emits trail droplets from badly wounded entities. render first expires stale decals,
 * then draws every decal and droplet as camera-relative textured quads in one batch. All of these
 * share static state (per-chunk decal deques, the droplet deque, a per-second particle budget and
 * the last trail scan tick), and clear resets all of it.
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
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All state is static and shared by every call, and the private constructor prevents instances.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientBloodHitFxHandler {
    /**
     * The atlas is split by U. Decal bodies sample the left half (u 0 to 0.5), while decal
     * splashes and flying droplets sample the right half (u 0.5 to 1).
     */
    private static final ResourceLocation BLOOD_DECAL_TEXTURE =
        ResourceLocation.fromNamespaceAndPath(
            "tacz_tactical_breaching",
            "textures/effect/blood_decal_atlas.png"
        );
    /**
     * This is 64 blocks squared. Hits farther than this from the player are ignored, droplets
     * beyond it are removed in tickDroplets, and they are skipped in render.
     */
    private static final double MAX_VISIBLE_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * Decals are drawn up to 72 blocks from the camera, a little beyond the 64-block range in
     * which they can be created.
     */
    private static final double MAX_DECAL_RENDER_DISTANCE_SQR = 72.0 * 72.0;
    /**
     * Decal positions are pushed this far off the block face along its normal so the quad sits
     * just in front of the surface rather than in it.
     */
    private static final double SURFACE_OFFSET = 0.0035;
    /**
     * A single budget, shared through reserveParticles by the mist, physics-droplet and
     * falling-droplet spawners. It refills at each wall-clock second.
     */
    private static final int MAX_MIST_PARTICLES_PER_SECOND = 180;
    /**
     * When this many droplets are alive, addDroplet discards the oldest ones first.
     */
    private static final int MAX_ACTIVE_DROPLETS = 192;
    /**
     * Applied after drag each tick. A droplet moving up at 0.1 becomes 0.1 * 0.86 - 0.032 = 0.054
     * on the next tick.
     */
    private static final double DROPLET_GRAVITY = 0.032;
    private static final double DROPLET_DRAG = 0.86;
    /**
     * Keys are the chunk column of each decal's position, worked out in add. Each deque is oldest
     * first because add appends and both trimming and expiry remove from the front.
     */
    private static final Map<ChunkPos, ArrayDeque<BloodDecal>> DECALS = new HashMap<>();
    private static final ArrayDeque<BloodDroplet> DROPLETS = new ArrayDeque<>();
    /**
     * This holds the wall-clock second the budget belongs to. The value -1 forces a reset on the
     * first reservation.
     */
    private static long particleLimiterSecond = -1L;
    private static int particlesThisSecond;
    /**
     * Game time of the last trail scan. Starting at -1 lets the first scan run at once.
     */
    private static long lastTrailScanTick = -1L;

    private ClientBloodHitFxHandler() {}

    /**
     * Entry point for each hit packet. Nothing happens when blood effects are off, when there is
     * no level or player, or when the impact is over 64 blocks away. Otherwise particles and
     * droplets are spawned first, and decals are added after.
     */
    public static void handle(BloodHitFxPacket packet) {
        if (!BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.get()) return;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) return;

        Vec3 impact = new Vec3(packet.x(), packet.y(), packet.z());
        if (player.distanceToSqr(impact) > MAX_VISIBLE_DISTANCE_SQR) return;

        Vec3 direction = new Vec3(packet.dirX(), packet.dirY(), packet.dirZ());
        // A near-zero direction falls back to the player's look vector. Any other direction is
        // normalized, so the speed factors used by the spawners are in blocks per tick.
        if (direction.lengthSqr() < 0.001) {
            direction = player.getLookAngle();
        } else {
            direction = direction.normalize();
        }

        RandomSource random = level.random;
        double bloodScale = bloodAmountScale(level, impact, packet);
        // A zero armorReduction or zero config intensity makes the scale 0. Such hits return here,
        // so they also leave no decals.
        if (bloodScale <= 0.01) return;

        // The mist switch also gates both kinds of droplets. Physics droplets are simulated by
        // this class, while the fallback uses short-lived vanilla dust particles.
        if (BallisticBlockConfig.ENABLE_BLOOD_MIST.get()) {
            spawnMist(level, random, impact, direction, packet, bloodScale);
            if (BallisticBlockConfig.BLOOD_PHYSICS_ENABLED.get()) {
                spawnPhysicsDroplets(level, random, impact, direction, packet, bloodScale);
            } else {
                spawnFallingDroplets(level, random, impact, direction, packet, bloodScale);
            }
        }

        // A wall splatter only happens with probability splatterChance. A ground splatter is
        // attempted on every hit while splatter is enabled, and addGroundSplatter applies its own
        // thresholds.
        if (BallisticBlockConfig.ENABLE_WALL_SPLATTER.get()
            && random.nextDouble() < splatterChance(level, impact, packet)) {
            addWallSplatter(level, random, impact, direction, packet);
        }
        if (BallisticBlockConfig.ENABLE_WALL_SPLATTER.get()) {
            addGroundSplatter(level, random, impact, direction, packet);
        }
    }

    /**
     * Runs cleanup before drawing so that expired decals and decals whose backing block is gone
     * are never drawn. All quads go into one QUADS buffer and a single draw call, with vertex
     * positions taken relative to the camera position.
     */
    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.get()) return;
        // Returns before any render state is touched when there is nothing stored.
        if (DECALS.isEmpty() && DROPLETS.isEmpty()) return;

        long now = System.currentTimeMillis();
        // The level may be null here. hasBackingBlock then returns false, so cleanup drops every
        // decal.
        cleanup(Minecraft.getInstance().level, now);

        Vec3 cameraPos = camera.getPosition();
        // This must be paired with endDepthTestedTranslucent at the end of the method. The shader
        // and atlas texture must be set before the upload draws.
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, BLOOD_DECAL_TEXTURE);

        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX_COLOR
        );

        // Decals stay stored while wall splatter is disabled, and only their drawing is skipped.
        // Droplets, by contrast, are cleared in tick when physics is off.
        if (BallisticBlockConfig.ENABLE_WALL_SPLATTER.get()) {
            for (ArrayDeque<BloodDecal> chunkDecals : DECALS.values()) {
                for (BloodDecal decal : chunkDecals) {
                    if (decal.position.distanceToSqr(cameraPos) > MAX_DECAL_RENDER_DISTANCE_SQR) continue;
                    if (!ClientEffectRenderSafety.canRenderAt(cameraPos, decal.position)) continue;
                    renderDecal(buffer, matrix, cameraPos, decal);
                }
            }
        }
        if (BallisticBlockConfig.BLOOD_PHYSICS_ENABLED.get()) {
            for (BloodDroplet droplet : DROPLETS) {
                if (droplet.position.distanceToSqr(cameraPos) > MAX_VISIBLE_DISTANCE_SQR) continue;
                if (!ClientEffectRenderSafety.canRenderAt(cameraPos, droplet.position)) continue;
                renderDroplet(buffer, matrix, cameraPos, droplet);
            }
        }

        // The draw is skipped when build returns null, as it can for a batch in which every decal
        // and droplet was culled.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        DECALS.clear();
        DROPLETS.clear();
        // Resetting the limiter gives the next hit a full budget, and resetting the scan tick lets
        // trails scan again immediately.
        particleLimiterSecond = -1L;
        particlesThisSecond = 0;
        lastTrailScanTick = -1L;
    }

    /**
     * Called once per client tick. When effects are off or there is no level or player, all stored
     * effects are dropped, not just paused.
     */
    public static void tick() {
        if (!BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.get()) {
            clear();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            clear();
            return;
        }
        if (BallisticBlockConfig.BLOOD_PHYSICS_ENABLED.get()) {
            tickDroplets(level, player);
        } else {
            DROPLETS.clear();
        }
        // Trails are emitted as simulated droplets, so they also need physics to be enabled.
        if (BallisticBlockConfig.BLOOD_TRAILS_ENABLED.get() && BallisticBlockConfig.BLOOD_PHYSICS_ENABLED.get()) {
            tickBloodTrails(level, player);
        }
    }

    /**
     * Puffs a burst of dust and tinted smoke at the impact, aimed along the shot direction. Count
     * example: at intensity 1.0, requested is ceil(28) = 28; it is raised to at least 8, capped at
     * 30 (42 for shotguns) and at the config per-impact cap, and then reserveParticles may cut it
     * further. At intensity 0.1, requested is 3, which is raised to 8.
     */
    private static void spawnMist(
        ClientLevel level,
        RandomSource random,
        Vec3 impact,
        Vec3 direction,
        BloodHitFxPacket packet,
        double intensity
    ) {
        if (intensity <= 0.01) return;
        int requested = (int) Math.ceil(28.0 * intensity);
        int cap = BallisticBlockConfig.MAX_BLOOD_PARTICLES_PER_IMPACT.get();
        int count = reserveParticles(Math.min(
            Math.min(Math.max(8, requested), packet.shotgun() ? 42 : 30),
            cap
        ));
        if (count <= 0) return;
        DustParticleOptions bloodDust = new DustParticleOptions(new Vector3f(0.62F, 0.018F, 0.014F), 0.92F);

        for (int i = 0; i < count; i++) {
            Vec3 spread = randomSpread(random, packet.shotgun() ? 0.16 : 0.085);
            Vec3 velocity = direction.scale(0.055 + random.nextDouble() * 0.105)
                .add(spread)
                .add(0.0, 0.005 + random.nextDouble() * 0.018, 0.0);
            Vec3 position = impact.add(randomSpread(random, 0.105));

            // Every fourth particle (i = 0, 4, 8, ...) is a smoke particle made through the
            // particle engine, so that its colour, scale and lifetime can be changed. The others
            // are plain dust.
            if (i % 4 == 0) {
                Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    ParticleTypes.SMOKE,
                    position.x,
                    position.y,
                    position.z,
                    velocity.x,
                    velocity.y,
                    velocity.z
                );
                // createParticle can return null, and the adjustments are then skipped for that
                // particle.
                if (particle != null) {
                    particle.setColor(0.52F + random.nextFloat() * 0.16F, 0.018F, 0.014F);
                    particle.scale(0.48F + random.nextFloat() * 0.32F);
                    particle.setLifetime(8 + random.nextInt(10));
                }
            } else {
                level.addParticle(bloodDust, position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
            }
        }
    }

    /**
     * Spawns droplets that are later moved and collided by tickDroplets. The cap is the smaller of
     * the two config caps, and a negative cap gives 0. Example: a shotgun at intensity 1.5
     * requests ceil(14 * 1.5) = 21, which is clipped to the cap and then to the remaining budget.
     */
    private static void spawnPhysicsDroplets(
        ClientLevel level,
        RandomSource random,
        Vec3 impact,
        Vec3 direction,
        BloodHitFxPacket packet,
        double intensity
    ) {
        int cap = Math.min(
            BallisticBlockConfig.MAX_BLOOD_PARTICLES_PER_HIT.get(),
            BallisticBlockConfig.MAX_BLOOD_PARTICLES_PER_IMPACT.get()
        );
        int requested = (int) Math.ceil((packet.shotgun() ? 14.0 : 9.0) * intensity);
        int count = reserveParticles(Math.min(Math.max(1, requested), Math.max(0, cap)));
        if (count <= 0) return;

        // The speed multipliers stack. A high-caliber shotgun hit uses 1.22 * 1.18, about 1.44.
        double speedBoost = packet.highCaliber() ? 1.22 : 1.0;
        if (packet.shotgun()) speedBoost *= 1.18;
        for (int i = 0; i < count; i++) {
            Vec3 lateral = randomSpread(random, packet.shotgun() ? 0.105 : 0.06);
            Vec3 velocity = direction.scale((0.08 + random.nextDouble() * 0.13) * speedBoost)
                .add(lateral)
                .add(0.0, 0.035 + random.nextDouble() * 0.08, 0.0);
            Vec3 position = impact.add(randomSpread(random, 0.095));
            // The base radius is 0.038 to 0.073, or 0.055 to 0.09 for high caliber. Shotgun
            // droplets are 18 percent smaller.
            double size = (packet.highCaliber() ? 0.055 : 0.038) + random.nextDouble() * 0.035;
            if (packet.shotgun()) size *= 0.82;
            // Droplets start at age 0. A config lifetime of 0 or less makes addDroplet discard
            // them.
            addDroplet(new BloodDroplet(
                position,
                velocity,
                size,
                0,
                BallisticBlockConfig.BLOOD_LIFETIME_TICKS.get(),
                packet.highCaliber(),
                packet.shotgun()
            ));
        }
    }

    /**
     * The fallback when physics is off: vanilla dust droplets with a mostly downward velocity of
     * -0.085 to -0.205 per tick. Count example: at intensity 2.0 without a shotgun, ceil(36) = 36
     * is capped at 18, then at half the per-impact config (a config of 20 gives 10), then by the
     * budget.
     */
    private static void spawnFallingDroplets(
        ClientLevel level,
        RandomSource random,
        Vec3 impact,
        Vec3 direction,
        BloodHitFxPacket packet,
        double intensity
    ) {
        int cap = Math.max(0, BallisticBlockConfig.MAX_BLOOD_PARTICLES_PER_IMPACT.get() / 2);
        int count = reserveParticles(Math.min(Math.min(Math.max(5, (int) Math.ceil(18.0 * intensity)), packet.shotgun() ? 28 : 18), cap));
        if (count <= 0) return;
        DustParticleOptions droplet = new DustParticleOptions(new Vector3f(0.52F, 0.0F, 0.0F), 1.05F);

        for (int i = 0; i < count; i++) {
            Vec3 outward = direction.scale(0.018 + random.nextDouble() * 0.05);
            Vec3 lateral = randomSpread(random, packet.shotgun() ? 0.10 : 0.055);
            Vec3 velocity = outward.add(lateral).add(0.0, -0.085 - random.nextDouble() * 0.12, 0.0);
            Vec3 position = impact.add(randomSpread(random, 0.12)).add(0.0, random.nextDouble() * 0.12, 0.0);

            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                droplet,
                position.x,
                position.y,
                position.z,
                velocity.x,
                velocity.y,
                velocity.z
            );
            if (particle != null) {
                particle.setColor(0.48F + random.nextFloat() * 0.18F, 0.0F, 0.0F);
                particle.scale(0.72F + random.nextFloat() * 0.42F);
                particle.setLifetime(16 + random.nextInt(12));
            }
        }
    }

    /**
     * Casts a ray from 0.2 to 3.2 blocks along the shot (4.6 for high-caliber or shotgun hits),
     * ignoring the local player, and places one decal on the first collider face it hits. Hits
     * whose armorReduction is below 0.18 leave no wall decal.
     */
    private static void addWallSplatter(ClientLevel level, RandomSource random, Vec3 impact, Vec3 direction, BloodHitFxPacket packet) {
        int maxPerChunk = BallisticBlockConfig.MAX_BLOOD_DECALS_PER_CHUNK.get();
        if (maxPerChunk <= 0 || packet.armorReduction() < 0.18F) return;

        Vec3 start = impact.add(direction.scale(0.2));
        Vec3 end = impact.add(direction.scale(packet.highCaliber() || packet.shotgun() ? 4.6 : 3.2));
        BlockHitResult result = level.clip(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            Minecraft.getInstance().player
        ));
        if (result.getType() != HitResult.Type.BLOCK) return;

        // The hit face gives an axis-aligned unit normal. The decal is lifted off the face by
        // SURFACE_OFFSET, and the basis spans the face plane.
        Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal()).normalize();
        Vec3 position = result.getLocation().add(normal.scale(SURFACE_OFFSET));
        Basis basis = Basis.fromNormal(normal);
        double size = 0.18 + random.nextDouble() * 0.12;
        if (packet.highCaliber()) size *= 1.3;
        if (packet.shotgun()) size *= 1.18;
        // Example: a base size of 0.24 on a high-caliber hit with armorReduction 0.3 gives 0.24 *
        // 1.3 = 0.312, times the floor of 0.45, which is about 0.14.
        size *= Math.max(0.45, packet.armorReduction());

        // Decals created here carry 2 to 4 satellite droplets, or 2 to 5 for shotguns.
        add(new BloodDecal(
            position.add(randomSurfaceOffset(random, basis, 0.045)),
            backingBlockPos(position, normal),
            normal,
            size,
            random.nextFloat() * Mth.TWO_PI,
            System.currentTimeMillis(),
            2 + random.nextInt(packet.shotgun() ? 4 : 3),
            packet.highCaliber(),
            packet.shotgun()
        ));
    }

    /**
     * Casts a ray from slightly ahead of and 0.12 above the impact down 3.2 blocks, drifting 0.32
     * (0.55 for shotguns) along the shot. Any floor it finds gets a larger decal. Hits whose
     * armorReduction is below 0.16 leave no ground decal.
     */
    private static void addGroundSplatter(ClientLevel level, RandomSource random, Vec3 impact, Vec3 direction, BloodHitFxPacket packet) {
        int maxPerChunk = BallisticBlockConfig.MAX_BLOOD_DECALS_PER_CHUNK.get();
        if (maxPerChunk <= 0 || packet.armorReduction() < 0.16F) return;

        Vec3 start = impact.add(direction.scale(0.18)).add(0.0, 0.12, 0.0);
        Vec3 end = start.add(direction.scale(packet.shotgun() ? 0.55 : 0.32)).add(0.0, -3.2, 0.0);
        BlockHitResult result = level.clip(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            Minecraft.getInstance().player
        ));
        if (result.getType() != HitResult.Type.BLOCK) return;

        Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal()).normalize();
        // Only floor-like surfaces receive ground splatter
        if (normal.y < 0.45) return;
        Vec3 position = result.getLocation().add(normal.scale(SURFACE_OFFSET));
        Basis basis = Basis.fromNormal(normal);
        double size = 0.22 + random.nextDouble() * 0.18;
        if (packet.highCaliber()) size *= 1.25;
        if (packet.shotgun()) size *= 1.45;
        size *= Math.max(0.42, packet.armorReduction());

        // Ground decals carry 5 to 9 satellite droplets, or 5 to 12 for shotguns.
        add(new BloodDecal(
            position.add(randomSurfaceOffset(random, basis, packet.shotgun() ? 0.16 : 0.09)),
            backingBlockPos(position, normal),
            normal,
            size,
            random.nextFloat() * Mth.TWO_PI,
            System.currentTimeMillis(),
            5 + random.nextInt(packet.shotgun() ? 8 : 5),
            packet.highCaliber(),
            packet.shotgun()
        ));
    }

    /**
     * Example: a config chance of 0.5 with armorReduction 1.0 gives 0.5. A high-caliber hit raises
     * it to 0.675, and a shotgun factor then takes it to about 0.98, which is clamped to 0.85.
     */
    private static double splatterChance(ClientLevel level, Vec3 impact, BloodHitFxPacket packet) {
        double chance = BallisticBlockConfig.BLOOD_SPLATTER_CHANCE.get() * packet.armorReduction();
        if (packet.highCaliber()) chance *= 1.35;
        if (packet.shotgun()) chance *= 1.45;
        if (packet.armorPiercing() && packet.armored()) chance *= 0.72;
        if (isIndoor(level, impact)) chance *= 1.12;
        return Math.max(0.0, Math.min(0.85, chance));
    }

    /**
     * The chunk is found by flooring the coordinates and shifting right by 4. For example, x =
     * -0.5 floors to -1 and lands in chunk -1, not 0. When the config limit is lowered, a chunk is
     * only trimmed on its next add.
     */
    private static void add(BloodDecal decal) {
        ChunkPos chunkPos = new ChunkPos((int) Math.floor(decal.position.x) >> 4, (int) Math.floor(decal.position.z) >> 4);
        ArrayDeque<BloodDecal> chunkDecals = DECALS.computeIfAbsent(chunkPos, ignored -> new ArrayDeque<>());
        chunkDecals.addLast(decal);
        int maxPerChunk = BallisticBlockConfig.MAX_BLOOD_DECALS_PER_CHUNK.get();
        // Drop the oldest decals once the per-chunk budget is exceeded
        while (chunkDecals.size() > maxPerChunk) {
            chunkDecals.removeFirst();
        }
    }

    private static void addDroplet(BloodDroplet droplet) {
        // Droplets with no lifetime or no size are dropped before they use a slot.
        if (droplet.lifetimeTicks <= 0 || droplet.size <= 0.0) return;
        DROPLETS.addLast(droplet);
        while (DROPLETS.size() > MAX_ACTIVE_DROPLETS) {
            DROPLETS.removeFirst();
        }
    }

    /**
     * For each droplet in turn, this ages it, expires it when it is too old or too far away, and
     * removes it when its chunk is not loaded. It then ray-casts from the current position to the
     * next one so that fast droplets cannot pass through thin blocks. A hit turns the droplet into
     * a decal and removes it. Otherwise the droplet moves by its old velocity, and drag and
     * gravity are applied afterwards.
     */
    private static void tickDroplets(ClientLevel level, Player player) {
        if (DROPLETS.isEmpty()) return;
        Iterator<BloodDroplet> iterator = DROPLETS.iterator();
        while (iterator.hasNext()) {
            BloodDroplet droplet = iterator.next();
            droplet.ageTicks++;
            // The check uses '>' on a value that was already incremented, so a droplet with
            // lifetime 240 takes 240 movement steps before it is removed.
            if (droplet.ageTicks > droplet.lifetimeTicks || player.distanceToSqr(droplet.position) > MAX_VISIBLE_DISTANCE_SQR) {
                iterator.remove();
                continue;
            }

            BlockPos pos = BlockPos.containing(droplet.position);
            if (!level.hasChunkAt(pos)) {
                iterator.remove();
                continue;
            }

            Vec3 previous = droplet.position;
            Vec3 next = previous.add(droplet.velocity);
            BlockHitResult hit = level.clip(new ClipContext(
                previous,
                next,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
            ));
            if (hit.getType() == HitResult.Type.BLOCK) {
                addDropletImpactDecal(level, hit, droplet);
                iterator.remove();
                continue;
            }

            droplet.position = next;
            droplet.velocity = droplet.velocity.scale(DROPLET_DRAG).add(0.0, -DROPLET_GRAVITY, 0.0);
        }
    }

    /**
     * Leaves a small decal where a droplet struck. This is skipped when splatter is off or the
     * per-chunk limit is 0 or less.
     */
    private static void addDropletImpactDecal(ClientLevel level, BlockHitResult hit, BloodDroplet droplet) {
        if (!BallisticBlockConfig.ENABLE_WALL_SPLATTER.get() || BallisticBlockConfig.MAX_BLOOD_DECALS_PER_CHUNK.get() <= 0) return;
        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal()).normalize();
        Vec3 position = hit.getLocation().add(normal.scale(SURFACE_OFFSET));
        Basis basis = Basis.fromNormal(normal);
        RandomSource random = level.random;
        // Example: a droplet of size 0.05 times a random factor of 1.15 to 2.5 gives 0.0575 to
        // 0.125. That range is inside the clamp of 0.035 to 0.16 (0.22 for high caliber).
        double size = Mth.clamp(droplet.size * (1.15 + random.nextDouble() * 1.35), 0.035, droplet.highCaliber ? 0.22 : 0.16);
        add(new BloodDecal(
            position.add(randomSurfaceOffset(random, basis, 0.025)),
            backingBlockPos(position, normal),
            normal,
            size,
            random.nextFloat() * Mth.TWO_PI,
            System.currentTimeMillis(),
            droplet.shotgun ? 2 : random.nextInt(2),
            droplet.highCaliber,
            droplet.shotgun
        ));
    }

    /**
     * Runs at most once per 10 game ticks. It looks at living entities within 18 blocks of the
     * player's box, and the player can match as well. A matching entity sheds a slow,
     * downward-drifting droplet.
     */
    private static void tickBloodTrails(ClientLevel level, Player player) {
        long gameTime = level.getGameTime();
        if (gameTime - lastTrailScanTick < 10L) return;
        lastTrailScanTick = gameTime;

        int checked = 0;
        int emitted = 0;
        for (LivingEntity entity : level.getEntitiesOfClass(
            LivingEntity.class,
            player.getBoundingBox().inflate(18.0),
            living -> living.isAlive() && living.getMaxHealth() > 0.0F
        )) {
            // The counter goes up even for entities that are then skipped. A scan therefore looks
            // at no more than 8 entities and emits at most 2 droplets.
            if (checked++ >= 8 || emitted >= 2) break;
            // Only badly wounded, moving entities leave a trail
            if (entity.getHealth() / entity.getMaxHealth() > 0.32F) continue;
            Vec3 movement = entity.getDeltaMovement();
            // A squared length of 0.0004 is a speed of 0.02 blocks per tick. Above that speed,
            // roughly 35 percent of checks emit a droplet.
            if (movement.lengthSqr() < 0.0004 || level.random.nextFloat() > 0.35F) continue;
            Vec3 position = entity.position().add(0.0, 0.18, 0.0);
            Vec3 velocity = movement.scale(0.035)
                .add(randomSpread(level.random, 0.018))
                .add(0.0, -0.025, 0.0);
            addDroplet(new BloodDroplet(
                position,
                velocity,
                0.032 + level.random.nextDouble() * 0.018,
                0,
                Math.min(BallisticBlockConfig.BLOOD_LIFETIME_TICKS.get(), 240),
                false,
                false
            ));
            emitted++;
        }
    }

    /**
     * Decals are appended with increasing creation times, so each deque's expired entries are at
     * its front and can be popped until the first unexpired one. Decals whose backing block has
     * become air or is unloaded are removed next, and empty chunk entries are dropped from the
     * map.
     */
    private static void cleanup(ClientLevel level, long now) {
        long lifetimeMillis = bloodLifetimeMillis();
        Iterator<Map.Entry<ChunkPos, ArrayDeque<BloodDecal>>> mapIterator = DECALS.entrySet().iterator();
        while (mapIterator.hasNext()) {
            ArrayDeque<BloodDecal> chunkDecals = mapIterator.next().getValue();
            while (!chunkDecals.isEmpty() && now - chunkDecals.peekFirst().createdMillis > lifetimeMillis) {
                chunkDecals.removeFirst();
            }
            chunkDecals.removeIf(decal -> !hasBackingBlock(level, decal));
            if (chunkDecals.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    // Shorter of the tick-based and the seconds-based lifetime settings
    private static long bloodLifetimeMillis() {
        // Example: 600 ticks gives 30000 ms, and 120 seconds gives 120000 ms, so the lifetime is
        // 30000 ms. Values below 1 are treated as 1.
        long tickLifetime = Math.max(1, BallisticBlockConfig.BLOOD_LIFETIME_TICKS.get()) * 50L;
        long legacyLifetime = Math.max(1, BallisticBlockConfig.BLOOD_DECAL_LIFETIME_SECONDS.get()) * 1000L;
        return Math.min(tickLifetime, legacyLifetime);
    }

    /**
     * A decal in an unloaded chunk counts as unbacked, so cleanup deletes it instead of keeping
     * it.
     */
    private static boolean hasBackingBlock(ClientLevel level, BloodDecal decal) {
        if (level == null || !level.hasChunkAt(decal.backingPos)) return false;
        return !level.getBlockState(decal.backingPos).isAir();
    }

    /**
     * Draws the main splat from the left half of the atlas, stretched in height by its satellite
     * count (3 satellites give 0.84 of its size). It then draws each satellite from the right
     * half, rotated around the centre.
     */
    private static void renderDecal(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, BloodDecal decal) {
        float alpha = fadeAlpha(decal);
        if (alpha <= 0.01F) return;

        Basis basis = Basis.fromNormal(decal.normal).rotated(decal.rotation);
        float r = decal.highCaliber ? 0.34F : 0.28F;
        float g = 0.006F;
        float b = 0.004F;
        addTexturedQuad(
            buffer,
            matrix,
            cameraPos,
            decal.position,
            basis,
            decal.size,
            decal.size * (0.72 + decal.droplets * 0.04),
            r,
            g,
            b,
            0.82F * alpha,
            0.0F,
            0.0F,
            0.5F,
            1.0F
        );

        for (int i = 0; i < decal.droplets; i++) {
            // Satellites are spaced 1.77 radians apart. Their distance cycles through 0.42, 0.60
            // and 0.78 of the decal size every three satellites.
            double angle = decal.rotation + i * 1.77;
            double distance = decal.size * (0.42 + (i % 3) * 0.18);
            Vec3 offset = basis.tangent.scale(Math.cos(angle) * distance)
                .add(basis.bitangent.scale(Math.sin(angle) * distance));
            // Satellite sizes alternate between 0.75 and 0.99 of the base fraction.
            double dropletSize = decal.size * (decal.shotgun ? 0.28 : 0.23) * (0.75 + (i % 2) * 0.24);
            addTexturedQuad(
                buffer,
                matrix,
                cameraPos,
                decal.position.add(offset),
                basis.rotated((float) angle),
                dropletSize,
                dropletSize * 0.78,
                r * 0.95F,
                g,
                b,
                0.62F * alpha,
                0.5F,
                0.0F,
                1.0F,
                1.0F
            );
        }
    }

    /**
     * Draws a camera-facing billboard whose alpha falls linearly with age. Faster droplets are
     * drawn larger, up to 1.9 times: a speed of 0.2 gives 1.6 times.
     */
    private static void renderDroplet(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, BloodDroplet droplet) {
        double lifetime = Math.max(1.0, droplet.lifetimeTicks);
        float alpha = (float) Mth.clamp(1.0 - droplet.ageTicks / lifetime, 0.0, 1.0);
        if (alpha <= 0.02F) return;

        Vec3 toCamera = cameraPos.subtract(droplet.position);
        // A droplet at the camera position would give a zero vector to normalize, so a fixed axis
        // is used instead.
        if (toCamera.lengthSqr() < 0.000001) {
            toCamera = new Vec3(0.0, 0.0, 1.0);
        } else {
            toCamera = toCamera.normalize();
        }
        // A helper axis is swapped when the view is nearly vertical, so the cross product does not
        // collapse to zero.
        Vec3 up = Math.abs(toCamera.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 tangent = up.cross(toCamera).normalize();
        Vec3 bitangent = toCamera.cross(tangent).normalize();
        double size = droplet.size * (1.0 + Math.min(0.9, droplet.velocity.length() * 3.0));
        float r = droplet.highCaliber ? 0.42F : 0.34F;
        addTexturedQuad(
            buffer,
            matrix,
            cameraPos,
            droplet.position,
            new Basis(tangent, bitangent),
            size * 2.0,
            size * 1.45,
            r,
            0.0F,
            0.0F,
            0.76F * alpha,
            0.5F,
            0.0F,
            1.0F,
            1.0F
        );
    }

    /**
     * Opacity stays full for the first 12 percent of the lifetime and then follows (1 -
     * progress)^1.18. Example: with a lifetime of 30000 ms and an age of 18000 ms, the normalized
     * age is 0.6, the progress is 0.48 / 0.88, about 0.545, and the alpha is about 0.455^1.18, or
     * 0.39.
     */
    private static float fadeAlpha(BloodDecal decal) {
        double lifetime = Math.max(50.0, bloodLifetimeMillis());
        double age = System.currentTimeMillis() - decal.createdMillis;
        double normalizedAge = Math.max(0.0, Math.min(1.0, age / lifetime));
        if (normalizedAge <= 0.12) return 1.0F;
        double fadeProgress = (normalizedAge - 0.12) / 0.88;
        return (float) Math.max(0.0, Math.pow(1.0 - fadeProgress, 1.18));
    }

    /**
     * Gives the same quad as addTexturedQuad, fixed to the left-half UV range.
     */
    private static void addQuad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 cameraPos,
        Vec3 center,
        Basis basis,
        double width,
        double height,
        float r,
        float g,
        float b,
        float a
    ) {
        addTexturedQuad(buffer, matrix, cameraPos, center, basis, width, height, r, g, b, a, 0.0F, 0.0F, 0.5F, 1.0F);
    }

    /**
     * The corners are the camera-relative centre plus or minus half the width along the tangent
     * and half the height along the bitangent. The two corners on the negative bitangent side take
     * v1, and the two on the positive side take v0.
     */
    private static void addTexturedQuad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 cameraPos,
        Vec3 center,
        Basis basis,
        double width,
        double height,
        float r,
        float g,
        float b,
        float a,
        float u0,
        float v0,
        float u1,
        float v1
    ) {
        Vec3 c = center.subtract(cameraPos);
        Vec3 tx = basis.tangent.scale(width * 0.5);
        Vec3 by = basis.bitangent.scale(height * 0.5);

        vertex(buffer, matrix, c.subtract(tx).subtract(by), r, g, b, a, u0, v1);
        vertex(buffer, matrix, c.add(tx).subtract(by), r, g, b, a, u1, v1);
        vertex(buffer, matrix, c.add(tx).add(by), r, g, b, a, u1, v0);
        vertex(buffer, matrix, c.subtract(tx).add(by), r, g, b, a, u0, v0);
    }

    /**
     * An overload without UV coordinates that writes UV (0, 0).
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float r, float g, float b, float a) {
        vertex(buffer, matrix, position, r, g, b, a, 0.0F, 0.0F);
    }

    /**
     * Writes one POSITION_TEX_COLOR vertex, transformed by the pose matrix.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float r, float g, float b, float a, float u, float v) {
        buffer
            .addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
            .setColor(r, g, b, a)
            .setUv(u, v);
    }

    /**
     * Multiplies the config intensity and density by armorReduction and by the packet modifiers.
     * Example: with values of 1 and 12 damage, the damage factor is 2.0; an indoor hit makes it
     * 2.28, and a high-caliber hit about 3.08. A damage of 1 is clamped up to 0.45. Damage of 0 or
     * less skips the damage factor.
     */
    private static double bloodAmountScale(ClientLevel level, Vec3 impact, BloodHitFxPacket packet) {
        double scale = BallisticBlockConfig.BLOOD_MIST_INTENSITY.get()
            * BallisticBlockConfig.BLOOD_DENSITY.get()
            * packet.armorReduction();
        if (packet.damageAmount() > 0.0F) {
            scale *= Mth.clamp(packet.damageAmount() / 6.0, 0.45, 2.35);
        }
        if (isIndoor(level, impact)) {
            scale *= 1.14;
        }
        if (packet.highCaliber()) {
            scale *= 1.35;
        }
        if (packet.shotgun()) {
            scale *= 1.45;
        }
        if (packet.helmetHit()) {
            scale *= 0.82;
        }
        if (packet.armored() && !packet.armorPiercing()) {
            scale *= 0.72;
        }
        return Math.max(0.0, scale);
    }

    // Hands out as many particles as the per-second budget still allows
    private static int reserveParticles(int requested) {
        // Example: if 170 particles were already used this second, a request for 28 gets 10, and
        // later requests get 0 until the wall-clock second changes.
        if (requested <= 0) return 0;
        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != particleLimiterSecond) {
            particleLimiterSecond = currentSecond;
            particlesThisSecond = 0;
        }
        int available = Math.max(0, MAX_MIST_PARTICLES_PER_SECOND - particlesThisSecond);
        int reserved = Math.min(requested, available);
        particlesThisSecond += reserved;
        return reserved;
    }

    /**
     * A position in an unloaded chunk counts as outdoors.
     */
    private static boolean isIndoor(ClientLevel level, Vec3 position) {
        BlockPos pos = BlockPos.containing(position);
        return level.hasChunkAt(pos) && !level.canSeeSky(pos);
    }

    /**
     * Each axis is uniform from -amount/2 to amount/2, so the spread is a cube of side amount.
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3(
            (random.nextDouble() - 0.5) * amount,
            (random.nextDouble() - 0.5) * amount,
            (random.nextDouble() - 0.5) * amount
        );
    }

    /**
     * The offset lies in the plane of the surface, so a jittered decal stays on the face.
     */
    private static Vec3 randomSurfaceOffset(RandomSource random, Basis basis, double amount) {
        return basis.tangent.scale((random.nextDouble() - 0.5) * amount)
            .add(basis.bitangent.scale((random.nextDouble() - 0.5) * amount));
    }

    /**
     * The decal sits SURFACE_OFFSET in front of the face, so stepping 0.03 back along the normal
     * lands about 0.0265 inside the block that was hit.
     */
    private static BlockPos backingBlockPos(Vec3 position, Vec3 normal) {
        return BlockPos.containing(position.subtract(normal.scale(0.03)));
    }

    /**
     * An immutable record of one stored decal. rotation is in radians, and droplets is the number
     * of satellite splashes drawn around it.
     */
    private record BloodDecal(
        Vec3 position,
        BlockPos backingPos,
        Vec3 normal,
        double size,
        float rotation,
        long createdMillis,
        int droplets,
        boolean highCaliber,
        boolean shotgun
    ) {}

    /**
     * A mutable simulated droplet. tickDroplets updates position, velocity and age in place, while
     * the remaining fields are fixed when it is created.
     */
    private static final class BloodDroplet {
        private Vec3 position;
        private Vec3 velocity;
        private final double size;
        private int ageTicks;
        private final int lifetimeTicks;
        private final boolean highCaliber;
        private final boolean shotgun;

        private BloodDroplet(
            Vec3 position,
            Vec3 velocity,
            double size,
            int ageTicks,
            int lifetimeTicks,
            boolean highCaliber,
            boolean shotgun
        ) {
            this.position = position;
            this.velocity = velocity;
            this.size = size;
            this.ageTicks = ageTicks;
            this.lifetimeTicks = lifetimeTicks;
            this.highCaliber = highCaliber;
            this.shotgun = shotgun;
        }
    }

    /**
     * Two unit vectors spanning the plane perpendicular to a normal. fromNormal uses the X axis as
     * its helper when the normal is close to vertical, so the cross product is never taken between
     * parallel vectors.
     */
    private record Basis(Vec3 tangent, Vec3 bitangent) {
        static Basis fromNormal(Vec3 normal) {
            Vec3 up = Math.abs(normal.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            Vec3 tangent = up.cross(normal).normalize();
            Vec3 bitangent = normal.cross(tangent).normalize();
            return new Basis(tangent, bitangent);
        }

        /**
         * Rotates both axes within their plane by angle radians while keeping them perpendicular.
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
