/*
 * Registers the mod's items in its namespace with one deferred item register. Grenades, magazines,
 * the gas mask and filters get their own item classes, while handcuffs and the handcuff key are
 * plain items with no behaviour of their own in this class.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tacz_tactical_breaching");

    public static final DeferredItem<Item> FRAG_GRENADE = ITEMS.register("frag_grenade", () -> new FragGrenadeItem(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<Item> FLASHBANG_GRENADE = ITEMS.register("flashbang_grenade", () -> new FlashbangGrenadeItem(new Item.Properties().stacksTo(16)));
    /**
     * Dropped magazines do not stack; each occupies its own slot.
     */
    public static final DeferredItem<Item> DROPPED_MAGAZINE = ITEMS.register("dropped_magazine", () -> new DroppedMagazineItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> HANDCUFFS = ITEMS.register("handcuffs", () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<Item> HANDCUFF_KEY = ITEMS.register("handcuff_key", () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<Item> GAS_MASK = ITEMS.register("gas_mask", () -> new GasMaskItem(new Item.Properties()));
    /**
     * The three filters share GasMaskFilterItem and differ only in the GasMaskFilterType passed
     * in.
     */
    public static final DeferredItem<Item> BASIC_FILTER = ITEMS.register("basic_filter", () -> new GasMaskFilterItem(GasMaskFilterType.BASIC, new Item.Properties()));
    public static final DeferredItem<Item> MILITARY_FILTER = ITEMS.register("military_filter", () -> new GasMaskFilterItem(GasMaskFilterType.MILITARY, new Item.Properties()));
    public static final DeferredItem<Item> ADVANCED_NBC_FILTER = ITEMS.register("advanced_nbc_filter", () -> new GasMaskFilterItem(GasMaskFilterType.ADVANCED_NBC, new Item.Properties()));

    private ModItems() {
    }
}
