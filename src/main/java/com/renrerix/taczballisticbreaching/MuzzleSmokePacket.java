/*
 * Carries one shot's muzzle position, aim direction, shooter entity id, weapon kind and three
 * flags from server to client through a hand-written codec. encode and decode must agree on field
 * order and widths. handle defers the client-side effect to the main thread.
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

public record MuzzleSmokePacket(
        double x,
        double y,
        double z,
        double forwardX,
        double forwardY,
        double forwardZ,
        int shooterId,
        int weaponKind,
        boolean automatic,
        boolean suppressed,
        boolean highCaliber
) implements CustomPacketPayload {
    public static final Type<MuzzleSmokePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "muzzle_smoke")
    );

    /**
     * Wraps the static encode and decode so the payload can be registered through a single
     * StreamCodec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MuzzleSmokePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            MuzzleSmokePacket::decode
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void encode(MuzzleSmokePacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        // Direction goes out as floats while position keeps double precision, so decoded forward
        // components are slightly rounded; for example, 0.1 comes back as about 0.10000000149.
        buffer.writeFloat((float) packet.forwardX);
        buffer.writeFloat((float) packet.forwardY);
        buffer.writeFloat((float) packet.forwardZ);
        buffer.writeVarInt(packet.shooterId);
        buffer.writeVarInt(packet.weaponKind);
        buffer.writeBoolean(packet.automatic);
        buffer.writeBoolean(packet.suppressed);
        buffer.writeBoolean(packet.highCaliber);
    }

    /**
     * Reads in exactly the order encode writes. Changing one side without the other would misalign
     * every later field.
     */
    static MuzzleSmokePacket decode(FriendlyByteBuf buffer) {
        return new MuzzleSmokePacket(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    /**
     * Work is queued only on the client distribution, so ClientMuzzleSmokeHandler is never touched
     * on a dedicated server. The queued work runs on the main thread rather than the network
     * thread.
     */
    static void handle(MuzzleSmokePacket packet, IPayloadContext context) {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.enqueueWork(() -> ClientMuzzleSmokeHandler.handle(packet));
        }
    }
}
