// Stand-in for the game: how far a cube grows outward on each axis; the stand-in host draws no cubes, so none is kept.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public CubeDeformation(float grow) {
    }

    /**
     * Returns itself, ignoring grow; the game returns a grown copy.
     */
    public CubeDeformation extend(float grow) {
        return this;
    }
}
