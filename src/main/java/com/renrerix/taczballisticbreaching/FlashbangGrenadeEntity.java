/*
 * Simulates a thrown flashbang that falls, bounces off blocks and slows to rest, then detonates
 * when its fuse runs out. On detonation it sends each player in the same dimension within a packet
 * radius a FlashbangDetonationFxPacket, scaled by distance, view angle and cover. The server
 * counts fuseTicks down and copies it into synced entity data each tick; the client reads that
 * copy to draw warning particles in the final 16 ticks. Both sides run the same motion and spin
 * code every tick. Spin, roll and fuse go into save data and spawn data, so a loaded or newly
 * tracked grenade keeps the server's pose and remaining time.
 */
package com.renrerix.taczballisticbreaching;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.joml.Vector3f;

public class FlashbangGrenadeEntity extends Entity implements IEntityWithComplexSpawn {
    /**
     * Client-visible copy of the fuse; the server's fuseTicks field holds the real count and is
     * copied here after every change.
     */
    private static final EntityDataAccessor<Integer> DATA_FUSE_TICKS =
            SynchedEntityData.defineId(FlashbangGrenadeEntity.class, EntityDataSerializers.INT);

    /**
     * Taken from vertical speed each tick only while airborne.
     */
    private static final double GRAVITY = 0.045;
    /**
     * Squared speed, about 0.0235 blocks per tick, below which a grounded grenade is stopped and
     * its spin just decays.
     */
    private static final double REST_SPEED_SQR = 0.00055;
    /**
     * Minimum packet radius, used even when the flash radius is small.
     */
    private static final double SOUND_RADIUS = 56.0;

    private int fuseTicks;
    private UUID ownerUuid;

    /**
     * Degrees per tick added to pitch, yaw and roll, scaled by current speed.
     */
    private float spinX;
    private float spinY;
    private float spinZ;

    private float roll;
    /**
     * Roll from the previous tick, the start point for render interpolation.
     */
    private float rollO;

    /**
     * Starts negative so the cooldown checks pass at tickCount 0: 0 - (-20) = 20 is at least 6,
     * and 0 - (-30) = 30 is at least 16.
     */
    private int lastBounceSoundTick = -20;
    private int lastRollSoundTick = -30;

    public FlashbangGrenadeEntity(EntityType<? extends FlashbangGrenadeEntity> type, Level level) {
        super(type, level);
        this.fuseTicks = BallisticBlockConfig.FLASHBANG_FUSE_TICKS.get();
        this.entityData.set(DATA_FUSE_TICKS, fuseTicks);
    }

    /**
     * Spawns just below the thrower's eyes with random spin rates, pitch in [-5, 5) and yaw and
     * roll in [-6, 6) degrees per tick, plus a random starting orientation.
     */
    public FlashbangGrenadeEntity(Level level, LivingEntity owner) {
        this(ModEntities.FLASHBANG_GRENADE.get(), level);
        this.ownerUuid = owner.getUUID();
        this.setPos(owner.getX(), owner.getEyeY() - 0.14, owner.getZ());

        this.spinX = random.nextFloat() * 10f - 5f;
        this.spinY = random.nextFloat() * 12f - 6f;
        this.spinZ = random.nextFloat() * 12f - 6f;
        this.setYRot(random.nextFloat() * 360f);
        this.setXRot(random.nextFloat() * 360f);
        this.roll = random.nextFloat() * 360f;
        this.rollO = roll;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FUSE_TICKS, BallisticBlockConfig.FLASHBANG_FUSE_TICKS.get());
    }

    /**
     * Turns pitch and yaw in degrees into a unit direction; angle tilts only the vertical part.
     * For xRot 0, yRot 0, angle 0 the direction is (0, 0, 1). Triangular jitter of width 0.017 ×
     * inaccuracy is added per axis after normalizing, the result is scaled by velocity, and 42% of
     * the thrower's own motion is added.
     */
    public void shootFromPlayer(Player player, float xRot, float yRot, float angle, float velocity, float inaccuracy) {
        float x = -Mth.sin(yRot * ((float) Math.PI / 180F)) * Mth.cos(xRot * ((float) Math.PI / 180F));
        float y = -Mth.sin((xRot + angle) * ((float) Math.PI / 180F));
        float z = Mth.cos(yRot * ((float) Math.PI / 180F)) * Mth.cos(xRot * ((float) Math.PI / 180F));

        Vec3 motion = new Vec3(x, y, z)
                .normalize()
                .add(
                        random.triangle(0.0, 0.017 * inaccuracy),
                        random.triangle(0.0, 0.017 * inaccuracy),
                        random.triangle(0.0, 0.017 * inaccuracy)
                )
                .scale(velocity)
                .add(player.getDeltaMovement().scale(0.42));

        this.setDeltaMovement(motion);
    }

    @Override
    public void tick() {
        // Previous rotations are stored before this tick changes them, so rendering interpolates
        // from last tick's pose.
        super.tick();
        this.xRotO = getXRot();
        this.yRotO = getYRot();
        this.rollO = roll;

        if (!level().isClientSide()) {
            // The server decrements first and returns right after detonating, so a detonating
            // grenade does no further movement. A fuse of 60 detonates on the 60th server tick.
            fuseTicks--;
            this.entityData.set(DATA_FUSE_TICKS, fuseTicks);
            if (fuseTicks <= 0) {
                detonate();
                return;
            }
        } else {
            preDetonationClientEffects();
        }

        Vec3 velocity = getDeltaMovement();
        if (!onGround()) {
            velocity = velocity.add(0.0, -GRAVITY, 0.0);
        }

        move(MoverType.SELF, velocity);

        // A colliding tick bounces with no air drag; a free tick loses 0.8% speed.
        if (horizontalCollision || verticalCollision) {
            velocity = bounce(velocity);
            playBounceSound(velocity);
        } else {
            velocity = velocity.scale(0.992);
        }

        // Ground friction keeps 78% of horizontal speed per tick, and this also runs on a tick
        // that has just bounced off the floor.
        if (onGround()) {
            velocity = velocity.multiply(0.78, 1.0, 0.78);
            playRollingSound(velocity);
            if (velocity.lengthSqr() < REST_SPEED_SQR) {
                velocity = Vec3.ZERO;
            }
        }
        setDeltaMovement(velocity);

        // Spin is scaled by twice the speed, clamped to 0.25..1. At speed 0.2 the scale is 0.4, so
        // spinX of 5 adds 2 degrees of pitch. Rolling on the ground bleeds spin slowly; at rest it
        // falls by 10% per tick.
        if (velocity.lengthSqr() > REST_SPEED_SQR) {
            float speedScale = (float) Mth.clamp(velocity.length() * 2.0, 0.25, 1.0);
            setXRot(Mth.wrapDegrees(getXRot() + spinX * speedScale));
            setYRot(Mth.wrapDegrees(getYRot() + spinY * speedScale));
            roll = Mth.wrapDegrees(roll + spinZ * speedScale);
            if (onGround()) {
                spinX *= 0.965f;
                spinY *= 0.94f;
                spinZ *= 0.965f;
            }
        } else {
            spinX *= 0.9f;
            spinY *= 0.9f;
            spinZ *= 0.9f;
        }
    }

    private Vec3 bounce(Vec3 velocity) {
        // move() zeroes the motion of each horizontal axis a block stopped, so a wall reverses
        // only its own axis and a glancing throw slides along it.
        Vec3 moved = getDeltaMovement();
        double x = horizontalCollision && moved.x == 0.0 ? -velocity.x * 0.38 : velocity.x;
        // A floor or ceiling hit reverses vertical speed with 42% kept, and the whole result then
        // keeps 86%. For example, (0.5, -0.6, 0.1) on a floor becomes about (0.43, 0.217, 0.086).
        double y = verticalCollision ? -velocity.y * 0.42 : velocity.y;
        double z = horizontalCollision && moved.z == 0.0 ? -velocity.z * 0.38 : velocity.z;
        return new Vec3(x, y, z).scale(0.86);
    }

    private void playBounceSound(Vec3 velocity) {
        // Server only, at most once every 6 ticks, and only above a speed of about 0.118. Volume
        // is 0.28 × speed clamped to 0.12..0.30, so speed 0.5 gives 0.14; pitch varies from 0.92
        // to 1.06.
        if (level().isClientSide() || tickCount - lastBounceSoundTick < 6 || velocity.lengthSqr() < 0.014) return;
        lastBounceSoundTick = tickCount;
        float volume = (float) Mth.clamp(velocity.length() * 0.28, 0.12, 0.30);
        level().playSound(null, blockPosition(), ModSounds.FLASHBANG_BOUNCE.get(), SoundSource.PLAYERS, volume, 0.92f + random.nextFloat() * 0.14f);
    }

    private void playRollingSound(Vec3 velocity) {
        // At most once every 16 ticks, and only above a horizontal speed of about 0.063. Volume is
        // 0.13 × horizontal speed clamped to 0.03..0.10, so 0.3 gives 0.039.
        if (level().isClientSide() || tickCount - lastRollSoundTick < 16 || velocity.horizontalDistanceSqr() < 0.004) return;
        lastRollSoundTick = tickCount;
        float volume = (float) Mth.clamp(velocity.horizontalDistance() * 0.13, 0.03, 0.10);
        level().playSound(null, blockPosition(), ModSounds.FLASHBANG_ROLL.get(), SoundSource.PLAYERS, volume, 0.90f + random.nextFloat() * 0.12f);
    }

    private void preDetonationClientEffects() {
        int syncedFuse = getClientFuseTicks();
        // Runs only for synced fuse values 1..16. Urgency grows from 0 at 16 to 0.9375 at 1.
        if (syncedFuse <= 0 || syncedFuse > 16) return;

        double urgency = 1.0 - (syncedFuse / 16.0);
        Vec3 top = position().add(0.0, getBbHeight() * 0.9, 0.0);

        // Smoke chance rises with urgency: at fuse 8 it is 0.22 + 0.5 × 0.38 = 0.41 per tick.
        if (random.nextFloat() < 0.22f + urgency * 0.38f) {
            Vec3 velocity = randomSpread(0.010).add(0.0, 0.008 + random.nextDouble() * 0.016, 0.0);
            level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    top.x + random.triangle(0.0, 0.025), top.y, top.z + random.triangle(0.0, 0.025),
                    velocity.x, velocity.y, velocity.z);
        }

        // Fuse values with remainder 0 or 1 mod 4 emit a pale dust particle, so it blinks two
        // ticks on and two off.
        if (syncedFuse % 4 < 2) {
            DustParticleOptions flashPrimer = new DustParticleOptions(new Vector3f(1.0f, 0.95f, 0.72f), 0.38f);
            Vec3 velocity = randomSpread(0.008).add(0.0, 0.008, 0.0);
            level().addParticle(flashPrimer,
                    top.x + random.triangle(0.0, 0.018), top.y + 0.03, top.z + random.triangle(0.0, 0.018),
                    velocity.x, velocity.y, velocity.z);
        }
    }

    private void detonate() {
        // The ServerLevel is needed for players() and the block checks; without one the grenade is
        // removed and sends nothing.
        if (!(level() instanceof ServerLevel serverLevel)) {
            discard();
            return;
        }

        Vec3 center = position().add(0.0, getBbHeight() * 0.5, 0.0);
        // The flash radius is at least 1. The packet radius is the larger of 56 and 2.5 × radius,
        // so radius 16 gives 56 and radius 30 gives 75.
        double effectRadius = Math.max(1.0, BallisticBlockConfig.FLASHBANG_RADIUS.get());
        double packetRadius = Math.max(SOUND_RADIUS, effectRadius * 2.5);
        boolean indoor = isIndoor(serverLevel, center);

        for (ServerPlayer player : serverLevel.players()) {
            if (!player.level().dimension().equals(serverLevel.dimension())) continue;
            double distance = player.getEyePosition().distanceTo(center);
            // Players between the flash radius and the packet radius still get a packet, with zero
            // effect and direct.
            if (distance > packetRadius) continue;

            FlashStrength strength = calculateStrength(serverLevel, player, center, distance, effectRadius);

            float effect = strength.effect;
            float direct = strength.direct;
            int flashDuration = BallisticBlockConfig.FLASH_DURATION_TICKS.get();
            int tinnitusDuration = BallisticBlockConfig.FLASHBANG_TINNITUS_DURATION_TICKS.get();
            float blurStrength = BallisticBlockConfig.FLASHBANG_BLUR_STRENGTH.get().floatValue();

            // A working gas mask halves effect, direct, tinnitus and blur, and cuts the flash to
            // 40% with a minimum of 1 tick, so 100 becomes 40.
            if (BallisticBlockConfig.ENABLE_FLASHBANG_PROTECTION.get()
                    && GasMaskHandler.hasWorkingGasMask(player)) {
                effect *= 0.50f;
                direct *= 0.50f;
                flashDuration = Math.max(1, Math.round(flashDuration * 0.40f));
                tinnitusDuration = Math.max(0, Math.round(tinnitusDuration * 0.50f));
                blurStrength *= 0.50f;
            }

            ModNetwork.sendToPlayer(player, new FlashbangDetonationFxPacket(
                    center.x, center.y, center.z,
                    effect,
                    direct,
                    flashDuration,
                    tinnitusDuration,
                    blurStrength,
                    indoor,
                    strength.lineOfSight
            ));
        }

        discard();
    }

    /**
     * Returns zero strength beyond the radius and full strength when the eye is within 0.01 of the
     * center. Otherwise effect = (1 − distance/radius)^0.72 × (0.28 + 0.72 × direct) × cover.
     * Direct maps the view-to-flash cosine from −0.1..1 onto 0..1, so looking away still gives
     * 28%. With radius 10, distance 5 and a straight look, effect is about 0.607, or about 0.255
     * behind glass.
     */
    private FlashStrength calculateStrength(ServerLevel level, ServerPlayer player, Vec3 center, double distance, double radius) {
        if (distance > radius) return new FlashStrength(0f, 0f, false);

        Vec3 eye = player.getEyePosition();
        Vec3 toFlash = center.subtract(eye);
        if (toFlash.lengthSqr() < 0.0001) return new FlashStrength(1f, 1f, true);

        CoverResult cover = coverBetween(level, eye, center);
        // A solid block gives zero only when the line-of-sight option is on; with it off,
        // coverBetween reports clear and lineOfSight stays true.
        if (BallisticBlockConfig.ENABLE_FLASHBANG_LINE_OF_SIGHT.get() && cover.solidBlocked) {
            return new FlashStrength(0f, 0f, false);
        }

        double distanceFactor = 1.0 - Mth.clamp(distance / radius, 0.0, 1.0);
        Vec3 direction = toFlash.normalize();
        double dot = Mth.clamp(player.getLookAngle().normalize().dot(direction), -1.0, 1.0);
        double direct = Mth.clamp((dot + 0.10) / 1.10, 0.0, 1.0);

        double lookScale = 0.28 + direct * 0.72;
        double coverScale = cover.glassReduced ? 0.42 : 1.0;
        double effect = Math.pow(distanceFactor, 0.72) * lookScale * coverScale;

        return new FlashStrength(
                (float) Mth.clamp(effect, 0.0, 1.0),
                (float) Mth.clamp(direct * coverScale, 0.0, 1.0),
                !cover.solidBlocked
        );
    }

    /**
     * Casts one ray from eye to center against collision shapes, ignoring fluids, and looks only
     * at the first block hit. A hit within 0.12 of the ray's end counts as clear, so a block at
     * the grenade itself does not shield. Glass as the first hit reduces the flash even if solid
     * blocks lie behind it.
     */
    private CoverResult coverBetween(ServerLevel level, Vec3 eye, Vec3 center) {
        if (!BallisticBlockConfig.ENABLE_FLASHBANG_LINE_OF_SIGHT.get()) {
            return CoverResult.CLEAR;
        }

        HitResult hit = level.clip(new ClipContext(
                eye,
                center,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        if (hit.getType() != HitResult.Type.BLOCK) return CoverResult.CLEAR;

        BlockHitResult blockHit = (BlockHitResult) hit;
        double hitDistance = eye.distanceTo(blockHit.getLocation());
        if (hitDistance + 0.12 >= eye.distanceTo(center)) return CoverResult.CLEAR;

        BlockState state = level.getBlockState(blockHit.getBlockPos());
        if (isGlassLike(state)) return CoverResult.GLASS;

        return CoverResult.SOLID;
    }

    /**
     * A block counts as glass if it uses the glass sound type or its registry path contains
     * "glass" or "pane".
     */
    private boolean isGlassLike(BlockState state) {
        if (state.isAir()) return false;
        if (state.getSoundType() == SoundType.GLASS) return true;

        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.contains("glass") || path.contains("pane");
    }

    /**
     * A position is indoor if it has no sky view. Failing that, it is indoor if at least 4 of the
     * 6 directions hit a solid-rendering or glass block within 5 blocks, as in a walled courtyard
     * open above.
     */
    private boolean isIndoor(ServerLevel level, Vec3 origin) {
        BlockPos pos = BlockPos.containing(origin);
        if (!level.canSeeSky(pos)) return true;

        int blocked = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (Direction direction : Direction.values()) {
            for (int distance = 1; distance <= 5; distance++) {
                mutable.set(pos).move(direction, distance);
                BlockState state = level.getBlockState(mutable);
                if (!state.isAir() && (state.isSolidRender(level, mutable) || state.getSoundType() == SoundType.GLASS)) {
                    blocked++;
                    break;
                }
            }
        }

        return blocked >= 4;
    }

    public float getRenderRoll(float partialTick) {
        return Mth.lerp(partialTick, rollO, roll);
    }

    public int getClientFuseTicks() {
        return this.entityData.get(DATA_FUSE_TICKS);
    }

    /**
     * A missing "Fuse" tag reads as 0, so such a grenade detonates on its next server tick. rollO
     * is set equal to roll so the first rendered frame does not swing.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fuseTicks = tag.getInt("Fuse");
        this.entityData.set(DATA_FUSE_TICKS, fuseTicks);
        if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner");
        spinX = tag.getFloat("SpinX");
        spinY = tag.getFloat("SpinY");
        spinZ = tag.getFloat("SpinZ");
        roll = tag.getFloat("Roll");
        rollO = roll;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Fuse", fuseTicks);
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        tag.putFloat("SpinX", spinX);
        tag.putFloat("SpinY", spinY);
        tag.putFloat("SpinZ", spinZ);
        tag.putFloat("Roll", roll);
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        buffer.writeFloat(spinX);
        buffer.writeFloat(spinY);
        buffer.writeFloat(spinZ);
        buffer.writeFloat(roll);
        buffer.writeVarInt(fuseTicks);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        spinX = buffer.readFloat();
        spinY = buffer.readFloat();
        spinZ = buffer.readFloat();
        roll = buffer.readFloat();
        rollO = roll;
        // Also sets the client's synced fuse so warning particles are timed correctly before the
        // first data update arrives.
        fuseTicks = buffer.readVarInt();
        this.entityData.set(DATA_FUSE_TICKS, fuseTicks);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Each axis is uniform in [−amount/2, amount/2).
     */
    private Vec3 randomSpread(double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount,
                (random.nextDouble() - 0.5) * amount
        );
    }

    /**
     * effect and direct are clamped to 0..1; lineOfSight is false only when solid cover blocked
     * the flash.
     */
    private record FlashStrength(float effect, float direct, boolean lineOfSight) {}

    /**
     * CLEAR, SOLID and GLASS are the only values coverBetween returns; both flags are never true
     * together.
     */
    private record CoverResult(boolean solidBlocked, boolean glassReduced) {
        static final CoverResult CLEAR = new CoverResult(false, false);
        static final CoverResult SOLID = new CoverResult(true, false);
        static final CoverResult GLASS = new CoverResult(false, true);
    }
}
