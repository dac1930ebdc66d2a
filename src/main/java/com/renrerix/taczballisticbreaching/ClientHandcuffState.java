/*
 * Holds the client's set of entity IDs that are marked as restrained, updated by handcuff sync
 * packets. A restrained packet adds the ID and any other packet removes it; an ID never received
 * reads as not restrained.
 */
package com.renrerix.taczballisticbreaching;

import java.util.HashSet;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientHandcuffState {
    /**
     * A set, so repeated adds and removals of absent IDs leave it unchanged. clear() empties it
     * all at once.
     */
    private static final Set<Integer> RESTRAINED_ENTITIES = new HashSet<>();

    private ClientHandcuffState() {
    }

    public static void handle(HandcuffSyncPacket packet) {
        if (packet.restrained()) {
            RESTRAINED_ENTITIES.add(packet.entityId());
        } else {
            RESTRAINED_ENTITIES.remove(packet.entityId());
        }
    }

    public static boolean isRestrained(int entityId) {
        return RESTRAINED_ENTITIES.contains(entityId);
    }

    public static void clear() {
        RESTRAINED_ENTITIES.clear();
    }
}
