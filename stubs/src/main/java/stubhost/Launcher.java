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
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.tacz.guns.init.ModCreativeTabs;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    public static final String MOD_ID = "tacz_tactical_breaching";
    public static final String MOD_PACKAGE = "com.renrerix.taczballisticbreaching";
    public static final String GUN_MOD_ID = "tacz";

    private static Launcher booted;

    public final IEventBus modBus = new EventBus("mod");
    public final ModContainer container = new ModContainer(MOD_ID);
    public final Minecraft client = Minecraft.getInstance();
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public BuildCreativeModeTabContentsEvent creativeTab;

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
            // The loader also sends client-only registration events, such as those for key
            // mappings, menu screens and renderers, only on the client; here they are posted below
            // on either side.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(client.options));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // The loader posts this event once for every creative tab; here it is posted only for the
        // gun mod's tab, and not at all without that mod, so contents added to other tabs are
        // never seen.
        if (gunModLoaded) {
            creativeTab = modBus.post(new BuildCreativeModeTabContentsEvent(ModCreativeTabs.OTHER_TAB.get()));
        }

        server = new MinecraftServer();
        level = server.overworld();
        // A flat stone floor under the spawn point, as a new flat world would have.
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, level, profile);
        player.setPermissionLevel(4);
        player.setPos(0.5, 64.0, 0.5);
        client.level = new ClientLevel(level);
        client.player = new LocalPlayer(client.level, profile);
        client.player.setId(player.getId());
        client.player.setPos(0.5, 64.0, 0.5);
        client.level.addFreshEntity(client.player);
        server.getPlayerList().placeNewPlayer(player);
    }

    private void construct(Class<?> modClass) {
        try {
            // The loader also accepts a mod constructor whose parameters are any subset of the
            // bus, the container and the Dist, in any order and including none; here only this
            // exact pair is looked up, so any other shape fails as a missing method.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass, e);
        }
    }

    /**
     * Every class of the mod's package in the mod's own class folder (the one this launcher was
     * built into, not a test folder holding the same package), found the way the loader scans a mod file.
     */
    static List<Class<?>> modClasses() {
        String folder = MOD_PACKAGE.replace('.', '/');
        List<Class<?>> classes = new ArrayList<>();
        try {
            URL url = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
            Path dir = Path.of(url.toURI()).resolve(folder);
            if (!Files.isDirectory(dir)) {
                return classes;
            }
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.sorted().toList()) {
                    String name = file.getFileName().toString();
                    // Only top-level classes directly in the mod package are loaded, because
                    // nested class names contain a dollar sign and subfolders are not listed; the
                    // loader finds its annotations on any class in the mod file, nested or in a
                    // subpackage.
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

    /** One game tick: the server level, then the client's level and its tick event. */
    public void tick() {
        level.tick();
        client.level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Runs one console line as the op player; returns the lines the command answered with. */
    public List<String> runCommand(String line) {
        CommandSourceStack source = player.createCommandSourceStack();
        server.getCommands().performPrefixedCommand(source, line);
        List<String> answer = new ArrayList<>();
        source.successMessages.stream().map(Component::getString).forEach(answer::add);
        source.failureMessages.stream().map(Component::getString).forEach(answer::add);
        return answer;
    }

    /** Prints what the boot registered. */
    public void printRegistrations(PrintStream out) {
        for (Registry<?> registry : BuiltInRegistries.all()) {
            List<String> ids = registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).map(String::valueOf).toList();
            out.println(registry.key().location() + " (" + ids.size() + "): " + String.join(", ", ids));
        }
        List<PayloadRegistrar.Registration<?>> payloads = List.copyOf(PayloadRegistrar.registrations());
        out.println("payloads (" + payloads.size() + "):");
        payloads.forEach(payload -> out.println("  " + payload.type().id() + " " + payload.flow()));
        for (ModConfig config : container.getConfigs()) {
            List<ModConfigSpec.ConfigValue<?>> values = ((ModConfigSpec) config.spec()).getValues();
            out.println("config " + config.fileName() + " (" + values.size() + " values):");
            for (ModConfigSpec.ConfigValue<?> value : values) {
                out.println("  " + String.join(".", value.getPath()) + " = " + value.get());
            }
        }
        out.println("commands: " + server.getCommands().getDispatcher().getRoot().getChildren().stream().map(node -> node.getName()).toList());
        out.println("game-bus handlers: " + ((EventBus) NeoForge.EVENT_BUS).listenerNames());
        out.println("mod-bus handlers: " + ((EventBus) modBus).listenerNames());
        out.println("key mappings: " + Arrays.stream(client.options.keyMappings).map(KeyMapping::getName).toList());
        out.println("menu screens: " + MenuScreens.registeredTypes().size());
        out.println("entity renderers: " + EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(client.getItemRenderer())).keySet()
                .stream().map(type -> String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type))).toList());
        out.println("config screen factory: " + (container.getExtensionPoint(IConfigScreenFactory.class) != null));
        if (creativeTab != null) {
            out.println("creative tab items: " + creativeTab.accepted.stream().map(item -> String.valueOf(BuiltInRegistries.ITEM.getKey(item))).toList());
        }
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = boot(!Arrays.asList(args).contains("--without-gun-mod"));
        launcher.printRegistrations(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                launcher.runCommand(line.trim()).forEach(System.out::println);
            }
        }
    }
}
