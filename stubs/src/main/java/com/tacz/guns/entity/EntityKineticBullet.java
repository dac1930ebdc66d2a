// Stand-in for the gun mod: a fired bullet, carrying its gun id, ammo id, damage and shooter; it flies only as a run moves it.
package com.tacz.guns.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Entity {
    public static final EntityType<EntityKineticBullet> TYPE = EntityType.Builder.<EntityKineticBullet>of(EntityKineticBullet::new, MobCategory.MISC)
            .sized(0.0625F, 0.0625F)
            .build("bullet");

    private ResourceLocation gunId;
    private ResourceLocation ammoId;
    private float damage;
    private float shotDamageMultiplier = 1.0F;
    /**
     * Not saved, so a reloaded bullet loses its owner, unlike the mod's Projectile bullet.
     */
    private Entity owner;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
    }

    /** A bullet just fired by owner (null for none), placed at the owner's eyes. */
    public EntityKineticBullet(Level level, Entity owner, ResourceLocation gunId, ResourceLocation ammoId, float damage) {
        this(TYPE, level);
        this.owner = owner;
        this.gunId = gunId;
        this.ammoId = ammoId;
        this.damage = damage;
        if (owner != null) {
            Vec3 eyes = owner.getEyePosition();
            setPos(eyes.x, eyes.y, eyes.z);
        }
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public Entity getOwner() {
        return owner;
    }

    /** The damage a hit at hitVec does: the shot's damage times the multiplier set on it. */
    public float getDamage(Vec3 hitVec) {
        // hitVec is ignored here; the mod's bullet lowers damage with distance.
        return damage * shotDamageMultiplier;
    }

    public void setShotDamageMultiplier(float multiplier) {
        this.shotDamageMultiplier = multiplier;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        gunId = ResourceLocation.tryParse(tag.getString("GunId"));
        ammoId = ResourceLocation.tryParse(tag.getString("AmmoId"));
        damage = tag.getFloat("Damage");
        shotDamageMultiplier = tag.contains("ShotDamageMultiplier") ? tag.getFloat("ShotDamageMultiplier") : 1.0F;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (gunId != null) {
            tag.putString("GunId", gunId.toString());
        }
        if (ammoId != null) {
            tag.putString("AmmoId", ammoId.toString());
        }
        tag.putFloat("Damage", damage);
        tag.putFloat("ShotDamageMultiplier", shotDamageMultiplier);
    }
}
