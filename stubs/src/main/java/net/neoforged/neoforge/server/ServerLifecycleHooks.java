// Stand-in for the loader: the server that is running.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Stand-in-only: a new server makes itself the running one. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
