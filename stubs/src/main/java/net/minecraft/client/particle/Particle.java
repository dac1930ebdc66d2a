// Stand-in for the game: one client particle; it keeps where it was made and its size, and is never drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    public double x;
    public double y;
    public double z;
    /** Size factor, 1 as made; each scale call multiplies it. */
    public float scale = 1.0F;

    /**
     * The velocity is dropped here; the game keeps it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Never drawn, so the colour is not kept. */
    public void setColor(float red, float green, float blue) {
    }

    public Particle scale(float factor) {
        scale *= factor;
        return this;
    }

    /** Never ticked, so the lifetime is not kept. */
    public void setLifetime(int lifetime) {
    }
}
