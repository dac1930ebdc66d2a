/*
 * Registers one armor material, gas_mask, through a deferred register in the mod's namespace: no
 * armor points in any slot, enchantability 9, the leather equip sound, no repair ingredient, one
 * texture layer named gas_mask, and zero toughness and knockback resistance. The holder resolves
 * only after the register has been attached to a mod event bus.
 */
package com.renrerix.taczballisticbreaching;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModArmorMaterials {
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS = DeferredRegister.create(
            Registries.ARMOR_MATERIAL,
            "tacz_tactical_breaching"
    );

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> GAS_MASK = ARMOR_MATERIALS.register("gas_mask", () -> new ArmorMaterial(
            Map.of(
                    ArmorItem.Type.HELMET, 0,
                    ArmorItem.Type.CHESTPLATE, 0,
                    ArmorItem.Type.LEGGINGS, 0,
                    ArmorItem.Type.BOOTS, 0
            ),
            9,
            SoundEvents.ARMOR_EQUIP_LEATHER,
            () -> Ingredient.EMPTY,
            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "gas_mask"))),
            0.0F,
            0.0F
    ));

    private ModArmorMaterials() {
    }
}
