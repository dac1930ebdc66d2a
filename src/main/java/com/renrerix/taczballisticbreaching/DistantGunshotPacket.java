/*
 * Carries a position and sound playback parameters for a distant gunshot. encode writes the nine
 * components in declaration order and decode reads them back in that same order, so the two
 * methods must be kept in step. In the client distribution, handle queues
 * ClientDistantGunshotHandler.handle on the main thread; otherwise the packet is ignored.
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

public record DistantGunshotPacket(
	double x,
	double y,
	double z,
	int soundType,
	float volume,
	float pitch,
	int delayMillis,
	int burstCount,
	int burstSpacingMillis
) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<DistantGunshotPacket> TYPE =
		new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "distant_gunshot"));

	public static final StreamCodec<RegistryFriendlyByteBuf, DistantGunshotPacket> STREAM_CODEC =
		StreamCodec.of(
			(buffer, packet) -> encode(packet, buffer),
			buffer -> decode(buffer)
		);

	@Override
	@NotNull
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Coordinates are written as full doubles and the integers as VarInts, which take one byte for
	 * values from 0 to 127 but five bytes for any negative value.
	 */
	static void encode(DistantGunshotPacket packet, FriendlyByteBuf buffer) {
		buffer.writeDouble(packet.x);
		buffer.writeDouble(packet.y);
		buffer.writeDouble(packet.z);
		buffer.writeVarInt(packet.soundType);
		buffer.writeFloat(packet.volume);
		buffer.writeFloat(packet.pitch);
		buffer.writeVarInt(packet.delayMillis);
		buffer.writeVarInt(packet.burstCount);
		buffer.writeVarInt(packet.burstSpacingMillis);
	}

	/**
	 * Constructor arguments are evaluated left to right, so the reads happen in the same order as
	 * the writes in encode.
	 */
	static DistantGunshotPacket decode(FriendlyByteBuf buffer) {
		return new DistantGunshotPacket(
			buffer.readDouble(),
			buffer.readDouble(),
			buffer.readDouble(),
			buffer.readVarInt(),
			buffer.readFloat(),
			buffer.readFloat(),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt()
		);
	}

	static void handle(DistantGunshotPacket packet, IPayloadContext context) {
		if (FMLEnvironment.dist == Dist.CLIENT) {
			context.enqueueWork(() -> ClientDistantGunshotHandler.handle(packet));
		}
	}
}
