/*
 * Holds one gas mask filter of a GasMaskFilterType, keeping its remaining durability as an int
 * under FilterDurability in the stack's custom data component. When used while a GasMaskItem is
 * worn on the head, the server passes the filter and its durability to GasMaskItem.installFilter.
 * Any filter that comes back goes to the inventory, or is dropped if there is no room, and the
 * used stack shrinks. The tooltip shows durability as a count and a percentage.
 */
package com.renrerix.taczballisticbreaching;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class GasMaskFilterItem extends Item {
    /**
     * When this key is absent the filter reads as full.
     */
    static final String DURABILITY_TAG = "FilterDurability";

    private final GasMaskFilterType filterType;

    public GasMaskFilterItem(GasMaskFilterType filterType, Item.Properties properties) {
        // Capped at one per stack so each stack carries its own durability.
        super(properties.stacksTo(1));
        this.filterType = filterType;
    }

    GasMaskFilterType filterType() {
        return this.filterType;
    }

    /**
     * A missing or non-int entry returns the maximum, so a new filter reads full; stored values
     * are clamped, so 7000 on a Basic filter reads 6000 and -5 reads 0.
     */
    int getFilterDurability(ItemStack stack) {
        CompoundTag tag = dataTag(stack);
        if (!tag.contains(DURABILITY_TAG, Tag.TAG_INT)) {
            return this.filterType.maxDurability();
        }
        return Math.max(0, Math.min(this.filterType.maxDurability(), tag.getInt(DURABILITY_TAG)));
    }

    /**
     * Clamps to the range 0 to max before writing, the same range the getter enforces.
     */
    void setFilterDurability(ItemStack stack, int durability) {
        updateTag(stack, tag -> tag.putInt(DURABILITY_TAG,
                Math.max(0, Math.min(this.filterType.maxDurability(), durability))));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack filterStack = player.getItemInHand(hand);
        // With gas masks turned off in config, use passes and does nothing.
        if (!BallisticBlockConfig.ENABLE_GAS_MASKS.get()) {
            return InteractionResultHolder.pass(filterStack);
        }
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(helmet.getItem() instanceof GasMaskItem)) {
            // Only the server sends the message, but both sides return fail.
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.literal("Wear a Gas Mask to install a filter."), true);
            }
            return InteractionResultHolder.fail(filterStack);
        }

        if (!level.isClientSide()) {
            // Durability is read from the held stack before it shrinks, so the mask receives the
            // filter's current value.
            ItemStack oldFilter = GasMaskItem.installFilter(helmet, this, getFilterDurability(filterStack));
            // If the inventory has no room, the displaced filter drops at the player's feet. It is
            // handed back before the used filter shrinks, so it cannot land in the hand's emptied
            // slot, which the game then clears.
            if (!oldFilter.isEmpty() && !player.getInventory().add(oldFilter)) {
                player.drop(oldFilter, false);
            }
            filterStack.shrink(1);
            player.displayClientMessage(Component.literal("Installed " + this.filterType.displayName()), true);
        }
        // sidedSuccess reports success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(filterStack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int durability = getFilterDurability(stack);
        // Rounded percent of the maximum, e.g. 4500 of 6000 gives 75; Math.max guards against
        // dividing by a zero maximum.
        int percent = Math.round(durability * 100.0F / Math.max(1, this.filterType.maxDurability()));
        tooltip.add(Component.literal("Durability: " + durability + "/" + this.filterType.maxDurability() + " (" + percent + "%)")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Right Click while wearing Gas Mask: Install")
                .withStyle(ChatFormatting.DARK_GREEN));
    }

    private static CompoundTag dataTag(ItemStack stack) {
        // Returns a copy of the tag, so changes to it do not touch the stack; writes go through
        // updateTag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void updateTag(ItemStack stack, TagUpdater updater) {
        // stack.update stores a new CustomData built from the changed tag, starting from an empty
        // one when the stack has none.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(updater::update));
    }

    @FunctionalInterface
    private interface TagUpdater {
        void update(CompoundTag tag);
    }
}
