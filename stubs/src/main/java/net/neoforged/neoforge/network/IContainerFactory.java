// Stand-in for the loader: a menu factory that also reads the extra data the server sent.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData);

    @Override
    default T create(int containerId, Inventory playerInventory) {
        return create(containerId, playerInventory, null);
    }
}
