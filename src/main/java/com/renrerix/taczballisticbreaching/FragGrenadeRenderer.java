/*
 * Draws a thrown frag grenade in the world. It lifts and scales the pose, applies yaw and pitch
 * interpolated by partial tick, then applies the grenade's roll. It then hands off to
 * FragGrenadeModelRenderer with the ground context and the client fuse count, and pops the pose
 * before calling the superclass.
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
public class FragGrenadeRenderer extends EntityRenderer<FragGrenadeEntity> {
    /**
     * Multiplies with the model renderer's 0.66 non-GUI scale, giving about 0.383 overall.
     */
    private static final float WORLD_SCALE = 0.58F;

    public FragGrenadeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.10F;
    }

    @Override
    public void render(FragGrenadeEntity grenade, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0, 0.08, 0.0);
        poseStack.scale(WORLD_SCALE, WORLD_SCALE, WORLD_SCALE);
        // Blends the previous and current yaw by partialTick, e.g. 10 and 30 at 0.5 give 20
        // degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, grenade.yRotO, grenade.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, grenade.xRotO, grenade.getXRot())));
        poseStack.mulPose(Axis.ZP.rotationDegrees(grenade.getRenderRoll(partialTick)));
        // The same roll value is used twice: as the Z turn above and again inside the model
        // renderer, which turns 0.22 of it about Y.
        FragGrenadeModelRenderer.render(poseStack, buffer, packedLight, ItemDisplayContext.GROUND,
                grenade.getRenderRoll(partialTick), grenade.getClientFuseTicks());
        // Popping before super means the superclass sees the untransformed stack.
        poseStack.popPose();

        super.render(grenade, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FragGrenadeEntity entity) {
        return FragGrenadeModelRenderer.textureLocation();
    }
}
