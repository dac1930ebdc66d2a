/*
 * Client-side helpers for drawing effects. The begin and end methods bracket a translucent pass:
 * depth writes and culling are turned off with blending on, then restored. canRenderAt checks line
 * of sight from the camera to an effect point against block colliders and pickable entities.
 * Safe-rendering mode follows a config flag or the detected presence of Sodium-like or Iris-like
 * mods, and mod detection is cached after the first query.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class ClientEffectRenderSafety {
    /**
     * Boxed so that null means not yet checked; each ModList lookup then runs at most once.
     */
    private static Boolean sodiumLikeLoaded;
    private static Boolean irisLikeLoaded;
    private static boolean startupLogged;

    private ClientEffectRenderSafety() {
    }

    public static void logStartupOnce() {
        if (startupLogged) {
            return;
        }
        startupLogged = true;
        TaczTacticalBreaching.LOGGER.info(
                "TaCZ Tactical Breaching effect rendering: sodiumLikeLoaded={}, irisLikeLoaded={}, sodiumSafeRendering={}, safeRenderingActive={}",
                isSodiumLikeLoaded(),
                isIrisLikeLoaded(),
                BallisticBlockConfig.SODIUM_SAFE_RENDERING.get(),
                isSafeRenderingMode());
    }

    public static void beginDepthTestedTranslucent() {
        RenderSystem.enableDepthTest();
        // Depth testing stays on but depth writes are off, so effects are hidden behind geometry
        // without hiding each other.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
    }

    /**
     * End always leaves depth testing enabled and blending disabled, whatever the state was before
     * begin.
     */
    public static void endDepthTestedTranslucent() {
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    public static boolean canRenderAt(Vec3 cameraPos, Vec3 target) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null || cameraPos == null || target == null) {
            return false;
        }

        Vec3 end = target;
        Vec3 delta = target.subtract(cameraPos);
        if (delta.lengthSqr() > 0.000001D) {
            // The ray stops 0.025 short of the target so that the surface an effect sits on does
            // not count as blocking it.
            end = target.subtract(delta.normalize().scale(0.025D));
        }

        BlockHitResult blockHit = level.clip(new ClipContext(
                cameraPos,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.player));
        // A block hit within 0.075 of the target (0.075 squared is 0.005625) counts as reaching it
        // rather than occluding it.
        if (blockHit.getType() == HitResult.Type.BLOCK
                && blockHit.getLocation().distanceToSqr(target) > 0.005625D) {
            return false;
        }
        return !hasEntityOccluder(level, minecraft.player, cameraPos, end, target);
    }

    public static boolean isSafeRenderingMode() {
        // Config is re-read on every call, while the mod checks are cached.
        return BallisticBlockConfig.SODIUM_SAFE_RENDERING.get() || isSodiumLikeLoaded() || isIrisLikeLoaded();
    }

    private static boolean hasEntityOccluder(ClientLevel level, Entity localPlayer, Vec3 start, Vec3 end, Vec3 target) {
        // Candidates are gathered from the ray's bounding box widened by 0.2, then each entity's
        // box is tested against the exact segment. An entity whose box holds the target is the
        // target's own and not an occluder.
        AABB rayBounds = new AABB(start, end).inflate(0.2D);
        var entities = level.getEntities((Entity) null, rayBounds,
                entity -> entity != localPlayer && entity.isAlive() && entity.isPickable()
                        && !entity.getBoundingBox().inflate(0.025D).contains(target));
        for (var entity : entities) {
            if (entity.getBoundingBox().inflate(0.025D).clip(start, end).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSodiumLikeLoaded() {
        if (sodiumLikeLoaded == null) {
            sodiumLikeLoaded = ModList.get().isLoaded("sodium")
                    || ModList.get().isLoaded("embeddium")
                    || ModList.get().isLoaded("rubidium");
        }
        return sodiumLikeLoaded;
    }

    private static boolean isIrisLikeLoaded() {
        if (irisLikeLoaded == null) {
            irisLikeLoaded = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");
        }
        return irisLikeLoaded;
    }
}
