/*
 * Draws the frag grenade item with the shared grenade model, applying a fixed offset and tilt
 * chosen by display context. One instance is created lazily and reused, client side only.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class FragGrenadeItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static FragGrenadeItemRenderer instance;

    private FragGrenadeItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Built on first use because the constructor reads the running client's renderers.
     */
    public static FragGrenadeItemRenderer instance() {
        if (instance == null) {
            instance = new FragGrenadeItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext itemDisplayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The pose is pushed and popped so these transforms never leak into later item rendering.
        poseStack.pushPose();

        // GUI icons, first-person hands, and all other contexts such as third person, ground and
        // frames each get their own placement.
        if (itemDisplayContext == ItemDisplayContext.GUI) {
            poseStack.translate(0.5D, 0.5D, 0.5D);
            poseStack.mulPose(Axis.XP.rotationDegrees(-22.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(38.0F));
        } else if (itemDisplayContext.firstPerson()) {
            poseStack.translate(0.55D, 0.36D, 0.28D);
            poseStack.mulPose(Axis.YP.rotationDegrees(-28.0F));
            poseStack.mulPose(Axis.XP.rotationDegrees(8.0F));
        } else {
            poseStack.translate(0.5D, 0.42D, 0.5D);
            poseStack.mulPose(Axis.YP.rotationDegrees(25.0F));
        }

        // The final argument is passed as 0.
        FragGrenadeModelRenderer.render(poseStack, bufferSource, packedLight, itemDisplayContext, 0.0F);

        poseStack.popPose();
    }
}
