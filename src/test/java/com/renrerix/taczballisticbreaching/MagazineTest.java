/*
 * Tests dropped magazines against the shared test world. Reload events posted on the game bus
 * spawn magazine entities, and sneaking interactions turn those entities into magazine items. The
 * loader menu and its screen refill the items from ammo stacks, and forced magazine reloading
 * feeds guns from them. Because GAME is shared, reset runs both before and after every test: it
 * closes any open menu, empties both player copies, discards dropped magazines and clears the
 * reload state. Tests that change config flags set them back to their defaults in a finally block.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.BallisticBlockConfig.*;
import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static com.renrerix.taczballisticbreaching.TestWorld.GUN;
import static com.renrerix.taczballisticbreaching.TestWorld.id;
import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MagazineTest {
    /**
     * An instance field, so each test gets a new stack. The first test shows what the numbers
     * become: the drop holds 12 of 30 rounds of "556x45". The forced test shows that the last
     * argument is the gun's loaded count.
     */
    private final ItemStack rifle = TestWorld.gun("mag_rifle", "rifle", "556x45", 30, 1, FeedType.MAGAZINE, 12);

    @BeforeEach
    void emptyHanded() {
        // Runs the after-each cleanup first as well, so a test starts clean whatever ran before
        // it. It then clears chat messages so that reading the last message only sees this test's.
        reset();
        TestWorld.clearRecords();
        GAME.player.messages.clear();
    }

    @AfterEach
    void reset() {
        // Closing comes before clearing the inventories because closing the loader hands its
        // leftover ammo back to the inventory, which the loop below then wipes.
        if (GAME.player.containerMenu != GAME.player.inventoryMenu) {
            GAME.player.closeContainer();
        }
        GAME.player.setShiftKeyDown(false);
        // The server player and the client's player are separate copies, so both are emptied.
        for (Player player : List.of(GAME.player, GAME.client.player)) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        // Only magazines inside the box that drops() searches are found and discarded.
        drops().forEach(DroppedMagazineEntity::discard);
        // forcedReloadUsesLoadedMagazine sets this field by hand; clearing it keeps the next test
        // from starting mid-reload.
        IGunOperator.fromLivingEntity(GAME.player).getDataHolder().reloadStateType = ReloadState.StateType.NOT_RELOAD;
    }

    /** J10: a reload drops the old magazine with its data; shift-use picks it up after the delay; sneaking stores it. */
    @Test
    void reloadDropsMagazineThatIsPickedUpAsAmmoBox() {
        GAME.player.setItemInHand(MAIN_HAND, rifle);
        reload(rifle);
        List<DroppedMagazineEntity> drops = drops();
        assertEquals(1, drops.size());
        DroppedMagazineEntity drop = drops.get(0);
        // Gun id, ammo id, rounds left and capacity come from the rifle: 12 of 30.
        assertEquals(List.of(id("mag_rifle"), id("556x45"), 12, 30), List.of(drop.getGunId(), drop.getAmmoId(), drop.getRemainingAmmo(), drop.getMaxAmmo()));

        GAME.player.setShiftKeyDown(true);
        // Right after the drop, a sneaking interaction fails. Twelve ticks later it succeeds, so
        // the pickup delay lies between 1 and 12 ticks.
        assertEquals(InteractionResult.FAIL, GAME.player.interactOn(drop, MAIN_HAND), "pickup delay");
        ticks(12);
        assertEquals(InteractionResult.CONSUME, GAME.player.interactOn(drop, MAIN_HAND));
        assertTrue(drop.isRemoved());
        ItemStack picked = magazines().get(0);
        DroppedMagazineItem box = (DroppedMagazineItem) picked.getItem();
        // The picked-up item keeps the same data and counts as an ammo box of the rifle, which
        // lets the gun mod reload from it.
        assertEquals(List.of(id("mag_rifle"), id("556x45"), 12, 30, true), List.of(DroppedMagazineItem.getGunId(picked),
                ((IAmmoBox) box).getAmmoId(picked), ((IAmmoBox) box).getAmmoCount(picked), box.getMaxAmmo(picked), ((IAmmoBox) box).isAmmoBoxOfGun(rifle, picked)));

        // Shift is still held from the pickup, so this reload stores the old magazine straight in
        // the inventory instead of dropping it. Posting the event does not change the rifle's
        // count, so it again holds 12.
        reload(rifle);
        assertEquals(0, drops().size(), "tactical reload while sneaking");
        assertEquals(2, magazines().size());
        assertEquals(12, box.getAmmoCount(magazines().get(1)));
    }

    /** J11: shift-use opens the loader and its screen; the Load button fills the magazine; leftovers return on close. */
    @Test
    void loaderScreenLoadsHeldMagazine() {
        // A magazine holding 5 of 30 rounds.
        ItemStack magazine = DroppedMagazineItem.create(id("mag_rifle"), id("556x45"), 5, 30);
        MagazineLoaderMenu menu = openLoader(magazine, TestWorld.ammo("556x45", 40));
        MagazineLoaderScreen screen = assertInstanceOf(MagazineLoaderScreen.class, GAME.client.screen);
        shiftClickAmmo(menu);
        // Slot 0 is the loader's ammo input; all 40 rounds move into it.
        assertEquals(40, menu.slots.get(0).getItem().getCount());
        AbstractWidget load = screen.children().stream().filter(w -> w.getMessage().getString().equals("Load")).findFirst().orElseThrow();
        // The click lands 2 pixels inside the button's corner; button 0 is the left mouse button.
        screen.mouseClicked(load.getX() + 2, load.getY() + 2, 0);
        assertEquals(30, ((DroppedMagazineItem) magazine.getItem()).getAmmoCount(magazine));
        // Filling 5 up to 30 takes 25 rounds, leaving 40 - 25 = 15 in the input slot.
        assertEquals(15, menu.slots.get(0).getItem().getCount());
        DrawRecorder.clear();
        screen.render(new GuiGraphics(screen.width, screen.height), 0, 0, 0.0F);
        assertTrue(DrawRecorder.STRINGS.stream().anyMatch(text -> text.text().equals("30 / 30")));

        // Closing goes back to the inventory menu, and the 15 leftover rounds return to the
        // player.
        screen.onClose();
        assertEquals(GAME.player.inventoryMenu, GAME.player.containerMenu);
        assertEquals(15, ammoIn(GAME.player));
    }

    /** J12: forced magazine reloading cancels a reload without a loaded magazine, else feeds the gun from it and charges it. */
    @Test
    void forcedReloadUsesLoadedMagazine() {
        try {
            FORCE_MAGAZINE_RELOADING.set(true);
            ALLOW_LOOSE_AMMO_RELOADING.set(false);
            // Loaded with 5 rounds; after feeding it holds 25, which is these 5 plus the
            // magazine's 20.
            ItemStack gun = TestWorld.gun("mag_forced", "rifle", "556x45", 30, 1, FeedType.MAGAZINE, 5);
            GAME.player.setItemInHand(MAIN_HAND, gun);
            // With no magazine in the inventory and loose ammo disallowed, the event is canceled
            // and the reason shows on the action bar.
            assertTrue(reload(gun).isCanceled());
            Player.Message message = GAME.player.messages.get(GAME.player.messages.size() - 1);
            assertEquals("No loaded magazine available", message.text().getString());
            assertTrue(message.actionBar());

            ItemStack magazine = DroppedMagazineItem.create(id("mag_forced"), id("556x45"), 20, 30);
            GAME.player.getInventory().setItem(5, magazine);
            assertFalse(reload(gun).isCanceled());
            // The magazine's 20 rounds are put into the gun's DummyAmmo data; dummyAmmo returns -1
            // when that key is absent.
            assertEquals(20, dummyAmmo(gun), "the gun reloads from the magazine's rounds");

            ShooterDataHolder shooter = IGunOperator.fromLivingEntity(GAME.player).getDataHolder();
            // Puts the shooter into the feeding state; the tick lets the handler see it.
            shooter.reloadStateType = ReloadState.StateType.TACTICAL_RELOAD_FEEDING;
            GAME.tick();
            // The gun mod moves the dummy rounds into the gun and ends the reload.
            GUN.setCurrentAmmoCount(gun, 25);
            GUN.setDummyAmmoAmount(gun, 0);
            // Leaving the reload state and ticking ends the session. All 20 rounds are taken from
            // the magazine, and the gun's dummy-ammo flag goes back to false.
            shooter.reloadStateType = ReloadState.StateType.NOT_RELOAD;
            GAME.tick();
            assertEquals(0, ((DroppedMagazineItem) magazine.getItem()).getAmmoCount(magazine));
            assertFalse(GUN.useDummyAmmo(gun), "dummy ammo put back as it was");
        } finally {
            restore(FORCE_MAGAZINE_RELOADING);
            restore(ALLOW_LOOSE_AMMO_RELOADING);
        }
    }

    /** The dropped magazine's capacity is the gun's with its extended magazine; inventory-fed guns drop none. */
    @Test
    void capacityFollowsAttachmentsAndInventoryFedGunsDropNothing() {
        ItemStack gun = TestWorld.gun("mag_extended", "rifle", "556x45", 30, 1, FeedType.MAGAZINE, 30);
        // Gives the gun a capacity of 45 with this extended magazine. The install below then makes
        // the drop report 45 instead of the base 30.
        TimelessAPI.getCommonGunIndex(id("mag_extended")).orElseThrow().getGunData().withExtendedMagAmmoAmount(id("ext_mag_2"), 45);
        GUN.installAttachment(gun, AttachmentType.EXTENDED_MAG, id("ext_mag_2"));
        reload(gun);
        assertEquals(45, drops().get(0).getMaxAmmo());
        // Discarded so that the count below only sees the inventory-fed gun.
        drops().forEach(DroppedMagazineEntity::discard);

        reload(TestWorld.gun("mag_tube", "rifle", "556x45", 30, 1, FeedType.INVENTORY, 30));
        assertEquals(0, drops().size());
    }

    /**
     * The loader takes only ammo the magazine fits: the loaded type; an empty magazine takes any and keeps the first
     * type loaded; a magazine of another ammo is no ammo box of the gun.
     */
    @Test
    void onlyCompatibleAmmoAndEmptyMagazineTakesFirstType() {
        ItemStack magazine = DroppedMagazineItem.create(id("mag_rifle"), id("556x45"), 5, 30);
        DroppedMagazineItem item = (DroppedMagazineItem) magazine.getItem();
        // The magazine is loaded with 556x45, so the 762x39 rounds offered here do not fit it.
        MagazineLoaderMenu menu = openLoader(magazine, TestWorld.ammo("762x39", 10));
        shiftClickAmmo(menu);
        assertTrue(menu.slots.get(0).getItem().isEmpty(), "other ammo refused while loaded");

        // Emptying the magazine makes it accept any ammo type.
        item.setAmmoCount(magazine, 0);
        shiftClickAmmo(menu);
        // Presses menu button 0 from the client, which loads the magazine here, as the assertions
        // that follow show.
        GAME.client.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        // The empty magazine takes on the new type and all 10 rounds.
        assertEquals(id("762x39"), item.getAmmoId(magazine));
        assertEquals(10, item.getAmmoCount(magazine));
        GAME.player.getInventory().setItem(1, TestWorld.ammo("556x45", 10));
        shiftClickAmmo(menu);
        assertTrue(menu.slots.get(0).getItem().isEmpty(), "the first type loaded decides");
        // It now holds 762x39 while the rifle fires 556x45, so it is no ammo box for the rifle.
        assertFalse(item.isAmmoBoxOfGun(rifle, magazine));
        item.setAmmoCount(magazine, 0);
        item.setAmmoId(magazine, id("556x45"));
        // A matching ammo id alone is not enough; at 0 rounds it still does not count.
        assertFalse(item.isAmmoBoxOfGun(rifle, magazine), "an empty magazine feeds no gun");
    }

    /** Forced magazine reloading lets a creative box of this gun, or an all-type one, through; not one for other ammo. */
    @Test
    void creativeBoxesBypassForcedMagazines() {
        try {
            FORCE_MAGAZINE_RELOADING.set(true);
            ALLOW_LOOSE_AMMO_RELOADING.set(false);
            GAME.player.setItemInHand(MAIN_HAND, rifle);
            // A creative box that fits the gun: the reload goes through without starting a
            // magazine session.
            GAME.player.getInventory().setItem(3, new ItemStack(new CreativeBox(true, false)));
            assertFalse(reload(rifle).isCanceled());
            assertFalse(GUN.useDummyAmmo(rifle), "no magazine session for creative ammo");
            // A creative box for other ammo gets no exception, so the reload is canceled.
            GAME.player.getInventory().setItem(3, new ItemStack(new CreativeBox(false, false)));
            assertTrue(reload(rifle).isCanceled());
            // An all-type box passes even though isAmmoBoxOfGun returns false for it.
            GAME.player.getInventory().setItem(3, new ItemStack(new CreativeBox(false, true)));
            assertFalse(reload(rifle).isCanceled());
        } finally {
            restore(FORCE_MAGAZINE_RELOADING);
            restore(ALLOW_LOOSE_AMMO_RELOADING);
        }
    }

    private static MagazineLoaderMenu openLoader(ItemStack magazine, ItemStack ammo) {
        GAME.player.setItemInHand(MAIN_HAND, magazine);
        GAME.player.getInventory().setItem(1, ammo);
        // A tick passes after the hand and slot 1 are set and before the shift-use.
        GAME.tick();
        GAME.player.setShiftKeyDown(true);
        // Uses the item through the server player's game mode. The cast below fails the test
        // unless that opened the loader.
        GAME.player.gameMode.useItem(GAME.player, GAME.level, magazine, MAIN_HAND);
        return assertInstanceOf(MagazineLoaderMenu.class, GAME.player.containerMenu);
    }

    /** Shift-clicks the first ammo stack of the player's inventory in the menu. */
    private static void shiftClickAmmo(MagazineLoaderMenu menu) {
        // Starts at 1 to skip the input slot. Only the first ammo stack moves, and nothing happens
        // if there is none.
        for (int index = 1; index < menu.slots.size(); index++) {
            if (menu.slots.get(index).getItem().getItem() == TestWorld.AMMO) {
                menu.quickMoveStack(GAME.player, index);
                return;
            }
        }
    }

    private static GunReloadEvent reload(ItemStack gun) {
        // Posted as a server-side event; callers read isCanceled on the returned event.
        return NeoForge.EVENT_BUS.post(new GunReloadEvent(GAME.player, gun, LogicalSide.SERVER));
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GAME.tick();
        }
    }

    private static List<DroppedMagazineEntity> drops() {
        // Searches 64 blocks each way horizontally and from y -64 to 320; the predicate accepts
        // every entity.
        return GAME.level.getEntitiesOfClass(DroppedMagazineEntity.class, new AABB(-64, -64, -64, 64, 320, 64), drop -> true);
    }

    private static List<ItemStack> magazines() {
        // Only the main item list is searched, in slot order, so magazines().get(1) is the one
        // stored second.
        return GAME.player.getInventory().items.stream().filter(stack -> stack.getItem() instanceof DroppedMagazineItem).toList();
    }

    private static int ammoIn(Player player) {
        return player.getInventory().items.stream().filter(stack -> stack.getItem() == TestWorld.AMMO).mapToInt(ItemStack::getCount).sum();
    }

    private static int dummyAmmo(ItemStack gun) {
        CompoundTag tag = gun.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // -1 stands for a missing key, so it can be told apart from a stored 0.
        return tag.contains("DummyAmmo") ? tag.getInt("DummyAmmo") : -1;
    }

    private static <T> void restore(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    /** A creative ammo box as the gun mod has them: endless ammo of one kind (fitting the gun or not), or of every kind. */
    private static final class CreativeBox extends Item implements IAmmoBox {
        private final boolean fitsGun;
        private final boolean allTypes;

        private CreativeBox(boolean fitsGun, boolean allTypes) {
            super(new Item.Properties());
            this.fitsGun = fitsGun;
            this.allTypes = allTypes;
        }

        // @formatter:off
        @Override public boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box) { return fitsGun; }
        /**
         * True only when the box is not all-type, so each box counts as one of the two creative
         * kinds.
         */
        @Override public boolean isCreative(ItemStack box) { return !allTypes; }
        @Override public boolean isAllTypeCreative(ItemStack box) { return allTypes; }
        /**
         * No ammo id and an endless count, as a creative box reports.
         */
        @Override public ResourceLocation getAmmoId(ItemStack box) { return null; }
        @Override public int getAmmoCount(ItemStack box) { return Integer.MAX_VALUE; }
        /**
         * The setters do nothing, so loading or reloading never changes the box.
         */
        @Override public void setAmmoId(ItemStack box, ResourceLocation id) { }
        @Override public void setAmmoCount(ItemStack box, int count) { }
        @Override public ItemStack setAmmoLevel(ItemStack box, int level) { return box; }
        @Override public int getAmmoLevel(ItemStack box) { return 0; }
        @Override public ItemStack setCreative(ItemStack box, boolean isAllType) { return box; }
        // @formatter:on
    }
}
