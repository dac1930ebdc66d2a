// Stand-in for the game: collects vertices for one draw.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.DrawRecorder;

/**
 * Keeps each vertex as an object in a list rather than as bytes, and stores every attribute it is
 * given whatever the format holds, where the game's builder skips attributes its format lacks.
 */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<DrawRecorder.Vertex> vertices;
    private boolean built;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this(mode, format, new ArrayList<>());
    }

    /** Writes into the given list, so a recorder can see the vertices as they come. */
    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format, List<DrawRecorder.Vertex> vertices) {
        this.mode = mode;
        this.format = format;
        this.vertices = vertices;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (built) {
            throw new IllegalStateException("Not building");
        }
        vertices.add(new DrawRecorder.Vertex(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        DrawRecorder.Vertex vertex = last();
        vertex.red = red;
        vertex.green = green;
        vertex.blue = blue;
        vertex.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        last().overlay = overlay;
        return this;
    }

    @Override
    public VertexConsumer setLight(int light) {
        last().light = light;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        DrawRecorder.Vertex vertex = last();
        vertex.normalX = x;
        vertex.normalY = y;
        vertex.normalZ = z;
        return this;
    }

    /** Ends the buffer; null when no vertex was added. */
    public MeshData build() {
        if (built) {
            throw new IllegalStateException("Not building");
        }
        built = true;
        if (vertices.isEmpty()) {
            return null;
        }
        if (vertices.size() % mode.primitiveLength != 0) {
            throw new IllegalStateException(vertices.size() + " vertices do not make whole " + mode + " primitives");
        }
        return new MeshData(mode, format, List.copyOf(vertices));
    }

    private DrawRecorder.Vertex last() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("No vertex to set");
        }
        return vertices.get(vertices.size() - 1);
    }
}
