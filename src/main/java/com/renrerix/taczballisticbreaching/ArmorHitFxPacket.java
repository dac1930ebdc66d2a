/*
 * Carries one bullet-on-armour or bullet-on-vehicle hit from the server to the client as a custom
 * payload. STREAM_CODEC plugs the static encode and decode into the network layer, and TYPE is the
 * id both sides match the payload by. Once decoded, handle passes the record to
 * ClientArmorHitFxHandler on the client main thread. The wire layout is six doubles, one VarInt
 * and six booleans. Adding or reordering a field means changing the record components, encode and
 * decode together.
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
 * Server-to-client notice of a bullet striking armour or a vehicle: hit point, surface normal,
 * target entity id and the hit's traits.
 */
public record ArmorHitFxPacket(
        double x,
        double y,
        double z,
        double normalX,
        double normalY,
        double normalZ,
        int targetId,
        boolean highCaliber,
        boolean armorPiercing,
        boolean weakCaliber,
        boolean helmetHit,
        boolean vehicleHit,
        boolean deflected
) implements CustomPacketPayload {
    /**
     * Sender and receiver look the payload up by this namespace and path, so the two sides must
     * register the same id.
     */
    public static final Type<ArmorHitFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "armor_hit_fx")
    );

    /**
     * StreamCodec.of takes the encoder first and the decoder second. The lambda flips the argument
     * order because encode takes the packet before the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorHitFxPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            ArmorHitFxPacket::decode
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must exactly mirror decode.
     */
    static void encode(ArmorHitFxPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.writeDouble(packet.normalX);
        buffer.writeDouble(packet.normalY);
        buffer.writeDouble(packet.normalZ);
        // The entity id goes out as a VarInt, so small non-negative ids cost fewer bytes than a
        // fixed int. Decode must read it back with readVarInt in the same position.
        buffer.writeVarInt(packet.targetId);
        buffer.writeBoolean(packet.highCaliber);
        buffer.writeBoolean(packet.armorPiercing);
        buffer.writeBoolean(packet.weakCaliber);
        buffer.writeBoolean(packet.helmetHit);
        buffer.writeBoolean(packet.vehicleHit);
        buffer.writeBoolean(packet.deflected);
    }

    static ArmorHitFxPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so each read lands in the record
        // component at the same position as its write in encode.
        return new ArmorHitFxPacket(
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
                buffer.readBoolean()
        );
    }

    static void handle(ArmorHitFxPacket packet, IPayloadContext context) {
        // Queued only on a physical client, so the client-only handler class is never loaded on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // enqueueWork moves the handler off the network thread and onto the client main
            // thread, where level and render state can be used.
            context.enqueueWork(() -> ClientArmorHitFxHandler.handle(packet));
        }
    }
}
