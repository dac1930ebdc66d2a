/*
 * Tracks, on the client, the jam state and condition of the gun the local player holds, draws a
 * HUD for them, and forwards presses of the clear-malfunction key to the server. tick reloads the
 * state from the stack's tags whenever the held gun or its slot changes. handleState overwrites
 * the same static fields with values the server sends, and render only reads them. The key's state
 * is sent only when it changes, and clear or releaseClearKey send a release if the key was last
 * reported as down.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.platform.InputConstants;
import com.tacz.guns.api.item.IGun;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class ClientWeaponJamHandler {
    // Default key: J
    private static final KeyMapping CLEAR_MALFUNCTION = new KeyMapping(
        "key.tacz_tactical_breaching.clear_malfunction",
        InputConstants.Type.KEYSYM,
        74,
        "key.categories.tacz_tactical_breaching"
    );

    /**
     * Key state last sent to the server, so that each press and each release is sent only once.
     */
    private static boolean lastPressed;
    private static boolean jammed;
    private static float condition = 100.0F;
    private static int clearProgressTicks;
    /**
     * Starts at 40 and is replaced by the server's value, floored at 1, so the progress fraction
     * in render never divides by zero.
     */
    private static int clearTotalTicks = 40;
    /**
     * Hand-and-gun identity from currentGunKey; resetting it makes the next tick reload state from
     * the stack.
     */
    private static String activeGunKey = "";

    private ClientWeaponJamHandler() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(CLEAR_MALFUNCTION);
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Without a player or level, clear runs, which also tells the server the key was released.
        if (player == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }

        ItemStack gunStack = currentGun(player);
        // activeGunKey is cleared here too, so picking the gun back up reloads its tags.
        if (gunStack.m_41619_()) {
            releaseClearKey();
            resetHudState();
            return;
        }

        String gunKey = currentGunKey(player, gunStack);
        // Switching gun or hotbar slot reloads everything from the stack. For the same gun,
        // condition is refreshed only while it is not jammed, so values from handleState stay in
        // place during a jam.
        if (!gunKey.equals(activeGunKey)) {
            activeGunKey = gunKey;
            jammed = WeaponJamData.isJammed(gunStack);
            condition = (float) WeaponJamData.getCondition(gunStack);
            clearProgressTicks = 0;
            clearTotalTicks = 40;
        } else if (!jammed) {
            condition = (float) WeaponJamData.getCondition(gunStack);
        }

        boolean pressed = CLEAR_MALFUNCTION.m_90857_();
        // Only edges are sent: holding the key for 40 ticks sends one true, then one false on
        // release.
        if (pressed != lastPressed) {
            lastPressed = pressed;
            ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new WeaponJamClearInputPacket(pressed));
        }
    }

    public static void handleState(WeaponJamStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || currentGun(minecraft.f_91074_).m_41619_()) {
            resetHudState();
            return;
        }

        // True only on a change from unjammed to jammed, so repeated jammed packets shake the
        // camera once.
        boolean newlyJammed = packet.jammed() && !jammed;
        jammed = packet.jammed();
        condition = Mth.m_14036_(packet.condition(), 0.0F, 100.0F);
        clearProgressTicks = packet.clearProgressTicks();
        clearTotalTicks = Math.max(1, packet.clearTotalTicks());

        if (newlyJammed && minecraft.f_91074_ != null) {
            Vec3 source = minecraft.f_91074_.m_146892_();
            ClientCameraShakeHandler.closeImpact(source, false);
        }
    }

    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || !BallisticBlockConfig.SHOW_JAM_HUD.get()) {
            return;
        }
        if (currentGun(minecraft.f_91074_).m_41619_()) {
            return;
        }
        // Nothing is drawn while unjammed with condition above 85; at exactly 85 the condition
        // line shows.
        if (!jammed && condition > 85.0F) {
            return;
        }

        Font font = minecraft.f_91062_;
        int screenWidth = graphics.m_280182_();
        int baseY = graphics.m_280206_() - 72;

        if (jammed) {
            String title = "WEAPON JAMMED";
            String detail = "Hold J to clear malfunction";
            int barWidth = 72;
            // For example, 10 of 40 ticks gives 0.25, and round(72 × 0.25) = 18 filled pixels.
            float progressFraction = Mth.m_14036_((float) clearProgressTicks / (float) clearTotalTicks, 0.0F, 1.0F);
            int filledWidth = Math.round(barWidth * progressFraction);

            drawCentered(graphics, font, title, screenWidth / 2, baseY, 0xFFDD3B2F);
            drawCentered(graphics, font, detail, screenWidth / 2, baseY + 11, 0xFFE8E1D1);

            int barLeft = screenWidth / 2 - barWidth / 2;
            int barTop = baseY + 23;
            // The dark full-width bar is drawn first, and the fill is drawn over it from the same
            // left edge.
            graphics.m_280509_(barLeft, barTop, barLeft + barWidth, barTop + 4, 0xAA181818);
            graphics.m_280509_(barLeft, barTop, barLeft + filledWidth, barTop + 4, 0xFFE0C15A);
            return;
        }

        if (!BallisticBlockConfig.SHOW_WEAPON_CONDITION_HUD.get()) {
            return;
        }

        String status = "Weapon Condition: " + Math.round(condition) + "%";
        // The status text switches colour at 40 or below.
        int color = condition <= 40.0F ? 0xFFE5A13A : 0xFFD5D5D5;
        drawCentered(graphics, font, status, screenWidth / 2, baseY + 14, color);
    }

    /**
     * Unlike resetHudState, this also releases the key on the server and clears lastPressed.
     */
    public static void clear() {
        if (lastPressed) {
            ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new WeaponJamClearInputPacket(false));
        }
        lastPressed = false;
        jammed = false;
        condition = 100.0F;
        clearProgressTicks = 0;
        clearTotalTicks = 40;
        activeGunKey = "";
    }

    private static void drawCentered(GuiGraphics graphics, Font font, String text, int centerX, int y, int color) {
        // Text is shifted left by half its width so it centres on centerX.
        graphics.m_280614_(font, Component.m_237113_(text), centerX - font.m_92895_(text) / 2, y, color, true);
    }

    private static void releaseClearKey() {
        if (lastPressed) {
            ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new WeaponJamClearInputPacket(false));
            lastPressed = false;
        }
    }

    private static void resetHudState() {
        jammed = false;
        condition = 100.0F;
        clearProgressTicks = 0;
        clearTotalTicks = 40;
        activeGunKey = "";
    }

    private static ItemStack currentGun(LocalPlayer player) {
        // The main hand wins when both hands hold guns; the empty stack comes back when neither
        // does.
        ItemStack mainHand = player.m_21205_();
        if (WeaponJamData.isGun(mainHand)) {
            return mainHand;
        }

        ItemStack offHand = player.m_21206_();
        return WeaponJamData.isGun(offHand) ? offHand : ItemStack.f_41583_;
    }

    private static String currentGunKey(LocalPlayer player, ItemStack stack) {
        // The reference check works because currentGun returns the player's own stack instance.
        // Main-hand keys include the inventory's selected index, so the same gun in two slots
        // counts as two guns.
        String hand = stack == player.m_21205_()
            ? "main:" + player.m_150109_().f_35977_
            : "offhand";
        IGun gun = IGun.getIGunOrNull(stack);
        // Items without an IGun fall back to the item's own string form.
        String gunId = gun == null ? stack.m_41720_().toString() : gun.getGunId(stack).toString();
        return hand + ":" + gunId;
    }
}
