// Stand-in for the gun mod: gun values as changed by the attachments on a gun.
package com.tacz.guns.util;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AttachmentDataUtils {
    private AttachmentDataUtils() {
    }

    /** The magazine size: the extended one when an extended magazine that fits is on the gun, else the standard one. */
    public static int getAmmoCountWithAttachment(ItemStack gunStack, GunData gunData) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun != null) {
            ResourceLocation magazine = gun.getAttachmentId(gunStack, AttachmentType.EXTENDED_MAG);
            if (magazine == null) {
                magazine = gun.getBuiltInAttachmentId(gunStack, AttachmentType.EXTENDED_MAG);
            }
            Integer extended = magazine == null ? null : gunData.getExtendedMagAmmoAmount(magazine);
            if (extended != null) {
                return extended;
            }
        }
        return gunData.getAmmoAmount();
    }
}
