// Stand-in for the game: makes client particles. Each one made is kept, with the options it was made from.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    /** Every particle made, in order. */
    public final List<Created> created = new ArrayList<>();

    /** Null when there is no client level to put the particle in. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // Types lacking a provider still get a particle, unlike in the game.
        Particle particle = new Particle(level, x, y, z, xd, yd, zd) {
        };
        created.add(new Created(options, particle));
        return particle;
    }

    public record Created(ParticleOptions options, Particle particle) {
    }
}
