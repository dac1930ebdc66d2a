/*
 * Client hooks for block and armor impact sounds: both play methods do nothing, yet enabled always
 * reports true, so callers checking it still get no sound from here.
 */
package com.renrerix.taczballisticbreaching;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientDynamicImpactSoundHandler {
    private ClientDynamicImpactSoundHandler() {
    }

    public static void playBlockImpact(ImpactFxPacket packet, ImpactMaterial material) {
        // Intentionally a no-op.
    }

    public static void playArmorImpact(ArmorHitFxPacket packet) {
        // Intentionally a no-op.
    }

    public static boolean enabled() {
        return true;
    }
}
