// Stand-in for the game: the world renderer's shaders.
package net.minecraft.client.renderer;

public class GameRenderer {
    /**
     * Made once, not loaded from resources as in the game.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }
}
