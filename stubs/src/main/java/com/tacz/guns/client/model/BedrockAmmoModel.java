// Stand-in for the gun mod: a client model of an ammo round or shell; drawing is only recorded.
package com.tacz.guns.client.model;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

public class BedrockAmmoModel {
    /** Stand-in only: each render call, in order, for runs to read. */
    public final List<Render> renders = new ArrayList<>();

    public void render(PoseStack poseStack, ItemDisplayContext context, RenderType renderType, int packedLight, int packedOverlay) {
        renders.add(new Render(context, renderType, packedLight, packedOverlay));
    }

    /** One recorded render call. */
    public record Render(ItemDisplayContext context, RenderType renderType, int packedLight, int packedOverlay) {
    }
}
