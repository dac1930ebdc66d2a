// Stand-in for the game: a player's inventory, 36 main slots (0-8 the hotbar), 4 armour slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int HOTBAR_SIZE = 9;

    public final List<ItemStack> items = emptyList(INVENTORY_SIZE);
    /** Feet, legs, chest, head, at container slots 36 to 39. */
    public final List<ItemStack> armor = emptyList(4);
    /** The off hand, at container slot 40. */
    public final List<ItemStack> offhand = emptyList(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return Arrays.asList(stacks);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < HOTBAR_SIZE;
    }

    /** The stack in the selected hotbar slot, the main hand. */
    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return slot >= 0 ? compartment.get(slot) : ItemStack.EMPTY;
            }
            slot -= compartment.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * This does nothing here, while the game counts changes.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Puts the stack into the inventory: first onto stacks of the same item (the selected slot,
     * the off hand, then the main slots), then into empty main slots. The stack shrinks by what
     * went in; true when any of it did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Unlike the game, a creative (instabuild) player does not use up the whole stack.
        int before = stack.getCount();
        int limit = getMaxStackSize(stack);
        mergeInto(selected, stack, limit);
        mergeInto(INVENTORY_SIZE + armor.size(), stack, limit);
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            mergeInto(slot, stack, limit);
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.split(limit));
            }
        }
        if (stack.getCount() == before) {
            return false;
        }
        setChanged();
        return true;
    }

    private void mergeInto(int slot, ItemStack stack, int limit) {
        ItemStack target = getItem(slot);
        if (!stack.isEmpty() && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack)) {
            int amount = Math.min(stack.getCount(), limit - target.getCount());
            if (amount > 0) {
                target.grow(amount);
                stack.shrink(amount);
            }
        }
    }

    /** Adds the stack as add does and drops what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
