/*
 * Carries a player's jam flag, gun condition and clear progress from the server to the client.
 */
package com.renrerix.taczballisticbreaching;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WeaponJamStatePacket(boolean jammed, float condition, int clearProgressTicks, int clearTotalTicks) {
    /**
     * Field order must match decode exactly, since the fields are read back positionally.
     */
    static void encode(WeaponJamStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.jammed);
        buffer.writeFloat(packet.condition);
        buffer.m_130130_(packet.clearProgressTicks);
        buffer.m_130130_(packet.clearTotalTicks);
    }

    static WeaponJamStatePacket decode(FriendlyByteBuf buffer) {
        return new WeaponJamStatePacket(buffer.readBoolean(), buffer.readFloat(), buffer.m_130242_(), buffer.m_130242_());
    }

    static void handle(WeaponJamStatePacket packet, Supplier<NetworkEvent.Context> context) {
        // The client handler runs only on the client distribution; the packet is marked handled on
        // every side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientWeaponJamHandler.handleState(packet));
        context.get().setPacketHandled(true);
    }
}
