// Stand-in for the game: the world renderer's shaders and its main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

}
