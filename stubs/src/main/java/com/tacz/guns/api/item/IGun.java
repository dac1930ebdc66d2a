// Stand-in for the gun mod: an item that is a gun; its state lives in the stack.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        if (stack != null && stack.getItem() instanceof IGun gun) {
            return gun;
        }
        return null;
    }

    ResourceLocation getGunId(ItemStack gun);

    int getCurrentAmmoCount(ItemStack gun);

    /** True when the gun fires straight from ammo in the inventory instead of a magazine. */
    boolean useInventoryAmmo(ItemStack gun);

    /** True when the gun reloads from a dummy ammo count kept in the stack instead of real ammo. */
    boolean useDummyAmmo(ItemStack gun);

    void setDummyAmmoAmount(ItemStack gun, int amount);

    /** The attachment installed in a slot, or null. */
    ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type);

    /** The attachment the gun's data puts in a slot, or null. */
    ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type);
}
