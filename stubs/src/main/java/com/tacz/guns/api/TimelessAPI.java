// Stand-in for the gun mod: lookups into its gun and ammo indexes; the gun index is held in memory and filled by a run.
package com.tacz.guns.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> COMMON_GUNS = new HashMap<>();

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(gunId == null ? null : COMMON_GUNS.get(gunId));
    }

    /** The stand-in host loads no ammo display data, so no ammo has an index here. */
    public static Optional<ClientAmmoIndex> getClientAmmoIndex(ResourceLocation ammoId) {
        return Optional.empty();
    }

    /** Stand-in only: adds (or replaces) a gun in the index, as the gun mod does when it loads its gun packs. */
    public static void registerGun(ResourceLocation gunId, CommonGunIndex index) {
        COMMON_GUNS.put(gunId, index);
    }
}
