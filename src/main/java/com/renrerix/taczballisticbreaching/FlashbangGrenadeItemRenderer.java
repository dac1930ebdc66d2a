/*
 * Draws the flashbang item through FlashbangGrenadeModelRenderer on the client, posing it
 * differently for inventory slots, first-person hands and all other contexts. One shared instance
 * is built on first request from the client's block-entity dispatcher and entity models. Each
 * render pushes and pops the pose stack, so its transforms do not reach later draws.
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
public class FlashbangGrenadeItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static FlashbangGrenadeItemRenderer instance;

    private FlashbangGrenadeItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    /**
     * Created on the first call and then reused; nothing here locks around the creation.
     */
    public static FlashbangGrenadeItemRenderer instance() {
        if (instance == null) {
            instance = new FlashbangGrenadeItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer,
                             int packedLight, int packedOverlay) {
        poseStack.pushPose();

        // The GUI pose centers the model in the unit item cube and tilts it for a three-quarter
        // view. First-person moves it toward the hand, and every other context centers it slightly
        // lower with a small yaw.
        if (context == ItemDisplayContext.GUI) {
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.mulPose(Axis.XP.rotationDegrees(-18f));
            poseStack.mulPose(Axis.YP.rotationDegrees(34f));
        } else if (context.firstPerson()) {
            poseStack.translate(0.55, 0.35, 0.28);
            poseStack.mulPose(Axis.YP.rotationDegrees(-26f));
            poseStack.mulPose(Axis.XP.rotationDegrees(7f));
        } else {
            poseStack.translate(0.5, 0.44, 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(24f));
        }

        FlashbangGrenadeModelRenderer.render(poseStack, buffer, packedLight, context, 0f);
        poseStack.popPose();
    }
}
