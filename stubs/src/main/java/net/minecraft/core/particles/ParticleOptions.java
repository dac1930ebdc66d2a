// Stand-in for the game: a particle to show, with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
