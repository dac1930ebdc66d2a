// Stand-in for the game: renders item stacks. Each render is recorded; items with a code-made renderer (through their
// client extensions) are drawn by it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        DrawRecorder.ITEMS.add(new DrawRecorder.ItemDraw(stack, displayContext, new Matrix4f(poseStack.last().pose()),
                packedLight, packedOverlay));
        // The level and seed are ignored here, while the game uses them to choose the item's
        // model.
        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(stack.getItem()).getCustomRenderer();
        if (renderer != null) {
            // Code-made item models are built in a 0..1 block space centred on the item's origin.
            poseStack.pushPose();
            poseStack.translate(-0.5D, -0.5D, -0.5D);
            renderer.renderByItem(stack, displayContext, poseStack, buffer, packedLight, packedOverlay);
            poseStack.popPose();
        }
    }
}
