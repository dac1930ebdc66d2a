// Stand-in for the gun mod: the gun item; gun id, ammo, dummy ammo and attachments live in the stack's custom data.
package com.tacz.guns.item;

import java.util.Locale;
import java.util.function.Consumer;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ModernKineticGunItem extends Item implements IGun {
    private static final String GUN_ID_TAG = "GunId";
    private static final String CURRENT_AMMO_TAG = "GunCurrentAmmoCount";
    private static final String DUMMY_AMMO_TAG = "DummyAmmo";
    private static final String ATTACHMENT_TAG_PREFIX = "Attachment_";

    public ModernKineticGunItem() {
        super(new Item.Properties());
    }

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = dataTag(gun);
        return tag.contains(GUN_ID_TAG, Tag.TAG_STRING) ? ResourceLocation.tryParse(tag.getString(GUN_ID_TAG)) : null;
    }

    /** Stand-in only: sets which gun of the index this stack is. */
    public void setGunId(ItemStack gun, ResourceLocation gunId) {
        updateTag(gun, tag -> tag.putString(GUN_ID_TAG, gunId.toString()));
    }

    @Override
    public int getCurrentAmmoCount(ItemStack gun) {
        CompoundTag tag = dataTag(gun);
        return tag.contains(CURRENT_AMMO_TAG, Tag.TAG_INT) ? tag.getInt(CURRENT_AMMO_TAG) : 0;
    }

    /** Stand-in only: sets the rounds in the gun. */
    public void setCurrentAmmoCount(ItemStack gun, int count) {
        updateTag(gun, tag -> tag.putInt(CURRENT_AMMO_TAG, Math.max(0, count)));
    }

    @Override
    public boolean useInventoryAmmo(ItemStack gun) {
        return TimelessAPI.getCommonGunIndex(getGunId(gun))
                .map(index -> index.getGunData().getReloadData().getType() == FeedType.INVENTORY)
                .orElse(false);
    }

    @Override
    public boolean useDummyAmmo(ItemStack gun) {
        return dataTag(gun).contains(DUMMY_AMMO_TAG, Tag.TAG_INT);
    }

    @Override
    public void setDummyAmmoAmount(ItemStack gun, int amount) {
        updateTag(gun, tag -> tag.putInt(DUMMY_AMMO_TAG, Math.max(0, amount)));
    }

    @Override
    public ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        CompoundTag tag = dataTag(gun);
        String key = attachmentKey(type);
        return tag.contains(key, Tag.TAG_STRING) ? ResourceLocation.tryParse(tag.getString(key)) : null;
    }

    /** Stand-in only: installs an attachment in a slot, or empties the slot when attachmentId is null. */
    public void installAttachment(ItemStack gun, AttachmentType type, ResourceLocation attachmentId) {
        updateTag(gun, tag -> {
            if (attachmentId == null) {
                tag.remove(attachmentKey(type));
            } else {
                tag.putString(attachmentKey(type), attachmentId.toString());
            }
        });
    }

    @Override
    public ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type) {
        return TimelessAPI.getCommonGunIndex(getGunId(gun))
                .map(index -> index.getGunData().getBuiltInAttachment(type))
                .orElse(null);
    }

    private static String attachmentKey(AttachmentType type) {
        return ATTACHMENT_TAG_PREFIX + type.name().toLowerCase(Locale.ROOT);
    }

    private static CompoundTag dataTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void updateTag(ItemStack stack, Consumer<CompoundTag> updater) {
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(updater));
    }
}
