/*
 * Network payload describing a flashbang detonation: world position, overall and direct strengths,
 * flash and tinnitus durations in ticks, blur strength, and indoor and line-of-sight flags.
 * STREAM_CODEC delegates to encode and decode, which must keep the same field order. handle passes
 * the packet to ClientFlashbangFxHandler via enqueueWork, but only on the client distribution.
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

public record FlashbangDetonationFxPacket(
        double x,
        double y,
        double z,
        float effectStrength,
        float directStrength,
        int flashDurationTicks,
        int tinnitusDurationTicks,
        float blurStrength,
        boolean indoor,
        boolean lineOfSight
) implements CustomPacketPayload {
    /**
     * The payload id; registration and lookup on both sides rely on this namespace and path.
     */
    public static final Type<FlashbangDetonationFxPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "flashbang_detonation_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlashbangDetonationFxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> encode(packet, buffer),
                    buffer -> decode(buffer)
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The write order here is the wire format. Durations are written as VarInts, so small tick
     * counts take few bytes while a negative value takes five.
     */
    static void encode(FlashbangDetonationFxPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeFloat(packet.effectStrength);
        buffer.writeFloat(packet.directStrength);
        buffer.writeVarInt(packet.flashDurationTicks);
        buffer.writeVarInt(packet.tinnitusDurationTicks);
        buffer.writeFloat(packet.blurStrength);
        buffer.writeBoolean(packet.indoor);
        buffer.writeBoolean(packet.lineOfSight);
    }

    /**
     * Arguments are positional, so reordering the reads here or the writes in encode would
     * silently swap fields of the same type.
     */
    static FlashbangDetonationFxPacket decode(FriendlyByteBuf buffer) {
        return new FlashbangDetonationFxPacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    static void handle(FlashbangDetonationFxPacket packet, IPayloadContext context) {
        // On any other distribution the packet is dropped without effect.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.enqueueWork(() -> ClientFlashbangFxHandler.handle(packet));
        }
    }
}
