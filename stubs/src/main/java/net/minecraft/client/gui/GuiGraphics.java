// Stand-in for the game: 2D GUI drawing. Fills, strings and blits are recorded (positions after the GUI pose) in
// DrawRecorder.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();

    /** A GUI of the given scaled size (the game takes it from its window). */
    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f from = transform(Math.min(x1, x2), Math.min(y1, y2));
        Vector3f to = transform(Math.max(x1, x2), Math.max(y1, y2));
        DrawRecorder.FILLS.add(new DrawRecorder.Fill(from.x, from.y, to.x, to.y, color));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Vector3f at = transform(x, y);
        DrawRecorder.STRINGS.add(new DrawRecorder.Text(text, at.x, at.y, color, dropShadow));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String plain = text.getString();
        drawString(font, plain, x - font.width(plain) / 2, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        Vector3f from = transform(x, y);
        Vector3f to = transform(x + width, y + height);
        DrawRecorder.BLITS.add(new DrawRecorder.Blit(texture, from.x, from.y, to.x - from.x, to.y - from.y, u, v, uWidth,
                vHeight, textureWidth, textureHeight, RenderSystem.getShaderColor()));
    }

    /**
     * Unlike the game, which skips an empty stack and draws the item centred at x + 8, y + 8
     * scaled to 16 pixels, this stub records every stack with the pose only moved to x, y.
     */
    public void renderItem(ItemStack stack, int x, int y) {
        DrawRecorder.ITEMS.add(new DrawRecorder.ItemDraw(stack, ItemDisplayContext.GUI,
                new Matrix4f(pose.last().pose()).translate(x, y, 0.0F), 0xF000F0, 0));
    }

    private Vector3f transform(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
    }
}
