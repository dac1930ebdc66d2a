// Stand-in for the loader: the physical side this process runs as (one process plays client and server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Fixed to CLIENT here; the loader sets it from the side it launches.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
