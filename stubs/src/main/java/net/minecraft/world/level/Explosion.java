// Stand-in for the game: an explosion set off at a point of a level.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Vec3 center;

    /**
     * Only the center is kept here, while the game's explosion also holds its radius and source.
     */
    public Explosion(double x, double y, double z) {
        this.center = new Vec3(x, y, z);
    }

    public Vec3 center() {
        return center;
    }
}
