package com.renrerix.taczballisticbreaching;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Shows the magazine being loaded, its rounds and ammo type, the ammo slot and the player's
 * inventory. No texture is shipped, so the panel and slots are drawn with fills.
 */
@OnlyIn(Dist.CLIENT)
public class MagazineLoaderScreen extends AbstractContainerScreen<MagazineLoaderMenu> {
    /**
     * The menu's load button id; the server menu loads the inserted rounds when it receives it.
     */
    private static final int LOAD_BUTTON = 0;

    public MagazineLoaderScreen(MagazineLoaderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The label is a literal, not a translation key. init reruns on resize, so the bounds
        // follow leftPos and topPos.
        addRenderableWidget(Button.builder(Component.literal("Load"), button -> {
            // gameMode is null outside a world. The click sends the button id to the server menu.
            if (minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, LOAD_BUTTON);
            }
        }).bounds(leftPos + 108, topPos + 33, 52, 20).build());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Alpha must be FF. A colour without it would draw transparent.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot slot : menu.slots) {
            // 18-pixel square: one pixel beyond the 16-pixel item on each side.
            graphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF8B8B8B);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // renderLabels already draws offset by leftPos and topPos, so these coordinates are
        // panel-relative.
        graphics.drawString(font, menu.getMagazineName(), titleLabelX, titleLabelY, 0x404040, false);
        // Read from the menu every frame, for example "12 / 30".
        graphics.drawString(font, menu.getCurrentAmmo() + " / " + menu.getMaxAmmo(), 8, 22, 0x404040, false);
        graphics.drawString(font, menu.getAmmoTypeName(), 8, 60, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle.getString(), inventoryLabelX, inventoryLabelY, 0x404040, false);
    }
}
