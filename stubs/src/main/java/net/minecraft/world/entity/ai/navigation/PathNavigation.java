// Stand-in for the game: where a mob is walking to.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 target;
    private double speedModifier;

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        // This always returns true here, while the game fails when no path exists.
        return true;
    }

    public void stop() {
        target = null;
    }

    /** Stand-in: the point being walked to, or null when done. */
    public Vec3 getTarget() {
        return target;
    }

    /** Stand-in: the speed factor given with the target. */
    public double getSpeedModifier() {
        return speedModifier;
    }
}
