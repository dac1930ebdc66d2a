/*
 * Carries one bullet impact on a block from the server to the client. STREAM_CODEC links the
 * static encode and decode, TYPE names the channel, and handle runs ClientImpactFxHandler on the
 * client main thread with the decoded record. The layout is three doubles for the hit point, four
 * VarInts for the face steps and the material id, then seven trait booleans ending with
 * finalBreak. The record order, encode and decode must stay in step.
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

/**
 * Server-to-client notice of one bullet impact on a block: hit point, the hit face's steps, the
 * block's ImpactMaterial id and the shot's traits.
 */
public record ImpactFxPacket(
        double x,
        double y,
        double z,
        int normalX,
        int normalY,
        int normalZ,
        int materialId,
        boolean glassPane,
        boolean penetrationExit,
        boolean shotgunImpact,
        boolean highCaliberImpact,
        boolean armorPiercingImpact,
        boolean automaticImpact,
        boolean finalBreak
) implements CustomPacketPayload {
    /**
     * The id both sides must register identically under the tacz_tactical_breaching namespace.
     */
    public static final Type<ImpactFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "impact_fx")
    );

    /**
     * The encoder lambda reorders the arguments to match encode's packet-then-buffer parameters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactFxPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            ImpactFxPacket::decode
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must exactly mirror decode.
     */
    static void encode(ImpactFxPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        // Face steps are written as VarInts. A step of -1 still round-trips, but a negative VarInt
        // takes five bytes against one for 0 or 1.
        buffer.writeVarInt(packet.normalX);
        buffer.writeVarInt(packet.normalY);
        buffer.writeVarInt(packet.normalZ);
        // The material id is written as a VarInt, so small non-negative ids need one byte. The
        // receiver maps it back to an ImpactMaterial.
        buffer.writeVarInt(packet.materialId);
        buffer.writeBoolean(packet.glassPane);
        buffer.writeBoolean(packet.penetrationExit);
        buffer.writeBoolean(packet.shotgunImpact);
        buffer.writeBoolean(packet.highCaliberImpact);
        buffer.writeBoolean(packet.armorPiercingImpact);
        buffer.writeBoolean(packet.automaticImpact);
        buffer.writeBoolean(packet.finalBreak);
    }

    static ImpactFxPacket decode(FriendlyByteBuf buffer) {
        // Reads follow encode's order exactly, since Java evaluates these arguments left to right.
        return new ImpactFxPacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    static void handle(ImpactFxPacket packet, IPayloadContext context) {
        // Queued only on a physical client, so the client-only handler class is never loaded on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // enqueueWork runs the handler on the client main thread instead of the network
            // thread.
            context.enqueueWork(() -> ClientImpactFxHandler.handle(packet));
        }
    }
}
