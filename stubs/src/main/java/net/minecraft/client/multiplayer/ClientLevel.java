// Stand-in for the game: the client's copy of a level, sharing the server level's blocks and entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> clientEntities = new ArrayList<>();

    /**
     * Stand-in: a client level that sees the blocks and entities of {@code synced} as if synced.
     * Entities added here (such as the local player) stay client-side and hide the synced entity
     * with the same UUID.
     */
    public ClientLevel(ServerLevel synced) {
        super(synced, true);
    }

    @Override
    protected List<Entity> storedEntities() {
        return clientEntities;
    }

    @Override
    protected List<Entity> visibleEntities() {
        Set<UUID> local = new HashSet<>();
        for (Entity entity : clientEntities) {
            local.add(entity.getUUID());
        }
        List<Entity> visible = new ArrayList<>(clientEntities);
        for (Entity entity : super.visibleEntities()) {
            if (!local.contains(entity.getUUID())) {
                visible.add(entity);
            }
        }
        return visible;
    }

    /** Stand-in: one client tick of this level; only client-side entities tick here. */
    public void tick() {
        tickLevel();
    }
}
