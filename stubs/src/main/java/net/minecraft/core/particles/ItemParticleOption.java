// Stand-in for the game: a particle showing an item (item break bits).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        // An empty stack is accepted here, while the game refuses it.
        this.item = item.copy();
    }

    @Override
    public String toString() {
        return type + "[" + item + "]";
    }
}
