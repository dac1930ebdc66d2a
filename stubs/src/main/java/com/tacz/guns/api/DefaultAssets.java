// Stand-in for the gun mod: ids of its built-in placeholder assets.
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public final class DefaultAssets {
    public static final ResourceLocation EMPTY_AMMO_ID = ResourceLocation.fromNamespaceAndPath("tacz", "empty");

    private DefaultAssets() {
    }
}
