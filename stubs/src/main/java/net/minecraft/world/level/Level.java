// Stand-in for the game: a level (dimension) holding blocks per position and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;
    private static final int MAX_LIGHT = 15;

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;

    /** Stand-in: sounds played here, in order. */
    public final List<PlayedSound> sounds = new ArrayList<>();
    /** Stand-in: particles added or sent here, in order. */
    public final List<AddedParticle> particles = new ArrayList<>();
    /** Stand-in: blocks destroyed through destroyBlock (and explosions), in order. */
    public final List<DestroyedBlock> destroyedBlocks = new ArrayList<>();
    /** Stand-in: the crack overlays shown now, by breaker id. */
    public final Map<Integer, BreakProgress> breakProgress = new LinkedHashMap<>();
    /** Stand-in: explosions set off here, in order. */
    public final List<Explosion> explosions = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final Contents contents;
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
        this.contents = new Contents();
    }

    /** A level that shares the blocks and entities of {@code synced}, as if kept in sync with it. */
    protected Level(Level synced, boolean isClientSide) {
        this.isClientSide = isClientSide;
        this.dimension = synced.dimension;
        this.contents = synced.contents;
    }

    /** What a level keeps; a synced level shares it. */
    private static final class Contents {
        private final Map<BlockPos, BlockState> blocks = new HashMap<>();
        private final Set<BlockPos> lightSources = new HashSet<>();
        private final List<Entity> entities = new ArrayList<>();
        private int topY = MIN_BUILD_HEIGHT;
    }

    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean local) {
    }

    /**
     * A particle added (count 1, dx..dz its motion) or sent from the server (dx..dz the spread,
     * speed the motion).
     */
    public record AddedParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz, int count, double speed) {
    }

    public record DestroyedBlock(BlockPos pos, BlockState state, boolean drop, Entity breaker) {
    }

    public record BreakProgress(BlockPos pos, int stage) {
    }

    public enum ExplosionInteraction {
        TNT
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public int getMinBuildHeight() {
        return MIN_BUILD_HEIGHT;
    }

    private static boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_BUILD_HEIGHT || pos.getY() >= MAX_BUILD_HEIGHT;
    }

    /** Every chunk of a stand-in level is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, while the game gives void air there.
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = contents.blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Sets the state; false when it is outside the level or already there. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here, so no neighbour updates or client sync happen, as they do in
        // the game.
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            contents.blocks.remove(key);
        } else {
            contents.blocks.put(key, state);
            contents.topY = Math.max(contents.topY, key.getY());
        }
        if (state.getLightEmission() > 0) {
            contents.lightSources.add(key);
        } else {
            contents.lightSources.remove(key);
        }
        old.onRemove(this, key, state);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored here and the block always becomes air, while the game puts in the
        // block of the fluid already there and adds a flag when moving.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        return destroyBlock(pos, drop, breaker, 512);
    }

    /** Replaces the block with air and records it (there are no item entities to drop). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        // recursionLeft is ignored here, and no break sound or particles are recorded, unlike the
        // game's destroy level event.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        destroyedBlocks.add(new DestroyedBlock(pos.immutable(), state, drop, breaker));
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Shows crack stage 0..9 of the breaker's overlay at the position; any other stage removes it. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int stage) {
        if (stage < 0 || stage >= 10) {
            breakProgress.remove(breakerId);
        } else {
            breakProgress.put(breakerId, new BreakProgress(pos.immutable(), stage));
        }
    }

    /** Stand-in: the boxes of the blocks' collision shapes that overlap the area, in level coordinates. */
    public List<AABB> getBlockCollisions(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int minX = Mth.floor(area.minX);
        int minY = Math.max(Mth.floor(area.minY), MIN_BUILD_HEIGHT);
        int minZ = Mth.floor(area.minZ);
        int maxX = Mth.floor(area.maxX);
        int maxY = Math.min(Mth.floor(area.maxY), MAX_BUILD_HEIGHT - 1);
        int maxZ = Mth.floor(area.maxZ);
        long cells = (long) (maxX - minX + 1) * Math.max(0, maxY - minY + 1) * (maxZ - minZ + 1);
        if (cells > contents.blocks.size()) {
            for (Map.Entry<BlockPos, BlockState> entry : contents.blocks.entrySet()) {
                BlockPos pos = entry.getKey();
                if (pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ) {
                    addCollisions(boxes, area, pos, entry.getValue());
                }
            }
            return boxes;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    BlockState state = contents.blocks.get(cursor);
                    if (state != null) {
                        addCollisions(boxes, area, cursor, state);
                    }
                }
            }
        }
        return boxes;
    }

    private void addCollisions(List<AABB> boxes, AABB area, BlockPos pos, BlockState state) {
        for (AABB box : state.getCollisionShape(this, pos).toAabbs()) {
            AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            if (placed.intersects(area)) {
                boxes.add(placed);
            }
        }
    }

    /**
     * Walks the ray cell by cell through the blocks it crosses (in order) and returns the first
     * hit on a block's shape, or a miss at the ray's end.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dz);
        double nextX = firstCrossing(from.x, x, stepX, deltaX);
        double nextY = firstCrossing(from.y, y, stepY, deltaY);
        double nextZ = firstCrossing(from.z, z, stepZ, deltaZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (true) {
            cursor.set(x, y, z);
            BlockState state = getBlockState(cursor);
            if (!state.isAir()) {
                BlockPos pos = cursor.immutable();
                BlockHitResult hit = context.getBlockShape(state, this, pos).clip(from, to, pos);
                if (hit != null) {
                    return hit;
                }
            }
            if (nextX > 1.0D && nextY > 1.0D && nextZ > 1.0D) {
                break;
            }
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(dx, dy, dz), BlockPos.containing(to));
    }

    /** The fraction of the ray at which it first leaves the starting cell along one axis. */
    private static double firstCrossing(double start, int cell, int step, double delta) {
        if (step == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double distance = step > 0 ? cell + 1 - start : start - cell;
        return distance * delta;
    }

    // Sky, light and weather

    /** True when no opaque block stands anywhere above the position. */
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= contents.topY; y++) {
            BlockState state = contents.blocks.get(cursor.set(pos.getX(), y, pos.getZ()));
            if (state != null && state.isSolidRender(this, cursor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The brighter of sky light (15 under open sky, else 0; always day) and block light (each
     * light source's level minus its block distance, walls not counted).
     */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int light = canSeeSky(pos) ? MAX_LIGHT : 0;
        for (BlockPos source : contents.lightSources) {
            int distance = Math.abs(source.getX() - pos.getX()) + Math.abs(source.getY() - pos.getY()) + Math.abs(source.getZ() - pos.getZ());
            light = Math.max(light, getBlockState(source).getLightEmission() - distance);
        }
        return Mth.clamp(light, 0, MAX_LIGHT);
    }

    /** The stand-in host has no weather, so it rains nowhere. */
    public boolean isRainingAt(BlockPos pos) {
        return false;
    }

    // Sounds and particles (recorded only)

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch, false));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // This is recorded on either side and distanceDelay is ignored, while in the game only a
        // client level plays local sounds.
        sounds.add(new PlayedSound(null, x, y, z, sound, source, volume, pitch, true));
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // This is recorded on either side, while in the game only a client level shows added
        // particles.
        particles.add(new AddedParticle(options, x, y, z, xSpeed, ySpeed, zSpeed, 1, 0.0D));
    }

    // Entities

    /** The entities this level stores (and ticks). */
    protected List<Entity> storedEntities() {
        return contents.entities;
    }

    /** The entities this level's queries see. */
    protected List<Entity> visibleEntities() {
        return contents.entities;
    }

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        List<Entity> stored = storedEntities();
        if (!stored.contains(entity)) {
            stored.add(entity);
        }
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity entity : visibleEntities()) {
            if (entity.getId() == id && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : visibleEntities()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : visibleEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /**
     * One game tick: the clock, each stored entity's tick followed by its PlayerTickEvent (for
     * players) and EntityTickEvent, removal of removed entities, LevelTickEvent.Post.
     */
    protected void tickLevel() {
        // Only the Post tick events are posted here, while the game also posts the matching Pre
        // events.
        gameTime++;
        List<Entity> stored = storedEntities();
        for (Entity entity : List.copyOf(stored)) {
            if (entity.isRemoved()) {
                continue;
            }
            entity.tick();
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        stored.removeIf(Entity::isRemoved);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    // Explosions

    /**
     * Sets off an explosion: on the server, posts ExplosionEvent.Detonate (the game posts it on the
     * server level only), then destroys the blocks the blast overpowers and hurts and pushes the
     * entities within twice the radius, by distance and by how much of them the blast sees.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // fire and interaction are ignored here, and no ExplosionEvent.Start is posted, so no
        // listener can cancel the blast as in the game.
        Explosion explosion = new Explosion(x, y, z);
        explosions.add(explosion);
        if (isClientSide) {
            return explosion;
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion));
        Vec3 center = explosion.center();
        hurtEntities(source, center, radius);
        for (BlockPos pos : blocksToBlow(center, radius)) {
            destroyBlock(pos, true, source);
        }
        return explosion;
    }

    /**
     * A block breaks when the blast, losing 0.75 per block of distance, still has power left
     * after the block's own resistance ((resistance + 0.3) * 0.3); blocks in between do not shield.
     */
    private List<BlockPos> blocksToBlow(Vec3 center, float radius) {
        List<BlockPos> blown = new ArrayList<>();
        BlockPos origin = BlockPos.containing(center);
        int reach = (int) Math.ceil(radius / 0.75F) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = new BlockPos(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    double distance = Vec3.atCenterOf(pos).distanceTo(center);
                    double power = radius - 0.75D * distance - (state.getBlock().getExplosionResistance() + 0.3D) * 0.3D;
                    if (power > 0.0D) {
                        blown.add(pos);
                    }
                }
            }
        }
        return blown;
    }

    private void hurtEntities(Entity source, Vec3 center, float radius) {
        double reach = radius * 2.0D;
        AABB area = new AABB(center.x - reach - 1.0D, center.y - reach - 1.0D, center.z - reach - 1.0D,
                center.x + reach + 1.0D, center.y + reach + 1.0D, center.z + reach + 1.0D);
        for (Entity entity : getEntities(null, area, entity -> true)) {
            double distance = Math.sqrt(entity.distanceToSqr(center)) / reach;
            if (distance > 1.0D) {
                continue;
            }
            Vec3 push = new Vec3(entity.getX() - center.x, entity.getEyeY() - center.y, entity.getZ() - center.z);
            if (push.lengthSqr() == 0.0D) {
                continue;
            }
            double impact = (1.0D - distance) * seenFraction(center, entity.getBoundingBox());
            float damage = (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D);
            entity.hurt(damageSources.explosion(source, null), damage);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push.normalize().scale(impact)));
        }
    }

    /** The share of points on a 3x3x3 grid over the box that have a clear line to the point. */
    private double seenFraction(Vec3 point, AABB box) {
        int seen = 0;
        int total = 0;
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j <= 2; j++) {
                for (int k = 0; k <= 2; k++) {
                    Vec3 sample = new Vec3(box.minX + (box.maxX - box.minX) * i / 2.0D,
                            box.minY + (box.maxY - box.minY) * j / 2.0D,
                            box.minZ + (box.maxZ - box.minZ) * k / 2.0D);
                    if (clip(new ClipContext(sample, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).getType() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (double) seen / total;
    }
}
