// Stand-in for the game: global render state. Nothing reaches a screen; the shader, its textures and its colour are
// kept for the draws that follow, and each shader colour set is recorded.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static ShaderInstance shader;
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    /** The texture bound to a shader unit (the game answers a texture id; here its location). */
    public static ResourceLocation getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
        DrawRecorder.SHADER_COLORS.add(getShaderColor());
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }

    /**
     * These state switches do nothing in this stub; the game sets the matching OpenGL state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }
}
