/*
 * Packs a blood hit into a BloodHitFxPacket and sends it to players within 64 blocks of the impact
 * point. It applies the same config gate as BloodHitEffectHandler, so any caller is gated too. The
 * direction is normalized before sending.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class BloodHitFxNetwork {
    private static final double SEND_RADIUS = 64.0D;

    private BloodHitFxNetwork() {
    }

    static void send(
            ServerLevel level,
            Entity target,
            Vec3 location,
            Vec3 direction,
            boolean highCaliber,
            boolean shotgun,
            boolean armorPiercing,
            boolean armored,
            boolean helmetHit,
            float armorReduction,
            float damageAmount
    ) {
        if (!BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.get()
                || !(BallisticBlockConfig.ENABLE_BLOOD_MIST.get()
                || BallisticBlockConfig.ENABLE_WALL_SPLATTER.get()
                || BallisticBlockConfig.BLOOD_PHYSICS_ENABLED.get())) {
            return;
        }

        // A direction with squared length below 0.001 cannot be normalized meaningfully, so the
        // target's look vector is used instead.
        Vec3 normalized = direction.lengthSqr() < 1.0e-3D ? target.getLookAngle() : direction.normalize();
        BloodHitFxPacket packet = new BloodHitFxPacket(
                location.x,
                location.y,
                location.z,
                normalized.x,
                normalized.y,
                normalized.z,
                target.getId(),
                highCaliber,
                shotgun,
                armorPiercing,
                armored,
                helmetHit,
                armorReduction,
                damageAmount
        );
        ModNetwork.sendToPlayersNear(level, location, SEND_RADIUS, packet);
    }
}
