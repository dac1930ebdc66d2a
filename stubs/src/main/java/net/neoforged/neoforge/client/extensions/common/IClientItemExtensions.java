// Stand-in for the loader: an item's client-side hooks (armour model, code-made item renderer).
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The extensions an item gave through initializeClient, asked once per item; DEFAULT when it gave none. */
    static IClientItemExtensions of(Item item) {
        return Registered.BY_ITEM.computeIfAbsent(item, key -> {
            IClientItemExtensions[] given = {DEFAULT};
            key.initializeClient(extensions -> given[0] = extensions);
            return given[0];
        });
    }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
                                                   HumanoidModel<?> original) {
        return original;
    }

    /** The renderer for an item whose model is made in code; null for an item drawn from its plain model. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Null here; NeoForge's default gives the game's shared block-entity item renderer
        // instead.
        return null;
    }

    /** What of(Item) found, per item. */
    final class Registered {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new WeakHashMap<>();

        private Registered() {
        }
    }
}
