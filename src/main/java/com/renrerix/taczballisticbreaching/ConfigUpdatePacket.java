/*
 * Carries a config edit from a client to the server as a key and a raw value. The handler queues
 * work on the main thread and passes the edit to ConfigCommandHandler.applyClientUpdate only when
 * the sender is a ServerPlayer; the permission check, the parsing and the reply all happen there.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ConfigUpdatePacket(String key, String value) implements CustomPacketPayload {
	/**
	 * Keys are capped at 256 characters and values at 4096; the same caps apply when writing and
	 * reading, so both sides must agree on them.
	 */
	private static final int MAX_KEY_LENGTH = 256;
	private static final int MAX_VALUE_LENGTH = 4096;
	public static final CustomPacketPayload.Type<ConfigUpdatePacket> TYPE =
		new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "config_update"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ConfigUpdatePacket> STREAM_CODEC =
		StreamCodec.of(
			(buffer, packet) -> encode(packet, buffer),
			buffer -> decode(buffer)
		);

	@Override
	@NotNull
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	static void encode(ConfigUpdatePacket packet, FriendlyByteBuf buffer) {
		buffer.writeUtf(packet.key, MAX_KEY_LENGTH);
		buffer.writeUtf(packet.value, MAX_VALUE_LENGTH);
	}

	static ConfigUpdatePacket decode(FriendlyByteBuf buffer) {
		return new ConfigUpdatePacket(buffer.readUtf(MAX_KEY_LENGTH), buffer.readUtf(MAX_VALUE_LENGTH));
	}

	static void handle(ConfigUpdatePacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			// context.player() is read inside the queued task, and any sender that is not a
			// ServerPlayer is ignored.
			Player sourcePlayer = context.player();
			if (sourcePlayer instanceof ServerPlayer player) {
				ConfigCommandHandler.applyClientUpdate(player, packet.key, packet.value);
			}
		});
	}
}
