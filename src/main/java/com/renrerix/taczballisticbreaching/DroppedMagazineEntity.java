/*
 * A magazine dropped into the world as a physical entity that falls, bounces, tumbles and comes to
 * rest, then despawns after a configured time unless a player shift-uses it to take it back as an
 * item. Gun id, ammo id, ammo count and capacity live in synched entity data, so the client
 * renders the same magazine stack the server holds. Spin and roll are kept in plain fields
 * instead. They reach the client through the spawn packet and survive world reloads through NBT.
 * Impact sounds come from the server and landing dust from the client, both triggered from the
 * same collision check in tick.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

public class DroppedMagazineEntity extends Entity implements IEntityWithComplexSpawn {
    private static final EntityDataAccessor<String> GUN_ID = SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> AMMO_ID = SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> AMMO_COUNT = SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MAX_AMMO = SynchedEntityData.defineId(DroppedMagazineEntity.class, EntityDataSerializers.INT);

    /**
     * Squared speed below which a grounded magazine is stopped outright: about 0.011 blocks per
     * tick.
     */
    private static final double REST_SPEED_SQR = 1.2E-4;
    /**
     * Squared impact speed of 0.1 blocks per tick, the minimum that makes an impact sound or
     * landing dust.
     */
    private static final double SOUND_SPEED_SQR = 1.0E-2;

    private float spinX;
    private float spinY;
    private float spinZ;
    private float roll;
    private float rollO;
    /**
     * Ticks after spawning before pickup is allowed, so a freshly dropped magazine is not grabbed
     * back at once.
     */
    private int pickupDelay = 12;
    /**
     * Starts at -20 so the first impact is never throttled: at tickCount 0 the gap is 20, above
     * the 8-tick minimum.
     */
    private int lastImpactSoundTick = -20;

    public DroppedMagazineEntity(EntityType<? extends DroppedMagazineEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Spawn constructor: ids and counts pass through the clamping setters, and the random starting
     * yaw, pitch and roll make each drop lie differently.
     */
    public DroppedMagazineEntity(Level level, ResourceLocation gunId, ResourceLocation ammoId, int remainingAmmo, int maxAmmo, Vec3 position, Vec3 velocity, float spinX, float spinY, float spinZ) {
        this(ModEntities.DROPPED_MAGAZINE.get(), level);
        setGunId(gunId);
        setAmmoId(ammoId);
        setRemainingAmmo(remainingAmmo);
        setMaxAmmo(maxAmmo);
        setPos(position.x, position.y, position.z);
        setDeltaMovement(velocity);
        this.spinX = spinX;
        this.spinY = spinY;
        this.spinZ = spinZ;
        this.setYRot(random.nextFloat() * 360.0F);
        this.setXRot(random.nextFloat() * 360.0F);
        this.roll = random.nextFloat() * 360.0F;
        this.rollO = roll;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(GUN_ID, "tacz:unknown");
        builder.define(AMMO_ID, "tacz:unknown");
        builder.define(AMMO_COUNT, 0);
        builder.define(MAX_AMMO, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        // The despawn limit is in seconds and is converted to ticks. For example, 60 seconds
        // removes the magazine once tickCount passes 1200. Only the server discards it, and the
        // removal then reaches clients.
        if (!this.level().isClientSide && this.tickCount > BallisticBlockConfig.DROPPED_MAGAZINE_DESPAWN_SECONDS.get() * 20) {
            discard();
            return;
        }

        // The previous rotations are stored before any change this tick so render interpolation
        // blends between two consistent frames.
        xRotO = getXRot();
        yRotO = getYRot();
        rollO = roll;

        Vec3 velocity = getDeltaMovement();
        if (!onGround()) {
            velocity = velocity.add(0.0D, -0.035D, 0.0D);
        }

        // The pre-move velocity is kept in a local variable because bounce compares it with the
        // motion that move() leaves behind.
        this.move(MoverType.SELF, velocity);

        if (horizontalCollision || verticalCollision) {
            // The sound and dust read the velocity before the bounce damping, so they reflect the
            // full impact speed.
            maybePlayImpactSound(velocity);
            maybeSpawnLandingDust(velocity);
            velocity = bounce(velocity);
        } else {
            velocity = velocity.scale(0.985D);
        }

        if (onGround()) {
            // Ground friction removes 28% of horizontal speed every grounded tick. Vertical speed
            // is left alone so a bounce off the floor is not cut short.
            velocity = velocity.multiply(0.72D, 1.0D, 0.72D);
            if (velocity.lengthSqr() < REST_SPEED_SQR) {
                velocity = Vec3.ZERO;
                // Spin is cut as well, so a magazine nudged back into motion later tumbles more
                // slowly.
                spinX *= 0.55F;
                spinY *= 0.55F;
                spinZ *= 0.55F;
            }
        }

        setDeltaMovement(velocity);
        // This is an identity check against the constant assigned by the rest branch, so rotation
        // freezes exactly when the magazine has been stopped.
        if (velocity != Vec3.ZERO) {
            setXRot(wrapDegrees(getXRot() + spinX));
            setYRot(wrapDegrees(getYRot() + spinY));
            roll = wrapDegrees(roll + spinZ);
        }
    }

    private Vec3 bounce(Vec3 velocity) {
        // move() zeroes the motion of each horizontal axis a block stopped, so a wall reverses
        // only its own axis.
        Vec3 moved = getDeltaMovement();
        double x = horizontalCollision && moved.x == 0.0D ? -velocity.x * 0.36D : velocity.x;
        double y = verticalCollision ? -velocity.y * 0.32D : velocity.y;
        double z = horizontalCollision && moved.z == 0.0D ? -velocity.z * 0.36D : velocity.z;
        // Worked example: a magazine landing at y speed -0.5 leaves at 0.5 × 0.32 × 0.76 = 0.1216,
        // and a wall hit at x speed 0.3 sends it back at -0.3 × 0.36 × 0.76 ≈ -0.082.
        return new Vec3(x, y, z).scale(0.76D);
    }

    private void maybePlayImpactSound(Vec3 velocity) {
        if (level().isClientSide || !BallisticBlockConfig.ENABLE_CASING_SOUNDS.get()) {
            return;
        }
        // Impacts are rate-limited to one sound per 8 ticks, so a magazine rattling on the ground
        // does not spam the sound.
        if (tickCount - lastImpactSoundTick < 8 || velocity.lengthSqr() < SOUND_SPEED_SQR) {
            return;
        }
        lastImpactSoundTick = tickCount;

        // The gun id path is matched against a fixed list of substrings. A match picks a
        // bamboo-wood hit sound, and anything else gets the copper hit.
        boolean polymer = isPolymerMagazine();
        net.minecraft.sounds.SoundEvent sound = polymer ? SoundEvents.BAMBOO_WOOD_HIT : SoundEvents.COPPER_HIT;
        float volume = polymer ? 0.18F : 0.22F;
        float pitch = polymer ? 1.35F + random.nextFloat() * 0.20F : 1.45F + random.nextFloat() * 0.28F;
        // A null player sends the sound to every nearby listener, including the one whose action
        // dropped the magazine.
        level().playSound(null, blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    private void maybeSpawnLandingDust(Vec3 velocity) {
        // Particles are added only on the client, where addParticle is displayed. The same speed
        // threshold as the impact sound applies.
        if (!level().isClientSide || velocity.lengthSqr() < SOUND_SPEED_SQR) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            level().addParticle(ParticleTypes.POOF, getX(), getY() + 0.03D, getZ(), (random.nextDouble() - 0.5D) * 0.025D, 0.01D, (random.nextDouble() - 0.5D) * 0.025D);
        }
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public float getPickRadius() {
        return 0.20F;
    }

    @Override
    public void playerTouch(Player player) {
        // Do not auto-pickup only by walking. Shift-use is the deliberate physical recovery action.
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            return tryPickup(player) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    public boolean tryPickup(Player player) {
        // Pickup is refused while the spawn delay is still counting down or when the config
        // disables it.
        if (pickupDelay > 0 || !BallisticBlockConfig.ALLOW_DROPPED_MAGAZINE_PICKUP.get()) {
            return false;
        }
        ItemStack stack = getRenderStack();
        // The entity is removed only after the inventory accepts the stack, so a full inventory
        // leaves the magazine in the world.
        if (!player.getInventory().add(stack)) {
            return false;
        }
        // take() plays the pickup animation of the entity flying to the player before the entity
        // is discarded.
        player.take(this, 1);
        level().playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.18F, 1.2F + random.nextFloat() * 0.2F);
        discard();
        return true;
    }

    /**
     * The same stack serves both rendering and pickup, so what the player sees is exactly what
     * they receive.
     */
    public ItemStack getRenderStack() {
        return DroppedMagazineItem.create(getGunId(), getAmmoId(), getRemainingAmmo(), getMaxAmmo());
    }

    public ResourceLocation getGunId() {
        ResourceLocation parsed = ResourceLocation.tryParse(entityData.get(GUN_ID));
        // An id string that fails to parse falls back to tacz:unknown instead of null.
        return parsed == null ? ResourceLocation.fromNamespaceAndPath("tacz", "unknown") : parsed;
    }

    public ResourceLocation getAmmoId() {
        ResourceLocation parsed = ResourceLocation.tryParse(entityData.get(AMMO_ID));
        return parsed == null ? ResourceLocation.fromNamespaceAndPath("tacz", "unknown") : parsed;
    }

    public int getRemainingAmmo() {
        // Counts are clamped at read as well as at write, so a negative value never escapes this
        // entity.
        return Math.max(0, entityData.get(AMMO_COUNT));
    }

    public int getMaxAmmo() {
        return Math.max(0, entityData.get(MAX_AMMO));
    }

    public float getRenderRoll(float partialTick) {
        return Mth.lerp(partialTick, rollO, roll);
    }

    public void loadFromMagazineStack(ItemStack stack) {
        // Any item that is not a dropped magazine leaves the entity unchanged.
        if (!(stack.getItem() instanceof DroppedMagazineItem item)) {
            return;
        }
        setGunId(DroppedMagazineItem.getGunId(stack));
        setAmmoId(item.getAmmoId(stack));
        setRemainingAmmo(item.getAmmoCount(stack));
        setMaxAmmo(item.getMaxAmmo(stack));
    }

    private void setGunId(ResourceLocation gunId) { entityData.set(GUN_ID, safeId(gunId).toString()); }
    private void setAmmoId(ResourceLocation ammoId) { entityData.set(AMMO_ID, safeId(ammoId).toString()); }
    private void setRemainingAmmo(int remainingAmmo) { entityData.set(AMMO_COUNT, Math.max(0, remainingAmmo)); }
    private void setMaxAmmo(int maxAmmo) { entityData.set(MAX_AMMO, Math.max(0, maxAmmo)); }

    private boolean isPolymerMagazine() {
        // The match is case-insensitive and looks only at the path, so the namespace of the gun id
        // plays no part.
        String gun = getGunId().getPath().toLowerCase();
        return gun.contains("glock") || gun.contains("pistol") || gun.contains("ump") || gun.contains("vector") || gun.contains("p90") || gun.contains("mp5");
    }

    private static ResourceLocation safeId(ResourceLocation id) {
        return id == null ? ResourceLocation.fromNamespaceAndPath("tacz", "unknown") : id;
    }

    private static float wrapDegrees(float value) {
        return Mth.wrapDegrees(value);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Unparseable ids reach setGunId as null and become tacz:unknown through safeId.
        setGunId(ResourceLocation.tryParse(tag.getString("GunId")));
        setAmmoId(ResourceLocation.tryParse(tag.getString("AmmoId")));
        setRemainingAmmo(tag.getInt("AmmoCount"));
        setMaxAmmo(tag.getInt("MaxAmmo"));
        spinX = tag.getFloat("SpinX");
        spinY = tag.getFloat("SpinY");
        spinZ = tag.getFloat("SpinZ");
        roll = tag.getFloat("Roll");
        // rollO is set equal to roll so the first rendered frame does not interpolate from zero.
        rollO = roll;
        // A save without this key reads 0, which allows pickup immediately after loading.
        pickupDelay = tag.getInt("PickupDelay");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("GunId", getGunId().toString());
        tag.putString("AmmoId", getAmmoId().toString());
        tag.putInt("AmmoCount", getRemainingAmmo());
        tag.putInt("MaxAmmo", getMaxAmmo());
        tag.putFloat("SpinX", spinX);
        tag.putFloat("SpinY", spinY);
        tag.putFloat("SpinZ", spinZ);
        tag.putFloat("Roll", roll);
        tag.putInt("PickupDelay", pickupDelay);
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(getGunId());
        buffer.writeResourceLocation(getAmmoId());
        buffer.writeVarInt(getRemainingAmmo());
        buffer.writeVarInt(getMaxAmmo());
        buffer.writeFloat(spinX);
        buffer.writeFloat(spinY);
        buffer.writeFloat(spinZ);
        buffer.writeFloat(roll);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        setGunId(buffer.readResourceLocation());
        setAmmoId(buffer.readResourceLocation());
        setRemainingAmmo(buffer.readVarInt());
        setMaxAmmo(buffer.readVarInt());
        spinX = buffer.readFloat();
        spinY = buffer.readFloat();
        spinZ = buffer.readFloat();
        roll = buffer.readFloat();
        // Syncing rollO with roll avoids a one-frame spin from zero on the client's first render.
        rollO = roll;
    }
}
