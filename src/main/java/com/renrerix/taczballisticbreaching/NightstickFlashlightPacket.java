/*
 * Carries one on/off flag from the client to the server for the sending player's nightstick
 * flashlight. The codec writes a single boolean. On arrival, handle queues
 * NightstickFlashlightLightHandler.setEnabled on the main thread for the sending player.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Client-to-server request to switch the sender's nightstick flashlight on or off.
 */
public record NightstickFlashlightPacket(
        boolean enabled
) implements CustomPacketPayload {
    /**
     * Both sides match the payload by this namespace and path.
     */
    public static final Type<NightstickFlashlightPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "nightstick_flashlight")
    );

    /**
     * The encoder lambda reorders the arguments to fit encode's packet-then-buffer signature.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NightstickFlashlightPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            NightstickFlashlightPacket::decode
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must exactly mirror decode.
     */
    static void encode(NightstickFlashlightPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enabled);
    }

    static NightstickFlashlightPacket decode(FriendlyByteBuf buffer) {
        return new NightstickFlashlightPacket(
                buffer.readBoolean()
        );
    }

    static void handle(NightstickFlashlightPacket packet, IPayloadContext context) {
        // enqueueWork runs the lambda on the main game thread rather than the network thread.
        context.enqueueWork(() -> {
            // The pattern match skips the update when the context's player is not a ServerPlayer,
            // so only a server-side sender changes flashlight state.
            if (context.player() instanceof ServerPlayer player) {
                NightstickFlashlightLightHandler.setEnabled(player, packet.enabled);
            }
        });
    }
}
