// Stand-in for the game: a named way of drawing (vertex layout, primitive mode, texture).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY_TYPES = new HashMap<>();

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final ResourceLocation texture;

    /**
     * Buffer size, crumbling, sorting and both runnables are dropped; the game runs the setup and
     * clear runnables around each draw of this type.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this(name, format, mode, null);
    }

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.texture = texture;
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entityType("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityType("entity_cutout_no_cull", texture);
    }

    private static RenderType entityType(String name, ResourceLocation texture) {
        return ENTITY_TYPES.computeIfAbsent(name + "[" + texture + "]",
                key -> new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture));
    }

    protected static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, state.texture);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    /** The texture this type draws with (stand-in: the game keeps it in the type's state). */
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }

    /** The render state of a type made with create; the stand-in keeps only its texture. */
    protected static final class CompositeState {
        private final ResourceLocation texture;

        private CompositeState(ResourceLocation texture) {
            this.texture = texture;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private ResourceLocation texture;

            /**
             * Only the texture reaches the state; the shader, cull, lightmap and overlay setters
             * and the outline flag have no effect, though the game builds its drawing state from
             * them.
             */
            public Builder setShaderState(ShaderStateShard shader) {
                return this;
            }

            public Builder setTextureState(TextureStateShard textureState) {
                texture = textureState.texture;
                return this;
            }

            public Builder setCullState(CullStateShard cull) {
                return this;
            }

            public Builder setLightmapState(LightmapStateShard lightmap) {
                return this;
            }

            public Builder setOverlayState(OverlayStateShard overlay) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(texture);
            }
        }
    }
}
