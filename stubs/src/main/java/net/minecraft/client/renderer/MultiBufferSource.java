// Stand-in for the game: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /**
     * A buffer source whose buffers write straight into the recorder: the first request for a render type adds one
     * draw to DrawRecorder.DRAWS, and later vertices of that type land in it.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            DrawRecorder.RENDER_TYPES.add(renderType);
            return buffers.computeIfAbsent(renderType, type -> {
                List<DrawRecorder.Vertex> vertices = new ArrayList<>();
                DrawRecorder.DRAWS.add(new DrawRecorder.Draw(type, type.mode(), type.format(), null, type.texture(),
                        RenderSystem.getShaderColor(), vertices));
                return new BufferBuilder(type.mode(), type.format(), vertices);
            });
        }

        /** Ends every buffer; the next request for a type starts a new draw. */
        public void endBatch() {
            buffers.clear();
        }
    }
}
