// Stand-in for the game: the finished vertices of one buffer, ready to draw.
package com.mojang.blaze3d.vertex;

import java.util.List;

import net.minecraft.client.renderer.DrawRecorder;

/**
 * Holds a list of vertices, not the game's closable byte buffers.
 */
public class MeshData {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<DrawRecorder.Vertex> vertices;

    MeshData(VertexFormat.Mode mode, VertexFormat format, List<DrawRecorder.Vertex> vertices) {
        this.mode = mode;
        this.format = format;
        this.vertices = vertices;
    }

    VertexFormat.Mode mode() {
        return mode;
    }

    VertexFormat format() {
        return format;
    }

    List<DrawRecorder.Vertex> vertices() {
        return vertices;
    }
}
