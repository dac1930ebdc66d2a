// Stand-in for the gun mod: the ammo item; the ammo id lives in the stack's custom data.
package com.tacz.guns.item;

import java.util.function.Consumer;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.item.IAmmo;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class AmmoItem extends Item implements IAmmo {
    private static final String AMMO_ID_TAG = "AmmoId";

    public AmmoItem() {
        super(new Item.Properties());
    }

    @Override
    public ResourceLocation getAmmoId(ItemStack ammo) {
        CompoundTag tag = ammo.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ResourceLocation id = tag.contains(AMMO_ID_TAG, Tag.TAG_STRING) ? ResourceLocation.tryParse(tag.getString(AMMO_ID_TAG)) : null;
        return id == null ? DefaultAssets.EMPTY_AMMO_ID : id;
    }

    /** Stand-in only: sets which ammo this stack is. */
    public void setAmmoId(ItemStack ammo, ResourceLocation ammoId) {
        Consumer<CompoundTag> updater = tag -> tag.putString(AMMO_ID_TAG, ammoId.toString());
        ammo.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(updater));
    }
}
