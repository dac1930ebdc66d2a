/*
 * Simulates a thrown fragmentation grenade that detonates when its fuse runs out. The server
 * counts the fuse down and syncs it to clients, while both sides apply gravity, bounce, drag,
 * ground friction and spin each tick. Clients show smoke and embers during the last 20 fuse ticks.
 * On detonation the server applies falloff blast damage to exposed entities and casts random
 * fragment rays that can shatter glass and pile up hits per entity. It then sends an effects
 * packet to nearby players and may run a capped vanilla explosion for block damage.
 */
package com.renrerix.taczballisticbreaching;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.joml.Vector3f;

public class FragGrenadeEntity extends Entity implements IEntityWithComplexSpawn {
    /**
     * Fuse value shared with clients; the server writes it each tick from fuseTicks, and the
     * client reads it through getClientFuseTicks to time its pre-explosion effects.
     */
    private static final EntityDataAccessor<Integer> DATA_FUSE_TICKS =
            SynchedEntityData.defineId(FragGrenadeEntity.class, EntityDataSerializers.INT);

    private static final double GRAVITY = 0.045D;
    /**
     * Squared speed, about 0.026 blocks per tick, below which grounded motion snaps to zero and
     * spin only decays.
     */
    private static final double REST_SPEED_SQR = 0.0007D;
    /**
     * The caps below bound config values in the getEffective methods, so an oversized config
     * cannot exceed them.
     */
    private static final double MAX_SAFE_RADIUS = 6.0D;
    private static final int MAX_SAFE_FRAGMENT_COUNT = 64;
    private static final double MAX_SAFE_DAMAGE = 8.0D;
    /**
     * Upper bound for the radius passed to the vanilla explosion, which only breaks blocks.
     */
    private static final float MAX_VANILLA_BLOCK_EXPLOSION_RADIUS = 3.0F;
    private int fuseTicks;
    private UUID ownerUuid;
    /**
     * Spin rates are degrees per tick about pitch, yaw and roll; roll is kept here because the
     * entity itself has only pitch and yaw.
     */
    private float spinX;
    private float spinY;
    private float spinZ;
    private float roll;
    /**
     * Previous-tick roll, kept for render interpolation.
     */
    private float rollO;
    /**
     * Starts negative so a sound can play in the first ticks: at tickCount 0 the gap is 0 - (-20)
     * = 20, past the 6-tick cooldown.
     */
    private int lastBounceSoundTick = -20;
    private int lastRollSoundTick = -30;

    public FragGrenadeEntity(EntityType<? extends FragGrenadeEntity> entityType, Level level) {
        super(entityType, level);
        // Both constructors start the fuse from config; the synced value is set too so clients see
        // the same count.
        this.fuseTicks = BallisticBlockConfig.FRAG_FUSE_TIME_TICKS.get();
        this.entityData.set(DATA_FUSE_TICKS, fuseTicks);
    }

    /**
     * Thrower constructor: starts 0.16 below the owner's eye, with random spin, for example spinX
     * in [-5.5, 5.5) degrees per tick, and random initial orientation.
     */
    public FragGrenadeEntity(Level level, LivingEntity owner) {
        this(ModEntities.FRAG_GRENADE.get(), level);
        this.ownerUuid = owner.getUUID();
        this.setPos(owner.getX(), owner.getEyeY() - 0.16D, owner.getZ());
        this.spinX = random.nextFloat() * 11.0F - 5.5F;
        this.spinY = random.nextFloat() * 14.0F - 7.0F;
        this.spinZ = random.nextFloat() * 13.0F - 6.5F;
        this.setYRot(random.nextFloat() * 360.0F);
        this.setXRot(random.nextFloat() * 360.0F);
        this.roll = random.nextFloat() * 360.0F;
        this.rollO = roll;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FUSE_TICKS, BallisticBlockConfig.FRAG_FUSE_TIME_TICKS.get());
    }

    public void shootFromPlayer(Player player, float xRot, float yRot, float pitchOffset, float velocity, float inaccuracy) {
        // 0.017453292 converts degrees to radians; pitchOffset tilts only the vertical component,
        // and normalize() then restores unit length.
        float x = -Mth.sin(yRot * 0.017453292F) * Mth.cos(xRot * 0.017453292F);
        float y = -Mth.sin((xRot + pitchOffset) * 0.017453292F);
        float z = Mth.cos(yRot * 0.017453292F) * Mth.cos(xRot * 0.017453292F);
        // Each axis is jittered by a triangular spread of width 0.017 times inaccuracy before
        // scaling to velocity, then 42% of the thrower's motion is inherited.
        Vec3 motion = new Vec3(x, y, z)
                .normalize()
                .add(
                        random.triangle(0.0D, 0.017D * inaccuracy),
                        random.triangle(0.0D, 0.017D * inaccuracy),
                        random.triangle(0.0D, 0.017D * inaccuracy)
                )
                .scale(velocity)
                .add(player.getDeltaMovement().scale(0.42D));

        this.setDeltaMovement(motion);
    }

    @Override
    public void tick() {
        super.tick();
        // Previous rotations are saved before this tick changes them, so the renderer can
        // interpolate between the two.
        xRotO = getXRot();
        yRotO = getYRot();
        rollO = roll;

        // Only the server burns the fuse; returning after explode() stops a discarded grenade from
        // moving further.
        if (!level().isClientSide()) {
            fuseTicks--;
            entityData.set(DATA_FUSE_TICKS, fuseTicks);

            if (fuseTicks <= 0) {
                explode();
                return;
            }
        } else {
            preExplosionClientEffects();
        }

        Vec3 velocity = getDeltaMovement();
        // Gravity applies only while airborne, adding 0.045 downward per tick.
        if (!onGround()) {
            velocity = velocity.add(0.0D, -GRAVITY, 0.0D);
        }

        move(MoverType.SELF, velocity);

        // Bounce sounds use the reflected velocity, so soft impacts that lose most speed stay
        // quiet.
        if (horizontalCollision || verticalCollision) {
            velocity = bounce(velocity);
            playBounceSound(velocity);
        } else {
            // Air drag removes 0.8% of speed per tick with no collision.
            velocity = velocity.scale(0.992D);
        }

        if (onGround()) {
            // Ground friction keeps 76% of horizontal speed each tick: 0.1 becomes 0.076, then
            // about 0.058.
            velocity = velocity.multiply(0.76D, 1.0D, 0.76D);
            playRollingSound(velocity);
            if (velocity.lengthSqr() < REST_SPEED_SQR) {
                velocity = Vec3.ZERO;
            }
        }

        setDeltaMovement(velocity);

        // Spin scales with speed, clamped to [0.28, 1]: at 0.2 blocks per tick the scale is 0.43.
        // On the ground spin also decays, and near rest it fades by 10% per tick.
        if (velocity.lengthSqr() > REST_SPEED_SQR) {
            float speedScale = (float) Mth.clamp(velocity.length() * 2.15D, 0.28D, 1.0D);
            setXRot(Mth.wrapDegrees(getXRot() + spinX * speedScale));
            setYRot(Mth.wrapDegrees(getYRot() + spinY * speedScale));
            roll = Mth.wrapDegrees(roll + spinZ * speedScale);
            if (onGround()) {
                spinX *= 0.965F;
                spinY *= 0.94F;
                spinZ *= 0.965F;
            }
        } else {
            spinX *= 0.9F;
            spinY *= 0.9F;
            spinZ *= 0.9F;
        }
    }

    private Vec3 bounce(Vec3 velocity) {
        // move() zeroes the motion of each horizontal axis a block stopped, so a wall reverses
        // only its own axis and a glancing throw slides along it.
        Vec3 moved = getDeltaMovement();
        double x = horizontalCollision && moved.x == 0.0D ? -velocity.x * 0.42D : velocity.x;
        // Example: falling at 0.5 into the floor gives 0.5 * 0.46 = 0.23 upward, then 0.86 overall
        // keeps about 0.198.
        double y = verticalCollision ? -velocity.y * 0.46D : velocity.y;
        double z = horizontalCollision && moved.z == 0.0D ? -velocity.z * 0.42D : velocity.z;
        return new Vec3(x, y, z).scale(0.86D);
    }

    private void playBounceSound(Vec3 velocity) {
        // Server only, at most once per 6 ticks, and only above about 0.134 blocks per tick; a
        // speed of 0.5 gives volume 0.17, clamped to [0.16, 0.36].
        if (level().isClientSide() || tickCount - lastBounceSoundTick < 6 || velocity.lengthSqr() < 0.018D) {
            return;
        }
        lastBounceSoundTick = tickCount;
        float volume = (float) Mth.clamp(velocity.length() * 0.34D, 0.16D, 0.36D);
        level().playSound(null, blockPosition(), ModSounds.FRAG_BOUNCE.get(), SoundSource.PLAYERS, volume, 0.86F + random.nextFloat() * 0.18F);
    }

    private void playRollingSound(Vec3 velocity) {
        // At most once per 14 ticks and only above about 0.063 horizontal speed; a horizontal
        // speed of 0.5 gives volume 0.08, clamped to [0.035, 0.12].
        if (level().isClientSide() || tickCount - lastRollSoundTick < 14 || velocity.horizontalDistanceSqr() < 0.004D) {
            return;
        }
        lastRollSoundTick = tickCount;
        float volume = (float) Mth.clamp(velocity.horizontalDistance() * 0.16D, 0.035D, 0.12D);
        level().playSound(null, blockPosition(), ModSounds.FRAG_ROLL.get(), SoundSource.PLAYERS, volume, 0.82F + random.nextFloat() * 0.14F);
    }

    // Smoke and embers during the last second of the fuse, growing stronger as it burns down.
    private void preExplosionClientEffects() {
        // Uses the synced value because the client never decrements its own fuseTicks.
        int syncedFuse = getClientFuseTicks();
        if (syncedFuse <= 0 || syncedFuse > 20) {
            return;
        }

        // Urgency climbs from 0 to near 1 as the fuse falls: at 10 ticks left it is 0.5, giving a
        // 52.5% smoke chance per tick.
        double urgency = 1.0D - syncedFuse / 20.0D;
        Vec3 top = position().add(0.0D, getBbHeight() * 0.92D, 0.0D);
        if (random.nextFloat() < 0.35F + urgency * 0.35F) {
            Vec3 velocity = randomSpread(0.012D).add(0.0D, 0.012D + random.nextDouble() * 0.025D, 0.0D);
            level().addParticle(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    top.x + random.triangle(0.0D, 0.035D),
                    top.y,
                    top.z + random.triangle(0.0D, 0.035D),
                    velocity.x,
                    velocity.y,
                    velocity.z
            );
        }

        // Embers appear on three of every five ticks (remainders 0 to 2), their green channel
        // rising from 0.36 toward 0.54 to shift the glow toward orange.
        if (syncedFuse % 5 < 3) {
            DustParticleOptions ember = new DustParticleOptions(new Vector3f(1.0F, 0.36F + (float) urgency * 0.18F, 0.08F), 0.45F);
            Vec3 velocity = randomSpread(0.01D).add(0.0D, 0.01D, 0.0D);
            level().addParticle(ember, top.x + random.triangle(0.0D, 0.025D), top.y + 0.03D, top.z + random.triangle(0.0D, 0.025D), velocity.x, velocity.y, velocity.z);
        }
    }

    private void explode() {
        if (level() instanceof ServerLevel serverLevel) {
            // Both damage passes and the packet use the bounding-box mid-height point as the blast
            // origin.
            Vec3 center = position().add(0.0D, getBbHeight() * 0.5D, 0.0D);
            applyBlastDamage(serverLevel, center);
            applyFragmentDamage(serverLevel, center);
            float radius = getEffectiveRadius();
            double soundDistance = BallisticBlockConfig.FRAG_EXPLOSION_SOUND_DISTANCE.get();
            ModNetwork.sendToPlayersNear(serverLevel, center, soundDistance, new FragExplosionFxPacket(center.x, center.y, center.z, radius));
            // Block damage runs only when enabled and the explosionoverhaul mod is absent, with no
            // fire, TNT interaction and a radius capped at 3.
            if (BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE.get() && !isExplosionOverhaulLoaded()) {
                serverLevel.explode(this, center.x, center.y, center.z, Math.min(radius, MAX_VANILLA_BLOCK_EXPLOSION_RADIUS), false, Level.ExplosionInteraction.TNT);
            }
            discard();
        } else {
            discard();
        }
    }

    private void applyFragmentDamage(ServerLevel level, Vec3 center) {
        int count = getEffectiveFragmentCount();
        // No fragments, or zero damage, skips the whole pass.
        if (count <= 0 || getEffectiveDamage() <= 0.0D) {
            return;
        }

        double radius = getEffectiveRadius();
        Entity owner = getOwner();
        // Candidates are gathered once in a cube of half-width radius; each ray is capped at the
        // radius anyway.
        List<Entity> targets = level.getEntities(this, new AABB(center, center).inflate(radius), Entity::isAlive);
        Map<Entity, Integer> hits = new HashMap<>();
        // Shared across rays, so a pane one ray already broke counts as passed through for every
        // later ray.
        Set<BlockPos> brokenGlass = new HashSet<>();

        for (int i = 0; i < count; i++) {
            Vec3 dir = randomFragmentDirection();
            Vec3 end = center.add(dir.scale(radius));
            double blockLimit = radius;

            // With line of sight on, a glass hit shatters the block and the ray keeps its full
            // radius; any other block stops it 0.08 short of the hit point.
            if (BallisticBlockConfig.ENABLE_FRAGMENT_LINE_OF_SIGHT.get()) {
                HitResult blockHit = level.clip(new ClipContext(center, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (blockHit.getType() == HitResult.Type.BLOCK) {
                    BlockHitResult hit = (BlockHitResult) blockHit;
                    if (tryBreakFragileGlass(level, hit.getBlockPos(), brokenGlass)) {
                        blockLimit = radius;
                    } else {
                        blockLimit = Math.max(0.0D, center.distanceTo(blockHit.getLocation()) - 0.08D);
                    }
                }
            }

            // Each ray strikes at most one entity: the nearest whose padded box lies on the ray
            // within the block limit and has no solid cover in front.
            Entity best = null;
            double bestDistance = blockLimit;
            for (Entity target : targets) {
                // Boxes are padded so thin rays still catch small targets, hanging entities by
                // less.
                AABB box = target.getBoundingBox().inflate(target instanceof HangingEntity ? 0.08D : 0.18D);
                Optional<Vec3> clip = box.clip(center, center.add(dir.scale(blockLimit)));
                if (clip.isEmpty()) {
                    continue;
                }
                double dist = center.distanceTo(clip.get());
                if (dist < bestDistance && !hasSolidCoverBetween(level, center, clip.get())) {
                    bestDistance = dist;
                    best = target;
                }
            }

            if (best != null) {
                hits.merge(best, 1, Integer::sum);
            }
        }

        DamageSource source = damageSources().explosion(this, owner instanceof LivingEntity living ? living : null);
        // Example with count 32: the divisor is 3.84, so 2 hits give hitScale 0.42 + 0.52 = 0.94,
        // and 5 hits reach the 1.45 cap. At base 8, distance 3 and radius 6, falloff is 0.5, so 2
        // hits deal 3.76.
        for (Map.Entry<Entity, Integer> entry : hits.entrySet()) {
            Entity target = entry.getKey();
            double distance = target.distanceTo(this);
            // Falloff is clamped so even an entity at the edge keeps 8% of the damage.
            double falloff = 1.0D - Mth.clamp(distance / radius, 0.0D, 0.92D);
            double hitScale = Math.min(1.45D, 0.42D + entry.getValue() / Math.max(1.0D, count * 0.12D));
            float damage = (float) (getEffectiveDamage() * falloff * hitScale);

            if (target instanceof LivingEntity livingTarget) {
                // Any worn armor piece cuts fragment damage by 28%; non-living targets get a floor
                // of 10 for hanging entities, and 65% with a floor of 2 otherwise.
                if (hasArmor(livingTarget)) {
                    damage *= 0.72F;
                }
            } else if (target instanceof HangingEntity) {
                damage = Math.max(damage, 10.0F);
            } else {
                damage = Math.max(damage * 0.65F, 2.0F);
            }

            // Totals of 0.35 or less are dropped.
            if (damage > 0.35F) {
                hurtEntity(target, source, damage);
            }
        }
    }

    /**
     * Every entity within the radius is hit once unless all three sample points are covered.
     * Distance is floored at 0.35 and falloff reaches zero at the radius: base 8 at distance 3 of
     * 6 gives 8 * 0.9 * 0.5 = 3.6, or about 2.95 with armor.
     */
    private void applyBlastDamage(ServerLevel level, Vec3 center) {
        double radius = getEffectiveRadius();
        double damageBase = getEffectiveDamage();
        if (damageBase <= 0.0D) {
            return;
        }

        Entity owner = getOwner();
        DamageSource source = damageSources().explosion(this, owner instanceof LivingEntity living ? living : null);
        List<Entity> targets = level.getEntities(this, new AABB(center, center).inflate(radius), Entity::isAlive);

        for (Entity target : targets) {
            double distance = Math.max(0.35D, target.distanceTo(this));
            double falloff = 1.0D - Mth.clamp(distance / radius, 0.0D, 1.0D);
            if (falloff <= 0.0D || isFullyCovered(level, center, target)) {
                continue;
            }

            float damage = (float) (damageBase * 0.9D * falloff);
            if (target instanceof LivingEntity livingTarget) {
                if (hasArmor(livingTarget)) {
                    damage *= 0.82F;
                }
            } else if (target instanceof HangingEntity) {
                damage = Math.max(damage, 20.0F);
            } else {
                damage = Math.max(damage * 0.7F, 3.0F);
            }

            if (damage > 0.35F) {
                hurtEntity(target, source, damage);
            }
        }
    }

    // If a vulnerable player rejects the explosion damage, retry with a generic source.
    private void hurtEntity(Entity target, DamageSource source, float damage) {
        boolean damaged = target.hurt(source, damage);
        if (!damaged && target instanceof Player player && !player.getAbilities().invulnerable) {
            target.hurt(damageSources().generic(), damage);
        }
    }

    /**
     * Samples lower, middle and upper body; a single clear line to any of them means the blast
     * reaches the target.
     */
    private boolean isFullyCovered(ServerLevel level, Vec3 center, Entity target) {
        Vec3 feet = new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.18D, target.getZ());
        Vec3 body = target.getBoundingBox().getCenter();
        Vec3 head = new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.82D, target.getZ());
        return hasSolidCoverBetween(level, center, feet)
                && hasSolidCoverBetween(level, center, body)
                && hasSolidCoverBetween(level, center, head);
    }

    private boolean hasSolidCoverBetween(ServerLevel level, Vec3 start, Vec3 end) {
        // With line of sight disabled nothing counts as cover, so blast and fragments pass through
        // walls.
        if (!BallisticBlockConfig.ENABLE_FRAGMENT_LINE_OF_SIGHT.get()) {
            return false;
        }

        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 0.0001D) {
            return false;
        }

        // The ray starts 0.08 along the line, so a block within that distance of the origin is not
        // tested.
        Vec3 adjustedStart = start.add(direction.normalize().scale(0.08D));
        HitResult blockHit = level.clip(new ClipContext(adjustedStart, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() != HitResult.Type.BLOCK) {
            return false;
        }

        double blockDistance = adjustedStart.distanceTo(blockHit.getLocation());
        // A block hit within 0.08 of the end point is treated as the surface the target touches,
        // not as cover.
        if (blockDistance + 0.08D >= adjustedStart.distanceTo(end)) {
            return false;
        }

        BlockHitResult hit = (BlockHitResult) blockHit;
        // Glass is treated as transparent: the ray goes on past it, so glass alone never counts
        // as cover but a solid block behind it does.
        return !isFragileGlass(level.getBlockState(hit.getBlockPos())) || hasSolidCoverBetween(level, hit.getLocation(), end);
    }

    /**
     * Returns true when the ray may pass: the block was broken earlier in this explosion, or it is
     * glass and is destroyed now with drops. Any other block stays and returns false.
     */
    private boolean tryBreakFragileGlass(ServerLevel level, BlockPos pos, Set<BlockPos> brokenGlass) {
        if (brokenGlass.contains(pos)) {
            return true;
        }

        BlockState state = level.getBlockState(pos);
        if (!isFragileGlass(state)) {
            return false;
        }

        brokenGlass.add(pos);
        level.destroyBlock(pos, true, this);
        return true;
    }

    /**
     * A block counts as glass if it uses the glass sound type or its registry path contains
     * "glass" or "pane".
     */
    private boolean isFragileGlass(BlockState state) {
        if (state.isAir()) {
            return false;
        }

        if (state.getSoundType() == SoundType.GLASS) {
            return true;
        }

        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.contains("glass") || path.contains("pane");
    }

    private float getEffectiveRadius() {
        // Config radius is clamped to [1, 6]: a setting of 10 yields 6.
        return (float) Mth.clamp(BallisticBlockConfig.FRAG_EXPLOSION_RADIUS.get(), 1.0D, MAX_SAFE_RADIUS);
    }

    /**
     * Zero or negative disables fragments; larger values are capped at 64 rays.
     */
    private int getEffectiveFragmentCount() {
        int configured = BallisticBlockConfig.FRAG_COUNT.get();
        if (configured <= 0) {
            return 0;
        }
        return Mth.clamp(configured, 1, MAX_SAFE_FRAGMENT_COUNT);
    }

    /**
     * Zero or negative disables damage; larger values are capped at 8.
     */
    private double getEffectiveDamage() {
        double configured = BallisticBlockConfig.FRAG_DAMAGE.get();
        if (configured <= 0.0D) {
            return 0.0D;
        }
        return Mth.clamp(configured, 0.0D, MAX_SAFE_DAMAGE);
    }

    private boolean isExplosionOverhaulLoaded() {
        return ModList.get().isLoaded("explosionoverhaul");
    }

    /**
     * Vertical component is uniform in [-0.52, 1.03), biasing fragments upward, and the horizontal
     * part shrinks as it grows. For example, y = 1.0 gives horizontal sqrt(0.58), about 0.76, and
     * after normalizing y is about 0.80.
     */
    private Vec3 randomFragmentDirection() {
        double yaw = random.nextDouble() * Math.PI * 2.0D;
        double y = random.nextDouble() * 1.55D - 0.52D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y * 0.42D));
        return new Vec3(Math.cos(yaw) * horizontal, y, Math.sin(yaw) * horizontal).normalize();
    }

    /**
     * One non-empty armor slot is enough.
     */
    private boolean hasArmor(LivingEntity entity) {
        for (ItemStack stack : entity.getArmorSlots()) {
            if (!stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null on the client, for grenades with no recorded thrower, or when the owner is not loaded;
     * damage then carries no attacker.
     */
    private Entity getOwner() {
        if (ownerUuid == null || !(level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return serverLevel.getEntity(ownerUuid);
    }

    public float getRenderRoll(float partialTick) {
        return Mth.lerp(partialTick, rollO, roll);
    }

    public int getClientFuseTicks() {
        return entityData.get(DATA_FUSE_TICKS);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as zero, so a tag without "Fuse" detonates on the next server tick.
        fuseTicks = tag.getInt("Fuse");
        entityData.set(DATA_FUSE_TICKS, fuseTicks);
        if (tag.hasUUID("Owner")) {
            ownerUuid = tag.getUUID("Owner");
        }
        spinX = tag.getFloat("SpinX");
        spinY = tag.getFloat("SpinY");
        spinZ = tag.getFloat("SpinZ");
        roll = tag.getFloat("Roll");
        rollO = roll;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Fuse", fuseTicks);
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
        }
        tag.putFloat("SpinX", spinX);
        tag.putFloat("SpinY", spinY);
        tag.putFloat("SpinZ", spinZ);
        tag.putFloat("Roll", roll);
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        // Field order must match readSpawnData exactly, since the buffer is read positionally.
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
        // Previous roll is reset so the first rendered frame does not interpolate from zero.
        rollO = roll;
        fuseTicks = buffer.readVarInt();
        entityData.set(DATA_FUSE_TICKS, fuseTicks);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Each axis is uniform in [-amount/2, amount/2).
     */
    private Vec3 randomSpread(double amount) {
        return new Vec3(
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount,
                (random.nextDouble() - 0.5D) * amount
        );
    }
}
