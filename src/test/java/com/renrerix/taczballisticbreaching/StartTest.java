/*
 * Checks what the stub host's boot leaves behind: registry entries under the mod id, network
 * payloads, the common config and its screen factory, handlers on the game and mod buses,
 * creative-tab entries and the mixin config. Most tests read the state GAME already booted with
 * the gun mod present. The run without the gun mod starts a child JVM on the same classpath, feeds
 * it a console command through stdin and judges its output. Two lists split event handlers into
 * those tied to the gun mod and those registered always.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.init.ModCreativeTabs;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.Redirect;

import stubhost.Launcher;

class StartTest {
    /**
     * Expected on the game bus after the normal boot, and absent from the run without the gun mod.
     */
    private static final List<String> GUN_MOD_HANDLERS = List.of("BallisticBlockHitHandler", "ShellCasingSpawner", "DroppedMagazineSpawner",
            "MagazineReloadHandler", "ArmorHitEffectHandler", "BloodHitEffectHandler", "NightstickFlashlightLightHandler", "DistantGunshotHandler");
    /**
     * Expected on the game bus in both runs.
     */
    private static final List<String> ALWAYS_HANDLERS = List.of("HandcuffEventHandler", "GasMaskHandler", "ConfigCommandHandler");

    /** J1: the launcher's boot registers the entries, payloads, config, screen factory and handlers. */
    @Test
    void bootRegistersEverything() {
        // Counts only entries whose namespace is the mod id.
        assertEquals(9, ownIds(BuiltInRegistries.ITEM).size());
        assertEquals(4, ownIds(BuiltInRegistries.ENTITY_TYPE).size());
        assertEquals(List.of("magazine_loader"), ownIds(BuiltInRegistries.MENU));
        assertEquals(23, ownIds(BuiltInRegistries.SOUND_EVENT).size());
        assertEquals(List.of("gas_mask"), ownIds(BuiltInRegistries.ARMOR_MATERIAL));

        List<PacketFlow> flows = PayloadRegistrar.registrations().stream()
                .filter(payload -> payload.type().id().getNamespace().equals(TaczTacticalBreaching.MOD_ID)).map(payload -> payload.flow()).toList();
        // 12 payloads under the mod's namespace, 2 of them serverbound, one of which is
        // ConfigUpdatePacket.
        assertEquals(12, flows.size());
        assertEquals(2, flows.stream().filter(flow -> flow == PacketFlow.SERVERBOUND).count());
        assertSame(PacketFlow.SERVERBOUND, PayloadRegistrar.registration(ConfigUpdatePacket.TYPE).flow());

        // The first registered config must be the COMMON type, backed by
        // BallisticBlockConfig.SPEC.
        ModConfig config = GAME.container.getConfigs().get(0);
        assertEquals(ModConfig.Type.COMMON, config.type());
        assertSame(BallisticBlockConfig.SPEC, config.spec());
        assertNotNull(GAME.container.getExtensionPoint(IConfigScreenFactory.class));

        List<String> game = handlerClasses((EventBus) NeoForge.EVENT_BUS);
        for (String handler : concat(GUN_MOD_HANDLERS, ALWAYS_HANDLERS, List.of("ClientForgeEvents"))) {
            assertTrue(game.contains(handler), handler + " is not on the game bus: " + game);
        }
        // Checks the mod bus separately from the game bus.
        assertTrue(handlerClasses((EventBus) GAME.modBus).containsAll(List.of("ClientModEvents", "TaczTacticalBreaching")));
    }

    /** J1: the start command without the gun mod leaves its hooks off and answers the console (own process: a second construction here would double the always-on handlers on the shared game bus). */
    @Test
    void startWithoutGunModLeavesItsHooksOffAndAnswersTheConsole() throws Exception {
        // Gives the child its own empty config directory through a system property.
        Path configDir = Files.createTempDirectory("config");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstubhost.configDir=" + configDir,
                Launcher.class.getName(), "--without-gun-mod").redirectErrorStream(true).start();
        process.getOutputStream().write("taczbreach config get fragDamage\n".getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the console input after the one command.
        process.getOutputStream().close();
        String output;
        // All output is read before waitFor, so the child cannot stall on a full output pipe.
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Fails if the child has not exited within 60 seconds; the output goes into the exit-code
        // message.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);

        String handlers = output.lines().filter(line -> line.startsWith("game-bus handlers: ")).findFirst().orElseThrow();
        for (String handler : ALWAYS_HANDLERS) {
            // Matching the name followed by a dot only hits that handler's listener entries.
            assertTrue(handlers.contains(handler + "."), handler);
        }
        for (String handler : GUN_MOD_HANDLERS) {
            assertFalse(handlers.contains(handler + "."), handler);
        }
        // The echoed command followed by the answer with the setting's value, 6.0.
        assertTrue(output.contains("> taczbreach config get fragDamage\nfrag_grenade.fragDamage = 6.0\n"), output);
    }

    /** J23: the mod's items are listed in the gun mod's creative tab. */
    @Test
    void itemsAreListedInTheGunModsTab() {
        assertSame(ModCreativeTabs.OTHER_TAB.get(), GAME.creativeTab.getTab());
        List<Item> expected = List.of(ModItems.FRAG_GRENADE.get(), ModItems.FLASHBANG_GRENADE.get(), ModItems.DROPPED_MAGAZINE.get(),
                ModItems.HANDCUFFS.get(), ModItems.HANDCUFF_KEY.get(), ModItems.GAS_MASK.get(), ModItems.BASIC_FILTER.get(),
                ModItems.MILITARY_FILTER.get(), ModItems.ADVANCED_NBC_FILTER.get());
        // List equality, so the tab must list the items in exactly this order.
        assertEquals(expected, GAME.creativeTab.accepted);
    }

    /** J22: mods.toml names the mixin config; it lists the four mixins where they are; the aim redirect names LivingEntity's setSprinting(Z)V. */
    @Test
    void mixinConfigListsTheFourMixins() throws Exception {
        ClassLoader loader = StartTest.class.getClassLoader();
        String toml = new String(loader.getResourceAsStream("META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        // Matches the exact text, including the line break between the table header and config.
        assertTrue(toml.contains("[[mixins]]\nconfig = \"tacz_tactical_breaching.mixins.json\""), toml);

        JsonObject json = new JsonParser().parse(new String(loader.getResourceAsStream("tacz_tactical_breaching.mixins.json").readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = json.get("package").getAsString();
        assertEquals(List.of("LivingEntityAimMixin", "LivingEntitySprintMixin"), names(json, "mixins"));
        assertEquals(List.of("LocalPlayerReloadMixin", "LocalPlayerSprintMixin"), names(json, "client"));
        for (String name : concat(names(json, "mixins"), names(json, "client"))) {
            // Loading each class by name fails the test if a listed mixin is missing from its
            // package.
            Class.forName(pkg + "." + name);
        }

        List<String> targets = new ArrayList<>();
        for (Method method : Class.forName(pkg + ".LivingEntityAimMixin").getDeclaredMethods()) {
            if (method.isAnnotationPresent(Redirect.class)) {
                targets.add(method.getAnnotation(Redirect.class).at().target());
            }
        }
        // Exactly one redirect, aimed at setSprinting taking a boolean and returning void.
        assertEquals(List.of("Lnet/minecraft/world/entity/LivingEntity;setSprinting(Z)V"), targets);
        assertNotNull(LivingEntity.class.getMethod("setSprinting", boolean.class));
    }

    private static List<String> ownIds(Registry<?> registry) {
        // Returns the paths of keys in the mod's namespace.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(TaczTacticalBreaching.MOD_ID)).map(id -> id.getPath()).toList();
    }

    private static List<String> handlerClasses(EventBus bus) {
        // Keeps the part of each listener name before the first dot or space, which is the handler
        // class, once per class.
        return bus.listenerNames().stream().map(name -> name.split("[. ]")[0]).distinct().toList();
    }

    private static List<String> names(JsonObject json, String key) {
        List<String> names = new ArrayList<>();
        json.getAsJsonArray(key).forEach(element -> names.add(element.getAsString()));
        return names;
    }

    @SafeVarargs
    private static List<String> concat(List<String>... lists) {
        // Joins the lists in argument order.
        return Arrays.stream(lists).flatMap(List::stream).toList();
    }
}
