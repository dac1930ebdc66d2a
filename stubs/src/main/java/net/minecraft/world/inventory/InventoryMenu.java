// Stand-in for the game: the menu over a player's own inventory, always open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The menu over a player's own inventory: armour in slots 0-3, main inventory 4-30, hotbar 31-39
 * and off hand 40. Unlike the game's menu, which starts with a crafting result and a 2x2 grid,
 * every index here is five lower, and the armour slots take any item.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private static final int MAIN_START = 4;
    private static final int HOTBAR_START = 31;
    private static final int OFFHAND = 40;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** Main inventory and hotbar trade stacks; armour and off hand empty into both. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack result = source.copy();
        boolean moved;
        if (index >= MAIN_START && index < HOTBAR_START) {
            moved = moveItemStackTo(source, HOTBAR_START, OFFHAND, false);
        } else if (index >= HOTBAR_START && index < OFFHAND) {
            moved = moveItemStackTo(source, MAIN_START, HOTBAR_START, false);
        } else {
            moved = moveItemStackTo(source, MAIN_START, OFFHAND, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
