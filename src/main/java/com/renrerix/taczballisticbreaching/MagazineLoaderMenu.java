/*
 * A one-slot menu that tops up a DroppedMagazineItem from a stack of compatible ammo. The magazine
 * is either an item held in a given hand or a DroppedMagazineEntity in the world found by entity
 * id, where -1 means no entity. getMagazineStack resolves the source again on every call, and two
 * DataSlots mirror its current and maximum ammo to the client. Pressing button 0 runs
 * loadInsertedAmmo, which fills the magazine, hands the result back to the entity if there is one,
 * and resyncs. On close, any ammo left in the slot goes back to the player's inventory.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MagazineLoaderMenu extends AbstractContainerMenu {
    /**
     * Button id the client sends through clickMenuButton to trigger loading.
     */
    private static final int LOAD_BUTTON = 0;

    private final Inventory playerInventory;
    private final InteractionHand hand;
    private final int magazineEntityId;
    private final Container ammoSlot;
    private final DataSlot currentAmmoData;
    private final DataSlot maxAmmoData;
    /**
     * Stays true for the whole of loadInsertedAmmo, so a call that arrives while a load is running
     * returns at once.
     */
    private boolean processing;

    public MagazineLoaderMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        // Expected buffer layout: a boolean, then a var-int entity id only if that boolean is
        // true, then an optional hand enum if bytes remain. A false flag gives -1 (held mode), and
        // a missing hand defaults to MAIN_HAND; the writer must follow the same order.
        this(containerId, playerInventory, buffer.readBoolean() ? buffer.readVarInt() : -1,
                buffer.readableBytes() > 0 ? buffer.readEnum(InteractionHand.class) : InteractionHand.MAIN_HAND);
    }

    public MagazineLoaderMenu(int containerId, Inventory playerInventory, InteractionHand hand) {
        this(containerId, playerInventory, -1, hand);
    }

    /**
     * Entity mode. If the entity can't be found later, getMagazineStack falls back to the
     * main-hand item.
     */
    public MagazineLoaderMenu(int containerId, Inventory playerInventory, int magazineEntityId) {
        this(containerId, playerInventory, magazineEntityId, InteractionHand.MAIN_HAND);
    }

    private MagazineLoaderMenu(int containerId, Inventory playerInventory, int magazineEntityId, InteractionHand hand) {
        super(ModMenus.MAGAZINE_LOADER.get(), containerId);
        this.playerInventory = playerInventory;
        this.hand = hand;
        this.magazineEntityId = magazineEntityId;

        // Overriding setChanged keeps the synced ammo counts current whenever the ammo slot's
        // contents change, including the setItem call in loadInsertedAmmo.
        this.ammoSlot = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                refreshDataSlots();
            }
        };

        this.currentAmmoData = DataSlot.standalone();
        this.maxAmmoData = DataSlot.standalone();

        // mayPlace rechecks compatibility against whatever the magazine is now, plus remaining
        // capacity, so no ammo can be put in while the magazine is full.
        this.addSlot(new Slot(ammoSlot, 0, 80, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return DroppedMagazineItem.isCompatibleAmmoItem(getMagazineStack(), stack)
                        && getRemainingCapacity() > 0;
            }
        });

        // Player inventory indices 9-35 become menu slots 1-27, laid out on an 18-pixel grid
        // starting at y 84.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        // Hotbar indices 0-8 become menu slots 28-36.
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Registering the DataSlots makes them sync to the client; the refresh that follows sets
        // correct starting values before the first broadcast.
        addDataSlot(currentAmmoData);
        addDataSlot(maxAmmoData);
        refreshDataSlots();
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before super means the sync sends up-to-date counts even if the magazine
        // changed outside this menu.
        refreshDataSlots();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Entity mode stays valid while the entity exists and the player is within 8 blocks (64
        // squared). Held mode stays valid while the hand still holds a DroppedMagazineItem.
        if (magazineEntityId >= 0) {
            return getMagazineEntity() != null && player.distanceToSqr(getMagazineEntity()) < 64.0D;
        }
        return getMagazineStack().getItem() instanceof DroppedMagazineItem;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return result;
        }

        ItemStack source = slot.getItem();
        result = source.copy();

        // Slot 0 is the ammo slot; 1-27 main inventory; 28-36 hotbar.
        if (index == 0) {
            // Out of the ammo slot into any player slot. Reverse order tries slot 36, at the
            // hotbar end, first.
            if (!moveItemStackTo(source, 1, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (DroppedMagazineItem.isCompatibleAmmoItem(getMagazineStack(), source)
                && getRemainingCapacity() > 0) {
            if (!moveItemStackTo(source, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 28) {
            if (!moveItemStackTo(source, 28, 37, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, 1, 28, false)) {
            return ItemStack.EMPTY;
        }

        // A fully moved stack clears its slot; a partial move only marks the slot changed so the
        // new count syncs.
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId == LOAD_BUTTON) {
            loadInsertedAmmo();
            return true;
        }
        return super.clickMenuButton(player, buttonId);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // removeItemNoUpdate takes the stack without firing setChanged. The stack is returned only
        // on the server so the client doesn't create a second copy.
        ItemStack leftover = ammoSlot.removeItemNoUpdate(0);
        if (!leftover.isEmpty() && !player.level().isClientSide) {
            player.getInventory().placeItemBackInInventory(leftover);
        }
    }

    public ItemStack getMagazineStack() {
        DroppedMagazineEntity entity = getMagazineEntity();
        if (entity != null) {
            return entity.getRenderStack();
        }
        return playerInventory.player.getItemInHand(hand);
    }

    public String getMagazineName() {
        return DroppedMagazineItem.getMagazineDisplayName(getMagazineStack());
    }

    /**
     * Both getters read the synced DataSlots rather than the stack, so the client screen shows the
     * server's counts.
     */
    public int getCurrentAmmo() {
        return currentAmmoData.get();
    }

    public int getMaxAmmo() {
        return maxAmmoData.get();
    }

    public String getAmmoTypeName() {
        ItemStack magazine = getMagazineStack();
        if (magazine.getItem() instanceof DroppedMagazineItem dropped) {
            ResourceLocation ammoId = dropped.getAmmoId(magazine);
            return DroppedMagazineItem.formatAmmoName(ammoId);
        }
        return "Unknown";
    }

    private int getRemainingCapacity() {
        // Clamped at zero. For example, max 30 with current 30 gives 0, and a current count above
        // max also gives 0 rather than a negative.
        return Math.max(0, getMaxAmmo() - getCurrentAmmo());
    }

    private void refreshDataSlots() {
        ItemStack magazine = getMagazineStack();
        // A non-magazine gives 0/0, so remaining capacity is 0 and the slot refuses all ammo.
        if (magazine.getItem() instanceof DroppedMagazineItem dropped) {
            currentAmmoData.set(dropped.getAmmoCount(magazine));
            maxAmmoData.set(dropped.getMaxAmmo(magazine));
        } else {
            currentAmmoData.set(0);
            maxAmmoData.set(0);
        }
    }

    private void loadInsertedAmmo() {
        if (processing) {
            return;
        }
        processing = true;
        ItemStack magazine = getMagazineStack();
        ItemStack ammo = ammoSlot.getItem(0);
        // The checks are repeated because the slot or the magazine may have changed since the ammo
        // was placed.
        if (!magazine.isEmpty() && !ammo.isEmpty()
                && DroppedMagazineItem.isCompatibleAmmoItem(magazine, ammo)
                && getRemainingCapacity() > 0) {
            // After filling, the ammo stack may be used up. setItem then stores whatever is left,
            // or EMPTY, and its setChanged refreshes the counts.
            DroppedMagazineItem.fillFromAmmoStack(magazine, ammo);
            // For an entity-backed magazine, the updated stack is handed back to the entity; in
            // held mode there is no entity, so nothing happens.
            applyMagazineStack(magazine);
            ammoSlot.setItem(0, ammo.isEmpty() ? ItemStack.EMPTY : ammo);
        }
        refreshDataSlots();
        broadcastChanges();
        processing = false;
    }

    private DroppedMagazineEntity getMagazineEntity() {
        if (magazineEntityId < 0) {
            return null;
        }
        // Returns null when no entity has this id or when the entity is of another type.
        if (playerInventory.player.level().getEntity(magazineEntityId) instanceof DroppedMagazineEntity entity) {
            return entity;
        }
        return null;
    }

    private void applyMagazineStack(ItemStack stack) {
        DroppedMagazineEntity entity = getMagazineEntity();
        if (entity != null) {
            entity.loadFromMagazineStack(stack);
        }
    }
}
