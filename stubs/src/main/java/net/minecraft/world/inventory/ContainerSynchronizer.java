// Stand-in for the game: where a server menu sends its slot and data changes (the player's client copy).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/**
 * The game's interface also sends the initial data and the carried stack.
 */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slotIndex, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int dataIndex, int value);
}
