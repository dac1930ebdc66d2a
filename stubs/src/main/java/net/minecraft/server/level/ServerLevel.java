// Stand-in for the game: the server's level, which ticks its entities and sends particles to players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private static final double PARTICLE_SEND_DISTANCE_SQR = 32.0D * 32.0D;

    /** An empty overworld level of the server. */
    public ServerLevel() {
        super(false, Level.OVERWORLD);
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : visibleEntities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : visibleEntities()) {
            if (entity.getUUID().equals(uuid) && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    /** Records the particles and returns how many players are near enough to see them. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        particles.add(new AddedParticle(options, x, y, z, xDist, yDist, zDist, count, speed));
        int receivers = 0;
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(new Vec3(x, y, z)) < PARTICLE_SEND_DISTANCE_SQR) {
                receivers++;
            }
        }
        return receivers;
    }

    /** Stand-in: one server tick of this level (see Level.tickLevel). */
    public void tick() {
        tickLevel();
    }
}
