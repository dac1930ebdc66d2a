package com.renrerix.taczballisticbreaching;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server-to-client message giving the centre of any explosion, so the client can play its
 * explosion effects. The game fires the detonate event on the server level only.
 */
public record ExplosionFxPacket(double x, double y, double z) implements CustomPacketPayload {
    public static final Type<ExplosionFxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "explosion_fx")
    );

    /**
     * StreamCodec.of passes the packet second, so this lambda reorders the arguments for encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExplosionFxPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            ExplosionFxPacket::decode
    );

    /**
     * Players within 128 blocks get the message, the distance at which frag explosions stop
     * showing effects.
     */
    private static final double SEND_RADIUS = 128.0D;

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void explosionDetonate(ExplosionEvent.Detonate event) {
        // sendToPlayersNear needs a ServerLevel, so any other level is skipped.
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the centre is sent. Size and source are not, so every explosion looks alike to
            // the client.
            Vec3 center = event.getExplosion().center();
            // Sent for every explosion in range, whatever caused it.
            ModNetwork.sendToPlayersNear(level, center, SEND_RADIUS, new ExplosionFxPacket(center.x, center.y, center.z));
        }
    }

    /**
     * The field order must match decode: three doubles.
     */
    static void encode(ExplosionFxPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
    }

    static ExplosionFxPacket decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation makes the three reads fill x, y and z in order.
        return new ExplosionFxPacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    static void handle(ExplosionFxPacket packet, IPayloadContext context) {
        // Only a client distribution loads the client handler; the work runs on the main thread.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The three doubles are rebuilt into a Vec3 for the client effect.
            context.enqueueWork(() -> ClientForgeEvents.explosion(new Vec3(packet.x, packet.y, packet.z)));
        }
    }
}
