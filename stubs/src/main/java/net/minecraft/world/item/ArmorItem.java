// Stand-in for the game: an item worn in an armour slot, with its material's protection.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final Supplier<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Supplier<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    /** Armour points this piece gives, from its material; what damage reduction reads. */
    public int getDefense() {
        return material.get().defense().getOrDefault(type, 0);
    }

    public float getToughness() {
        return material.get().toughness();
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST),
        LEGGINGS(EquipmentSlot.LEGS),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }
    }
}
