// Stand-in for the gun mod: a gun's data (ammo, magazine size, reload, built-in attachments).
package com.tacz.guns.resource.pojo.data.gun;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.resources.ResourceLocation;

public class GunData {
    private final ResourceLocation ammoId;
    private final int ammoAmount;
    private final GunReloadData reloadData;
    private final Map<AttachmentType, ResourceLocation> builtInAttachments = new EnumMap<>(AttachmentType.class);
    private final Map<ResourceLocation, Integer> extendedMagAmmoAmounts = new HashMap<>();

    /** ammoAmount: rounds in a standard magazine. */
    public GunData(ResourceLocation ammoId, int ammoAmount, GunReloadData reloadData) {
        this.ammoId = ammoId;
        this.ammoAmount = ammoAmount;
        this.reloadData = reloadData;
    }

    public ResourceLocation getAmmoId() {
        return ammoId;
    }

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public GunReloadData getReloadData() {
        return reloadData;
    }

    /** The attachment the gun always has in a slot, or null. */
    public ResourceLocation getBuiltInAttachment(AttachmentType type) {
        return builtInAttachments.get(type);
    }

    /** Stand-in only: gives the gun a built-in attachment in a slot. */
    public GunData withBuiltInAttachment(AttachmentType type, ResourceLocation attachmentId) {
        builtInAttachments.put(type, attachmentId);
        return this;
    }

    /** The magazine size with an extended-magazine attachment, or null when that attachment does not fit the gun. */
    public Integer getExtendedMagAmmoAmount(ResourceLocation attachmentId) {
        return extendedMagAmmoAmounts.get(attachmentId);
    }

    /** Stand-in only: sets the magazine size the gun has with an extended-magazine attachment. */
    public GunData withExtendedMagAmmoAmount(ResourceLocation attachmentId, int ammoAmount) {
        extendedMagAmmoAmounts.put(attachmentId, ammoAmount);
        return this;
    }
}
