/*
 * Defines a magazine item that keeps its gun id, ammo id, round count and capacity in the stack's
 * custom data component, and exposes them through the TaCZ ammo box interface. Static helpers
 * build a magazine, check and move rounds from ammo stacks or a whole inventory into it, and
 * derive its display name from the gun id. Every read goes through dataTag, which returns a copy.
 * Every write goes through updateTag, so changes reach the stack only through the component
 * update. Sneak-using the item on the server opens the loader menu for the hand holding it.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class DroppedMagazineItem extends Item implements IAmmoBox {
    /**
     * These keys live inside the custom data tag. A stack that lacks them reads as count 0,
     * capacity 0 and the fallback ids.
     */
    private static final String AMMO_ID_TAG = "AmmoId";
    private static final String AMMO_COUNT_TAG = "AmmoCount";
    private static final String GUN_ID_TAG = "GunId";
    private static final String MAX_AMMO_TAG = "MaxAmmo";

    public DroppedMagazineItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof DroppedMagazineItem)) {
            return InteractionResultHolder.pass(stack);
        }
        // Only a sneaking use does anything; a plain use passes so other handling can run.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        // The menu opens only on the server. The extra buffer data is a false flag followed by the
        // hand, so the other side can build its menu for the same hand.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignoredPlayer) -> new MagazineLoaderMenu(containerId, inventory, hand),
                    Component.literal(getMagazineDisplayName(stack))
            ), buffer -> {
                buffer.writeBoolean(false);
                buffer.writeEnum(hand);
            });
        }
        // sidedSuccess reports success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * setGunId is static and always runs. The other three setters are instance methods reached
     * through the stack's item, so they run only when that item is this class; count and capacity
     * are clamped to zero or more by their setters.
     */
    public static ItemStack create(ResourceLocation gunId, ResourceLocation ammoId, int ammoCount, int maxAmmo) {
        ItemStack stack = new ItemStack(ModItems.DROPPED_MAGAZINE.get());
        setGunId(stack, gunId);
        if (stack.getItem() instanceof DroppedMagazineItem magazine) {
            magazine.setAmmoId(stack, ammoId);
            magazine.setAmmoCount(stack, ammoCount);
            magazine.setMaxAmmo(stack, maxAmmo);
        }
        return stack;
    }

    /**
     * An empty magazine (count 0) accepts any real ammo, even if an older ammo id is still stored,
     * while a loaded one accepts only the same ammo id. Ammo whose id is null or the empty default
     * is refused either way.
     */
    public static boolean isCompatibleAmmoItem(ItemStack magazineStack, ItemStack ammoStack) {
        if (!(magazineStack.getItem() instanceof DroppedMagazineItem magazine)
                || !(ammoStack.getItem() instanceof IAmmo ammoItem)) {
            return false;
        }

        ResourceLocation ammoId = ammoItem.getAmmoId(ammoStack);
        if (ammoId == null || ammoId.equals(DefaultAssets.EMPTY_AMMO_ID)) {
            return false;
        }

        if (magazine.getAmmoCount(magazineStack) <= 0) {
            return true;
        }

        ResourceLocation magazineAmmoId = magazine.getAmmoId(magazineStack);
        return ammoId.equals(magazineAmmoId);
    }

    /**
     * Moves up to the free space from the ammo stack into the magazine and returns the rounds
     * moved. Example: capacity 30, 25 loaded, ammo stack of 12 gives space 5 and moved
     * min(5,12)=5, so the magazine reaches 30 and the ammo stack drops to 7. A full or over-full
     * magazine gets space 0 and nothing moves.
     */
    public static int fillFromAmmoStack(ItemStack magazineStack, ItemStack ammoStack) {
        if (!(magazineStack.getItem() instanceof DroppedMagazineItem magazine)
                || !(ammoStack.getItem() instanceof IAmmo ammoItem)
                || !isCompatibleAmmoItem(magazineStack, ammoStack)) {
            return 0;
        }

        int space = Math.max(0, magazine.getMaxAmmo(magazineStack) - magazine.getAmmoCount(magazineStack));
        if (space <= 0) {
            return 0;
        }

        // An empty magazine takes its ammo type from the first stack loaded into it, before the
        // count goes up.
        if (magazine.getAmmoCount(magazineStack) <= 0) {
            ResourceLocation ammoId = ammoItem.getAmmoId(ammoStack);
            if (ammoId == null || ammoId.equals(DefaultAssets.EMPTY_AMMO_ID)) {
                return 0;
            }
            magazine.setAmmoId(magazineStack, ammoId);
        }

        int moved = Math.min(space, ammoStack.getCount());
        magazine.setAmmoCount(magazineStack, magazine.getAmmoCount(magazineStack) + moved);
        // The ammo stack is shrunk in place, so the caller's stack, such as an inventory slot,
        // loses the rounds directly.
        ammoStack.shrink(moved);
        return moved;
    }

    /**
     * Walks every slot in order, filling from each compatible stack until the magazine is full,
     * and returns the total loaded. Example: capacity 30, empty, slot 3 holds 20 rounds and slot 7
     * holds 15 of the same ammo; 20 and then 10 are moved, 30 is returned and 5 rounds stay in
     * slot 7.
     */
    public static int fillFromInventory(ItemStack magazineStack, Inventory inventory) {
        int loaded = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack ammoStack = inventory.getItem(slot);
            // The identity check keeps the magazine from loading from its own slot.
            if (ammoStack == magazineStack || ammoStack.isEmpty()) {
                continue;
            }

            // Once the first load sets the ammo type, stacks of other ammo are refused by the
            // compatibility check.
            int moved = fillFromAmmoStack(magazineStack, ammoStack);
            if (moved <= 0) {
                continue;
            }

            loaded += moved;
            // The inventory is marked changed once per slot that gave rounds.
            inventory.setChanged();

            // Returning as soon as the count reaches capacity skips the remaining slots.
            if (magazineStack.getItem() instanceof DroppedMagazineItem magazine
                    && magazine.getAmmoCount(magazineStack) >= magazine.getMaxAmmo(magazineStack)) {
                return loaded;
            }
        }
        return loaded;
    }

    /**
     * Picks a family name by substring match on the lowercase gun id path, checked in the order
     * below, so the first matching group wins. Example: tacz:m4a1 contains m4 and gives STANAG
     * Magazine, while the fallback id tacz:unknown matches none and gives Tactical Magazine.
     */
    public static String getMagazineDisplayName(ItemStack stack) {
        ResourceLocation gunId = getGunId(stack);
        String path = gunId.getPath().toLowerCase(Locale.ROOT);

        if (path.contains("m4") || path.contains("m16") || path.contains("mk18")
                || path.contains("hk416") || path.contains("scar") || path.contains("spr")) {
            return "STANAG Magazine";
        }
        if (path.contains("ak") || path.contains("type_81")) {
            return "AK Magazine";
        }
        if (path.contains("glock") || path.contains("m1911") || path.contains("pistol")
                || path.contains("deagle") || path.contains("b93r") || path.contains("taurus")) {
            return "Pistol Magazine";
        }
        if (path.contains("ump") || path.contains("mp5") || path.contains("uzi")
                || path.contains("vector")) {
            return "SMG Magazine";
        }
        if (path.contains("m107") || path.contains("m95") || path.contains("timeless50")) {
            return "Heavy Rifle Magazine";
        }
        return "Tactical Magazine";
    }

    /**
     * Maps known ammo paths to labels. Any other path has underscores and hyphens turned into
     * spaces, so 338_lapua becomes 338 lapua, and a null id shows as unknown.
     */
    public static String formatAmmoName(ResourceLocation ammoId) {
        String path = ammoId == null ? "unknown" : ammoId.getPath().toLowerCase(Locale.ROOT);
        return switch (path) {
            case "556x45", "5_56x45", "5.56x45" -> "5.56x45 NATO";
            case "762x51", "7_62x51", "7.62x51" -> "7.62x51 NATO";
            case "762x39", "7_62x39", "7.62x39" -> "7.62x39";
            case "9mm", "9x19" -> "9mm";
            case "50bmg", "50_bmg" -> ".50 BMG";
            case "45acp", "45_acp" -> ".45 ACP";
            case "12g", "12_gauge" -> "12 Gauge";
            default -> path.replace('_', ' ').replace('-', ' ');
        };
    }

    /**
     * Returns the stored gun id, or tacz:unknown when the key is missing, is not a string, or does
     * not parse.
     */
    public static ResourceLocation getGunId(ItemStack stack) {
        CompoundTag tag = dataTag(stack);
        if (tag.contains(GUN_ID_TAG, Tag.TAG_STRING)) {
            ResourceLocation parsed = ResourceLocation.tryParse(tag.getString(GUN_ID_TAG));
            if (parsed != null) {
                return parsed;
            }
        }
        return ResourceLocation.fromNamespaceAndPath("tacz", "unknown");
    }

    /**
     * A null gun id is stored as tacz_tactical_breaching:unknown through safeId.
     */
    public static void setGunId(ItemStack stack, ResourceLocation gunId) {
        updateTag(stack, tag -> tag.putString(GUN_ID_TAG, safeId(gunId, "unknown").toString()));
    }

    /**
     * Missing or non-int values read as 0, and negatives are clamped to 0.
     */
    public int getMaxAmmo(ItemStack stack) {
        CompoundTag tag = dataTag(stack);
        return tag.contains(MAX_AMMO_TAG, Tag.TAG_INT) ? Math.max(0, tag.getInt(MAX_AMMO_TAG)) : 0;
    }

    public void setMaxAmmo(ItemStack stack, int maxAmmo) {
        updateTag(stack, tag -> tag.putInt(MAX_AMMO_TAG, Math.max(0, maxAmmo)));
    }

    @Override
    public ResourceLocation getAmmoId(ItemStack ammoBox) {
        CompoundTag tag = dataTag(ammoBox);
        if (tag.contains(AMMO_ID_TAG, Tag.TAG_STRING)) {
            ResourceLocation parsed = ResourceLocation.tryParse(tag.getString(AMMO_ID_TAG));
            if (parsed != null) {
                return parsed;
            }
        }
        return DefaultAssets.EMPTY_AMMO_ID;
    }

    @Override
    public int getAmmoCount(ItemStack ammoBox) {
        CompoundTag tag = dataTag(ammoBox);
        return tag.contains(AMMO_COUNT_TAG, Tag.TAG_INT) ? Math.max(0, tag.getInt(AMMO_COUNT_TAG)) : 0;
    }

    @Override
    public void setAmmoId(ItemStack ammoBox, ResourceLocation ammoId) {
        // An unusable id only overwrites when no ammo type is stored yet
        if ((ammoId == null || ammoId.equals(DefaultAssets.EMPTY_AMMO_ID)) && dataTag(ammoBox).contains(AMMO_ID_TAG, Tag.TAG_STRING)) {
            return;
        }
        // Reached when the id is usable or when no ammo id is stored yet; a null id is then
        // written as tacz_tactical_breaching:empty.
        updateTag(ammoBox, tag -> tag.putString(AMMO_ID_TAG, safeId(ammoId, "empty").toString()));
    }

    @Override
    public void setAmmoCount(ItemStack ammoBox, int count) {
        // The count is clamped to zero but not to capacity.
        updateTag(ammoBox, tag -> tag.putInt(AMMO_COUNT_TAG, Math.max(0, count)));
    }

    @Override
    public boolean isAmmoBoxOfGun(ItemStack gun, ItemStack ammoBox) {
        if (!(gun.getItem() instanceof IGun iGun)) {
            return false;
        }

        ResourceLocation ammoId = getAmmoId(ammoBox);
        if (ammoId.equals(DefaultAssets.EMPTY_AMMO_ID) || getAmmoCount(ammoBox) <= 0) {
            return false;
        }

        ResourceLocation gunId = iGun.getGunId(gun);
        return TimelessAPI.getCommonGunIndex(gunId)
                .map(gunIndex -> ammoId.equals(gunIndex.getGunData().getAmmoId()))
                .orElse(false);
    }

    @Override
    public ItemStack setAmmoLevel(ItemStack ammoBox, int ammoLevel) {
        return ammoBox;
    }

    @Override
    public int getAmmoLevel(ItemStack ammoBox) {
        return 0;
    }

    @Override
    public boolean isCreative(ItemStack ammoBox) {
        return false;
    }

    @Override
    public boolean isAllTypeCreative(ItemStack ammoBox) {
        return false;
    }

    @Override
    public ItemStack setCreative(ItemStack ammoBox, boolean isAllType) {
        return ammoBox;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int ammo = getAmmoCount(stack);
        int max = getMaxAmmo(stack);
        tooltip.add(Component.literal(ammo + "/" + Math.max(max, ammo) + " Rounds").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Ammo Type: " + formatAmmoName(getAmmoId(stack))).withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Shift + Right Click: Open loader").withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.literal("Empty mags accept any TaCZ ammo.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("First loaded round sets the ammo type.").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal(getMagazineDisplayName(stack));
    }

    /**
     * Returns a copy of the custom data tag, or of an empty one when absent, so edits to the
     * result never reach the stack.
     */
    private static CompoundTag dataTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Copies the current custom data, applies the updater, and stores the result back on the
     * stack, so later dataTag reads see the change.
     */
    private static void updateTag(ItemStack stack, TagUpdater updater) {
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(updater::update));
    }

    /**
     * Swaps a null id for one in this mod's namespace with the given path; any non-null id,
     * including the empty ammo id, passes through.
     */
    private static ResourceLocation safeId(ResourceLocation id, String fallbackPath) {
        return id == null ? ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", fallbackPath) : id;
    }

    /**
     * Lets updateTag take a lambda that mutates a CompoundTag in place.
     */
    @FunctionalInterface
    private interface TagUpdater {
        void update(CompoundTag tag);
    }
}
