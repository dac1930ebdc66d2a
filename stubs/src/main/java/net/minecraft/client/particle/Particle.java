// Stand-in for the game: one client particle; it keeps how it was made and styled, and is never drawn.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    public final ClientLevel level;
    public double x;
    public double y;
    public double z;
    public double xd;
    public double yd;
    public double zd;
    public float rCol = 1.0F;
    public float gCol = 1.0F;
    public float bCol = 1.0F;
    /** Size factor, 1 as made; each scale call multiplies it. */
    public float scale = 1.0F;
    public int lifetime;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    public Particle scale(float factor) {
        scale *= factor;
        return this;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }
}
