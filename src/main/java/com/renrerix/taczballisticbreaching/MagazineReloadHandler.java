/*
 * Makes TaCZ guns reload from DroppedMagazineItem magazines in the player's inventory when forced
 * magazine reloading is on and loose-ammo reloading is off. On a server-side reload event it
 * either cancels the reload with an action-bar message or records a ReloadSession and sets the
 * gun's dummy ammo to the chosen magazine's count, so the reload draws from that pool. Each player
 * tick ages the session and, when it ends, finishSession takes the used rounds off the magazine
 * and restores the gun's earlier dummy-ammo tags. Sessions sit in a static map keyed by player
 * UUID, one per player, and logging out settles any open session.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class MagazineReloadHandler {
    /**
     * Keys in the gun's custom data that hold its dummy ammo count and dummy ammo limit.
     */
    private static final String DUMMY_AMMO_TAG = "DummyAmmo";
    private static final String MAX_DUMMY_AMMO_TAG = "MaxDummyAmmo";
    /**
     * 10 ticks (half a second at 20 ticks per second) for the reload to start, and 600 ticks (30
     * seconds) overall.
     */
    private static final int START_TIMEOUT_TICKS = 10;
    private static final int HARD_TIMEOUT_TICKS = 600;
    /**
     * At most one session per player; each place that removes an entry also calls finishSession,
     * so the gun's tags are always restored.
     */
    private static final Map<UUID, ReloadSession> ACTIVE_RELOADS = new HashMap<>();

    private MagazineReloadHandler() {
    }

    /**
     * HIGHEST priority lets this run, and possibly cancel the event, before listeners at lower
     * priorities.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGunReload(GunReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER || !shouldInterceptReloads()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack gunStack = event.getGunItemStack();
        IGun iGun = IGun.getIGunOrNull(gunStack);
        // Guns that already reload from inventory ammo or dummy ammo are left as they are.
        if (iGun == null || iGun.useInventoryAmmo(gunStack) || iGun.useDummyAmmo(gunStack)) {
            return;
        }
        // A matching creative ammo box takes precedence, so no magazine is needed or drawn from.
        if (hasCreativeAmmoBox(player, gunStack)) {
            return;
        }
        if (!BallisticBlockConfig.ALLOW_MAGAZINE_RELOADING.get()) {
            cancelNoMagazine(event, player);
            return;
        }

        MagazineSelection selection = findLoadedMagazine(player, gunStack);
        if (selection == null) {
            cancelNoMagazine(event, player);
            return;
        }

        // The old session is settled first, so if the same gun is reloaded again, capture reads
        // its restored tags and not the old session's dummy value.
        ReloadSession previous = ACTIVE_RELOADS.remove(player.getUUID());
        if (previous != null) {
            finishSession(player, previous);
        }

        // The capture runs before setDummyAmmoAmount so the saved earlier values are the gun's
        // own. For example, a 20-round magazine sets the dummy ammo to 20.
        ReloadSession session = ReloadSession.capture(gunStack, selection.slot(), selection.ammoCount());
        ACTIVE_RELOADS.put(player.getUUID(), session);
        iGun.setDummyAmmoAmount(gunStack, selection.ammoCount());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        ReloadSession session = ACTIVE_RELOADS.get(player.getUUID());
        if (session == null) {
            return;
        }

        // age counts server ticks since the session began.
        session.age++;
        IGunOperator operator = IGunOperator.fromLivingEntity(player);
        boolean reloading = operator.getDataHolder().reloadStateType.isReloading();
        if (reloading) {
            session.sawReloading = true;
        }

        // && binds tighter than ||. The session ends once the reload has started and then stopped,
        // when no reload was seen after 10 ticks, or after 600 ticks in any case.
        if (session.sawReloading && !reloading || !session.sawReloading && session.age > START_TIMEOUT_TICKS
                || session.age > HARD_TIMEOUT_TICKS) {
            ACTIVE_RELOADS.remove(player.getUUID());
            finishSession(player, session);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ReloadSession session = ACTIVE_RELOADS.remove(player.getUUID());
        if (session != null) {
            finishSession(player, session);
        }
    }

    private static boolean shouldInterceptReloads() {
        return BallisticBlockConfig.FORCE_MAGAZINE_RELOADING.get()
                && !BallisticBlockConfig.ALLOW_LOOSE_AMMO_RELOADING.get();
    }

    private static MagazineSelection findLoadedMagazine(ServerPlayer player, ItemStack gunStack) {
        Inventory inventory = player.getInventory();
        // Takes the first matching magazine from slot 0 upward; empty magazines are skipped.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof DroppedMagazineItem magazine)
                    || !magazine.isAmmoBoxOfGun(gunStack, stack)) {
                continue;
            }

            int ammo = magazine.getAmmoCount(stack);
            if (ammo > 0) {
                return new MagazineSelection(slot, ammo);
            }
        }
        return null;
    }

    private static boolean hasCreativeAmmoBox(ServerPlayer player, ItemStack gunStack) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof IAmmoBox ammoBox)) {
                continue;
            }
            // An all-type creative box counts for any gun, while a plain creative box counts only
            // if it fits this gun.
            if (ammoBox.isAllTypeCreative(stack)
                    || ammoBox.isCreative(stack) && ammoBox.isAmmoBoxOfGun(gunStack, stack)) {
                return true;
            }
        }
        return false;
    }

    private static void cancelNoMagazine(GunReloadEvent event, ServerPlayer player) {
        event.setCanceled(true);
        player.displayClientMessage(Component.literal("No loaded magazine available"), true);
    }

    private static void finishSession(ServerPlayer player, ReloadSession session) {
        int remainingDummy = getDummyAmmo(session.gunStack);
        // The rounds used are the drop in the gun's dummy count, clamped to between 0 and the
        // magazine's starting count. For example, 20 loaded and 5 left gives 15, so the magazine
        // goes from 20 to 5.
        int consumed = Math.max(0, Math.min(session.initialMagazineAmmo,
                session.loadedDummyAmmo - remainingDummy));
        if (consumed > 0) {
            ItemStack magazineStack = findSessionMagazine(player, session);
            if (magazineStack.getItem() instanceof DroppedMagazineItem magazine) {
                magazine.setAmmoCount(magazineStack,
                        Math.max(0, magazine.getAmmoCount(magazineStack) - consumed));
                player.getInventory().setChanged();
            }
        }
        // The tags are restored even when nothing was used.
        restoreDummyAmmo(session);
    }

    private static ItemStack findSessionMagazine(ServerPlayer player, ReloadSession session) {
        Inventory inventory = player.getInventory();
        // The recorded slot is preferred if it still holds a magazine for this gun. Otherwise the
        // first magazine for the gun with at least the starting count is used.
        if (session.magazineSlot >= 0 && session.magazineSlot < inventory.getContainerSize()) {
            ItemStack stack = inventory.getItem(session.magazineSlot);
            if (stack.getItem() instanceof DroppedMagazineItem magazine
                    && magazine.isAmmoBoxOfGun(session.gunStack, stack)) {
                return stack;
            }
        }

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof DroppedMagazineItem magazine
                    && magazine.isAmmoBoxOfGun(session.gunStack, stack)
                    && magazine.getAmmoCount(stack) >= session.initialMagazineAmmo) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static int getDummyAmmo(ItemStack stack) {
        CompoundTag tag = dataTag(stack);
        // A missing or non-int tag reads as 0, and negative values are clamped to 0.
        return tag.contains(DUMMY_AMMO_TAG, Tag.TAG_INT) ? Math.max(0, tag.getInt(DUMMY_AMMO_TAG)) : 0;
    }

    private static void restoreDummyAmmo(ReloadSession session) {
        // Tags the gun didn't have before the session are removed rather than left at a value.
        updateTag(session.gunStack, tag -> {
            if (session.hadDummyAmmo) {
                tag.putInt(DUMMY_AMMO_TAG, session.previousDummyAmmo);
            } else {
                tag.remove(DUMMY_AMMO_TAG);
            }
            if (session.hadMaxDummyAmmo) {
                tag.putInt(MAX_DUMMY_AMMO_TAG, session.previousMaxDummyAmmo);
            } else {
                tag.remove(MAX_DUMMY_AMMO_TAG);
            }
        });
    }

    private static CompoundTag dataTag(ItemStack stack) {
        // copyTag returns a copy, so changes to it don't reach the stack; writes go through
        // updateTag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void updateTag(ItemStack stack, Consumer<CompoundTag> updater) {
        // Supplying CustomData.EMPTY as the default creates the component when the stack has none.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, data -> data.update(updater));
    }

    private record MagazineSelection(int slot, int ammoCount) {
    }

    private static final class ReloadSession {
        private final ItemStack gunStack;
        private final int magazineSlot;
        private final int initialMagazineAmmo;
        private final int loadedDummyAmmo;
        private final boolean hadDummyAmmo;
        private final int previousDummyAmmo;
        private final boolean hadMaxDummyAmmo;
        private final int previousMaxDummyAmmo;
        /**
         * The only mutable state, changed only by onPlayerTick.
         */
        private int age;
        private boolean sawReloading;

        private ReloadSession(ItemStack gunStack,
                              int magazineSlot,
                              int initialMagazineAmmo,
                              int loadedDummyAmmo,
                              boolean hadDummyAmmo,
                              int previousDummyAmmo,
                              boolean hadMaxDummyAmmo,
                              int previousMaxDummyAmmo) {
            this.gunStack = gunStack;
            this.magazineSlot = magazineSlot;
            this.initialMagazineAmmo = initialMagazineAmmo;
            this.loadedDummyAmmo = loadedDummyAmmo;
            this.hadDummyAmmo = hadDummyAmmo;
            this.previousDummyAmmo = previousDummyAmmo;
            this.hadMaxDummyAmmo = hadMaxDummyAmmo;
            this.previousMaxDummyAmmo = previousMaxDummyAmmo;
        }

        /**
         * The starting magazine count and the loaded dummy amount are both set from the same
         * value.
         */
        private static ReloadSession capture(ItemStack gunStack, int magazineSlot, int magazineAmmo) {
            CompoundTag tag = dataTag(gunStack);
            boolean hadDummy = tag.contains(DUMMY_AMMO_TAG, Tag.TAG_INT);
            boolean hadMaxDummy = tag.contains(MAX_DUMMY_AMMO_TAG, Tag.TAG_INT);
            return new ReloadSession(
                    gunStack,
                    magazineSlot,
                    magazineAmmo,
                    magazineAmmo,
                    hadDummy,
                    hadDummy ? tag.getInt(DUMMY_AMMO_TAG) : 0,
                    hadMaxDummy,
                    hadMaxDummy ? tag.getInt(MAX_DUMMY_AMMO_TAG) : 0
            );
        }
    }
}
