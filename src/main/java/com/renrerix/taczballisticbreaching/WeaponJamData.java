/*
 * Reads and writes a gun stack's condition, a number kept between 0 and 100, along with its jam
 * flag and jam type, in the stack's tag. A missing tag or key reads as condition 100 and not
 * jammed.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.item.IGun;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

final class WeaponJamData {
    private static final String CONDITION_TAG = "tacz_tactical_breaching:weapon_condition";
    private static final String JAMMED_TAG = "tacz_tactical_breaching:weapon_jammed";
    private static final String JAM_TYPE_TAG = "tacz_tactical_breaching:weapon_jam_type";

    private WeaponJamData() {
    }

    static boolean isGun(ItemStack stack) {
        return !stack.m_41619_() && IGun.getIGunOrNull(stack) != null;
    }

    static double getCondition(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(CONDITION_TAG)) {
            return 100.0;
        }
        return clampCondition(tag.m_128459_(CONDITION_TAG));
    }

    static void setCondition(ItemStack stack, double condition) {
        CompoundTag tag = stack.m_41784_();
        // The tag is created if absent. Values are clamped, so condition 30 damaged by 50 is
        // stored as 0.
        tag.m_128347_(CONDITION_TAG, clampCondition(condition));
    }

    static void damageCondition(ItemStack stack, double amount) {
        // Zero or negative amounts, or a disabled config option, leave the condition unchanged.
        if (amount <= 0.0 || !BallisticBlockConfig.ENABLE_WEAPON_CONDITION.get()) {
            return;
        }

        setCondition(stack, getCondition(stack) - amount);
    }

    static boolean isJammed(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(JAMMED_TAG);
    }

    static void setJammed(ItemStack stack, boolean jammed) {
        CompoundTag tag = stack.m_41784_();
        if (jammed) {
            tag.m_128379_(JAMMED_TAG, true);
            // SIMPLE_MALFUNCTION is the only jam type, so every jam records it.
            tag.m_128359_(JAM_TYPE_TAG, JamType.SIMPLE_MALFUNCTION.serializedName());
        } else {
            tag.m_128473_(JAMMED_TAG);
            tag.m_128473_(JAM_TYPE_TAG);
        }

        // If clearing the jam leaves the tag empty, the tag is removed from the stack entirely.
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    private static double clampCondition(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    enum JamType {
        SIMPLE_MALFUNCTION("simple_malfunction");

        private final String serializedName;

        JamType(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }
}
