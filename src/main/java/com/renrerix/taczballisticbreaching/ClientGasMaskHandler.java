/*
 * Runs the client-side gas mask effects: a randomly spaced breathing sound while a working mask is
 * worn, and a screen overlay texture with filter-percentage text. tick() counts down the static
 * breathCooldown, which is shared between calls, and plays a sound each time it reaches zero.
 * render() draws the overlay and then the text, and each is switched on by its own config flag.
 * hasSmokeProtection() combines the smoke-protection config flag with the same working-mask check
 * that tick() uses.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientGasMaskHandler {
    private static final int OVERLAY_TEXTURE_SIZE = 512;
    private static final ResourceLocation GAS_MASK_OVERLAY = ResourceLocation.fromNamespaceAndPath(
            "tacz_tactical_breaching",
            "textures/gui/gas_mask_overlay.png");

    /**
     * Ticks left before the next breath sound. Any tick without a player, level or working mask
     * resets it to 0, so breathing starts on the first tick after a working mask is worn.
     */
    private static int breathCooldown;

    private ClientGasMaskHandler() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || !hasWorkingMask(player)) {
            breathCooldown = 0;
            return;
        }
        // This returns without touching breathCooldown, so the countdown pauses at its current
        // value while breathing sounds are disabled.
        if (!BallisticBlockConfig.ENABLE_BREATHING_SOUNDS.get()) {
            return;
        }
        if (breathCooldown > 0) {
            breathCooldown--;
            return;
        }
        // nextInt(28) yields 0 to 27, so breaths are 64 to 91 ticks apart. The pitch below ranges
        // from 0.58 to 0.64.
        breathCooldown = 64 + player.getRandom().nextInt(28);
        minecraft.level.playLocalSound(player.getX(), player.getEyeY(), player.getZ(), SoundEvents.HORSE_BREATHE,
                SoundSource.PLAYERS,
                0.12F, 0.58F + player.getRandom().nextFloat() * 0.06F, false);
    }

    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (minecraft.options.hideGui || player == null || !BallisticBlockConfig.ENABLE_GAS_MASKS.get()) {
            return;
        }
        // Index 3 of the armor list is the head slot. Only the item type is checked here, not
        // GasMaskHandler.hasWorkingGasMask as in tick().
        boolean wearingMask = player.getInventory().armor.get(3).getItem() instanceof GasMaskItem;
        if (!wearingMask) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        if (BallisticBlockConfig.GAS_MASK_OVERLAY_ENABLED.get()) {
            renderOverlay(graphics, width, height);
        }
        if (BallisticBlockConfig.GAS_MASK_FILTER_TEXT_ENABLED.get()) {
            renderHud(graphics, minecraft.font, player, height);
        }
    }

    static boolean hasWorkingMask(LocalPlayer player) {
        return GasMaskHandler.hasWorkingGasMask(player);
    }

    /**
     * Returns true only when a local player exists, smoke protection is enabled in config, and
     * that player has a working mask.
     */
    static boolean hasSmokeProtection() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
                && BallisticBlockConfig.ENABLE_SMOKE_PROTECTION.get()
                && hasWorkingMask(minecraft.player);
    }

    private static void renderOverlay(GuiGraphics graphics, int width, int height) {
        float opacity = BallisticBlockConfig.GAS_MASK_OVERLAY_OPACITY.get().floatValue();
        if (opacity <= 0.0F) {
            return;
        }
        // The larger of the two ratios is used so the square texture covers the whole screen, and
        // the longer side is cropped. For example, a 480x270 GUI gives scale 0.9375 and a 480x480
        // draw at y = -105, which trims the top and bottom.
        float scale = Math.max(width / (float) OVERLAY_TEXTURE_SIZE, height / (float) OVERLAY_TEXTURE_SIZE);
        int drawWidth = Math.round(OVERLAY_TEXTURE_SIZE * scale);
        int drawHeight = Math.round(OVERLAY_TEXTURE_SIZE * scale);
        int x = (width - drawWidth) / 2;
        int y = (height - drawHeight) / 2;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader color's alpha multiplies the texture's alpha to apply the configured opacity.
        // Because this is global render state, it is reset to opaque and blending is disabled
        // afterwards, or later GUI drawing would be faded too.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);
        graphics.blit(
                GAS_MASK_OVERLAY,
                x,
                y,
                drawWidth,
                drawHeight,
                0.0F,
                0.0F,
                OVERLAY_TEXTURE_SIZE,
                OVERLAY_TEXTURE_SIZE,
                OVERLAY_TEXTURE_SIZE,
                OVERLAY_TEXTURE_SIZE);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    private static void renderHud(GuiGraphics graphics, net.minecraft.client.gui.Font font, LocalPlayer player, int height) {
        int percent = GasMaskHandler.filterPercent(player);
        // ARGB colors at full alpha: 15% or less is red, 16 to 35% is amber, and anything above is
        // green.
        int color = percent <= 15 ? 0xFFFF5B4A : percent <= 35 ? 0xFFFFC857 : 0xFFB9F6CA;
        String text = "Filter: " + percent + "%";
        float scale = BallisticBlockConfig.GAS_MASK_FILTER_TEXT_SCALE.get().floatValue();
        int x = 16;
        int y = height - 52;
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        // The pose is scaled, so the position is divided by the scale to keep the text's on-screen
        // anchor at (16, height - 52). With scale 2, it draws at (8, (height - 52) / 2) in scaled
        // space.
        graphics.drawString(font, text, Math.round(x / scale), Math.round(y / scale), color, true);
        graphics.pose().popPose();
    }
}
