/*
 * Tests gas mask filters in the shared test world GAME. A filter is installed by using it while a
 * mask is worn, and it swaps out the old filter, shows in the tooltip, drains over ticks and draws
 * on the HUD. Protection from a flashbang and filter drain need both a working filter and gas
 * masks switched on. flashTicks measures protection by setting off a flashbang and reading the
 * flash length in the packet sent to the player. emptyInventories clears both the server and
 * client players in every finally block.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J15: filters go into a worn mask, drain on the server, show on the HUD and only protect while they work. */
class GasMaskTest {

    @Test
    void filterInstallsDrainsAndShowsOnTheHud() {
        ServerPlayer player = GAME.player;
        TestWorld.clearRecords();
        try {
            ItemStack mask = new ItemStack(ModItems.GAS_MASK.get());
            player.setItemSlot(EquipmentSlot.HEAD, mask);
            // Installs a basic filter first, so the military one below must swap it out.
            assertEquals(InteractionResult.CONSUME, use(filter(ModItems.BASIC_FILTER.get(), 4500)));
            ItemStack military = filter(ModItems.MILITARY_FILTER.get(), 6000);
            assertEquals(InteractionResult.CONSUME, use(military));
            assertTrue(military.isEmpty(), "the installed filter is used up");
            ItemStack old = find(player, ModItems.BASIC_FILTER.get());
            // The swapped-out filter returns to the inventory with its 4500 units intact.
            assertEquals(4500, ((GasMaskFilterItem) old.getItem()).getFilterDurability(old), "the old filter comes back as it was");

            List<Component> tooltip = new ArrayList<>();
            mask.getItem().appendHoverText(mask, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
            // The tooltip lists exactly these three lines, in this order.
            assertEquals(List.of("Filter: Military Filter", "Gas Mask Filter: 50%", "Helmet Slot"), tooltip.stream().map(Component::getString).toList());

            for (int i = 0; i < 20; i++) {
                GAME.level.tick();
            }
            // Twenty level ticks take 6000 down to 5999.
            assertEquals(5999, GasMaskItem.getFilterDurability(mask), "one unit per 20 player ticks");

            // Posts the HUD's post-render event on a 427 by 240 canvas. The overlay texture and
            // the percentage text must both be drawn.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(427, 240)));
            assertTrue(DrawRecorder.BLITS.stream().anyMatch(blit -> blit.texture().getPath().equals("textures/gui/gas_mask_overlay.png")));
            assertTrue(DrawRecorder.STRINGS.stream().anyMatch(text -> text.text().equals("Filter: 50%")));
        } finally {
            emptyInventories();
        }
    }

    @Test
    void protectionAndDrainNeedAWorkingFilterAndEnabledMasks() {
        ServerPlayer player = GAME.player;
        TestWorld.clearRecords();
        try {
            ItemStack mask = new ItemStack(ModItems.GAS_MASK.get());
            player.setItemSlot(EquipmentSlot.HEAD, mask);
            // No filter yet: a bare mask is no protection.
            assertEquals(60, flashTicks());
            // Only 4 units, so the filter is spent by the second flash below.
            use(filter(ModItems.BASIC_FILTER.get(), 4));
            GAME.level.tick(); // the client player gets the server's inventory
            assertTrue(ClientGasMaskHandler.hasSmokeProtection());
            // 40% of the unprotected 60 ticks is 24.
            assertEquals(24, flashTicks(), "a working filter shortens the flash to 40%");
            assertEquals(60, flashTicks(), "an empty filter protects nothing");
            assertEquals(0, GasMaskItem.getFilterDurability(mask), "drains to 0 and no further");
            assertFalse(ClientGasMaskHandler.hasSmokeProtection());

            use(filter(ModItems.BASIC_FILTER.get(), 100));
            // Switching masks off must drop protection even with 100 units left, and must stop the
            // drain.
            BallisticBlockConfig.ENABLE_GAS_MASKS.set(false);
            assertEquals(60, flashTicks());
            assertEquals(100, GasMaskItem.getFilterDurability(mask), "nothing drains with gas masks off");
            assertFalse(ClientGasMaskHandler.hasSmokeProtection());
            BallisticBlockConfig.ENABLE_GAS_MASKS.set(true);

            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            ItemStack loose = filter(ModItems.BASIC_FILTER.get(), 50);
            // With no mask worn the use fails, the filter stays in hand and the player is told
            // why.
            assertEquals(InteractionResult.FAIL, use(loose));
            assertEquals(1, loose.getCount(), "no mask: the filter is kept");
            assertEquals("Wear a Gas Mask to install a filter.", player.messages.get(player.messages.size() - 1).text().getString());
        } finally {
            // Switched back on here as well, in case an assertion failed while the switch was off.
            BallisticBlockConfig.ENABLE_GAS_MASKS.set(true);
            // Clears the client flash state that the flashTicks detonations left.
            ClientFlashbangFxHandler.clear();
            emptyInventories();
        }
    }

    /**
     * The item must be a GasMaskFilterItem, or the cast fails.
     */
    private static ItemStack filter(Item item, int durability) {
        ItemStack stack = new ItemStack(item);
        ((GasMaskFilterItem) item).setFilterDurability(stack, durability);
        return stack;
    }

    /**
     * Puts the stack in hand before using it; an install can empty this same stack.
     */
    private static InteractionResult use(ItemStack stack) {
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return GAME.player.gameMode.useItem(GAME.player, GAME.level, stack, InteractionHand.MAIN_HAND);
    }

    private static ItemStack find(Player player, Item item) {
        // orElseThrow fails the test if no such item is in the main inventory.
        return player.getInventory().items.stream().filter(stack -> stack.is(item)).findFirst().orElseThrow();
    }

    /** Sets off a flashbang at the player's eyes and returns the flash length the player was sent. */
    private static int flashTicks() {
        // Cleared so findFirst finds this detonation's packet.
        PacketDistributor.SENT_TO_PLAYERS.clear();
        FlashbangGrenadeEntity grenade = new FlashbangGrenadeEntity(GAME.level, GAME.player);
        GAME.level.addFreshEntity(grenade);
        // Ticks until the grenade detonates and is removed, at most 60 ticks.
        for (int i = 0; i < 60 && !grenade.isRemoved(); i++) {
            GAME.level.tick();
        }
        return PacketDistributor.SENT_TO_PLAYERS.stream().filter(sent -> sent.player() == GAME.player)
                .map(sent -> sent.payload()).filter(FlashbangDetonationFxPacket.class::isInstance)
                .map(FlashbangDetonationFxPacket.class::cast).findFirst().orElseThrow().flashDurationTicks();
    }

    private static void emptyInventories() {
        // Both players are cleared, because the client player holds a copy of the server
        // inventory.
        for (Player player : List.<Player>of(GAME.player, GAME.client.player)) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }
}
