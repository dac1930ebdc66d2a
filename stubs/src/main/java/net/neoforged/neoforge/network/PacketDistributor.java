// Stand-in for the loader: sends payloads, each through its own codec, to the handler registered for it.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    /** Stand-in-only: one payload sent, with the server player it went to (client-bound) or came from (server-bound). */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    /** Stand-in-only: every payload sent to a player, in order. */
    public static final List<Sent> SENT_TO_PLAYERS = new ArrayList<>();
    /** Stand-in-only: every payload the client sent to the server, in order. */
    public static final List<Sent> SENT_TO_SERVER = new ArrayList<>();

    private PacketDistributor() {
    }

    /**
     * Encodes the payload and decodes it back; a player who is the local client player gets the
     * decoded copy in the client handler, others only have it recorded.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Only a player matching the local client player reaches a handler, and within this call;
        // NeoForge sends to any connected player, handled on arrival.
        PayloadRegistrar.Registration<?> registration = registrationFor(payload, PacketFlow.CLIENTBOUND);
        SENT_TO_PLAYERS.add(new Sent(player, payload));
        LocalPlayer clientPlayer = Minecraft.getInstance().player;
        if (clientPlayer != null && clientPlayer.getUUID().equals(player.getUUID())) {
            deliver(registration, payload, clientPlayer);
        } else {
            roundTrip(registration, payload);
        }
    }

    /** Encodes the payload, decodes it back and runs the server handler with the local player's server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        // The server handler runs before this returns, not later on a packet's arrival as in
        // NeoForge.
        PayloadRegistrar.Registration<?> registration = registrationFor(payload, PacketFlow.SERVERBOUND);
        LocalPlayer clientPlayer = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (clientPlayer == null || server == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: the client is not connected");
        }
        ServerPlayer sender = server.getPlayerList().getPlayer(clientPlayer.getUUID());
        if (sender == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: the client player is not on it");
        }
        SENT_TO_SERVER.add(new Sent(sender, payload));
        deliver(registration, payload, sender);
    }

    private static PayloadRegistrar.Registration<?> registrationFor(CustomPacketPayload payload, PacketFlow flow) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        }
        if (registration.flow() != flow) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is registered " + registration.flow() + ", not " + flow);
        }
        return registration;
    }

    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload, Player receiver) {
        T copy = roundTrip(registration, payload);
        registration.handler().handle(copy, new Context(receiver));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, (T) payload);
        T copy = registration.codec().decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than its decoder read: "
                    + buffer.readableBytes() + " bytes left");
        }
        return copy;
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
