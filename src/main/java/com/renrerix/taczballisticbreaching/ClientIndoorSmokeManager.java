/*
 * Simulates lingering gunfire and explosion smoke on the client as a grid of 4-block cubic cells.
 * Weapon and explosion calls score how enclosed a spot is, turn that into a density amount and add
 * it to a cell, and each addition also spawns a burst of particles. tick() must run regularly: it
 * decays every cell, drops faint or distant ones, spreads dense indoor cells sideways on a
 * staggered schedule and spawns ambient particles. render() draws translucent haze per cell,
 * tinted by light recorded by illuminate(). All state is static and shared; clear() resets it, and
 * a per-second budget caps every particle spawn.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class ClientIndoorSmokeManager {
    /**
     * Edge length of each cell in blocks, and also the distance from a cell center at which spread
     * targets are sampled.
     */
    private static final int CELL_SIZE = 4;
    /**
     * Cap on live cells; once it is exceeded, trimCells evicts cells in the order they were
     * created.
     */
    private static final int MAX_CELLS = 96;
    /**
     * Compared against squared distances so no square root is needed; the value is 72 blocks
     * squared.
     */
    private static final double MAX_VISIBLE_DISTANCE_SQR = 72.0 * 72.0;
    /**
     * Burst and ambient spawns share this one budget through reserveParticleBudget.
     */
    private static final int MAX_SMOKE_PARTICLES_PER_SECOND = 95;
    /**
     * A cell spreads when the game time modulo 18 equals its random offset in 0..17, so each cell
     * spreads once every 18 ticks and cells do not all spread on the same tick.
     */
    private static final long SPREAD_INTERVAL_TICKS = 18L;

    /**
     * Keyed by BlockPos.asLong of the cell's grid origin, so smoke added at nearby positions
     * merges into the same cell.
     */
    private static final Map<Long, SmokeCell> CELLS = new HashMap<>();
    /**
     * Cell keys in creation order; every put into CELLS adds a key here and every removal from
     * CELLS removes it here, keeping both in step.
     */
    private static final ArrayDeque<Long> CELL_ORDER = new ArrayDeque<>();
    /**
     * -1 never equals a real epoch second, so the first reservation always resets the counter.
     */
    private static long particleLimiterSecond = -1L;
    private static int particlesThisSecond;

    private ClientIndoorSmokeManager() {
    }

    /**
     * Example for a rifle with visibleSmokeCount 10 and heat multiplier 1: 10 * 0.012 * 1.0 =
     * 0.12; automatic with buildup enabled gives 0.162; indoors at enclosure 0.6 with a config
     * multiplier of 1 gives 0.162 * 1.25 = 0.2025; dry air then gives about 0.219.
     */
    public static void addWeaponSmoke(MuzzleSmokePacket packet, Vec3 muzzle, Vec3 forward, int visibleSmokeCount, double heatSmokeMultiplier) {
        if (!BallisticBlockConfig.ENABLE_INDOOR_SMOKE.get() || visibleSmokeCount <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null || player.distanceToSqr(muzzle) > MAX_VISIBLE_DISTANCE_SQR) {
            return;
        }

        double enclosure = enclosureScore(level, BlockPos.containing(muzzle));
        // The 0.38 threshold is the same one collectSpreadRequests uses to mark spread targets as
        // indoor.
        boolean indoor = enclosure >= 0.38;
        var kind = MuzzleSmokeNetwork.WeaponKind.byId(packet.weaponKind());
        // The switch expression must name every weapon kind, and each kind scales the base amount
        // of 0.012 per visible smoke.
        double density = visibleSmokeCount * 0.012 * switch (kind) {
            case PISTOL -> 0.55;
            case RIFLE -> 1.0;
            case SNIPER, SHOTGUN -> 1.65;
        };
        density *= heatSmokeMultiplier;
        if (packet.automatic() && BallisticBlockConfig.DYNAMIC_SMOKE_BUILDUP.get()) {
            density *= 1.35;
        }
        if (packet.highCaliber()) {
            density *= 1.25;
        }
        if (packet.suppressed()) {
            density *= 0.45;
        }
        // Outdoor smoke is cut to 22 percent, while indoor smoke is scaled by the config value
        // times 0.65 to 1.65, depending on enclosure.
        density *= indoor
                ? BallisticBlockConfig.INDOOR_SMOKE_MULTIPLIER.get() * (0.65 + enclosure)
                : 0.22;
        // Rain is checked one block above the muzzle; dry air adds 8 percent indoors and leaves
        // outdoor smoke unchanged.
        if (!level.isRainingAt(BlockPos.containing(muzzle.add(0.0, 1.0, 0.0)))) {
            density *= indoor ? 1.08 : 1.0;
        }
        // The smoke is placed 0.35 blocks along the forward vector, so it can land in the next
        // cell over.
        addDensity(level, muzzle.add(forward.scale(0.35)), density, indoor, enclosure);
    }

    public static void addExplosionSmoke(Vec3 position) {
        if (!BallisticBlockConfig.ENABLE_INDOOR_SMOKE.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null || player.distanceToSqr(position) > MAX_VISIBLE_DISTANCE_SQR) {
            return;
        }

        double enclosure = enclosureScore(level, BlockPos.containing(position));
        // Explosions use a lower indoor threshold of 0.35; indoors they deposit 0.55 times the
        // config multiplier, and outdoors a fixed 0.18.
        addDensity(
                level,
                position,
                enclosure >= 0.35 ? 0.55 * BallisticBlockConfig.INDOOR_SMOKE_MULTIPLIER.get() : 0.18,
                enclosure >= 0.35,
                enclosure
        );
    }

    /**
     * Cells within 8 blocks get a boost that falls linearly to zero at 8 blocks, so intensity 1 at
     * 4 blocks gives 0.5. The largest boost is kept, but the latest call overwrites the color.
     * tick() then multiplies the boost by 0.78 each tick.
     */
    public static void illuminate(Vec3 position, double intensity, float red, float green, float blue) {
        if (!BallisticBlockConfig.ENABLE_INDOOR_SMOKE.get()
                || !BallisticBlockConfig.ENABLE_FLASHLIGHT_SMOKE_INTERACTION.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        for (SmokeCell cell : CELLS.values()) {
            if (cell.center.distanceToSqr(position) > 8.0 * 8.0) {
                continue;
            }

            double distanceScale = 1.0 - Mth.clamp(cell.center.distanceTo(position) / 8.0, 0.0, 1.0);
            cell.lightBoost = Math.max(cell.lightBoost, (float) (intensity * distanceScale));
            cell.lightRed = red;
            cell.lightGreen = green;
            cell.lightBlue = blue;
            cell.lastLightMillis = now;
        }
    }

    public static void tick() {
        if (!BallisticBlockConfig.ENABLE_INDOOR_SMOKE.get() || CELLS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            clear();
            return;
        }

        long gameTime = level.getGameTime();
        // Spreads are collected during the loop and applied afterward, because addDensity can
        // insert cells and trimCells can remove them, which would invalidate the live iterator.
        List<SpreadRequest> spreadRequests = new ArrayList<>();
        Iterator<Map.Entry<Long, SmokeCell>> iterator = CELLS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, SmokeCell> entry = iterator.next();
            SmokeCell cell = entry.getValue();
            double dissipation = cell.indoor
                    ? BallisticBlockConfig.SMOKE_DISSIPATION_SPEED_INDOOR.get()
                    : BallisticBlockConfig.SMOKE_DISSIPATION_SPEED_OUTDOOR.get();
            if (level.isRainingAt(BlockPos.containing(cell.center))) {
                dissipation *= 1.8;
            }

            double openness = 1.0 - cell.enclosure;
            // Open cells fade faster; indoor speed 1 at enclosure 0.6 gives openness 0.4 and a
            // loss of 0.0026 + 0.00192 = 0.00452 per tick.
            cell.density -= (0.0026 + openness * 0.0048) * dissipation;
            cell.lightBoost *= 0.78f;
            // Cells are kept a little beyond the visible range before being dropped
            if (cell.density <= 0.01 || player.distanceToSqr(cell.center) > 8553.6) {
                // The entry is removed through the iterator so the loop stays valid, and its key
                // is removed from CELL_ORDER to keep both collections in step.
                iterator.remove();
                CELL_ORDER.remove(entry.getKey());
                continue;
            }

            if (gameTime % SPREAD_INTERVAL_TICKS == cell.spreadOffset) {
                collectSpreadRequests(level, cell, spreadRequests);
            }
            spawnAmbientSmoke(level, player, cell);
        }

        for (SpreadRequest request : spreadRequests) {
            addDensity(level, request.position, request.amount, request.indoor, request.enclosure);
            // Each accepted spread costs the source 0.8 percent of its density, and there are up
            // to four spreads per spread tick.
            request.source.density *= 0.992;
        }
    }

    /**
     * Every cell is batched into one quad buffer and drawn with a single call; the begin and end
     * translucent-state calls must stay paired around the draw.
     */
    public static void render(PoseStack poseStack, Camera camera) {
        if (!BallisticBlockConfig.ENABLE_INDOOR_SMOKE.get() || CELLS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        Vec3 cameraPos = camera.getPosition();
        ClientEffectRenderSafety.beginDepthTestedTranslucent();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (SmokeCell cell : CELLS.values()) {
            if (cell.center.distanceToSqr(cameraPos) > MAX_VISIBLE_DISTANCE_SQR
                    || !ClientEffectRenderSafety.canRenderAt(cameraPos, cell.center)) {
                continue;
            }

            renderHaze(buffer, matrix, cameraPos, cell);
        }

        // The null check skips drawing when build yields no mesh, for example when every cell was
        // culled.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
        ClientEffectRenderSafety.endDepthTestedTranslucent();
    }

    public static void clear() {
        CELLS.clear();
        CELL_ORDER.clear();
        // Resetting to -1 makes the next reservation start a fresh second with the full budget.
        particleLimiterSecond = -1L;
        particlesThisSecond = 0;
    }

    /**
     * The first deposit into a cell fixes its center and random spread offset; later deposits can
     * only switch indoor on and raise enclosure. Density is clamped to between 0 and the
     * configured maximum.
     */
    private static void addDensity(ClientLevel level, Vec3 position, double amount, boolean indoor, double enclosure) {
        // Zero or negative amounts neither create a cell nor spawn particles.
        if (amount <= 0.0) {
            return;
        }

        BlockPos origin = cellOrigin(position);
        long key = origin.asLong();
        SmokeCell cell = CELLS.get(key);
        if (cell == null) {
            cell = new SmokeCell(centerOf(origin), indoor, enclosure, level.random.nextInt((int) SPREAD_INTERVAL_TICKS));
            CELLS.put(key, cell);
            CELL_ORDER.addLast(key);
        }

        cell.indoor = cell.indoor || indoor;
        cell.enclosure = Math.max(cell.enclosure, enclosure);
        double maxDensity = BallisticBlockConfig.MAX_INDOOR_SMOKE_DENSITY.get();
        cell.density = Mth.clamp(cell.density + amount, 0.0, maxDensity);
        trimCells();
        spawnBurst(level, cell, amount);
    }

    private static void spawnBurst(ClientLevel level, SmokeCell cell, double amount) {
        // Amount 0.5 gives ceil(2 + 2.5) = 5 particles before the graphics reduction and the
        // budget cut.
        int count = reduceForGraphics(Minecraft.getInstance(), (int) Math.ceil(2.0 + amount * 5.0));
        count = Math.min(count, reserveParticleBudget(count));
        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            spawnSmokeParticle(level, random, cell, true);
        }
    }

    private static void spawnAmbientSmoke(ClientLevel level, Player player, SmokeCell cell) {
        if (player.distanceToSqr(cell.center) > MAX_VISIBLE_DISTANCE_SQR) {
            return;
        }

        RandomSource random = level.random;
        // An indoor cell at density 1.0 spawns with chance 0.36 per tick, and the chance is capped
        // at 0.72; densities above 0.68 add a second particle.
        double chance = Mth.clamp(cell.density * (cell.indoor ? 0.36 : 0.12), 0.0, 0.72);
        if (random.nextDouble() > chance) {
            return;
        }

        int count = reduceForGraphics(Minecraft.getInstance(), 1 + (cell.density > 0.68 ? 1 : 0));
        count = Math.min(count, reserveParticleBudget(count));
        for (int i = 0; i < count; i++) {
            spawnSmokeParticle(level, random, cell, false);
        }
    }

    private static void spawnSmokeParticle(ClientLevel level, RandomSource random, SmokeCell cell, boolean fresh) {
        // Burst particles scatter within ±0.6 blocks of the center and ambient ones within ±1.2;
        // both are lifted by -0.25 to 0.95 blocks.
        Vec3 position = cell.center
                .add(randomSpread(random, fresh ? 1.2 : 2.4))
                .add(0.0, random.nextDouble() * 1.2 - 0.25, 0.0);
        // Horizontal drift sways with game time, shifted by the cell's offset so neighboring cells
        // are out of phase; upward drift ranges from 0.003 to 0.011.
        Vec3 drift = new Vec3(
                Math.sin((level.getGameTime() + cell.spreadOffset) * 0.05) * 0.006,
                0.003 + random.nextDouble() * 0.008,
                Math.cos((level.getGameTime() + cell.spreadOffset) * 0.047) * 0.006
        ).add(randomSpread(random, 0.006));

        Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                position.x,
                position.y,
                position.z,
                drift.x,
                drift.y,
                drift.z
        );
        // Tint, scale and lifetime are applied only when the engine returned a particle.
        if (particle != null) {
            float grey = 0.56f + random.nextFloat() * 0.18f;
            particle.setColor(grey, grey, grey);
            particle.scale((float) (0.7 + cell.density * 0.82 + random.nextDouble() * 0.35));
            // A fresh indoor particle at density 0.5 lives 28 * 1.7 * 1.3 = 61.88, rounded to 62
            // ticks, and every lifetime is clamped to 8..140.
            int lifetime = (int) Math.round((fresh ? 28 : 44) * (cell.indoor ? 1.7 : 0.55) * (0.8 + cell.density));
            particle.setLifetime(Mth.clamp(lifetime, 8, 140));
        }
    }

    /**
     * Only indoor cells at density 0.18 or more spread, to the four horizontal neighbors CELL_SIZE
     * blocks away. Neighbors scoring under 0.28 are skipped, and each accepted one receives 3.5
     * percent of the source density.
     */
    private static void collectSpreadRequests(ClientLevel level, SmokeCell cell, List<SpreadRequest> requests) {
        if (!cell.indoor || cell.density < 0.18) {
            return;
        }

        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (Direction direction : directions) {
            BlockPos target = BlockPos.containing(cell.center).relative(direction, CELL_SIZE);
            double enclosure = enclosureScore(level, target);
            if (enclosure < 0.28) {
                continue;
            }
            requests.add(new SpreadRequest(
                    cell,
                    Vec3.atCenterOf(target),
                    cell.density * 0.035,
                    enclosure >= 0.38,
                    enclosure
            ));
        }
    }

    private static void renderHaze(BufferBuilder buffer, Matrix4f matrix, Vec3 cameraPos, SmokeCell cell) {
        // Density is normalized to the configured maximum, with the divisor floored at 0.1 so that
        // a zero or tiny maximum cannot blow up the ratio.
        float density = (float) Mth.clamp(cell.density / Math.max(0.1, BallisticBlockConfig.MAX_INDOOR_SMOKE_DENSITY.get()), 0.0, 1.0);
        if (density <= 0.035f) {
            return;
        }

        float light = Mth.clamp(cell.lightBoost, 0.0f, 1.6f);
        // Full density with no light gives alpha 0.025 + 0.075 = 0.1; light can raise it, up to
        // 0.18.
        float alpha = Mth.clamp(0.025f + density * 0.075f + light * 0.045f, 0.0f, 0.18f);
        if (isReducedGraphics(Minecraft.getInstance())) {
            alpha *= 0.55f;
        }
        if (ClientGasMaskHandler.hasSmokeProtection()) {
            alpha *= 0.35f;
        }
        // The base is a near-neutral grey, and light pushes each channel toward the cell's stored
        // tint.
        float red = Mth.clamp(0.58f + light * cell.lightRed * 0.18f, 0.0f, 1.0f);
        float green = Mth.clamp(0.59f + light * cell.lightGreen * 0.16f, 0.0f, 1.0f);
        float blue = Mth.clamp(0.60f + light * cell.lightBlue * 0.14f, 0.0f, 1.0f);
        Vec3 center = cell.center.subtract(cameraPos);
        // The radius grows from 2 blocks at low density to 4.6 at full density.
        float radius = (float) (2.0 + density * 2.6);

        // Two crossed vertical quads, in the XY and ZY planes, keep the haze visible from any
        // horizontal angle; the second is smaller and fainter.
        addQuad(buffer, matrix, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), radius, red, green, blue, alpha);
        addQuad(buffer, matrix, center, new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0), radius * 0.85f, red, green, blue, alpha * 0.72f);
    }

    /**
     * Only the third vertex, set 18 percent of the way toward the upper tangent corner, carries
     * alpha; the other three are fully transparent, so the color fades outward from that point.
     */
    private static void addQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 tangent, Vec3 bitangent,
                                float radius, float red, float green, float blue, float alpha) {
        Vec3 tx = tangent.scale(radius);
        Vec3 by = bitangent.scale(radius);
        vertex(buffer, matrix, center.subtract(tx).subtract(by), red, green, blue, 0.0f);
        vertex(buffer, matrix, center.add(tx).subtract(by), red, green, blue, 0.0f);
        vertex(buffer, matrix, center.add(tx.scale(0.18)).add(by.scale(0.18)), red, green, blue, alpha);
        vertex(buffer, matrix, center.subtract(tx).add(by), red, green, blue, 0.0f);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, float red, float green, float blue, float alpha) {
        buffer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha);
    }

    /**
     * Floor division rounds negative coordinates down, so x = -1 maps to floor(-0.25) * 4 = -4 and
     * not 0.
     */
    private static BlockPos cellOrigin(Vec3 position) {
        int x = Mth.floor(position.x / CELL_SIZE) * CELL_SIZE;
        int y = Mth.floor(position.y / CELL_SIZE) * CELL_SIZE;
        int z = Mth.floor(position.z / CELL_SIZE) * CELL_SIZE;
        return new BlockPos(x, y, z);
    }

    private static Vec3 centerOf(BlockPos origin) {
        return new Vec3(origin.getX() + CELL_SIZE / 2.0, origin.getY() + CELL_SIZE / 2.0, origin.getZ() + CELL_SIZE / 2.0);
    }

    /**
     * Scans each of the six directions up to five blocks, stopping at the first solid block, and
     * scores blocked directions out of 6. It adds 0.22 without a sky view and 0.12 when brightness
     * is under 12, then clamps to 1. Four walls in a bright spot under open sky give about 0.667.
     */
    private static double enclosureScore(ClientLevel level, BlockPos pos) {
        int blocked = 0;
        int samples = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            for (int distance = 1; distance <= 5; distance++) {
                mutable.set(pos).move(direction, distance);
                samples++;
                BlockState state = level.getBlockState(mutable);
                if (!state.isAir() && state.isSolidRender(level, mutable)) {
                    blocked++;
                    break;
                }
            }
        }

        double blockedScore = samples == 0 ? 0.0 : blocked / 6.0;
        if (!level.canSeeSky(pos)) {
            blockedScore += 0.22;
        }
        if (level.getMaxLocalRawBrightness(pos) < 12) {
            blockedScore += 0.12;
        }
        return Mth.clamp(blockedScore, 0.0, 1.0);
    }

    /**
     * The count resets whenever the wall-clock second changes, and the call grants the smaller of
     * the request and what is left: with 93 used, a request for 5 gets 2.
     */
    private static int reserveParticleBudget(int requested) {
        if (requested <= 0) {
            return 0;
        }

        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != particleLimiterSecond) {
            particleLimiterSecond = currentSecond;
            particlesThisSecond = 0;
        }
        int available = Math.max(0, MAX_SMOKE_PARTICLES_PER_SECOND - particlesThisSecond);
        int reserved = Math.min(requested, available);
        particlesThisSecond += reserved;
        return reserved;
    }

    /**
     * Matches the option values as lowercase text: minimal keeps a third, decreased particles or
     * fast graphics keep half, never below 1. Amounts of 1 or less pass through unchanged.
     */
    private static int reduceForGraphics(Minecraft minecraft, int amount) {
        if (amount <= 1) {
            return amount;
        }
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String graphics = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        if (particles.contains("minimal")) {
            return Math.max(1, amount / 3);
        }
        if (particles.contains("decreased") || graphics.contains("fast")) {
            return Math.max(1, amount / 2);
        }
        return amount;
    }

    private static boolean isReducedGraphics(Minecraft minecraft) {
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String graphics = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        return particles.contains("minimal") || particles.contains("decreased") || graphics.contains("fast");
    }

    /**
     * Evicts the oldest-created keys until the cap holds; the empty check stops the loop if the
     * order queue runs out first.
     */
    private static void trimCells() {
        while (CELLS.size() > MAX_CELLS && !CELL_ORDER.isEmpty()) {
            Long oldest = CELL_ORDER.removeFirst();
            CELLS.remove(oldest);
        }
    }

    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount
        );
    }

    /**
     * Mutable state for one cell; the center is fixed at creation, and the light color fields hold
     * a default tint until illuminate writes one.
     */
    private static final class SmokeCell {
        private final Vec3 center;
        private boolean indoor;
        private double enclosure;
        private double density;
        private final int spreadOffset;
        private float lightBoost;
        private float lightRed = 1.0f;
        private float lightGreen = 0.62f;
        private float lightBlue = 0.18f;
        private long lastLightMillis;

        private SmokeCell(Vec3 center, boolean indoor, double enclosure, int spreadOffset) {
            this.center = center;
            this.indoor = indoor;
            this.enclosure = enclosure;
            this.spreadOffset = spreadOffset;
        }
    }

    /**
     * A pending neighbor deposit; it keeps the source cell so that cell's density can be reduced
     * once the deposit is applied.
     */
    private record SpreadRequest(SmokeCell source, Vec3 position, double amount, boolean indoor, double enclosure) {
    }
}
