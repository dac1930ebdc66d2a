/*
 * Gives the gas mask item a custom head armour model: a humanoid model whose head carries a shell,
 * two lenses and three filters. The model is built once from createLayer when the class loads and
 * is shared by every wearer. For the head slot, each render call copies the pose of the original
 * armour model onto it and shows only the head; every other slot gets the original model back
 * unchanged.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

@OnlyIn(Dist.CLIENT)
final class ClientGasMaskExtensions {
    /**
     * Built once when the class is initialised. Because one instance serves every entity, its pose
     * and visibility are overwritten on each call before it is returned.
     */
    private static final HumanoidModel<LivingEntity> GAS_MASK_MODEL = new HumanoidModel<>(createLayer().bakeRoot());

    /**
     * Set after the first head render so the debug message naming the wearer's entity type is
     * logged only once.
     */
    private static boolean loggedRenderer;

    private ClientGasMaskExtensions() {
    }

    static IClientItemExtensions create() {
        TaczTacticalBreaching.LOGGER.debug("Gas mask client extension registered with custom head armor model.");

        return new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                // Only the head slot is replaced; other slots return the model they were given.
                if (slot != EquipmentSlot.HEAD) {
                    return original;
                }

                // Raw type so it can be passed to the wildcard-typed original model
                HumanoidModel maskModel = GAS_MASK_MODEL;
                // The general properties are copied first. Visibility is then reset so only the
                // head renders; the mask parts are children of the head, so they draw with it. The
                // head's own transform is copied last so the mask follows the wearer's head.
                original.copyPropertiesTo(maskModel);
                GAS_MASK_MODEL.setAllVisible(false);
                GAS_MASK_MODEL.head.visible = true;
                GAS_MASK_MODEL.hat.visible = false;
                GAS_MASK_MODEL.head.copyFrom(original.head);

                if (!loggedRenderer) {
                    loggedRenderer = true;
                    TaczTacticalBreaching.LOGGER.debug(
                            "Rendering gas mask with custom wearable head model on {} using armor texture layer tacz_tactical_breaching:gas_mask.",
                            living.getType().builtInRegistryHolder().key().location()
                    );
                }

                return GAS_MASK_MODEL;
            }
        };
    }

    private static LayerDefinition createLayer() {
        // A plain humanoid mesh with no inflation, which the mask cubes are attached to.
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F);
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.getChild("head");
        // All parts sit on negative z, in front of the face. The shell spans z -5.15 to -3.25, and
        // the lenses and filters stick out further, with the centre filter reaching -5.85.
        head.addOrReplaceChild(
                "mask_shell",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-4.5F, -8.25F, -5.15F, 9.0F, 8.2F, 1.9F, new CubeDeformation(0.05F)),
                PartPose.ZERO
        );
        head.addOrReplaceChild(
                "left_lens",
                CubeListBuilder.create()
                        .texOffs(0, 12)
                        .addBox(-3.8F, -6.85F, -5.55F, 3.1F, 2.4F, 0.45F, new CubeDeformation(0.02F)),
                PartPose.ZERO
        );
        head.addOrReplaceChild(
                "right_lens",
                CubeListBuilder.create()
                        .texOffs(0, 12)
                        .addBox(0.7F, -6.85F, -5.55F, 3.1F, 2.4F, 0.45F, new CubeDeformation(0.02F)),
                PartPose.ZERO
        );
        head.addOrReplaceChild(
                "center_filter",
                CubeListBuilder.create()
                        .texOffs(20, 12)
                        .addBox(-1.45F, -4.25F, -5.85F, 2.9F, 2.65F, 1.0F, new CubeDeformation(0.02F)),
                PartPose.ZERO
        );
        head.addOrReplaceChild(
                "left_filter",
                CubeListBuilder.create()
                        .texOffs(30, 12)
                        .addBox(-4.95F, -4.35F, -4.85F, 1.3F, 2.1F, 1.3F, new CubeDeformation(0.02F)),
                PartPose.ZERO
        );
        head.addOrReplaceChild(
                "right_filter",
                CubeListBuilder.create()
                        .texOffs(30, 12)
                        .addBox(3.65F, -4.35F, -4.85F, 1.3F, 2.1F, 1.3F, new CubeDeformation(0.02F)),
                PartPose.ZERO
        );
        // Texture offsets such as (20, 12) and (30, 12) index into this 64 by 64 texture.
        return LayerDefinition.create(mesh, 64, 64);
    }
}
