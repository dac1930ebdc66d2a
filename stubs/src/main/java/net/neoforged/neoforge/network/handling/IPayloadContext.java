// Stand-in for the loader: the receiving side of one payload (its player, and the main thread to run work on).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The client player on the client, the sending player on the server. */
    Player player();

    /** Runs the work on the main thread; the stand-in host has one thread, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
