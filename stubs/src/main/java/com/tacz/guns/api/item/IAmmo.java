// Stand-in for the gun mod: an item that is ammo of one kind.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmo {
    ResourceLocation getAmmoId(ItemStack ammo);
}
