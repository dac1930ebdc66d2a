/*
 * Client-side hook points for gunshot acoustics: one receives a muzzle smoke packet with the
 * muzzle position and forward direction, and the other two are a per-tick call and a clear call.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientGunshotAcousticsHandler {
    private ClientGunshotAcousticsHandler() {
    }

    public static void shot(MuzzleSmokePacket packet, Vec3 muzzle, Vec3 forward) {
    }

    public static void tick() {
    }

    public static void clear() {
    }
}
