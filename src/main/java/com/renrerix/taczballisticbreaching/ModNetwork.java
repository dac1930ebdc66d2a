/*
 * Registers the mod's network payloads and offers small send helpers. register binds each payload
 * type to its codec and handler under one protocol version. Most payloads are server-to-client
 * effect and sync packets; the flashlight and config-update packets go from client to server.
 * sendToPlayersNear sends to players of one level within a radius.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
    /**
     * Both sides must register the same version string for these payloads to be accepted; a
     * changed payload format needs a new string.
     */
    private static final String PROTOCOL_VERSION = "19";

    private ModNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToClient(ImpactFxPacket.TYPE, ImpactFxPacket.STREAM_CODEC, ImpactFxPacket::handle);
        registrar.playToClient(MuzzleSmokePacket.TYPE, MuzzleSmokePacket.STREAM_CODEC, MuzzleSmokePacket::handle);
        registrar.playToClient(ArmorHitFxPacket.TYPE, ArmorHitFxPacket.STREAM_CODEC, ArmorHitFxPacket::handle);
        registrar.playToClient(BloodHitFxPacket.TYPE, BloodHitFxPacket.STREAM_CODEC, BloodHitFxPacket::handle);
        registrar.playToServer(NightstickFlashlightPacket.TYPE, NightstickFlashlightPacket.STREAM_CODEC, NightstickFlashlightPacket::handle);
        registrar.playToClient(FragExplosionFxPacket.TYPE, FragExplosionFxPacket.STREAM_CODEC, FragExplosionFxPacket::handle);
        registrar.playToClient(ExplosionFxPacket.TYPE, ExplosionFxPacket.STREAM_CODEC, ExplosionFxPacket::handle);
        registrar.playToClient(FlashbangDetonationFxPacket.TYPE, FlashbangDetonationFxPacket.STREAM_CODEC, FlashbangDetonationFxPacket::handle);
        registrar.playToClient(HandcuffSyncPacket.TYPE, HandcuffSyncPacket.STREAM_CODEC, HandcuffSyncPacket::handle);
        registrar.playToClient(DistantGunshotPacket.TYPE, DistantGunshotPacket.STREAM_CODEC, DistantGunshotPacket::handle);
        registrar.playToClient(ConfigSyncPacket.TYPE, ConfigSyncPacket.STREAM_CODEC, ConfigSyncPacket::handle);
        registrar.playToServer(ConfigUpdatePacket.TYPE, ConfigUpdatePacket.STREAM_CODEC, ConfigUpdatePacket::handle);
    }

    /**
     * Compares squared distances to avoid a square root, so a radius of 8 becomes 64. Only players
     * in this level are considered, and a player exactly on the edge is included.
     */
    public static void sendToPlayersNear(ServerLevel level, Vec3 position, double radius, CustomPacketPayload payload) {
        double radiusSqr = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(position) <= radiusSqr) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
