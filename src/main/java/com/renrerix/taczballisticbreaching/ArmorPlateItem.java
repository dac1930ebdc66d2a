/*
 * Item for a wearable armor plate whose remaining durability sits in the stack's own tag and
 * defaults to the type's maximum when unset. Use equips it through ArmorPlateHandler on the
 * server, and damagePlate is what the hit handler calls to wear it and learn whether it broke; the
 * tooltip shows durability and the plate type's labels.
 */
package com.renrerix.taczballisticbreaching;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ArmorPlateItem extends Item {
    static final String DURABILITY_TAG = "PlateDurability";

    private final ArmorPlateType plateType;

    public ArmorPlateItem(ArmorPlateType plateType, Properties properties) {
        // Forces a stack size of 1 for every plate item.
        super(properties.m_41487_(1));
        this.plateType = plateType;
    }

    ArmorPlateType plateType() {
        return plateType;
    }

    /**
     * A stack with no saved value reads as full; stored values are clamped to 0..max, so a stored
     * 9000 on a 2500 plate reads as 2500.
     */
    int getPlateDurability(ItemStack stack) {
        if (!stack.m_41782_() || !stack.m_41784_().m_128441_(DURABILITY_TAG)) {
            return plateType.maxDurability();
        }
        return Math.max(0, Math.min(plateType.maxDurability(), stack.m_41784_().m_128451_(DURABILITY_TAG)));
    }

    void setPlateDurability(ItemStack stack, int durability) {
        stack.m_41784_().m_128405_(DURABILITY_TAG, Math.max(0, Math.min(plateType.maxDurability(), durability)));
    }

    /**
     * Returns true when durability hits 0; with durability disabled the stack is left alone and
     * never breaks, and negative amounts count as 0, so 97 off a fresh CERAMIC leaves 1403 and
     * returns false.
     */
    boolean damagePlate(ItemStack stack, int amount) {
        if (!BallisticBlockConfig.ENABLE_PLATE_DURABILITY.get()) {
            return false;
        }
        int remaining = getPlateDurability(stack) - Math.max(0, amount);
        setPlateDurability(stack, remaining);
        return remaining <= 0;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!BallisticBlockConfig.ENABLE_ARMOR_PLATES.get()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // Equipping happens only on the server level, since the worn plate lives in server-side
        // player data.
        if (!level.m_5776_()) {
            ArmorPlateHandler.equipPlate(player, hand, stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Durability: " + getPlateDurability(stack) + "/" + plateType.maxDurability()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Protection: " + plateType.protectionLabel()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Weight: " + plateType.weightLabel()).m_130940_(ChatFormatting.GRAY));
        if (plateType.movementPenalty() > 0.0) {
            // The fraction shows as a whole percent, so MILITARY's 0.20 prints "-20%".
            tooltip.add(Component.m_237113_("Movement: -" + Math.round(plateType.movementPenalty() * 100.0) + "%").m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.m_237113_("Right Click: Equip plate").m_130940_(ChatFormatting.DARK_GREEN));
    }
}
