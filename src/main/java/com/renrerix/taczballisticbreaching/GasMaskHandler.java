/*
 * Runs on the server at the end of each player tick. If the player wears a GasMaskItem with a
 * working filter, the filter is drained by calling GasMaskItem.drainFilter with 1 every 20 ticks.
 * The inventory is then marked changed and the menu broadcast so the client sees the new stack.
 * Two static helpers report mask state to other code.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class GasMaskHandler {
    private GasMaskHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Skips the client side and does nothing at all when gas masks are turned off.
        if (player.level().isClientSide() || !BallisticBlockConfig.ENABLE_GAS_MASKS.get()) {
            return;
        }

        ItemStack mask = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!(mask.getItem() instanceof GasMaskItem) || !GasMaskItem.hasWorkingFilter(mask)) {
            return;
        }

        // Drains when tickCount is a multiple of 20, once a second at the standard tick rate.
        if (player.tickCount % 20 == 0) {
            GasMaskItem.drainFilter(mask, 1);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * False whenever the config turns gas masks off, even if a masked player has a working filter.
     */
    static boolean hasWorkingGasMask(Player player) {
        if (!BallisticBlockConfig.ENABLE_GAS_MASKS.get()) {
            return false;
        }
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        return helmet.getItem() instanceof GasMaskItem && GasMaskItem.hasWorkingFilter(helmet);
    }

    /**
     * Unlike hasWorkingGasMask this ignores the config; any other head item gives 0.
     */
    static int filterPercent(Player player) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        return helmet.getItem() instanceof GasMaskItem ? GasMaskItem.getFilterPercent(helmet) : 0;
    }
}
