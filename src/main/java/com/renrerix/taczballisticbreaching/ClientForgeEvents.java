/*
 * Static handlers on the client game bus that pass each frame, tick, camera update and logout to
 * the mod's effect managers in a fixed order. World effects draw once per frame after translucent
 * blocks, HUD overlays draw after the GUI, timers advance once per tick, and camera shake is added
 * to roll and pitch. explosion() has no subscription; it is the entry point for explosion visuals.
 * Logging out clears every manager's state so none carries into the next world.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side NeoForge game-bus hooks that feed the mod's effect managers for world rendering,
 * HUD, ticking, camera and logout, and the client effects of explosions.
 */
@EventBusSubscriber(modid = "tacz_tactical_breaching", value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        // Every other stage is ignored, so each manager draws exactly once per frame. The call
        // order here sets the draw order between them.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            ClientEffectRenderSafety.logStartupOnce();
            BulletDecalManager.render(event.getPoseStack(), event.getCamera());
            ClientBloodHitFxHandler.render(event.getPoseStack(), event.getCamera());
            BurnMarkManager.render(event.getPoseStack(), event.getCamera());
            GlassShardDebrisManager.render(event.getPoseStack(), event.getCamera());
            PhysicalDebrisManager.render(event.getPoseStack(), event.getCamera());
            ClientIndoorSmokeManager.render(event.getPoseStack(), event.getCamera());
            ClientShockwaveDustManager.render(event.getPoseStack(), event.getCamera());
            ClientNightstickFlashlightHandler.render(event.getPoseStack(), event.getCamera());
            DynamicGunLightManager.render(event.getPoseStack(), event.getCamera());
        }
    }

    @SubscribeEvent
    public static void renderGui(RenderGuiEvent.Post event) {
        // Later fills cover earlier ones, so the gas mask overlay sits on top of the flash, and
        // the flash on top of suppression effects.
        ClientSuppressionEffectsHandler.render(event.getGuiGraphics());
        ClientFlashbangFxHandler.render(event.getGuiGraphics());
        ClientGasMaskHandler.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // These run after each client tick, so every countdown, such as the flashbang ticks, drops
        // by one per game tick whatever the frame rate.
        ClientScreenDustHandler.tick();
        ClientCameraShakeHandler.tick();
        ClientWeaponHeatHandler.tick();
        ClientGunshotAcousticsHandler.tick();
        ClientDistantGunshotHandler.tick();
        ClientBloodHitFxHandler.tick();
        ClientIndoorSmokeManager.tick();
        ClientShockwaveDustManager.tick();
        ClientNightstickFlashlightHandler.tick();
        ClientSuppressionEffectsHandler.tick();
        ClientFlashbangFxHandler.tick();
        ClientGasMaskHandler.tick();
    }

    @SubscribeEvent
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // The offset is taken at the frame's partial tick. Only roll and pitch are added, yaw is
        // left alone, and an all-zero offset leaves the event unchanged.
        ClientCameraShakeHandler.ShakeOffset offset =
                ClientCameraShakeHandler.offset((float) event.getPartialTick());
        if (offset.roll() != 0.0F || offset.pitch() != 0.0F) {
            event.setRoll(event.getRoll() + offset.roll());
            event.setPitch(event.getPitch() + offset.pitch());
        }
    }

    /**
     * Runs the visual effects of an explosion. The detonate event fires on the server level only,
     * so the server sends its centre in an ExplosionFxPacket.
     */
    static void explosion(Vec3 center) {
        // Every manager gets only the centre position, with no strength or radius, so each decides
        // its own reach.
        ClientCameraShakeHandler.explosion(center);
        ClientIndoorSmokeManager.addExplosionSmoke(center);
        ClientShockwaveDustManager.explosion(center);
        ClientNightstickFlashlightHandler.explosion(center);
        BurnMarkManager.addFromExplosion(center);
        ClientSuppressionEffectsHandler.triggerExplosion(center);
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Some of these are never ticked in clientTick: decals, burn marks, glass, debris, gun
        // lights and handcuff state. This is their only reset.
        BulletDecalManager.clear();
        BurnMarkManager.clear();
        GlassShardDebrisManager.clear();
        PhysicalDebrisManager.clear();
        ClientBloodHitFxHandler.clear();
        DynamicGunLightManager.clear();
        ClientScreenDustHandler.clear();
        ClientCameraShakeHandler.clear();
        ClientWeaponHeatHandler.clear();
        ClientGunshotAcousticsHandler.clear();
        ClientDistantGunshotHandler.clear();
        ClientIndoorSmokeManager.clear();
        ClientShockwaveDustManager.clear();
        ClientNightstickFlashlightHandler.clear();
        ClientSuppressionEffectsHandler.clear();
        ClientFlashbangFxHandler.clear();
        ClientHandcuffState.clear();
    }
}
