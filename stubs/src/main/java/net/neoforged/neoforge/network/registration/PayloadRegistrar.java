// Stand-in for the loader: registers payload types with their direction, codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Stand-in-only: one registered payload type, as the distributor looks it up. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, PacketFlow flow, String version,
                                                               StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    /**
     * Only stored with each registration here; the loader also compares the version with the other
     * side's when a connection is set up.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
                                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                         IPayloadHandler<T> handler) {
        return add(new Registration<>(type, PacketFlow.CLIENTBOUND, version, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                         IPayloadHandler<T> handler) {
        return add(new Registration<>(type, PacketFlow.SERVERBOUND, version, codec, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        // The loader refuses payload registrations once its registration phase is over; this map
        // accepts them at any time and keeps them for the whole process.
        synchronized (REGISTRATIONS) {
            if (REGISTRATIONS.containsKey(registration.type().id())) {
                throw new IllegalStateException("Duplicate payload registration " + registration.type().id());
            }
            REGISTRATIONS.put(registration.type().id(), registration);
        }
        return this;
    }

    /** Stand-in-only: every registered payload type, in registration order (for the launcher's listing). */
    public static Collection<Registration<?>> registrations() {
        return Collections.unmodifiableCollection(REGISTRATIONS.values());
    }

    /** Stand-in-only: the registration of a payload type, or null if it was never registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Registration<T> registration(CustomPacketPayload.Type<T> type) {
        return (Registration<T>) REGISTRATIONS.get(type.id());
    }
}
