// Stand-in for the game: a coloured dust particle of a given size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        // The scale is kept as given here, while the game clamps it to 0.01..4.
        this.scale = scale;
    }

    public Vector3f getColor() {
        return color;
    }

    @Override
    public String toString() {
        return ParticleTypes.DUST + "[" + color.x + ", " + color.y + ", " + color.z + " x" + scale + "]";
    }
}
