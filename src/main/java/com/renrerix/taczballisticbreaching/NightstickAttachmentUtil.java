/*
 * Detects whether a living entity holds, in either hand, a TaCZ gun whose laser slot contains an
 * attachment with nightstick in its path. The installed laser is checked first, and the gun's
 * built-in laser only when none is installed.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class NightstickAttachmentUtil {
    private NightstickAttachmentUtil() {
    }

    /**
     * A null entity counts as having no nightstick, and the main hand is checked before the
     * offhand.
     */
    static boolean hasNightstick(LivingEntity entity) {
        return entity != null && (stackHasNightstick(entity.getMainHandItem()) || stackHasNightstick(entity.getOffhandItem()));
    }

    static boolean stackHasNightstick(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return false;
        }

        ResourceLocation laserId = gun.getAttachmentId(stack, AttachmentType.LASER);
        if (laserId == null) {
            laserId = gun.getBuiltInAttachmentId(stack, AttachmentType.LASER);
        }
        if (laserId == null) {
            return false;
        }

        String path = laserId.getPath().toLowerCase(Locale.ROOT);
        return path.contains("nightstick") || path.contains("laser_nightstick");
    }
}
