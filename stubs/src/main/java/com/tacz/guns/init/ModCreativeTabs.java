// Stand-in for the gun mod: its creative tabs, already registered when another mod looks them up.
package com.tacz.guns.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class ModCreativeTabs {
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OTHER_TAB = bound("other", new CreativeModeTab());

    private ModCreativeTabs() {
    }

    private static DeferredHolder<CreativeModeTab, CreativeModeTab> bound(String name, CreativeModeTab tab) {
        return new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath("tacz", name)) {
            @Override
            public CreativeModeTab get() {
                return tab;
            }
        };
    }
}
