/*
 * Draws a shell casing entity on the client. render lifts and rotates the pose from the entity's
 * interpolated yaw, pitch and roll. It then tries the TaCZ shell model looked up by the casing's
 * ammo id. If there is no index, model or texture, it falls back to rendering the casing's item
 * stack, scaled by casing type. Each drawing step pushes and pops its own pose, so its transforms
 * end before the base renderer's drawing runs.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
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
public class ShellCasingRenderer extends EntityRenderer<ShellCasingEntity> {
    private final ItemRenderer itemRenderer;

    public ShellCasingRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
        // A small ground shadow radius that suits a tiny casing.
        this.shadowRadius = 0.035F;
    }

    @Override
    public void render(ShellCasingEntity casing, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // This push pairs with the pop before super.render, so the base renderer gets the
        // untransformed pose.
        poseStack.pushPose();

        // Keep the casing visually above the floor and make it tumble naturally instead of standing still.
        poseStack.translate(0.0D, 0.035D, 0.0D);
        // Rotations are interpolated between the previous and current tick so tumbling looks
        // smooth. For example, partialTick 0.5 with yRotO 10 and yRot 30 gives 20 degrees. The yaw
        // is applied first, then pitch, then roll.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, casing.yRotO, casing.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, casing.xRotO, casing.getXRot())));
        poseStack.mulPose(Axis.ZP.rotationDegrees(casing.getRenderRoll(partialTick)));

        renderTaczShellModel(casing, poseStack, buffer, packedLight);

        poseStack.popPose();
        super.render(casing, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private void renderTaczShellModel(ShellCasingEntity casing, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // An empty result means TaCZ has no client ammo index for this id, for example an unknown
        // or unloaded ammo pack.
        Optional<ClientAmmoIndex> indexOptional = TimelessAPI.getClientAmmoIndex(casing.getAmmoId());
        if (indexOptional.isEmpty()) {
            renderFallbackItem(casing, poseStack, buffer, packedLight);
            return;
        }

        ClientAmmoIndex index = indexOptional.get();
        BedrockAmmoModel model = index.getShellModel();
        ResourceLocation texture = index.getShellTextureLocation();

        // An ammo entry may lack a shell model or shell texture; either gap falls back to the item
        // render instead of drawing nothing.
        if (model == null || texture == null) {
            renderFallbackItem(casing, poseStack, buffer, packedLight);
            return;
        }

        poseStack.pushPose();
        // Shift the TaCZ shell model down so it sits at the entity's position.
        poseStack.translate(0.0D, -1.5D, 0.0D);
        model.render(poseStack, ItemDisplayContext.GROUND, RenderType.entityCutout(texture), packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private void renderFallbackItem(ShellCasingEntity casing, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Shotgun casings draw at 0.62 scale and every other type at 0.48.
        float itemScale = casing.getCasingType() == CasingType.SHOTGUN ? 0.62F : 0.48F;
        poseStack.pushPose();
        poseStack.scale(itemScale, itemScale, itemScale);
        // The entity id is passed as the render seed, so each casing keeps a stable per-entity
        // seed.
        this.itemRenderer.renderStatic(casing.getRenderStack(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer, casing.level(), casing.getId());
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(ShellCasingEntity casing) {
        // Neither drawing path in this class reads this value; the TaCZ path passes its own
        // texture and the item path uses the item model's textures.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
