/*
 * Drives the mod's config screen the way a user does: it is opened through the container's
 * IConfigScreenFactory with an empty screen titled "Mods" as its parent, and controls are found by
 * rendering a frame into DrawRecorder and clicking at the coordinates of the drawn text. Typing
 * goes through the screen's charTyped, and key presses go through the client. After a Save the
 * tests check the live config, the saved file, the packets recorded toward the server and toward
 * players, and chat messages. restore runs after each test; it closes the screen and resets the
 * four values the tests edit.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfigScreenTest {
    /**
     * The parent handed to the config screen, kept as a field so a test can check that Cancel
     * returns to this exact instance.
     */
    private final Screen modList = new Screen(Component.literal("Mods")) {
    };

    @AfterEach
    void restore() {
        GAME.client.setScreen(null);
        BallisticBlockConfig.FRAG_DAMAGE.set(BallisticBlockConfig.FRAG_DAMAGE.getDefault());
        BallisticBlockConfig.ENABLE_FRAG_SMOKE.set(BallisticBlockConfig.ENABLE_FRAG_SMOKE.getDefault());
        BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.set(BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.getDefault());
        BallisticBlockConfig.WOOD_SPLINTER_AMOUNT.set(BallisticBlockConfig.WOOD_SPLINTER_AMOUNT.getDefault());
    }

    /** J3: from the mod list, search, a number field, Clear, a toggle, Save: applied here, one packet per key, applied by the server. */
    @Test
    void searchEditAndSaveReachTheServer() throws Exception {
        // Clears the records so SENT_TO_SERVER holds only the packets from this test's Save.
        TestWorld.clearRecords();
        open();
        assertTrue(draw().contains("TaCZ Tactical Breaching Config"));
        click("Search settings...");
        type("fragdamage");
        click("Search");
        // The search narrows the list to a single page.
        assertTrue(draw().contains("Page 1/1"));
        clickValueOf("Frag Damage");
        // erase and then type replaces the field's whole text rather than appending to it.
        erase();
        type("7.5");
        assertTrue(draw().contains("Unsaved changes"));

        // Clear empties the search box, so its hint is drawn again, and brings back the full list
        // at five rows a page; the pending 7.5 edit survives.
        click("Clear");
        List<String> cleared = draw();
        assertTrue(cleared.contains("Search settings...") && cleared.contains("Page 1/" + pagesOf(5)), cleared.toString());
        click("Search settings...");
        type("enableFragSmoke");
        click("Search");
        clickValueOf("Enable Frag Smoke");
        // Clicking the toggle's control flips it to OFF on screen only; nothing is applied until
        // Save.
        assertTrue(draw().contains("OFF"));

        // Deleting the file proves that Save writes it.
        Files.deleteIfExists(configFile());
        click("Save");
        assertEquals(7.5D, BallisticBlockConfig.FRAG_DAMAGE.get());
        assertFalse(BallisticBlockConfig.ENABLE_FRAG_SMOKE.get());
        String saved = Files.readString(configFile());
        assertTrue(saved.contains("\nfragDamage = 7.5\n") && saved.contains("\nenableFragSmoke = false\n"));
        // One ConfigUpdatePacket per changed key, in the order the keys were edited, even though a
        // search sat between the two edits.
        assertEquals(List.of(new ConfigUpdatePacket("frag_grenade.fragDamage", "7.5"), new ConfigUpdatePacket("frag_grenade.enableFragSmoke", "false")),
                PacketDistributor.SENT_TO_SERVER.stream().map(PacketDistributor.Sent::payload).toList());
        // The server applies the update, answers with a chat line and broadcasts a
        // ConfigSyncPacket back to the player.
        assertTrue(messages(GAME.player).contains("Config updated: frag_grenade.fragDamage = 7.5"));
        assertTrue(PacketDistributor.SENT_TO_PLAYERS.stream().anyMatch(sent -> sent.player() == GAME.player
                && sent.payload().equals(new ConfigSyncPacket("frag_grenade.enableFragSmoke", "false"))));
        assertTrue(draw().contains("Saved locally and sent 2 setting(s) to server"));

        // Cancel after a Save has nothing left to discard and returns to the parent screen.
        click("Cancel");
        assertSame(modList, GAME.client.screen);
    }

    /** Categories cycle and wrap, pages step, Reset page puts the page's rows back to defaults without saving. */
    @Test
    void categoriesPagesAndResetPage() {
        open();
        // The opening category lists every value at five rows a page.
        assertTrue(draw().contains("Page 1/" + pagesOf(5)));
        click("Next >");
        assertTrue(draw().contains("Page 2/" + pagesOf(5)));
        click("< Prev");
        // "<" and ">" switch category, while "< Prev" and "Next >" step pages inside the current
        // one.
        click(">");
        List<String> armour = draw();
        assertTrue(armour.contains("Armor Hits") && armour.contains("Page 1/2") && armour.contains("Armor Hit Volume"), armour.toString());
        // The first "<" goes back to the opening category, and the second wraps around to the last
        // one, Wood Impacts.
        click("<");
        click("<");
        assertTrue(draw().contains("Wood Impacts"));

        clickValueOf("Enable Wood Splinters");
        clickValueOf("Wood Splinter Amount");
        erase();
        type("12");
        List<String> edited = draw();
        assertTrue(edited.contains("OFF") && edited.contains("12"), edited.toString());
        // Reset page puts only the visible rows back to their defaults on screen (ON and 10) and
        // leaves them pending, so Cancel discards them and the live values never change.
        click("Reset page");
        List<String> reset = draw();
        assertTrue(reset.contains("Page reset to defaults. Save to apply.") && !reset.contains("OFF") && reset.contains("10"), reset.toString());
        click("Cancel");
        assertTrue(BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.get());
        assertEquals(10, BallisticBlockConfig.WOOD_SPLINTER_AMOUNT.get());
    }

    /** A bad number is named and nothing is set (an earlier good edit rolls back), saved or sent; unconnected, Save only saves here. */
    @Test
    void saveRefusesABadNumberAndOnlySavesLocallyWhenNotConnected() throws Exception {
        TestWorld.clearRecords();
        Files.deleteIfExists(configFile());
        open();
        // From the opening category, one "<" wraps around to Wood Impacts.
        click("<");
        clickValueOf("Enable Wood Splinters");
        clickValueOf("Wood Splinter Amount");
        erase();
        type("lots");
        click("Save");
        assertTrue(draw().contains("Invalid value: For input string: \"lots\""));
        // The toggle edit from the same Save is not applied either: one bad field stops the whole
        // batch.
        assertTrue(BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.get());
        assertEquals(10, BallisticBlockConfig.WOOD_SPLINTER_AMOUNT.get());
        assertFalse(Files.exists(configFile()));
        assertTrue(PacketDistributor.SENT_TO_SERVER.isEmpty());

        // With no client player the screen treats itself as unconnected; the finally block puts
        // the player back for later tests.
        LocalPlayer player = GAME.client.player;
        GAME.client.player = null;
        try {
            clickValueOf("Wood Splinter Amount");
            erase();
            type("12");
            click("Save");
        } finally {
            GAME.client.player = player;
        }
        // The toggle edit is still pending from the refused Save and is applied together with 12,
        // but nothing goes to the server.
        assertTrue(draw().contains("Configuration saved"));
        assertFalse(BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.get());
        assertEquals(12, BallisticBlockConfig.WOOD_SPLINTER_AMOUNT.get());
        assertTrue(Files.readString(configFile()).contains("\nwoodSplinterAmount = 12\n"));
        assertTrue(PacketDistributor.SENT_TO_SERVER.isEmpty());
    }

    /** The server takes a screen edit from the world's owner without op, and refuses a non-op with a full re-sync. */
    @Test
    void serverRefusesScreenEditsFromNonOps() {
        // Level 0 leaves world ownership as the only reason the server could accept the edit.
        GAME.player.setPermissionLevel(0);
        try {
            editFragDamageAndSave("7");
            assertTrue(messages(GAME.player).contains("Config updated: frag_grenade.fragDamage = 7.0"));

            // Without a singleplayer profile, the player is no longer the world's owner.
            GAME.server.setSingleplayerProfile(null);
            editFragDamageAndSave("8");
            assertTrue(messages(GAME.player).contains("You need operator permission to change TaCZ Tactical Breaching server settings."));
            // A refused edit re-sends every value: the number of ConfigSyncPackets equals the
            // spec's size.
            assertEquals(BallisticBlockConfig.SPEC.getValues().size(),
                    PacketDistributor.SENT_TO_PLAYERS.stream().filter(sent -> sent.payload() instanceof ConfigSyncPacket).count());
        } finally {
            // Puts back operator level 4 and an owner profile built from the player's own UUID.
            GAME.player.setPermissionLevel(4);
            GAME.server.setSingleplayerProfile(new GameProfile(GAME.player.getUUID(), "Dev"));
        }
    }

    /**
     * Clears the records and messages on each call so the caller's asserts see only this save;
     * exactly one packet goes to the server whether or not the server accepts it.
     */
    private void editFragDamageAndSave(String value) {
        TestWorld.clearRecords();
        GAME.player.messages.clear();
        open();
        click("Search settings...");
        type("fragdamage");
        click("Search");
        clickValueOf("Frag Damage");
        erase();
        type(value);
        click("Save");
        assertEquals(1, PacketDistributor.SENT_TO_SERVER.size());
    }

    private void open() {
        // Setting the parent first makes it the current screen before the config screen replaces
        // it.
        GAME.client.setScreen(modList);
        GAME.client.setScreen(GAME.container.getExtensionPoint(IConfigScreenFactory.class).createScreen(GAME.container, modList));
    }

    private static List<DrawRecorder.Text> drawn() {
        DrawRecorder.clear();
        // Renders one frame at the GUI's size; the list is copied because the next clear empties
        // DrawRecorder.
        GAME.client.screen.render(new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT), 0, 0, 0.0F);
        return List.copyOf(DrawRecorder.STRINGS);
    }

    private static List<String> draw() {
        return drawn().stream().map(DrawRecorder.Text::text).toList();
    }

    private static DrawRecorder.Text find(String text) {
        // Returns the first drawn text that matches exactly and fails with the missing text as the
        // message.
        return drawn().stream().filter(drawn -> drawn.text().equals(text)).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    /** Clicks on a drawn text: a button's label or a box's hint. */
    private static void click(String text) {
        DrawRecorder.Text label = find(text);
        // Offsetting by one pixel lands the click inside the text's area rather than on its
        // corner.
        GAME.client.screen.mouseClicked(label.x() + 1, label.y() + 1, 0);
    }

    /** Clicks the control to the right of a row's label. */
    private static void clickValueOf(String label) {
        // x is fixed at 30 past the screen's centre, and y comes from the row label's position.
        GAME.client.screen.mouseClicked(Minecraft.GUI_WIDTH / 2 + 30, find(label).y() + 1, 0);
    }

    private static void erase() {
        // End moves the cursor to the end of the text, and 16 backspaces clear at most 16
        // characters; longer text would keep its start.
        GAME.client.pressKey(GLFW.GLFW_KEY_END);
        for (int i = 0; i < 16; i++) {
            GAME.client.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        }
    }

    private static void type(String text) {
        // Each character goes to the focused widget one at a time with no modifier keys.
        text.chars().forEach(character -> GAME.client.screen.charTyped((char) character, 0));
    }

    private static int pagesOf(int rows) {
        // Ceiling division of the spec's size by the rows per page, e.g. 23 values at 5 rows give
        // (23 + 4) / 5 = 5 pages.
        return (BallisticBlockConfig.SPEC.getValues().size() + rows - 1) / rows;
    }

    private static List<String> messages(Player player) {
        return player.messages.stream().map(message -> message.text().getString()).toList();
    }

    private static Path configFile() {
        return ModContainer.configDir.resolve(GAME.container.getConfigs().get(0).fileName());
    }
}
