/*
 * Simulates a spent casing that falls, bounces and comes to rest, using its CasingType for gravity
 * and bounce. The long constructor sets the position, velocity, spin rates and a random yaw and
 * roll. Each tick applies gravity, moves, bounces on each axis that hit something, slows on the
 * ground and settles below a speed threshold. The server discards the casing after its configured
 * lifetime. Spawn data gives the client its type, ammo id, spins and roll, while the save hooks
 * and synched data hold nothing.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * A spent casing ejected from a gun; it falls, bounces and settles with its casing type's physics,
 * and carries the ammo id so the client can draw the matching shell.
 */
public class ShellCasingEntity extends Entity implements IEntityWithComplexSpawn {
    /**
     * Squared speed below which a grounded casing settles: 1.0E-4 is a speed of 0.01 blocks per
     * tick.
     */
    private static final double REST_SPEED_SQR = 1.0E-4;

    /**
     * Defaults stay in place when the casing is built from the entity type alone, until
     * readSpawnData replaces them.
     */
    private CasingType casingType = CasingType.RIFLE;
    private ResourceLocation ammoId = ResourceLocation.fromNamespaceAndPath("tacz", "unknown");
    private float spinX;
    private float spinY;
    private float spinZ;
    /**
     * Third rotation axis beyond the entity's X and Y rotation; rollO holds the previous tick's
     * value for interpolation.
     */
    private float roll;
    private float rollO;
    /**
     * Set only in tick and never cleared there; once true it stops movement and spin.
     */
    private boolean settled;

    /**
     * Leaves type, ammo, spins and roll at their defaults.
     */
    public ShellCasingEntity(EntityType<? extends ShellCasingEntity> type, Level level) {
        super(type, level);
    }

    public ShellCasingEntity(Level level, CasingType casingType, ResourceLocation ammoId, Vec3 position, Vec3 velocity, float spinX, float spinY, float spinZ) {
        this(ModEntities.SHELL_CASING.get(), level);
        this.casingType = casingType;
        this.ammoId = ammoId;
        setPos(position.x, position.y, position.z);
        setDeltaMovement(velocity);
        this.spinX = spinX;
        this.spinY = spinY;
        this.spinZ = spinZ;
        // Random yaw and roll make casings land in different poses; rollO starts equal to roll, so
        // the first frame does not interpolate from zero.
        this.setYRot(random.nextFloat() * 360.0F);
        this.roll = random.nextFloat() * 360.0F;
        this.rollO = roll;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Lifetime is decided on the server only; a settled casing stays when persistence is on.
        if (!level().isClientSide && tickCount > BallisticBlockConfig.CASING_LIFETIME.get()
                && !(settled && BallisticBlockConfig.PERSISTENT_SETTLED_CASINGS.get())) {
            discard();
            return;
        }

        // Previous rotations are saved before any change, including on settled ticks, so
        // interpolation between them holds still once nothing moves.
        xRotO = getXRot();
        yRotO = getYRot();
        rollO = roll;
        if (settled) {
            return;
        }

        Vec3 velocity = getDeltaMovement();
        // Gravity adds nothing on the ground, which keeps a resting casing from being pushed into
        // the floor.
        if (!onGround()) {
            velocity = velocity.add(0.0D, -casingType.gravity(), 0.0D);
        }
        move(MoverType.SELF, velocity);

        if (horizontalCollision || verticalCollision) {
            // move() zeroes the motion of each horizontal axis a block stopped, so a wall reverses
            // only its own axis.
            Vec3 moved = getDeltaMovement();
            // Uses the pre-move velocity: moving at 0.2 on x into a wall with a bounce of 0.5
            // gives -0.1.
            double x = horizontalCollision && moved.x == 0.0D ? -velocity.x * casingType.bounce() : velocity.x;
            // A vertical hit flips y, so falling at -0.3 with a bounce of 0.4 leaves 0.12 upward.
            double y = verticalCollision ? -velocity.y * casingType.bounce() : velocity.y;
            double z = horizontalCollision && moved.z == 0.0D ? -velocity.z * casingType.bounce() : velocity.z;
            velocity = new Vec3(x, y, z);
        } else {
            // 2% air drag, applied only on ticks with no collision.
            velocity = velocity.scale(0.98D);
        }

        if (onGround()) {
            // Ground friction slows x and z to 70% per tick and leaves y alone. The rest check
            // uses the full vector, so a casing still bouncing does not settle.
            velocity = velocity.multiply(0.7D, 1.0D, 0.7D);
            if (velocity.lengthSqr() < REST_SPEED_SQR) {
                velocity = Vec3.ZERO;
                settled = true;
            }
        }

        setDeltaMovement(velocity);
        // Spin only while moving, so a settled casing keeps its last pose.
        if (!settled) {
            setXRot(Mth.wrapDegrees(getXRot() + spinX));
            setYRot(Mth.wrapDegrees(getYRot() + spinY));
            roll = Mth.wrapDegrees(roll + spinZ);
        }
    }

    /**
     * Interpolates with partialTick from 0 to 1: with rollO 10, roll 30 and partialTick 0.5 the
     * result is 20.
     */
    public float getRenderRoll(float partialTick) {
        return Mth.lerp(partialTick, rollO, roll);
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public CasingType getCasingType() {
        return casingType;
    }

    /**
     * Builds a new stack on each call from the casing type's fallback item.
     */
    public ItemStack getRenderStack() {
        return new ItemStack(casingType.fallbackItem());
    }

    /**
     * Nothing is written to or read from save data, so type, ammo id and the settled state are not
     * stored.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        // Field order must match readSpawnData exactly: type id as a varint, ammo id, the three
        // spins, then roll.
        buffer.writeVarInt(casingType.id());
        buffer.writeResourceLocation(ammoId);
        buffer.writeFloat(spinX);
        buffer.writeFloat(spinY);
        buffer.writeFloat(spinZ);
        buffer.writeFloat(roll);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        casingType = CasingType.byId(buffer.readVarInt());
        ammoId = buffer.readResourceLocation();
        spinX = buffer.readFloat();
        spinY = buffer.readFloat();
        spinZ = buffer.readFloat();
        roll = buffer.readFloat();
        // Starts rollO equal to roll, so the client's first frame does not interpolate from the
        // default.
        rollO = roll;
    }
}
