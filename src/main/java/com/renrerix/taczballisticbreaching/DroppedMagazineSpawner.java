/*
 * Listens for TaCZ gun reloads on the server and, when the config allows, turns the outgoing
 * magazine of a magazine-fed gun into either an inventory item or a thrown entity. The handler
 * gathers the gun id, the ammo id, the capacity with attachments and, when preserving is on, the
 * rounds left in the gun. It then hands these to storeMagazine for a sneaking player with tactical
 * reload enabled, or to createMagazine otherwise.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.util.AttachmentDataUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;

public final class DroppedMagazineSpawner {
    private DroppedMagazineSpawner() {
    }

    @SubscribeEvent
    public static void onGunReload(GunReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER || !BallisticBlockConfig.DROP_MAGAZINES.get()) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        ItemStack gunStack = event.getGunItemStack();
        IGun gun = IGun.getIGunOrNull(gunStack);
        // Guns flagged to use inventory ammo, unknown guns and non-magazine feed types produce
        // nothing.
        if (gun == null || gun.useInventoryAmmo(gunStack)) {
            return;
        }

        ResourceLocation gunId = gun.getGunId(gunStack);
        CommonGunIndex index = TimelessAPI.getCommonGunIndex(gunId).orElse(null);
        if (index == null || index.getGunData().getReloadData().getType() != FeedType.MAGAZINE) {
            return;
        }

        ResourceLocation ammoId = index.getGunData().getAmmoId();
        int maxMagazineAmmo = Math.max(0, AttachmentDataUtils.getAmmoCountWithAttachment(gunStack, index.getGunData()));
        // With preservation off the magazine leaves empty; with it on, it keeps the gun's current
        // ammo count at the moment the event fires.
        int magazineAmmo = BallisticBlockConfig.PRESERVE_DROPPED_MAGAZINE_AMMO.get()
                ? Math.max(0, gun.getCurrentAmmoCount(gunStack))
                : 0;

        // Tactical reload needs the config flag, sneaking and a Player, since the item goes into a
        // player inventory. Every other case falls through to a dropped entity.
        if (BallisticBlockConfig.ENABLE_TACTICAL_RELOAD.get() && entity.isShiftKeyDown() && entity instanceof Player player) {
            storeMagazine(player, gunId, ammoId, magazineAmmo, maxMagazineAmmo);
            return;
        }

        DroppedMagazineEntity drop = createMagazine(level, entity, gunId, ammoId, magazineAmmo, maxMagazineAmmo);
        level.addFreshEntity(drop);
    }

    private static void storeMagazine(Player player, ResourceLocation gunId, ResourceLocation ammoId, int magazineAmmo, int maxMagazineAmmo) {
        ItemStack magazine = DroppedMagazineItem.create(gunId, ammoId, magazineAmmo, maxMagazineAmmo);
        // When the inventory cannot take the item, it is dropped at the player instead.
        if (!player.getInventory().add(magazine)) {
            player.drop(magazine, false);
        }
    }

    private static DroppedMagazineEntity createMagazine(ServerLevel level, LivingEntity entity, ResourceLocation gunId,
                                                        ResourceLocation ammoId, int magazineAmmo, int maxMagazineAmmo) {
        // The side vector is look × up, horizontal and perpendicular to the view. Looking almost
        // straight up or down makes it nearly zero, so the x axis is used instead of normalizing a
        // tiny vector.
        Vec3 look = entity.getLookAngle();
        Vec3 side = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.normalize();
        }

        // Spawn height is 55 percent of the entity height but at least 0.55; a player 1.8 tall
        // gives 0.99.
        double spawnHeight = Math.max(0.55D, entity.getBbHeight() * 0.55D);
        Vec3 spawnPos = entity.position()
                .add(0.0D, spawnHeight, 0.0D)
                .add(side.scale(0.28D))
                .add(look.scale(0.08D));

        Vec3 jitter = new Vec3((level.random.nextDouble() - 0.5D) * 0.08D, level.random.nextDouble() * 0.035D, (level.random.nextDouble() - 0.5D) * 0.08D);
        // Velocity combines a sideways push of 0.11, an upward 0.10 to 0.14, a slight pull against
        // the look, 28 percent of the entity's own motion so a moving shooter carries the magazine
        // along, and the small random jitter.
        Vec3 ejectVelocity = side.scale(0.11D)
                .add(0.0D, 0.10D + level.random.nextDouble() * 0.04D, 0.0D)
                .add(look.scale(-0.03D))
                .add(entity.getDeltaMovement().scale(0.28D))
                .add(jitter);

        // Spin values are random per axis, with x between 10 and 30, y between -9 and 9 and z
        // between 12 and 34, and are passed on to the entity.
        float xSpin = 10.0F + level.random.nextFloat() * 20.0F;
        float ySpin = (level.random.nextFloat() - 0.5F) * 18.0F;
        float zSpin = 12.0F + level.random.nextFloat() * 22.0F;
        return new DroppedMagazineEntity(level, gunId, ammoId, magazineAmmo, maxMagazineAmmo, spawnPos, ejectVelocity, xSpin, ySpin, zSpin);
    }
}
