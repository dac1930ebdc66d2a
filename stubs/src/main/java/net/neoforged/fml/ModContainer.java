// Stand-in for the loader: one loaded mod, its bus, configs and extension points.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    /** Folder the config files are written to; a run or test may point it elsewhere. */
    public static Path configDir = Path.of(System.getProperty("stubhost.configDir", "config"));

    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new LinkedHashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        // Every type is written to configDir here, while the game keeps server configs per world.
        spec.load(configDir.resolve(fileName));
        configs.add(new ModConfig(type, spec, fileName));
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> T getExtensionPoint(Class<T> point) {
        return (T) extensionPoints.get(point);
    }
}
