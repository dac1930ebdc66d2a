// Stand-in for the game: a thing in a level with an id, a position, motion, rotations and a box.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final double COLLISION_EPSILON = 1.0E-7D;
    private static final double GROUND_PROBE = 1.0E-3D;

    private final EntityType<?> type;
    private final Level level;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float xRot;
    private float yRot;
    public float xRotO;
    public float yRotO;
    public int tickCount;
    public int invulnerableTime;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private RemovalReason removalReason;
    private CompoundTag persistentData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.bb = makeBoundingBox();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    /** The client gives its copy of an entity the id the server sent. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /**
     * Always the type's description here; the game's getName gives the custom name first when one
     * is set.
     */
    public Component getName() {
        return getType().getDescription();
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public void tick() {
        baseTick();
    }

    /**
     * Here this only saves the last rotations, counts down invulnerability and counts ticks; the
     * game's baseTick also handles fire, fluids and falling out of the world.
     */
    public void baseTick() {
        xRotO = xRot;
        yRotO = yRot;
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        tickCount++;
    }

    // Position, box and motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    /**
     * Moves on any level here; the game's teleportTo acts only when the level is a server level.
     */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * Fixed per entity type here; the game takes eye height, width and height from the current
     * pose's dimensions.
     */
    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    private AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    /**
     * Moves by the given motion, stopped by the level's block boxes axis by axis (y, then the larger
     * horizontal axis first), and sets the collision flags, onGround and the blocked motion parts.
     * Without vertical motion, onGround tells whether a block is right below.
     */
    public void move(MoverType type, Vec3 motion) {
        // The mover type is ignored here, and there is no step-up, entity collision, fall handling
        // or block effect; the game's move does all of these.
        AABB box = getBoundingBox();
        AABB swept = new AABB(
                Math.min(box.minX, box.minX + motion.x), Math.min(box.minY - GROUND_PROBE, box.minY + motion.y), Math.min(box.minZ, box.minZ + motion.z),
                Math.max(box.maxX, box.maxX + motion.x), Math.max(box.maxY, box.maxY + motion.y), Math.max(box.maxZ, box.maxZ + motion.z));
        List<AABB> blocks = level.getBlockCollisions(swept);

        double dy = clipY(blocks, box, motion.y);
        box = offset(box, 0.0D, dy, 0.0D);
        double dx;
        double dz;
        if (Math.abs(motion.x) >= Math.abs(motion.z)) {
            dx = clipX(blocks, box, motion.x);
            box = offset(box, dx, 0.0D, 0.0D);
            dz = clipZ(blocks, box, motion.z);
            box = offset(box, 0.0D, 0.0D, dz);
        } else {
            dz = clipZ(blocks, box, motion.z);
            box = offset(box, 0.0D, 0.0D, dz);
            dx = clipX(blocks, box, motion.x);
            box = offset(box, dx, 0.0D, 0.0D);
        }

        boolean blockedX = Math.abs(dx - motion.x) > COLLISION_EPSILON;
        boolean blockedY = Math.abs(dy - motion.y) > COLLISION_EPSILON;
        boolean blockedZ = Math.abs(dz - motion.z) > COLLISION_EPSILON;
        horizontalCollision = blockedX || blockedZ;
        verticalCollision = blockedY;
        // The game sets onGround only from a blocked downward move, so with no vertical motion it
        // is false there; this stub probes below instead.
        if (motion.y == 0.0D) {
            onGround = clipY(blocks, box, -GROUND_PROBE) > -GROUND_PROBE;
        } else {
            onGround = blockedY && motion.y < 0.0D;
        }

        position = new Vec3((box.minX + box.maxX) / 2.0D, box.minY, (box.minZ + box.maxZ) / 2.0D);
        bb = box;
        if (blockedX || blockedY || blockedZ) {
            Vec3 current = getDeltaMovement();
            setDeltaMovement(new Vec3(blockedX ? 0.0D : current.x, blockedY ? 0.0D : current.y, blockedZ ? 0.0D : current.z));
        }
    }

    private static AABB offset(AABB box, double x, double y, double z) {
        return new AABB(box.minX + x, box.minY + y, box.minZ + z, box.maxX + x, box.maxY + y, box.maxZ + z);
    }

    private static boolean overlaps(double minA, double maxA, double minB, double maxB) {
        return maxA > minB + COLLISION_EPSILON && minA < maxB - COLLISION_EPSILON;
    }

    private static double clipX(List<AABB> blocks, AABB box, double dx) {
        for (AABB block : blocks) {
            if (!overlaps(box.minY, box.maxY, block.minY, block.maxY) || !overlaps(box.minZ, box.maxZ, block.minZ, block.maxZ)) {
                continue;
            }
            if (dx > 0.0D && block.minX >= box.maxX - COLLISION_EPSILON) {
                dx = Math.min(dx, block.minX - box.maxX);
            } else if (dx < 0.0D && block.maxX <= box.minX + COLLISION_EPSILON) {
                dx = Math.max(dx, block.maxX - box.minX);
            }
        }
        return dx;
    }

    private static double clipY(List<AABB> blocks, AABB box, double dy) {
        for (AABB block : blocks) {
            if (!overlaps(box.minX, box.maxX, block.minX, block.maxX) || !overlaps(box.minZ, box.maxZ, block.minZ, block.maxZ)) {
                continue;
            }
            if (dy > 0.0D && block.minY >= box.maxY - COLLISION_EPSILON) {
                dy = Math.min(dy, block.minY - box.maxY);
            } else if (dy < 0.0D && block.maxY <= box.minY + COLLISION_EPSILON) {
                dy = Math.max(dy, block.maxY - box.minY);
            }
        }
        return dy;
    }

    private static double clipZ(List<AABB> blocks, AABB box, double dz) {
        for (AABB block : blocks) {
            if (!overlaps(box.minX, box.maxX, block.minX, block.maxX) || !overlaps(box.minY, box.maxY, block.minY, block.maxY)) {
                continue;
            }
            if (dz > 0.0D && block.minZ >= box.maxZ - COLLISION_EPSILON) {
                dz = Math.min(dz, block.minZ - box.maxZ);
            } else if (dz < 0.0D && block.maxZ <= box.minZ + COLLISION_EPSILON) {
                dz = Math.max(dz, block.maxZ - box.minZ);
            }
        }
        return dz;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    // Rotations

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    /** The unit vector the entity faces: yaw turns from +z towards -x, pitch down is positive. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    // State flags

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /**
     * Only removal counts here; the game also honours the invulnerable flag and fire immunity.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved();
    }

    /** A plain entity only marks the hit; living and hanging entities do more. */
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        hurtMarked = true;
        return false;
    }

    public void playerTouch(Player player) {
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // Removal

    public void remove(RemovalReason reason) {
        // Only the first reason is kept here; the game's remove also tells the level to drop the
        // entity and dismounts it and its passengers.
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + getX() + ", " + getY() + ", " + getZ() + "]";
    }

    /**
     * Two of the game's removal reasons; the game also has unloading and dimension-change reasons.
     */
    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
