/*
 * Runs the mod's "taczbreach config" server commands through the test world's command runner and
 * checks each change in three places: the live config value, one ConfigSyncPacket per connected
 * player recorded in PacketDistributor.SENT_TO_PLAYERS, and the line written to the config file.
 * The config values are static and shared, so each test that changes values resets the four it
 * touches in a finally block with restoreDefaults and removes any player it joined. The set helper
 * bundles those per-change checks. syncs filters the recorded packets by player, run executes a
 * line as a given player and collects its replies, and configFile locates the file of the
 * container's first registered config.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class ConfigCommandTest {
    /**
     * The trailing space lets callers append the subcommand and its arguments directly.
     */
    private static final String PREFIX = "taczbreach config ";

    /** J2: list, get, set of each kind (synced to every player, saved), save; a joining player gets every value; the saved file is read back. */
    @Test
    void configCommandsReadChangeSyncAndSave() throws Exception {
        // Clears the recorded packets so that the only ConfigSyncPackets counted below are the
        // ones the guest's join produced.
        TestWorld.clearRecords();
        // A level-0 guest stands in for an ordinary second player; it never runs commands here, it
        // only receives syncs.
        ServerPlayer guest = join("Guest", 0);
        try {
            // A join sends one sync packet per spec entry, so the count of packets the guest
            // received must equal the spec's size.
            int values = BallisticBlockConfig.SPEC.getValues().size();
            List<PacketDistributor.Sent> joined = syncs(guest);
            assertEquals(values, joined.size());
            assertTrue(joined.stream().anyMatch(sent -> sent.payload().equals(new ConfigSyncPacket("frag_grenade.fragDamage", "6.0"))));

            // Ceiling division at ten entries a page, e.g. 23 values give (23 + 9) / 10 = 3 pages.
            int pages = (values + 9) / 10;
            List<String> first = GAME.runCommand(PREFIX + "list");
            List<String> second = GAME.runCommand(PREFIX + "list 2");
            assertEquals("TaCZ Tactical Breaching config page 1/" + pages, first.get(0));
            assertEquals("TaCZ Tactical Breaching config page 2/" + pages, second.get(0));
            // A full page is the header line plus ten entries.
            assertEquals(11, first.size());
            // Entries are listed in sorted order across pages, so the last line of page 1 sorts
            // before the first entry of page 2.
            assertTrue(first.get(10).compareTo(second.get(1)) < 0, first.get(10) + " / " + second.get(1));
            // A page number past the end is clamped to the last page rather than answered with an
            // error.
            assertEquals("TaCZ Tactical Breaching config page " + pages + "/" + pages, GAME.runCommand(PREFIX + "list 999").get(0));
            // The full dotted path, the bare last segment and an upper-case form all resolve to
            // the same entry.
            for (String key : List.of("frag_grenade.fragDamage", "fragDamage", "FRAG_DAMAGE")) {
                assertEquals(List.of("frag_grenade.fragDamage = 6.0"), GAME.runCommand(PREFIX + "get " + key));
            }

            set("frag_grenade.enableBlockDamage", "on", BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE, true, "enableBlockDamage = true", "true", guest);
            set("fragCount", "30", BallisticBlockConfig.FRAG_COUNT, 30, "fragCount = 30", "30", guest);
            set("fragDamage", "7.5", BallisticBlockConfig.FRAG_DAMAGE, 7.5D, "fragDamage = 7.5", "7.5", guest);
            set("block_blacklist", "a,b", BallisticBlockConfig.BLOCK_BLACKLIST, List.of("a", "b"), "block_blacklist = [\"a\", \"b\"]", "a, b", guest);
            set("block_blacklist", "clear", BallisticBlockConfig.BLOCK_BLACKLIST, List.of(), "block_blacklist = []", "", guest);

            // Deleting the file first proves that save writes it anew rather than leaving an older
            // file in place.
            Files.deleteIfExists(configFile());
            assertEquals(List.of("TaCZ Tactical Breaching config saved."), GAME.runCommand(PREFIX + "save"));
            String saved = Files.readString(configFile());
            assertTrue(saved.contains("\nfragDamage = 7.5\n"));

            // Values go back to their defaults before the edited file is loaded, so anything
            // non-default read afterwards must have come from the file.
            restoreDefaults();
            Files.writeString(configFile(), saved.replace("fragCount = 30", "fragCount = 513").replace("enableBlockDamage = true", "enableBlockDamage = \"yes\"")
                    .replace("block_blacklist = []", "block_blacklist = [\"x\"]"));
            // Registering the spec on a fresh ModContainer loads the file written just above.
            new ModContainer(TaczTacticalBreaching.MOD_ID).registerConfig(ModConfig.Type.COMMON, BallisticBlockConfig.SPEC);
            assertEquals(7.5D, BallisticBlockConfig.FRAG_DAMAGE.get());
            assertEquals(List.of("x"), BallisticBlockConfig.BLOCK_BLACKLIST.get());
            // The count 513 and the quoted "yes" are not taken as written: the count reads back as
            // 48 and the boolean as false, while the valid 7.5 and ["x"] are read as they stand.
            assertEquals(48, BallisticBlockConfig.FRAG_COUNT.get());
            assertFalse(BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE.get());
        } finally {
            // Runs even when an assert fails, so later tests start from default values and a
            // player list without the guest.
            restoreDefaults();
            GAME.server.getPlayerList().remove(guest);
        }
    }

    /** Each kind parses its spellings; a bad value or unknown key answers an error and changes, sends and saves nothing. */
    @Test
    void valuesParseByKindAndBadInputChangesNothing() throws Exception {
        try {
            // The spellings alternate true and false, so an even index expects true: "yes", "1",
            // "enabled" and "TRUE" give true, and "no", "0", "disabled" and "Off" give false, with
            // case ignored.
            List<String> spellings = List.of("yes", "no", "1", "0", "enabled", "disabled", "TRUE", "Off");
            for (int i = 0; i < spellings.size(); i++) {
                GAME.runCommand(PREFIX + "set enableBlockDamage " + spellings.get(i));
                assertEquals(i % 2 == 0, BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE.get(), spellings.get(i));
            }
            // Doubles accept scientific notation: 1e1 parses to 10.0.
            GAME.runCommand(PREFIX + "set fragDamage 1e1");
            assertEquals(10.0D, BallisticBlockConfig.FRAG_DAMAGE.get());
            // The double space keeps a leading blank on the value; blanks around items and the
            // empty item are dropped, so " a,, b " becomes [a, b].
            GAME.runCommand(PREFIX + "set block_blacklist  a,, b ");
            assertEquals(List.of("a", "b"), BallisticBlockConfig.BLOCK_BLACKLIST.get());
            // "[]" empties the list, the same as "clear".
            GAME.runCommand(PREFIX + "set block_blacklist []");
            assertEquals(List.of(), BallisticBlockConfig.BLOCK_BLACKLIST.get());

            // The records and the file are cleared here so that the checks at the end prove the
            // failing commands below neither send nor write anything.
            TestWorld.clearRecords();
            Files.deleteIfExists(configFile());
            assertEquals(List.of("Invalid value for frag_grenade.enableBlockDamage: expected true/false, on/off, yes/no, or 1/0"),
                    GAME.runCommand(PREFIX + "set enableBlockDamage maybe"));
            // The int parser rejects a decimal, and the reply embeds the NumberFormatException
            // message.
            assertEquals(List.of("Invalid value for frag_grenade.fragCount: For input string: \"7.5\""), GAME.runCommand(PREFIX + "set fragCount 7.5"));
            assertEquals(List.of("Invalid value for frag_grenade.fragDamage: For input string: \"lots\""), GAME.runCommand(PREFIX + "set fragDamage lots"));
            // A near miss of a real key is not matched to it; get answers with the same error as
            // set.
            assertEquals(List.of("Unknown config key: fragDamages"), GAME.runCommand(PREFIX + "set fragDamages 3"));
            assertEquals(List.of("Unknown config key: fragDamages"), GAME.runCommand(PREFIX + "get fragDamages"));
            // The values left by the loop above, false and 10.0, remain, and the count untouched
            // by any command stays at 48.
            assertFalse(BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE.get());
            assertEquals(48, BallisticBlockConfig.FRAG_COUNT.get());
            assertEquals(10.0D, BallisticBlockConfig.FRAG_DAMAGE.get());
            assertTrue(PacketDistributor.SENT_TO_PLAYERS.isEmpty());
            assertFalse(Files.exists(configFile()));
        } finally {
            restoreDefaults();
        }
    }

    /** Every alias in any case finds its entry; on a clash of last segments the first sorted key keeps the short name. */
    @Test
    void keyAliasesFindTheirEntry() {
        // Seven spellings, including case changes and forms that add or drop underscores and
        // section prefixes, all resolve to the one entry.
        for (String key : List.of("dropped_magazines.despawnTimeSeconds", "DESPAWNTIMESECONDS", "dropped_magazine_despawn_seconds",
                "DROPPED_MAGAZINE_DESPAWN_SECONDS", "droppedMagazineDespawnSeconds", "droppedmagazinedespawnseconds", "droppedmagazines.despawntimeseconds")) {
            assertEquals(List.of("dropped_magazines.despawnTimeSeconds = 300"), GAME.runCommand(PREFIX + "get " + key), key);
        }
        // enableIndoorReverb exists under two sections; the bare name goes to
        // dynamic_impact_sounds, which sorts first, so the flashbang entry needs its full path.
        assertEquals(List.of("dynamic_impact_sounds.enableIndoorReverb = true"), GAME.runCommand(PREFIX + "get enableIndoorReverb"));
        assertEquals(List.of("flashbang.enableIndoorReverb = true"), GAME.runCommand(PREFIX + "get flashbang.enableIndoorReverb"));
    }

    /** A player below permission level 2 cannot run the config commands; level 2 can. */
    @Test
    void configCommandsNeedPermissionLevelTwo() {
        // Level 1 sits just below the level the config branch requires.
        ServerPlayer guest = join("Helper", 1);
        try {
            TestWorld.clearRecords();
            // The branch is hidden from this source, so the dispatcher answers "Unknown command"
            // rather than a permission message.
            assertEquals("Unknown command", run(guest, PREFIX + "set fragDamage 9").get(0));
            assertEquals("Unknown command", run(guest, PREFIX + "list").get(0));
            assertEquals(6.0D, BallisticBlockConfig.FRAG_DAMAGE.get());
            assertTrue(PacketDistributor.SENT_TO_PLAYERS.isEmpty());
            // The raised level applies to the same player without rejoining, and the reply shows
            // "9" parsed as the double 9.0.
            guest.setPermissionLevel(2);
            assertEquals(List.of("Set frag_grenade.fragDamage = 9.0"), run(guest, PREFIX + "set fragDamage 9"));
        } finally {
            restoreDefaults();
            GAME.server.getPlayerList().remove(guest);
        }
    }

    /**
     * Packets and the file are cleared first so the asserts see only this change. The reply and
     * the packet use the full dotted path from handle.getPath(), whatever alias the caller typed.
     * Both the world's own player and the guest must receive exactly that one sync. tomlLine is
     * matched between newlines so only a whole line counts.
     */
    private static void set(String key, String value, ModConfigSpec.ConfigValue<?> handle, Object expected, String tomlLine, String synced,
                            ServerPlayer guest) throws Exception {
        PacketDistributor.SENT_TO_PLAYERS.clear();
        Files.deleteIfExists(configFile());
        assertEquals(List.of("Set " + String.join(".", handle.getPath()) + " = " + synced), GAME.runCommand(PREFIX + "set " + key + " " + value));
        assertEquals(expected, handle.get());
        ConfigSyncPacket packet = new ConfigSyncPacket(String.join(".", handle.getPath()), synced);
        assertEquals(List.of(packet), syncs(GAME.player).stream().map(PacketDistributor.Sent::payload).toList());
        assertEquals(List.of(packet), syncs(guest).stream().map(PacketDistributor.Sent::payload).toList());
        assertTrue(Files.readString(configFile(), StandardCharsets.UTF_8).contains("\n" + tomlLine + "\n"), tomlLine);
    }

    private static List<PacketDistributor.Sent> syncs(ServerPlayer player) {
        // Players are compared by identity, so only packets addressed to this exact player object
        // count.
        return PacketDistributor.SENT_TO_PLAYERS.stream().filter(sent -> sent.player() == player && sent.payload() instanceof ConfigSyncPacket).toList();
    }

    private static List<String> run(ServerPlayer player, String line) {
        // Running with the player's own source applies that player's permission level; success
        // replies come first, then failures, as plain strings.
        CommandSourceStack source = player.createCommandSourceStack();
        GAME.server.getCommands().performPrefixedCommand(source, line);
        return Stream.concat(source.successMessages.stream(), source.failureMessages.stream()).map(Component::getString).toList();
    }

    private static ServerPlayer join(String name, int permissionLevel) {
        // The UUID is derived from the name, so the same name always gives the same id;
        // placeNewPlayer adds the player to the list that receives syncs.
        ServerPlayer player = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPermissionLevel(permissionLevel);
        player.setPos(2.5, 64.0, 2.5);
        GAME.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static Path configFile() {
        return ModContainer.configDir.resolve(GAME.container.getConfigs().get(0).fileName());
    }

    /**
     * Resets only the four values these tests change; any other value a test changed would keep
     * its edit.
     */
    private static void restoreDefaults() {
        BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE.set(BallisticBlockConfig.ENABLE_FRAG_BLOCK_DAMAGE.getDefault());
        BallisticBlockConfig.FRAG_COUNT.set(BallisticBlockConfig.FRAG_COUNT.getDefault());
        BallisticBlockConfig.FRAG_DAMAGE.set(BallisticBlockConfig.FRAG_DAMAGE.getDefault());
        BallisticBlockConfig.BLOCK_BLACKLIST.set(BallisticBlockConfig.BLOCK_BLACKLIST.getDefault());
    }
}
