/*
 * Decides whether a bullet hitting a block would show or sound any effect and, if so, sends one
 * ImpactFxPacket to players within SEND_RADIUS blocks of the hit. The block state is classified
 * into a material, and each effect flag combines a config switch with that material. The packet
 * carries the hit position, the face direction as unit steps, the material id, a glass-pane flag
 * and the caller's impact-kind flags.
 */
package com.renrerix.taczballisticbreaching;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class ImpactFxNetwork {
    private static final double SEND_RADIUS = 64.0D;

    private ImpactFxNetwork() {
    }

    /**
     * Convenience overload for hits that are not penetration exits; it passes false for
     * penetrationExit.
     */
    static void sendImpact(
            ServerLevel level,
            Vec3 location,
            Direction direction,
            BlockState state,
            BlockPos pos,
            boolean shotgunImpact,
            boolean highCaliberImpact,
            boolean armorPiercingImpact,
            boolean automaticImpact,
            boolean finalBreak
    ) {
        sendImpact(level, location, direction, state, pos,
                shotgunImpact, highCaliberImpact, armorPiercingImpact, automaticImpact, finalBreak, false);
    }

    static void sendImpact(
            ServerLevel level,
            Vec3 location,
            Direction direction,
            BlockState state,
            BlockPos pos,
            boolean shotgunImpact,
            boolean highCaliberImpact,
            boolean armorPiercingImpact,
            boolean automaticImpact,
            boolean finalBreak,
            boolean penetrationExit
    ) {
        ImpactMaterial material = ImpactMaterial.classify(state);
        // Smoke needs its own switch on, and then either the hard-blocks-only option off or a
        // block that ImpactMaterial judges hard enough.
        boolean smokeContact = BallisticBlockConfig.ENABLE_IMPACT_SMOKE.get()
                && (!BallisticBlockConfig.IMPACT_SMOKE_ONLY_ON_HARD_BLOCKS.get()
                || ImpactMaterial.isHardEnoughForSmoke(level, pos, state));
        boolean woodSplinters = material == ImpactMaterial.WOOD
                && BallisticBlockConfig.ENABLE_WOOD_SPLINTERS.get();
        boolean metalSparks = material == ImpactMaterial.METAL
                && BallisticBlockConfig.ENABLE_METAL_SPARKS.get();
        boolean glassShards = material == ImpactMaterial.GLASS
                && BallisticBlockConfig.ENABLE_GLASS_SHARDS.get();
        // Ricochet sound has three routes: the wood switch, the metal switch, or the general
        // ricochet switch for metal or stone. Stone can only get sound through that general
        // switch.
        boolean ricochetSound = (material == ImpactMaterial.WOOD
                && BallisticBlockConfig.ENABLE_WOOD_IMPACT_SOUND.get())
                || (material == ImpactMaterial.METAL
                && BallisticBlockConfig.ENABLE_METAL_RICOCHET_SOUND.get())
                || (BallisticBlockConfig.ENABLE_RICOCHET_SOUNDS.get()
                && (material == ImpactMaterial.METAL || material == ImpactMaterial.STONE));

        // Skips the packet when nothing could appear. Decals depend only on their config switch
        // and not on the material, so with decals on, every hit is sent.
        if (!BallisticBlockConfig.ENABLE_BULLET_DECALS.get()
                && !smokeContact
                && !woodSplinters
                && !metalSparks
                && !glassShards
                && !ricochetSound) {
            return;
        }

        // The per-effect booleans above only gate the send and are not in the packet; it carries
        // the material id and the raw impact flags.
        ImpactFxPacket packet = new ImpactFxPacket(
                location.x,
                location.y,
                location.z,
                direction.getStepX(),
                direction.getStepY(),
                direction.getStepZ(),
                material.id(),
                isGlassPane(state),
                penetrationExit,
                shotgunImpact,
                highCaliberImpact,
                armorPiercingImpact,
                automaticImpact,
                finalBreak);

        ModNetwork.sendToPlayersNear(level, location, SEND_RADIUS, packet);
    }

    /**
     * Any stained glass pane counts, as does any block whose registry path is exactly "glass_pane"
     * or ends in "_glass_pane". A path like "reinforced_glass_pane" matches and "glass" does not,
     * and a missing key becomes "" and fails.
     */
    private static boolean isGlassPane(BlockState state) {
        if (state.getBlock() instanceof StainedGlassPaneBlock) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        return path.equals("glass_pane") || path.endsWith("_glass_pane");
    }
}
