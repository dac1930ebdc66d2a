// Stand-in for the game: the point the world is seen from.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    /** Places the camera (the game moves it to the viewing entity's eyes each frame). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
