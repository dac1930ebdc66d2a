/*
 * Draws a dropped magazine entity as its item model in the ground display pose: lifted slightly,
 * turned by its interpolated yaw, pitch and roll, and shrunk to 55 percent.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DroppedMagazineRenderer extends EntityRenderer<DroppedMagazineEntity> {
    private final ItemRenderer itemRenderer;

    public DroppedMagazineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
        this.shadowRadius = 0.08F;
    }

    @Override
    public void render(DroppedMagazineEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The push and pop keep these transforms from leaking into later draws.
        poseStack.pushPose();
        poseStack.translate(0.0D, 0.07D, 0.0D);
        // Rotations apply yaw, then pitch, then roll. Each is blended between the previous and
        // current tick with partialTicks, so the tumble stays smooth between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTicks, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
        poseStack.mulPose(Axis.ZP.rotationDegrees(entity.getRenderRoll(partialTicks)));
        poseStack.scale(0.55F, 0.55F, 0.55F);
        this.itemRenderer.renderStatic(
                entity.getRenderStack(),
                ItemDisplayContext.GROUND,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                buffer,
                entity.level(),
                entity.getId()
        );
        poseStack.popPose();
        // The parent render runs after popPose, so whatever it draws uses the untransformed pose.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(DroppedMagazineEntity entity) {
        // The model is drawn by ItemRenderer, which takes no texture from this method; the block
        // atlas is returned to satisfy the abstract method.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
