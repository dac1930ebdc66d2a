/*
 * Acts as the mod's entry point and wires everything up at load. It registers the deferred
 * registries, the network setup and the COMMON config spec. The config screen is registered on the
 * client side only. Handcuff, gas mask, explosion effect and config command handlers are always
 * added to the game event bus. The ballistic, casing, magazine, hit effect, flashlight and gunshot
 * handlers are added only when TaCZ is loaded.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(TaczTacticalBreaching.MOD_ID)
public class TaczTacticalBreaching {
    public static final String MOD_ID = "tacz_tactical_breaching";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TaczTacticalBreaching(IEventBus modBus, ModContainer container) {
        ModArmorMaterials.ARMOR_MATERIALS.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModMenus.MENU_TYPES.register(modBus);
        ModSounds.SOUND_EVENTS.register(modBus);
        modBus.addListener(ModNetwork::register);
        container.registerConfig(ModConfig.Type.COMMON, BallisticBlockConfig.SPEC);
        // Keeps the client-only screen registration from being run on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientConfigScreenRegistration.register(container);
        }
        NeoForge.EVENT_BUS.register(HandcuffEventHandler.class);
        NeoForge.EVENT_BUS.register(GasMaskHandler.class);
        NeoForge.EVENT_BUS.register(ExplosionFxPacket.class);
        NeoForge.EVENT_BUS.register(ConfigCommandHandler.class);

        // Returning early leaves every TaCZ-dependent handler below unregistered, so those
        // handlers never run without TaCZ.
        if (!ModList.get().isLoaded("tacz")) {
            LOGGER.warn("TaCZ is not loaded; TaCZ-specific breaching hooks will stay disabled.");
            return;
        }

        NeoForge.EVENT_BUS.register(BallisticBlockHitHandler.class);
        NeoForge.EVENT_BUS.register(ShellCasingSpawner.class);
        NeoForge.EVENT_BUS.register(DroppedMagazineSpawner.class);
        NeoForge.EVENT_BUS.register(MagazineReloadHandler.class);
        NeoForge.EVENT_BUS.register(ArmorHitEffectHandler.class);
        NeoForge.EVENT_BUS.register(BloodHitEffectHandler.class);
        NeoForge.EVENT_BUS.register(NightstickFlashlightLightHandler.class);
        NeoForge.EVENT_BUS.register(DistantGunshotHandler.class);
    }
}
