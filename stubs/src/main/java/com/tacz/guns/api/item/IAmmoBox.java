// Stand-in for the gun mod: an item holding a count of one ammo kind that guns can reload from.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmoBox {
    ResourceLocation getAmmoId(ItemStack ammoBox);

    int getAmmoCount(ItemStack ammoBox);

    void setAmmoId(ItemStack ammoBox, ResourceLocation ammoId);

    void setAmmoCount(ItemStack ammoBox, int count);

    boolean isAmmoBoxOfGun(ItemStack gun, ItemStack ammoBox);

    ItemStack setAmmoLevel(ItemStack ammoBox, int ammoLevel);

    int getAmmoLevel(ItemStack ammoBox);

    /** A creative box never runs out of its ammo kind. */
    boolean isCreative(ItemStack ammoBox);

    /** An all-type creative box never runs out and fits every gun. */
    boolean isAllTypeCreative(ItemStack ammoBox);

    ItemStack setCreative(ItemStack ammoBox, boolean isAllType);
}
