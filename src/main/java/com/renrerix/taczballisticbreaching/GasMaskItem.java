/*
 * Stores a gas mask's installed filter in the stack's custom data component as a filter type id
 * plus a remaining durability count. Static helpers swap, read and drain that filter, and the
 * tooltip reads the same data to show the filter type and its remaining percent. Durability is
 * clamped to 0..the type's maxDurability whenever it is read, so a stored value outside that range
 * never shows above 100% or below zero. installFilter returns the previously installed filter as
 * its own item stack so the caller can hand it back.
 */
package com.renrerix.taczballisticbreaching;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class GasMaskItem extends ArmorItem {
    private static final String FILTER_ID_TAG = "GasMaskFilter";
    private static final String FILTER_DURABILITY_TAG = "GasMaskFilterDurability";

    public GasMaskItem(Properties properties) {
        // The mask takes the helmet slot and is limited to a stack size of 1, so each mask stack
        // carries its own filter data.
        super(ModArmorMaterials.GAS_MASK, Type.HELMET, properties.stacksTo(1));
    }

    static ItemStack installFilter(ItemStack maskStack, GasMaskFilterItem filterItem, int durability) {
        // The old filter stack must be built before the tag is overwritten, because
        // createInstalledFilterStack reads the current id and durability from the mask.
        ItemStack oldFilter = createInstalledFilterStack(maskStack);
        updateTag(maskStack, tag -> {
            tag.putString(FILTER_ID_TAG, filterItem.filterType().id());
            // Durability is clamped to the new filter type's range; passing 150 for a type whose
            // maxDurability is 100 stores 100, and a negative value stores 0.
            tag.putInt(FILTER_DURABILITY_TAG, Math.max(0, Math.min(filterItem.filterType().maxDurability(), durability)));
        });
        return oldFilter;
    }

    static boolean hasWorkingFilter(ItemStack maskStack) {
        // A mask with no filter id reads durability 0, so it reports no working filter, the same
        // as a fully drained one.
        return getFilterDurability(maskStack) > 0;
    }

    static GasMaskFilterType getFilterType(ItemStack maskStack) {
        CompoundTag tag = dataTag(maskStack);
        // Returns null when no string id is stored, which callers treat as "no filter installed".
        if (!tag.contains(FILTER_ID_TAG, Tag.TAG_STRING)) {
            return null;
        }
        return GasMaskFilterType.byId(tag.getString(FILTER_ID_TAG));
    }

    static int getFilterDurability(ItemStack maskStack) {
        CompoundTag tag = dataTag(maskStack);
        if (!tag.contains(FILTER_ID_TAG, Tag.TAG_STRING)) {
            return 0;
        }
        GasMaskFilterType type = GasMaskFilterType.byId(tag.getString(FILTER_ID_TAG));
        // Re-clamps on read, so a stored 120 with a maxDurability of 100 reads as 100.
        return Math.max(0, Math.min(type.maxDurability(), tag.getInt(FILTER_DURABILITY_TAG)));
    }

    static int getFilterPercent(ItemStack maskStack) {
        GasMaskFilterType type = getFilterType(maskStack);
        if (type == null) {
            return 0;
        }
        // Rounds to the nearest whole percent, and the max(1, ...) guards against a zero
        // maxDurability; 37 of 120 gives 30.83, shown as 31.
        return Math.round(getFilterDurability(maskStack) * 100.0F / Math.max(1, type.maxDurability()));
    }

    static void drainFilter(ItemStack maskStack, int amount) {
        // Non-positive amounts are ignored, and when the filter durability config is off, filters
        // never wear down.
        if (amount <= 0 || !BallisticBlockConfig.ENABLE_FILTER_DURABILITY.get()) {
            return;
        }

        GasMaskFilterType type = getFilterType(maskStack);
        if (type == null) {
            return;
        }

        // Subtracts from the clamped current value and floors at 0, so 5 remaining drained by 8
        // stores 0.
        updateTag(maskStack, tag -> tag.putInt(FILTER_DURABILITY_TAG, Math.max(0, getFilterDurability(maskStack) - amount)));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        GasMaskFilterType type = getFilterType(stack);
        if (type == null) {
            tooltip.add(Component.literal("Filter: None").withStyle(ChatFormatting.RED));
        } else {
            tooltip.add(Component.literal("Filter: " + type.displayName()).withStyle(ChatFormatting.GRAY));
            // The percent line is green while any durability remains and red once it reaches zero.
            tooltip.add(Component.literal("Gas Mask Filter: " + getFilterPercent(stack) + "%")
                    .withStyle(hasWorkingFilter(stack) ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        tooltip.add(Component.literal("Helmet Slot").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Client render extensions are only registered on the physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            consumer.accept(ClientGasMaskExtensions.create());
        }
    }

    private static ItemStack createInstalledFilterStack(ItemStack maskStack) {
        GasMaskFilterType type = getFilterType(maskStack);
        if (type == null) {
            return ItemStack.EMPTY;
        }

        // Maps each filter type to its matching filter item.
        ItemStack stack = switch (type) {
            case BASIC -> new ItemStack(ModItems.BASIC_FILTER.get());
            case MILITARY -> new ItemStack(ModItems.MILITARY_FILTER.get());
            case ADVANCED_NBC -> new ItemStack(ModItems.ADVANCED_NBC_FILTER.get());
        };

        // Copies the mask's remaining durability onto the returned filter, so removing a filter
        // and reinstalling it keeps its wear.
        if (stack.getItem() instanceof GasMaskFilterItem filterItem) {
            filterItem.setFilterDurability(stack, getFilterDurability(maskStack));
        }
        return stack;
    }

    private static CompoundTag dataTag(ItemStack stack) {
        // Returns a copy, so changes to the returned tag do not reach the stack; writes must go
        // through updateTag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void updateTag(ItemStack stack, TagUpdater updater) {
        // Starts from empty custom data if the stack has none, applies the updater to its tag, and
        // stores the result back on the stack.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(updater::update));
    }

    @FunctionalInterface
    private interface TagUpdater {
        void update(CompoundTag tag);
    }
}
