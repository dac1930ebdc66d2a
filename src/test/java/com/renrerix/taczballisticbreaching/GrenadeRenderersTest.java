/*
 * Renders both grenades through their entity renderers and their item renderers in the GUI
 * context, then checks the recorded draws. There are four draws in all, one per render, each
 * flushed with endBatch so they are recorded in order. Each draw must use its grenade's cutout
 * texture type and be made of quads for three boxes.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Both grenades' entity and item renderers draw; no mesh ships, so each draws its fallback of three boxes. */
class GrenadeRenderersTest {
    @Test
    void entityAndItemRenderersDrawTheFallbackModels() {
        TestWorld.clearRecords();
        // Builds every registered entity renderer from the client's item renderer.
        Map<EntityType<?>, EntityRenderer<?>> renderers =
                EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(GAME.client.getItemRenderer()));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        render(renderers.get(ModEntities.FRAG_GRENADE.get()), new FragGrenadeEntity(ModEntities.FRAG_GRENADE.get(), GAME.client.level), buffers);
        render(renderers.get(ModEntities.FLASHBANG_GRENADE.get()), new FlashbangGrenadeEntity(ModEntities.FLASHBANG_GRENADE.get(), GAME.client.level), buffers);
        for (ItemStack stack : List.of(new ItemStack(ModItems.FRAG_GRENADE.get()), new ItemStack(ModItems.FLASHBANG_GRENADE.get()))) {
            GAME.client.getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    new PoseStack(), buffers, GAME.client.level, 0);
            // Flushes after each item so each render is a separate draw.
            buffers.endBatch();
        }

        RenderType frag = RenderType.entityCutoutNoCull(FragGrenadeModelRenderer.textureLocation());
        RenderType flashbang = RenderType.entityCutoutNoCull(FlashbangGrenadeModelRenderer.textureLocation());
        // Entity draws come first and item draws second, each in the order frag, then flashbang.
        assertEquals(List.of(frag, flashbang, frag, flashbang), DrawRecorder.DRAWS.stream().map(DrawRecorder.Draw::renderType).toList());
        for (DrawRecorder.Draw draw : DrawRecorder.DRAWS) {
            assertEquals(VertexFormat.Mode.QUADS, draw.mode());
            // 3 boxes × 6 faces × 4 vertices = 72 vertices.
            assertEquals(3 * 6 * 4, draw.vertices().size(), draw.renderType() + ": three boxes of six quads");
        }
    }

    /**
     * The map holds wildcard renderers; the unchecked cast lets render take the concrete entity
     * type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> void render(EntityRenderer<?> renderer, T entity, MultiBufferSource.BufferSource buffers) {
        ((EntityRenderer<T>) renderer).render(entity, 0.0F, 0.0F, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
        buffers.endBatch();
    }
}
