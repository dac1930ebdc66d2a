/*
 * Creates render types that draw grenade meshes as triangles rather than quads. They use the
 * entity cutout shader with back-face culling off, plus lightmap and overlay. v40Triangles and
 * flashbangTriangles differ only in the render type name; both build through triangles with the
 * texture passed in.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Triangle-mesh render types for the grenade models: the entity cutout state (no culling, lit,
 * with overlay) drawn as triangles instead of quads. Extends RenderType only to reach its
 * protected state pieces.
 */
@OnlyIn(Dist.CLIENT)
final class FragGrenadeRenderTypes extends RenderType {
    /**
     * The constructor is private and not called inside this class; it only satisfies RenderType's
     * constructor, with empty setup and clear actions.
     */
    private FragGrenadeRenderTypes() {
        super("tacz_tactical_breaching_grenade", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 1536, true, false, () -> { }, () -> { });
    }

    static RenderType v40Triangles(ResourceLocation texture) {
        return triangles("tacz_tactical_breaching_v40_triangles", texture);
    }

    static RenderType flashbangTriangles(ResourceLocation texture) {
        return triangles("tacz_tactical_breaching_flashbang_triangles", texture);
    }

    private static RenderType triangles(String name, ResourceLocation texture) {
        // The arguments after the vertex mode are a 1536-byte buffer size, affectsCrumbling true
        // and sortOnUpload false. createCompositeState(true) also enables the outline pass. Each
        // call builds a new RenderType object.
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 1536, true, false,
                CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(true));
    }
}
