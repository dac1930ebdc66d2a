/*
 * Draws a thrown flashbang entity on the client. It lifts the pose slightly and shrinks it to
 * 0.36. It then applies the entity's yaw and pitch, interpolated by partial tick, plus the render
 * roll, and passes drawing to the shared model renderer with the GROUND context and the client
 * fuse ticks, so the end-of-fuse blink shows in the world.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class FlashbangGrenadeRenderer extends EntityRenderer<FlashbangGrenadeEntity> {
    private static final float WORLD_SCALE = 0.36F;

    public FlashbangGrenadeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Keeps the shadow small to suit the scaled-down model.
        this.shadowRadius = 0.08F;
    }

    @Override
    public void render(FlashbangGrenadeEntity grenade, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Pushed and popped around the model so super.render receives the untransformed pose.
        poseStack.pushPose();
        poseStack.translate(0.0D, 0.09D, 0.0D);
        poseStack.scale(WORLD_SCALE, WORLD_SCALE, WORLD_SCALE);
        // Interpolates between the previous and current tick; yRotO 10, yRot 20 and partialTick
        // 0.5 give 15 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, grenade.yRotO, grenade.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, grenade.xRotO, grenade.getXRot())));
        poseStack.mulPose(Axis.ZP.rotationDegrees(grenade.getRenderRoll(partialTick)));
        // The roll is passed again, so the model renderer adds a Y spin of 0.18 times the roll on
        // top of the Z roll applied here.
        FlashbangGrenadeModelRenderer.render(poseStack, buffer, packedLight, ItemDisplayContext.GROUND, grenade.getRenderRoll(partialTick), grenade.getClientFuseTicks());
        poseStack.popPose();
        super.render(grenade, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FlashbangGrenadeEntity entity) {
        return FlashbangGrenadeModelRenderer.textureLocation();
    }
}
