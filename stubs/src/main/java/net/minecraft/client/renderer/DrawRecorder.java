// Stand-in for the game's screen output: nothing is shown, so what would have been drawn is kept here for a run or a
// test to read (buffer draws with their vertices, render types asked for, GUI fills, strings and blits, shader colours,
// items rendered).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class DrawRecorder {
    /** Buffers drawn: immediate draws through BufferUploader, and one entry per render type a buffer source handed out. */
    public static final List<Draw> DRAWS = new ArrayList<>();
    /** Every render type asked of a buffer source, in order. */
    public static final List<RenderType> RENDER_TYPES = new ArrayList<>();
    public static final List<Fill> FILLS = new ArrayList<>();
    public static final List<Text> STRINGS = new ArrayList<>();
    public static final List<Blit> BLITS = new ArrayList<>();
    /** Every shader colour set, as {red, green, blue, alpha}. */
    public static final List<float[]> SHADER_COLORS = new ArrayList<>();
    public static final List<ItemDraw> ITEMS = new ArrayList<>();

    private DrawRecorder() {
    }

    /** Forgets everything recorded so far. */
    public static void clear() {
        DRAWS.clear();
        RENDER_TYPES.clear();
        FILLS.clear();
        STRINGS.clear();
        BLITS.clear();
        SHADER_COLORS.clear();
        ITEMS.clear();
    }

    /** One vertex as written: position after the pose, colour, texture coordinates, overlay, light and normal. */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public float red = 1.0F;
        public float green = 1.0F;
        public float blue = 1.0F;
        public float alpha = 1.0F;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;

        public Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** A buffer drawn; renderType is null for immediate draws, which carry the shader state instead. */
    public record Draw(RenderType renderType, VertexFormat.Mode mode, VertexFormat format, ShaderInstance shader,
                       ResourceLocation texture, float[] shaderColor, List<Vertex> vertices) {
    }

    /** A GUI fill, corners after the GUI pose, colour as ARGB. */
    public record Fill(float x1, float y1, float x2, float y2, int color) {
    }

    /** A GUI string, position after the GUI pose. */
    public record Text(String text, float x, float y, int color, boolean shadow) {
    }

    /** A GUI texture blit, position and size after the GUI pose, with the shader colour it was drawn in. */
    public record Blit(ResourceLocation texture, float x, float y, float width, float height, float u, float v,
                       int uWidth, int vHeight, int textureWidth, int textureHeight, float[] shaderColor) {
    }

    /** An item rendered by the item renderer, with the pose it was drawn at. */
    public record ItemDraw(ItemStack stack, ItemDisplayContext context, Matrix4f pose, int light, int overlay) {
    }
}
