/*
 * Client-only handlers on the mod event bus for this mod id. They hand key registration to the
 * nightstick flashlight handler, bind the magazine loader menu to its screen, attach renderers to
 * four entity types and add nine items to a creative tab.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.init.ModCreativeTabs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = "tacz_tactical_breaching", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        ClientNightstickFlashlightHandler.registerKeys(event);
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.MAGAZINE_LOADER.get(), MagazineLoaderScreen::new);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each call pairs an entity type with a renderer constructor reference, which the event
        // invokes with its renderer context.
        event.registerEntityRenderer(ModEntities.SHELL_CASING.get(), ShellCasingRenderer::new);
        event.registerEntityRenderer(ModEntities.DROPPED_MAGAZINE.get(), DroppedMagazineRenderer::new);
        event.registerEntityRenderer(ModEntities.FRAG_GRENADE.get(), FragGrenadeRenderer::new);
        event.registerEntityRenderer(ModEntities.FLASHBANG_GRENADE.get(), FlashbangGrenadeRenderer::new);
    }

    @SubscribeEvent
    public static void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        // Items are added only while the gun library's other tab is being built; every other tab
        // is left unchanged.
        if (event.getTab() == ModCreativeTabs.OTHER_TAB.get()) {
            event.accept(ModItems.FRAG_GRENADE.get());
            event.accept(ModItems.FLASHBANG_GRENADE.get());
            event.accept(ModItems.DROPPED_MAGAZINE.get());
            event.accept(ModItems.HANDCUFFS.get());
            event.accept(ModItems.HANDCUFF_KEY.get());
            event.accept(ModItems.GAS_MASK.get());
            event.accept(ModItems.BASIC_FILTER.get());
            event.accept(ModItems.MILITARY_FILTER.get());
            event.accept(ModItems.ADVANCED_NBC_FILTER.get());
        }
    }
}
