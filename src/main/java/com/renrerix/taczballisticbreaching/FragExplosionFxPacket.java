/*
 * Carries an explosion's position and radius to clients for visual effects. STREAM_CODEC writes
 * three doubles and a float, and decode reads them back in the same order. handle hands the packet
 * to the client handler on the main thread, and only in the client distribution.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record FragExplosionFxPacket(double x, double y, double z, float radius) implements CustomPacketPayload {
    public static final Type<FragExplosionFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "frag_explosion_fx")
    );

    /**
     * Adapts encode's packet-first argument order to the codec's buffer-first encoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FragExplosionFxPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            FragExplosionFxPacket::decode
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order must match decode: x, y, z, then radius, 28 bytes in total (three 8-byte doubles
     * and one 4-byte float).
     */
    static void encode(FragExplosionFxPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.radius);
    }

    static FragExplosionFxPacket decode(FriendlyByteBuf buffer) {
        return new FragExplosionFxPacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat());
    }

    static void handle(FragExplosionFxPacket packet, IPayloadContext context) {
        // In a dedicated server distribution the packet is dropped and the client handler is never
        // reached.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Defers the effect to the main game thread instead of running it where the packet
            // arrived.
            context.enqueueWork(() -> ClientFragExplosionFxHandler.handle(packet));
        }
    }
}
