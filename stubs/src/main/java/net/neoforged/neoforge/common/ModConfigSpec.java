// Stand-in for the loader: a config spec built from a builder, its typed values, reading and saving its TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Keeps its values in memory in definition order. load reads a TOML file into them, and save
 * writes them back as sections with comment and range lines. A stored entry that fails to parse or
 * lies out of range is skipped here and the old value is kept. NeoForge instead corrects such an
 * entry to its default and rewrites the file.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Remembers the file to save to and, if it exists, sets each value it holds that parses and lies in range. */
    @Override
    public void load(Path file) {
        this.file = file;
        if (!Files.exists(file)) {
            return;
        }
        Config read;
        try (Reader reader = Files.newBufferedReader(file)) {
            read = new TomlParser().parse(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigValue<?> value : values) {
            value.load(read.get(value.getPath()));
        }
    }

    /** Writes every value to the registered file, one [section] per path prefix. */
    public void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        String section = "";
        for (ConfigValue<?> value : values) {
            List<String> path = value.getPath();
            String prefix = String.join(".", path.subList(0, path.size() - 1));
            if (!prefix.equals(section)) {
                section = prefix;
                out.append('\n').append('[').append(section).append("]\n");
            }
            if (value.comment != null) {
                for (String line : value.comment.split("\n")) {
                    out.append("# ").append(line).append('\n');
                }
            }
            if (value.range != null) {
                out.append("# Range: ").append(value.range).append('\n');
            }
            out.append(path.get(path.size() - 1)).append(" = ").append(toToml(value.get())).append('\n');
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, out.toString().stripLeading());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String toToml(Object value) {
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object element : list) {
                parts.add(toToml(element));
            }
            return "[" + String.join(", ", parts) + "]";
        }
        if (value instanceof String text) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            ConfigValue<List<? extends T>> value = new ConfigValue<>(pathOf(name), defaultValue);
            value.elementValidator = elementValidator;
            return add(value);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;
        String comment;
        String range;
        Predicate<Object> elementValidator;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            // Gives the default before any load, unlike NeoForge, where reading a value before its
            // config is loaded throws.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = Objects.requireNonNull(value);
        }

        void load(Object raw) {
            T parsed = parse(raw);
            if (parsed != null) {
                value = parsed;
            }
        }

        /** The value read from the file, or null where it is not of this value's kind. Here: a list of valid elements. */
        @SuppressWarnings("unchecked")
        T parse(Object raw) {
            return raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? (T) List.copyOf(list) : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        Boolean parse(Object raw) {
            return raw instanceof Boolean read ? read : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
            range = min + " ~ " + max;
        }

        @Override
        Integer parse(Object raw) {
            return (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max
                    ? ((Number) raw).intValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
            range = min + " ~ " + max;
        }

        @Override
        Double parse(Object raw) {
            return raw instanceof Number read && read.doubleValue() >= min && read.doubleValue() <= max ? read.doubleValue() : null;
        }
    }
}
