// Stand-in for the loader's start: boots the mod in the stand-in host and runs console commands.
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    public static final String MOD_ID = "tacz_tactical_breaching";
    public static final String MOD_PACKAGE = "com.renrerix.taczballisticbreaching";
    public static final String GUN_MOD_ID = "tacz";

    private static Launcher booted;

    public final IEventBus modBus = new EventBus("mod");
    public final ModContainer container = new ModContainer(MOD_ID, modBus);

    private Launcher() {
    }

    /** Boots the mod once per process, as the loader would; later calls return the same boot. */
    public static synchronized Launcher boot(boolean gunModLoaded) {
        if (booted == null) {
            booted = new Launcher();
            booted.start(gunModLoaded);
        }
        return booted;
    }

    private void start(boolean gunModLoaded) {
        ModList.get().setLoaded(MOD_ID, true);
        ModList.get().setLoaded(GUN_MOD_ID, gunModLoaded);
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                construct(type);
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
    }

    private void construct(Class<?> modClass) {
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass, e);
        }
    }

    /** Every class of the mod's package on the class path, found the way the loader scans a mod file. */
    static List<Class<?>> modClasses() {
        String folder = MOD_PACKAGE.replace('.', '/');
        List<Class<?>> classes = new ArrayList<>();
        try {
            URL url = Launcher.class.getClassLoader().getResource(folder);
            if (url == null) {
                return classes;
            }
            try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".class") && !name.contains("$")) {
                        classes.add(Class.forName(MOD_PACKAGE + "." + name.substring(0, name.length() - 6)));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        return classes;
    }

    /** Prints what the boot registered. */
    public void printRegistrations(PrintStream out) {
        for (Registry<?> registry : BuiltInRegistries.all()) {
            List<String> ids = registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).map(String::valueOf).toList();
            out.println(registry.key().location() + " (" + ids.size() + "): " + String.join(", ", ids));
        }
        for (ModConfig config : container.getConfigs()) {
            List<ModConfigSpec.ConfigValue<?>> values = ((ModConfigSpec) config.spec()).getValues();
            out.println("config " + config.fileName() + " (" + values.size() + " values)");
            for (ModConfigSpec.ConfigValue<?> value : values) {
                out.println("  " + String.join(".", value.getPath()) + " = " + value.get());
            }
        }
        out.println("game-bus handlers: " + ((EventBus) NeoForge.EVENT_BUS).listenerNames());
        out.println("mod-bus handlers: " + ((EventBus) modBus).listenerNames());
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = boot(!Arrays.asList(args).contains("--without-gun-mod"));
        launcher.printRegistrations(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                System.out.println("The command dispatcher is not in the stand-in host yet.");
            }
        }
    }
}
