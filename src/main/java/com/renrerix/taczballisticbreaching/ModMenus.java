/*
 * Registers the magazine loader menu type. The cast to IContainerFactory makes the client build
 * MagazineLoaderMenu from the window id, the inventory and the extra data buffer the server sends
 * when it opens the menu.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(BuiltInRegistries.MENU, "tacz_tactical_breaching");

    public static final DeferredHolder<MenuType<?>, MenuType<MagazineLoaderMenu>> MAGAZINE_LOADER = MENU_TYPES.register("magazine_loader",
            () -> new MenuType<>((IContainerFactory<MagazineLoaderMenu>) MagazineLoaderMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private ModMenus() {
    }
}
