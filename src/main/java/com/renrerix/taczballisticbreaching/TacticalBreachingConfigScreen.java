/*
 * Shows a client screen for viewing and editing every public static ModConfigSpec.ConfigValue
 * field of BallisticBlockConfig. The fields are found by reflection once, at construction, and are
 * grouped into categories taken from their config paths. Edits are held as raw strings in
 * pendingValues, keyed by path. The widgets are rebuilt from scratch on every search, category,
 * page or reset change, and they read pendingValues first, so edits survive those rebuilds. Saving
 * parses each pending string against the type of the option's current value, writes it into the
 * spec and saves the spec. When the client has a connection, each pending entry is also sent to
 * the server as a ConfigUpdatePacket.
 */
package com.renrerix.taczballisticbreaching;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

@OnlyIn(Dist.CLIENT)
final class TacticalBreachingConfigScreen extends Screen {
    /**
     * Layout constants. LIST_TOP is the y of the first option row, and BOTTOM_SPACE is the height
     * kept free below the list for the status line and the bottom buttons.
     */
    private static final int MAX_PANEL_WIDTH = 540;
    private static final int ROW_HEIGHT = 24;
    private static final int LIST_TOP = 62;
    private static final int BOTTOM_SPACE = 58;

    private final Screen parent;
    private final List<ConfigOption> options;
    private final List<String> categories;
    /**
     * Unsaved edits as raw strings keyed by option key. Insertion order is kept, so packets go out
     * in the order the settings were first edited. Widgets read from here before falling back to
     * the cached current value.
     */
    private final Map<String, String> pendingValues = new LinkedHashMap<>();
    /**
     * Rows on the current page, refilled on each rebuild. render draws their labels, and Reset
     * page resets exactly these options.
     */
    private final List<VisibleRow> visibleRows = new ArrayList<>();

    private EditBox searchBox;
    /**
     * Holds the query across rebuilds, because the search EditBox is recreated each time.
     */
    private String searchText = "";
    private String selectedCategory = "all";
    private String statusText = "";
    private int statusColor = 0xA0A0A0;
    /**
     * Zero-based page index, clamped into range on every rebuild.
     */
    private int page;
    private int pageCount = 1;

    TacticalBreachingConfigScreen(Screen parent) {
        super(Component.literal("TaCZ Tactical Breaching Config"));
        this.parent = parent;
        // "all" is added first, then each distinct category in option order. The options are
        // already sorted by category, so the remaining entries come out sorted.
        this.options = discoverOptions();

        LinkedHashSet<String> discoveredCategories = new LinkedHashSet<>();
        discoveredCategories.add("all");
        for (ConfigOption option : options) {
            discoveredCategories.add(option.category());
        }
        this.categories = List.copyOf(discoveredCategories);
    }

    @Override
    protected void init() {
        rebuildConfigWidgets();
    }

    private void rebuildConfigWidgets() {
        // On the first call there is no box yet, so the stored text is kept. After that, whatever
        // is typed is picked up even if Search was not pressed, for example on a category change
        // or a resize.
        searchText = searchBox == null ? searchText : searchBox.getValue();
        clearWidgets();
        visibleRows.clear();

        // The panel is capped at 540 px and keeps a 10 px margin on each side. With a width of 400
        // it is 380 wide, with left at 10.
        int panelWidth = Math.min(MAX_PANEL_WIDTH, width - 20);
        int left = (width - panelWidth) / 2;
        // Leaves 246 px to the right for the Search, Clear and category buttons, with a floor of
        // 90. A 540 px panel gives a 294 px box.
        int searchWidth = Math.max(90, panelWidth - 246);

        searchBox = addRenderableWidget(new EditBox(font, left, 30, searchWidth, 20, Component.literal("Search config")));
        searchBox.setMaxLength(128);
        searchBox.setHint(Component.literal("Search settings..."));
        searchBox.setValue(searchText);

        addRenderableWidget(Button.builder(Component.literal("Search"), button -> {
            searchText = searchBox.getValue().trim();
            page = 0;
            rebuildConfigWidgets();
        }).bounds(left + searchWidth + 4, 30, 54, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Clear"), button -> {
            searchBox.setValue("");
            page = 0;
            rebuildConfigWidgets();
        }).bounds(left + searchWidth + 62, 30, 48, 20).build());

        addRenderableWidget(Button.builder(Component.literal("<"), button -> cycleCategory(-1))
                .bounds(left + panelWidth - 128, 30, 20, 20)
                .build());
        Button categoryButton = addRenderableWidget(Button.builder(
                        Component.literal(prettyName(selectedCategory)),
                        button -> cycleCategory(1))
                .bounds(left + panelWidth - 104, 30, 80, 20)
                .build());
        categoryButton.setTooltip(Tooltip.create(Component.literal("Category: " + selectedCategory)));
        addRenderableWidget(Button.builder(Component.literal(">"), button -> cycleCategory(1))
                .bounds(left + panelWidth - 20, 30, 20, 20)
                .build());

        List<ConfigOption> filtered = filteredOptions();
        // At least three rows per page. With height 240, (240 - 62 - 58) / 24 gives 5 rows.
        int rowsPerPage = Math.max(3, (height - LIST_TOP - BOTTOM_SPACE) / ROW_HEIGHT);
        // Ceiling division. Thirteen matches at 5 rows give 3 pages, and zero matches still give 1
        // page.
        pageCount = Math.max(1, (filtered.size() + rowsPerPage - 1) / rowsPerPage);
        // Pulls page back in range when a narrower filter or a taller row layout leaves fewer
        // pages than before.
        page = Math.max(0, Math.min(page, pageCount - 1));

        // On page index 2 with 5 rows and 13 matches, rows 10 to 12 are shown.
        int start = page * rowsPerPage;
        int end = Math.min(filtered.size(), start + rowsPerPage);
        // Labels take the left half of the panel and the controls fill the right half.
        int labelWidth = Math.max(100, panelWidth / 2 - 18);
        int controlX = left + panelWidth / 2;
        int controlWidth = left + panelWidth - controlX;

        for (int index = start; index < end; index++) {
            ConfigOption option = filtered.get(index);
            int rowY = LIST_TOP + (index - start) * ROW_HEIGHT;
            // A pending edit wins over the stored value, so unsaved input reappears after paging
            // or searching.
            String rawValue = pendingValues.getOrDefault(option.key(), option.currentValue());
            visibleRows.add(new VisibleRow(option, rowY, labelWidth));

            // booleanValue was fixed at discovery from the runtime type of the value, so only
            // Boolean options get a toggle.
            if (option.booleanValue()) {
                boolean enabled = Boolean.parseBoolean(rawValue);
                Button toggle = addRenderableWidget(Button.builder(toggleText(enabled), button -> {
                    // Re-reads the pending state at click time instead of using the captured
                    // enabled flag, so repeated clicks keep alternating.
                    boolean nextEnabled = !Boolean.parseBoolean(pendingValues.getOrDefault(option.key(), option.currentValue()));
                    pendingValues.put(option.key(), Boolean.toString(nextEnabled));
                    button.setMessage(toggleText(nextEnabled));
                    showUnsavedStatus();
                }).bounds(controlX, rowY, controlWidth, 20).build());
                toggle.setTooltip(Tooltip.create(Component.literal(option.key())));
            } else {
                EditBox valueBox = addRenderableWidget(new EditBox(font, controlX, rowY, controlWidth, 20, Component.literal(option.key())));
                valueBox.setMaxLength(4096);
                // The value is set before the responder is attached, so filling the box does not
                // count as an edit.
                valueBox.setValue(rawValue);
                valueBox.setResponder(value -> {
                    pendingValues.put(option.key(), value);
                    showUnsavedStatus();
                });
                valueBox.setTooltip(Tooltip.create(Component.literal(option.key() + "\nDefault: " + option.defaultValue())));
            }
        }

        int bottomY = height - 28;
        Button previous = addRenderableWidget(Button.builder(Component.literal("< Prev"), button -> {
            page--;
            rebuildConfigWidgets();
        }).bounds(left, bottomY, 58, 20).build());
        // Prev and Next are disabled at the first and last page, so page never has to be clamped
        // from a click alone.
        previous.active = page > 0;

        Button next = addRenderableWidget(Button.builder(Component.literal("Next >"), button -> {
            page++;
            rebuildConfigWidgets();
        }).bounds(left + 62, bottomY, 58, 20).build());
        next.active = page + 1 < pageCount;

        addRenderableWidget(Button.builder(Component.literal("Reset page"), button -> resetVisiblePage())
                .bounds(left + 128, bottomY, 82, 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveChanges(false))
                .bounds(left + panelWidth - 204, bottomY, 64, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Save & close"), button -> saveChanges(true))
                .bounds(left + panelWidth - 136, bottomY, 88, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(left + panelWidth - 44, bottomY, 44, 20)
                .build());
    }

    private void showUnsavedStatus() {
        statusText = "Unsaved changes";
        statusColor = 0xFFD166;
    }

    /**
     * floorMod wraps around, so going back from "all" at index 0 selects the last category. Any
     * category change returns to the first page.
     */
    private void cycleCategory(int direction) {
        int categoryIndex = categories.indexOf(selectedCategory);
        selectedCategory = categories.get(Math.floorMod(categoryIndex + direction, categories.size()));
        page = 0;
        rebuildConfigWidgets();
    }

    /**
     * Only the options on the current page get their default strings written into pendingValues.
     * Other pages and the stored config are not changed until Save.
     */
    private void resetVisiblePage() {
        for (VisibleRow row : visibleRows) {
            pendingValues.put(row.option().key(), row.option().defaultValue());
        }
        statusText = "Page reset to defaults. Save to apply.";
        statusColor = 0xFFD166;
        rebuildConfigWidgets();
    }

    /**
     * An option must be in the selected category, or the category must be "all". The
     * case-insensitive query must also appear in its key or in its prettified field name. For
     * example, "max depth" matches a field named maxDepth through "Max Depth".
     */
    private List<ConfigOption> filteredOptions() {
        String query = searchText.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> selectedCategory.equals("all") || option.category().equals(selectedCategory))
                .filter(option -> query.isBlank()
                        || option.key().toLowerCase(Locale.ROOT).contains(query)
                        || prettyName(option.fieldName()).toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    /**
     * With nothing pending, only the status changes and the screen closes if asked. If a value
     * fails to parse, pendingValues is kept so the user can correct it. updateCount is read before
     * the map is cleared.
     */
    private void saveChanges(boolean closeAfterSave) {
        if (pendingValues.isEmpty()) {
            statusText = "No changes to save";
            statusColor = 0xA0A0A0;
            if (closeAfterSave) {
                onClose();
            }
            return;
        }

        int updateCount = pendingValues.size();
        if (!applyPendingValuesLocally()) {
            return;
        }

        // The local write and spec save always happen first. Packets are sent only after they
        // succeed, and the status reports them as sent, not as applied.
        if (isConnectedToServer()) {
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                ModNetwork.sendToServer(new ConfigUpdatePacket(entry.getKey(), entry.getValue()));
            }
            pendingValues.clear();
            statusText = "Saved locally and sent " + updateCount + " setting(s) to server";
            statusColor = 0x55FF55;
            if (closeAfterSave) {
                onClose();
            } else {
                rebuildConfigWidgets();
            }
            return;
        }

        pendingValues.clear();
        statusText = "Configuration saved";
        statusColor = 0x55FF55;
        if (closeAfterSave) {
            onClose();
        } else {
            rebuildConfigWidgets();
        }
    }

    /**
     * Walks the options in discovery order and records each old value before setting the new one.
     * A parse error, such as a NumberFormatException, restores every value already touched. The
     * spec is saved only when every value parsed. On success the cached display strings are
     * refreshed, so the widgets show the saved values once pendingValues is cleared.
     */
    private boolean applyPendingValuesLocally() {
        Map<ConfigOption, Object> oldValues = new LinkedHashMap<>();
        try {
            for (ConfigOption option : options) {
                String rawValue = pendingValues.get(option.key());
                if (rawValue == null) {
                    continue;
                }
                oldValues.put(option, option.value().get());
                setValue(option.value(), parseValue(option.value().get(), rawValue));
            }
            BallisticBlockConfig.SPEC.save();
            refreshCurrentValues();
            return true;
        } catch (RuntimeException exception) {
            for (Map.Entry<ConfigOption, Object> entry : oldValues.entrySet()) {
                try {
                    setValue(entry.getKey().value(), entry.getValue());
                } catch (RuntimeException ignored) {
                    // Best-effort rollback while keeping the original parsing error visible to the user.
                }
            }
            statusText = "Invalid value: " + safeMessage(exception);
            statusColor = 0xFF5555;
            TaczTacticalBreaching.LOGGER.warn("Could not save the NeoForge config screen", exception);
            return false;
        }
    }

    /**
     * True whenever the client holds a packet connection.
     */
    private boolean isConnectedToServer() {
        return minecraft != null && minecraft.getConnection() != null;
    }

    /**
     * Records are immutable, so each entry is replaced in place. This works because
     * discoverOptions returns a mutable ArrayList.
     */
    private void refreshCurrentValues() {
        for (int index = 0; index < options.size(); index++) {
            ConfigOption option = options.get(index);
            options.set(index, option.withCurrentValue(formatValue(option.value().get())));
        }
    }

    /**
     * Widgets are drawn first, then the labels are drawn over the left half of the panel. The
     * panel position is recomputed with the same formula as rebuildConfigWidgets, so labels line
     * up with their controls.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal("Server settings are applied when you press Save"), width / 2, 18, 0xA0A0A0);

        int panelWidth = Math.min(MAX_PANEL_WIDTH, width - 20);
        int left = (width - panelWidth) / 2;
        for (VisibleRow row : visibleRows) {
            // Cuts the label off at the row's labelWidth so it cannot run into the control column.
            String label = font.plainSubstrByWidth(prettyName(row.option().fieldName()), row.labelWidth());
            graphics.drawString(font, label, left + 4, row.y() + 6, 0xE0E0E0, false);
        }

        graphics.drawCenteredString(font, Component.literal("Page " + (page + 1) + "/" + pageCount), width / 2, height - 22, 0xA0A0A0);
        if (!statusText.isBlank()) {
            graphics.drawCenteredString(font, Component.literal(statusText), width / 2, height - 40, statusColor);
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen. Cancel also uses this, and any pending edits are dropped
        // with the screen.
        minecraft.setScreen(parent);
    }

    /**
     * getFields yields only public fields. Each static one whose type is a ConfigValue becomes an
     * option that holds a formatted current value and default. The result is sorted by category
     * and then by key, which fixes both the row order and the category order.
     */
    private static List<ConfigOption> discoverOptions() {
        List<ConfigOption> discovered = new ArrayList<>();
        for (Field field : BallisticBlockConfig.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !ModConfigSpec.ConfigValue.class.isAssignableFrom(field.getType())) {
                continue;
            }

            try {
                @SuppressWarnings("unchecked")
                ModConfigSpec.ConfigValue<Object> value = (ModConfigSpec.ConfigValue<Object>) field.get(null);
                String key = pathOf(value, field);
                Object current = value.get();
                discovered.add(new ConfigOption(
                        key,
                        field.getName(),
                        categoryOf(key),
                        value,
                        formatValue(current),
                        formatValue(value.getDefault()),
                        current instanceof Boolean));
            } catch (IllegalAccessException exception) {
                TaczTacticalBreaching.LOGGER.warn("Could not expose config option {} in the NeoForge config screen", field.getName(), exception);
            }
        }
        discovered.sort(Comparator.comparing(ConfigOption::category).thenComparing(ConfigOption::key));
        return discovered;
    }

    /**
     * Looks up getPath reflectively and joins its elements with dots, so ["breaching", "maxDepth"]
     * becomes "breaching.maxDepth". If the method is missing or the path is empty, the lowercase
     * field name is used instead.
     */
    private static String pathOf(ModConfigSpec.ConfigValue<?> value, Field field) {
        try {
            Method method = value.getClass().getMethod("getPath");
            Object path = method.invoke(value);
            if (path instanceof Collection<?> collection && !collection.isEmpty()) {
                return String.join(".", collection.stream().map(String::valueOf).toList());
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return field.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * "breaching.maxDepth" gives "breaching". A key with no dot, or with one at index 0, falls
     * into "general".
     */
    private static String categoryOf(String key) {
        int separator = key.indexOf('.');
        return separator > 0 ? key.substring(0, separator) : "general";
    }

    private static Component toggleText(boolean enabled) {
        return Component.literal(enabled ? "ON" : "OFF").withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Dots and underscores become spaces, camelCase is split and everything is lowercased, then
     * the first letter after each space is capitalized. "max_blockDepth" becomes "Max Block
     * Depth". Non-letters do not clear the flag, so "2x" becomes "2X".
     */
    private static String prettyName(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String spaced = value
                .replace('.', ' ')
                .replace('_', ' ')
                .replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                .toLowerCase(Locale.ROOT);
        StringBuilder result = new StringBuilder(spaced.length());
        boolean capitalize = true;
        for (int index = 0; index < spaced.length(); index++) {
            char character = spaced.charAt(index);
            if (capitalize && Character.isLetter(character)) {
                result.append(Character.toUpperCase(character));
                capitalize = false;
            } else {
                result.append(character);
            }
            if (character == ' ') {
                capitalize = true;
            }
        }
        return result.toString();
    }

    /**
     * The target type comes from the runtime class of the current value. Bad numbers throw
     * NumberFormatException and an unknown boolean word throws IllegalArgumentException, both
     * caught by applyPendingValuesLocally. Any other type gets the raw text untrimmed.
     */
    private static Object parseValue(Object current, String rawValue) {
        String trimmed = rawValue.trim();
        if (current instanceof Boolean) {
            return switch (trimmed.toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes", "1", "enabled" -> true;
                case "false", "off", "no", "0", "disabled" -> false;
                default -> throw new IllegalArgumentException("expected ON or OFF");
            };
        }
        if (current instanceof Integer) {
            return Integer.parseInt(trimmed);
        }
        if (current instanceof Long) {
            return Long.parseLong(trimmed);
        }
        if (current instanceof Double) {
            return Double.parseDouble(trimmed);
        }
        if (current instanceof Float) {
            return Float.parseFloat(trimmed);
        }
        // "clear", "[]" or blank gives an empty list. Otherwise the text is split on commas, each
        // item is trimmed and empty items are dropped, so " a, ,b " gives [a, b]. Items are always
        // strings.
        if (current instanceof List<?>) {
            List<String> values = new ArrayList<>();
            if (trimmed.equalsIgnoreCase("clear") || trimmed.equals("[]") || trimmed.isBlank()) {
                return values;
            }
            for (String part : trimmed.split(",")) {
                String item = part.trim();
                if (!item.isEmpty()) {
                    values.add(item);
                }
            }
            return values;
        }
        return rawValue;
    }

    /**
     * Uses the raw ConfigValue type so a value of any class can be passed to set without a generic
     * cast.
     */
    private static void setValue(ModConfigSpec.ConfigValue value, Object newValue) {
        value.set(newValue);
    }

    /**
     * Lists are joined with ", ", which matches the comma split in parseValue. [a, b] shows as "a,
     * b" and parses back to the same list.
     */
    private static String formatValue(Object value) {
        if (value instanceof List<?> list) {
            return String.join(", ", list.stream().map(String::valueOf).toList());
        }
        return String.valueOf(value);
    }

    /**
     * Falls back to the exception's simple class name when it has no message or only a blank one.
     */
    private static String safeMessage(RuntimeException exception) {
        return exception.getMessage() == null || exception.getMessage().isBlank()
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
    }

    /**
     * One discovered option. currentValue is a display string cached at discovery and replaced
     * after each successful save, while value is the live spec entry that gets written.
     */
    private record ConfigOption(
            String key,
            String fieldName,
            String category,
            ModConfigSpec.ConfigValue<?> value,
            String currentValue,
            String defaultValue,
            boolean booleanValue) {

        ConfigOption withCurrentValue(String value) {
            return new ConfigOption(key, fieldName, category, this.value, value, defaultValue, booleanValue);
        }
    }

    private record VisibleRow(ConfigOption option, int y, int labelWidth) {
    }
}
