/*
 * Exposes every public static ModConfigSpec value declared on BallisticBlockConfig to operators
 * through a /taczbreach config command tree, and to clients through two packet types. On first
 * use, ensureLoaded reflects over the config class once and fills a shared alias map and a sorted
 * list of primary entries, which every command, suggestion and packet path then reads. Edits from
 * the set command or from a client update packet go through parseValue and setConfigValue, save
 * the spec, and broadcast the formatted value to every online player as a ConfigSyncPacket.
 * Players also receive the full list on login, and clients apply received values through
 * applyRemoteValue without saving.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ConfigCommandHandler {
	/**
	 * Page size for the list subcommand.
	 */
	private static final int VALUES_PER_PAGE = 10;
	/**
	 * Maps each lowercased key or alias to its entry, so several keys can point at the same entry;
	 * the first registration of a key wins.
	 */
	private static final Map<String, ConfigEntry> CONFIG_VALUES = new LinkedHashMap<>();
	/**
	 * Holds one entry per config value, sorted by dotted path, and is used for paging and full
	 * syncs so aliases are never listed or sent twice.
	 */
	private static final List<ConfigEntry> PRIMARY_ENTRIES = new ArrayList<>();
	/**
	 * Set at the end of ensureLoaded so later calls skip the reflection; it is read and written
	 * only under that method's lock.
	 */
	private static boolean loaded;

	private ConfigCommandHandler() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		// The requires check at the root means permission level 2 gates every subcommand,
		// including list and get. The value argument is greedy, so a comma-separated list
		// containing spaces arrives as one string.
		dispatcher.register(Commands.literal("taczbreach")
			.requires(source -> source.hasPermission(2))
			.then(Commands.literal("config")
				.then(Commands.literal("list")
					.executes(context -> list(context, 1))
					.then(Commands.argument("page", IntegerArgumentType.integer(1))
						.executes(context -> list(context, IntegerArgumentType.getInteger(context, "page")))))
				.then(Commands.literal("get")
					.then(Commands.argument("key", StringArgumentType.word())
						.suggests(ConfigCommandHandler::suggestKeys)
						.executes(ConfigCommandHandler::get)))
				.then(Commands.literal("set")
					.then(Commands.argument("key", StringArgumentType.word())
						.suggests(ConfigCommandHandler::suggestKeys)
						.then(Commands.argument("value", StringArgumentType.greedyString())
							.executes(ConfigCommandHandler::set))))
				.then(Commands.literal("save")
					.executes(ConfigCommandHandler::save))));
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are synced; each login sends every primary entry so the joining
		// client starts from the server's values.
		if (event.getEntity() instanceof ServerPlayer player) {
			syncAllToPlayer(player);
		}
	}

	private static int list(CommandContext<CommandSourceStack> context, int page) {
		ensureLoaded();
		// Pages are counted from the primary list and never drop below one, and a page past the
		// end is clamped to the last page. Example: 23 entries give ceil(2.3) = 3 pages, so page 5
		// becomes page 3 with start 20 and end 23, and three lines print. With no entries, page 1
		// prints only the header.
		int totalPages = Math.max(1, (int) Math.ceil(PRIMARY_ENTRIES.size() / (double) VALUES_PER_PAGE));
		int safePage = Math.min(page, totalPages);
		int start = (safePage - 1) * VALUES_PER_PAGE;
		int end = Math.min(start + VALUES_PER_PAGE, PRIMARY_ENTRIES.size());

		context.getSource().sendSuccess(() -> Component.literal("TaCZ Tactical Breaching config page " + safePage + "/" + totalPages), false);
		for (int i = start; i < end; i++) {
			ConfigEntry entry = PRIMARY_ENTRIES.get(i);
			context.getSource().sendSuccess(() -> Component.literal(entry.key() + " = " + formatValue(entry.value().get())), false);
		}
		// The command result is the number of values shown, which is zero on an empty page.
		return end - start;
	}

	private static int get(CommandContext<CommandSourceStack> context) {
		ensureLoaded();
		String key = StringArgumentType.getString(context, "key");
		// Lookup goes through normalizeKey, so any registered alias matches regardless of case,
		// while the error message echoes the key as typed.
		ConfigEntry entry = CONFIG_VALUES.get(normalizeKey(key));
		if (entry == null) {
			context.getSource().sendFailure(Component.literal("Unknown config key: " + key));
			return 0;
		}
		context.getSource().sendSuccess(() -> Component.literal(entry.key() + " = " + formatValue(entry.value().get())), false);
		return 1;
	}

	private static int set(CommandContext<CommandSourceStack> context) {
		ensureLoaded();
		String key = StringArgumentType.getString(context, "key");
		String rawValue = StringArgumentType.getString(context, "value").trim();
		// The entry must be found before parsing, because the type of its current value decides
		// how the text is parsed.
		ConfigEntry entry = CONFIG_VALUES.get(normalizeKey(key));
		if (entry == null) {
			context.getSource().sendFailure(Component.literal("Unknown config key: " + key));
			return 0;
		}

		// The value is stored, written to disk and pushed to all online players before success is
		// reported; an exception at any step jumps to the catch blocks, and the steps already done
		// stay done.
		try {
			Object parsed = parseValue(entry.value().get(), rawValue);
			setConfigValue(entry.value(), parsed);
			BallisticBlockConfig.SPEC.save();
			syncToClients(context.getSource(), entry.key(), formatValue(entry.value().get()));
			// Passing true broadcasts the change to other operators as well as to the sender.
			context.getSource().sendSuccess(() -> Component.literal("Set " + entry.key() + " = " + formatValue(entry.value().get())), true);
			TaczTacticalBreaching.LOGGER.info("Config changed in-game: {} = {}", entry.key(), formatValue(entry.value().get()));
			return 1;
		} catch (IllegalArgumentException exception) {
			context.getSource().sendFailure(Component.literal("Invalid value for " + entry.key() + ": " + exception.getMessage()));
			return 0;
		} catch (RuntimeException exception) {
			context.getSource().sendFailure(Component.literal("Could not set " + entry.key() + ": " + exception.getMessage()));
			TaczTacticalBreaching.LOGGER.warn("Could not set config value {}", entry.key(), exception);
			return 0;
		}
	}

	private static int save(CommandContext<CommandSourceStack> context) {
		// Writes the spec as it stands; it does not touch the entry tables, so it does not call
		// ensureLoaded.
		BallisticBlockConfig.SPEC.save();
		context.getSource().sendSuccess(() -> Component.literal("TaCZ Tactical Breaching config saved."), true);
		return 1;
	}

	/**
	 * Applies a value received from the server in memory only, without saving the spec or syncing
	 * it onward. Returns false for an unknown key or for a value that cannot be parsed or set.
	 */
	static boolean applyRemoteValue(String key, String rawValue) {
		ensureLoaded();
		ConfigEntry entry = CONFIG_VALUES.get(normalizeKey(key));
		if (entry == null) {
			TaczTacticalBreaching.LOGGER.warn("Received unknown synced config key from server: {}", key);
			return false;
		}

		try {
			Object parsed = parseValue(entry.value().get(), rawValue);
			setConfigValue(entry.value(), parsed);
			TaczTacticalBreaching.LOGGER.debug("Applied synced config value: {} = {}", entry.key(), formatValue(entry.value().get()));
			return true;
		} catch (RuntimeException exception) {
			TaczTacticalBreaching.LOGGER.warn("Could not apply synced config value {}={}", key, rawValue, exception);
			return false;
		}
	}

	/**
	 * Handles an edit sent by a client. Each rejection path (no permission, unknown key, bad
	 * value) resends all values to that player so the client's copy returns to the server's. A
	 * successful edit saves the spec and broadcasts the value, as the set command does.
	 */
	static void applyClientUpdate(ServerPlayer player, String key, String rawValue) {
		if (!canEditServerConfig(player)) {
			player.sendSystemMessage(Component.literal("You need operator permission to change TaCZ Tactical Breaching server settings."));
			TaczTacticalBreaching.LOGGER.warn("Rejected config update from non-operator {} for {}", player.getGameProfile().getName(), key);
			syncAllToPlayer(player);
			return;
		}

		ensureLoaded();
		ConfigEntry entry = CONFIG_VALUES.get(normalizeKey(key));
		if (entry == null) {
			player.sendSystemMessage(Component.literal("Unknown config key: " + key));
			syncAllToPlayer(player);
			return;
		}

		try {
			Object parsed = parseValue(entry.value().get(), rawValue.trim());
			setConfigValue(entry.value(), parsed);
			BallisticBlockConfig.SPEC.save();
			String formatted = formatValue(entry.value().get());
			// The player's command source is used here only to reach the server's player list.
			syncToClients(player.createCommandSourceStack(), entry.key(), formatted);
			player.sendSystemMessage(Component.literal("Config updated: " + entry.key() + " = " + formatted));
			TaczTacticalBreaching.LOGGER.info("Config changed from GUI by {}: {} = {}", player.getGameProfile().getName(), entry.key(), formatted);
		} catch (RuntimeException exception) {
			player.sendSystemMessage(Component.literal("Invalid value for " + entry.key() + ": " + safeMessage(exception)));
			TaczTacticalBreaching.LOGGER.warn("Could not apply GUI config update {}={} from {}", entry.key(), rawValue, player.getGameProfile().getName(), exception);
			syncAllToPlayer(player);
		}
	}

	private static boolean canEditServerConfig(ServerPlayer player) {
		// && binds tighter than ||, so the null check guards the singleplayer-owner test. A player
		// with permission level 2, or the owner of an integrated server, may edit.
		return player.hasPermissions(2)
			|| player.getServer() != null && player.getServer().isSingleplayerOwner(player.getGameProfile());
	}

	private static CompletableFuture<Suggestions> suggestKeys(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
		ensureLoaded();
		// Suggestions include every alias, not only the primary keys, and are filtered by the
		// lowercased prefix typed so far.
		String remaining = builder.getRemainingLowerCase();
		for (String key : CONFIG_VALUES.keySet()) {
			if (key.startsWith(remaining)) {
				builder.suggest(key);
			}
		}
		return builder.buildFuture();
	}

	/**
	 * Synchronized so that two first callers cannot both build the tables. Only public static
	 * fields whose declared type is a ConfigValue are picked up, and a field that cannot be read
	 * is logged and left out.
	 */
	private static synchronized void ensureLoaded() {
		if (loaded) {
			return;
		}

		List<ConfigEntry> entries = new ArrayList<>();
		for (Field field : BallisticBlockConfig.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && ModConfigSpec.ConfigValue.class.isAssignableFrom(field.getType())) {
				try {
					ModConfigSpec.ConfigValue<?> value = (ModConfigSpec.ConfigValue<?>) field.get(null);
					String key = pathOf(value, field);
					entries.add(new ConfigEntry(key, field.getName(), value));
				} catch (IllegalAccessException exception) {
					TaczTacticalBreaching.LOGGER.warn("Could not expose config value {} to in-game commands", field.getName(), exception);
				}
			}
		}

		// Sorting before registration decides which entry keeps an alias when two entries produce
		// the same one, because registerEntry keeps the first.
		entries.sort(Comparator.comparing(ConfigEntry::key));
		// Each entry is reachable by its full path plus several field-name based aliases.
		for (ConfigEntry entry : entries) {
			// Example: path breaching.max_damage with field MAX_DAMAGE registers
			// breaching.max_damage, max_damage, breaching.maxdamage and maxdamage. The field-name
			// forms repeat these and are skipped, and the camel form maxDamage is stored as
			// maxdamage.
			registerEntry(entry.key(), entry);
			registerEntry(toFieldAlias(entry.key()), entry);
			registerEntry(entry.key().replace("_", ""), entry);
			registerEntry(toFieldAlias(entry.key()).replace("_", ""), entry);
			registerEntry(entry.fieldName().toLowerCase(Locale.ROOT), entry);
			registerEntry(entry.fieldName().toLowerCase(Locale.ROOT).replace("_", ""), entry);
			registerEntry(toCamelAlias(entry.fieldName()), entry);
			PRIMARY_ENTRIES.add(entry);
		}

		loaded = true;
	}

	private static void registerEntry(String key, ConfigEntry entry) {
		if (key == null || key.isBlank()) {
			return;
		}
		// putIfAbsent keeps the first entry registered for a key; null or blank aliases are
		// dropped before this point.
		CONFIG_VALUES.putIfAbsent(normalizeKey(key), entry);
	}

	/**
	 * Reads getPath reflectively and joins its parts with dots, so [breaching, enabled] becomes
	 * breaching.enabled. If the method is missing or fails, or returns an empty collection or a
	 * value that is not a collection, the lowercased field name is used instead.
	 */
	private static String pathOf(ModConfigSpec.ConfigValue<?> value, Field field) {
		try {
			Method method = value.getClass().getMethod("getPath");
			Object path = method.invoke(value);
			if (path instanceof Collection<?> collection && !collection.isEmpty()) {
				List<String> parts = new ArrayList<>();
				for (Object part : collection) {
					parts.add(String.valueOf(part));
				}
				return String.join(".", parts);
			}
		} catch (ReflectiveOperationException ignored) {
		}
		return field.getName().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the part after the last dot, or the whole key when it has no dot: breaching.enabled
	 * gives enabled.
	 */
	private static String toFieldAlias(String key) {
		int dot = key.lastIndexOf('.');
		return dot >= 0 ? key.substring(dot + 1) : key;
	}

	/**
	 * Lowercases the name, drops underscores and capitalizes the letter after each one, so
	 * MAX_DAMAGE gives maxDamage. A trailing underscore leaves nothing to capitalize and is simply
	 * dropped.
	 */
	private static String toCamelAlias(String fieldName) {
		String lower = fieldName.toLowerCase(Locale.ROOT);
		StringBuilder builder = new StringBuilder();
		boolean upperNext = false;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (c == '_') {
				upperNext = true;
			} else if (upperNext) {
				builder.append(Character.toUpperCase(c));
				upperNext = false;
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	private static String normalizeKey(String key) {
		return key.toLowerCase(Locale.ROOT);
	}

	/**
	 * The target type comes from the runtime class of the current value, and the number parsers
	 * throw NumberFormatException on bad text. Any list becomes a list of strings, and any other
	 * type is stored as the raw text.
	 */
	private static Object parseValue(Object current, String rawValue) {
		if (current instanceof Boolean) {
			return parseBoolean(rawValue);
		}
		if (current instanceof Integer) {
			return Integer.parseInt(rawValue);
		}
		if (current instanceof Long) {
			return Long.parseLong(rawValue);
		}
		if (current instanceof Double) {
			return Double.parseDouble(rawValue);
		}
		if (current instanceof Float) {
			return Float.parseFloat(rawValue);
		}
		if (current instanceof List<?>) {
			return parseList(rawValue);
		}
		return rawValue;
	}

	/**
	 * Accepts five spellings for each state, ignoring case; anything else throws with a message
	 * naming the accepted forms.
	 */
	private static boolean parseBoolean(String rawValue) {
		return switch (rawValue.toLowerCase(Locale.ROOT)) {
			case "true", "on", "yes", "1", "enabled" -> true;
			case "false", "off", "no", "0", "disabled" -> false;
			default -> throw new IllegalArgumentException("expected true/false, on/off, yes/no, or 1/0");
		};
	}

	/**
	 * clear (in any case) or [] gives an empty list. Otherwise the text is split on commas, each
	 * part is trimmed and empty parts are dropped, so "a, b,,c" gives [a, b, c].
	 */
	private static List<String> parseList(String rawValue) {
		List<String> values = new ArrayList<>();
		if (rawValue.equalsIgnoreCase("clear") || rawValue.equals("[]")) {
			return values;
		}

		for (String part : rawValue.split(",")) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				values.add(trimmed);
			}
		}
		return values;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void setConfigValue(ModConfigSpec.ConfigValue value, Object parsed) {
		value.set(parsed);
	}

	private static void syncToClients(CommandSourceStack source, String key, String value) {
		ConfigSyncPacket packet = new ConfigSyncPacket(key, value);
		// One packet instance is sent to every player currently online.
		for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
			ModNetwork.sendToPlayer(player, packet);
		}
	}

	/**
	 * Sends one packet per primary entry, never one per alias.
	 */
	private static void syncAllToPlayer(ServerPlayer player) {
		ensureLoaded();
		for (ConfigEntry entry : PRIMARY_ENTRIES) {
			ModNetwork.sendToPlayer(player, new ConfigSyncPacket(entry.key(), formatValue(entry.value().get())));
		}
		TaczTacticalBreaching.LOGGER.debug("Synced {} config values to {}", PRIMARY_ENTRIES.size(), player.getGameProfile().getName());
	}

	private static String safeMessage(RuntimeException exception) {
		// Falls back to the exception's simple class name when the message is null or blank, as
		// with a NullPointerException that has no message.
		return exception.getMessage() == null || exception.getMessage().isBlank()
			? exception.getClass().getSimpleName()
			: exception.getMessage();
	}

	private static String formatValue(Object value) {
		// Lists are joined with a comma and a space so that parseList can read the text back. An
		// empty list formats as an empty string, which parseList turns back into an empty list.
		if (value instanceof List<?> list) {
			return String.join(", ", list.stream().map(String::valueOf).toList());
		}
		return String.valueOf(value);
	}

	/**
	 * key is the dotted path shown to users and sent in packets; fieldName is the Java field name
	 * that the aliases are built from.
	 */
	private record ConfigEntry(String key, String fieldName, ModConfigSpec.ConfigValue<?> value) {
	}
}
