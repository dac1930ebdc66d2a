// Stand-in for the gun mod: a client model of an ammo round or shell; the stand-in host loads none.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

public abstract class BedrockAmmoModel {
    public abstract void render(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int packedLight, int packedOverlay);
}
