// Stand-in for the game: draws a finished buffer with the current shader; here the draw is recorded.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.DrawRecorder;

public class BufferUploader {
    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        DrawRecorder.DRAWS.add(new DrawRecorder.Draw(null, mesh.mode(), mesh.format(), RenderSystem.getShader(),
                RenderSystem.getShaderTexture(0), RenderSystem.getShaderColor(), mesh.vertices()));
    }
}
