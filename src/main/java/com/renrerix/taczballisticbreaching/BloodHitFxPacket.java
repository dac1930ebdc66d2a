/*
 * Carries one bullet wound on a living entity from the server to the client. STREAM_CODEC routes
 * the static encode and decode, TYPE names the channel, and handle forwards the decoded record to
 * ClientBloodHitFxHandler on the client main thread. On the wire come six doubles for position and
 * direction, a VarInt target id, five trait booleans, then two floats for armour reduction and
 * damage. Encode, decode and the record's component order must all change together.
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
 * Server-to-client notice of a bullet wounding a living entity: hit point, shot direction, target
 * entity id, the hit's traits and how much damage got through.
 */
public record BloodHitFxPacket(
        double x,
        double y,
        double z,
        double dirX,
        double dirY,
        double dirZ,
        int targetId,
        boolean highCaliber,
        boolean shotgun,
        boolean armorPiercing,
        boolean armored,
        boolean helmetHit,
        float armorReduction,
        float damageAmount
) implements CustomPacketPayload {
    /**
     * Both sides must register this exact namespace and path for the payload to be recognised.
     */
    public static final Type<BloodHitFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "blood_hit_fx")
    );

    /**
     * The encoder lambda swaps the argument order, since encode takes the packet first and the
     * buffer second.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodHitFxPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            BloodHitFxPacket::decode
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must exactly mirror decode.
     */
    static void encode(BloodHitFxPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeDouble(packet.dirX);
        buffer.writeDouble(packet.dirY);
        buffer.writeDouble(packet.dirZ);
        // Written as a VarInt, which is shorter than a fixed int for small non-negative ids. It
        // must be read with readVarInt.
        buffer.writeVarInt(packet.targetId);
        buffer.writeBoolean(packet.highCaliber);
        buffer.writeBoolean(packet.shotgun);
        buffer.writeBoolean(packet.armorPiercing);
        buffer.writeBoolean(packet.armored);
        buffer.writeBoolean(packet.helmetHit);
        // The two floats come after all five booleans. Decode reads them with readFloat at the
        // same two trailing positions, and a mismatch would shift every later value.
        buffer.writeFloat(packet.armorReduction);
        buffer.writeFloat(packet.damageAmount);
    }

    static BloodHitFxPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so each read fills the component in the same slot
        // that encode wrote.
        return new BloodHitFxPacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    static void handle(BloodHitFxPacket packet, IPayloadContext context) {
        // Queued only on a physical client, so the client-only handler class is never loaded on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Running on the main thread through enqueueWork lets the handler touch level and
            // particle state, which the network thread must not do.
            context.enqueueWork(() -> ClientBloodHitFxHandler.handle(packet));
        }
    }
}
