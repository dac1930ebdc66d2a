// Stand-in for the game: the pieces of render state a render type is built from.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard();
    protected static final CullStateShard NO_CULL = new CullStateShard();
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard();
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard();

    protected static class ShaderStateShard extends RenderStateShard {
    }

    protected static class CullStateShard extends RenderStateShard {
    }

    protected static class LightmapStateShard extends RenderStateShard {
    }

    protected static class OverlayStateShard extends RenderStateShard {
    }

    protected static class TextureStateShard extends RenderStateShard {
        final ResourceLocation texture;

        /**
         * Blur and mipmap are ignored and only the texture is kept, while the game's shard applies
         * all three when drawing.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = texture;
        }
    }
}
