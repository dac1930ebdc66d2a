/*
 * Checks what the client shows after a server explosion: camera shake read through
 * ComputeCameraAngles, the overlay filled on RenderGuiEvent.Post, shockwave, haze and flash draws
 * at the level stage, and dust and smoke particles. Each test calls reset() on entry and in
 * finally, posting a logout so the client caches start and end empty. Blocks a test sets go into
 * placed and are turned back to air before the reset, and render() and shake() read the results
 * from the player's own eyes.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J20 and J21: client explosion effects, the shake's decay, and logging out. */
class ClientExplosionFxTest {
    /**
     * Per test instance; removePlaced sets exactly these positions back to air.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @Test
    void explosionShakesTheCameraDrawsTheOverlayAndLeavesIndoorSmokeAndShockwaveDust() {
        reset();
        // The room makes the blast count as indoors, which the shockwave and haze checks need.
        buildRoomAroundPlayer();
        try {
            // Two blocks east of the player, inside the room.
            explode(2.5, 64.5, 0.5);
            assertTrue(shake() > 0.0F, "camera shake");
            // A 427 by 240 GUI: the band asserted next spans its bottom 40 pixels, from y 200 to
            // the lower edge.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(427, 240)));
            // The mask drops alpha so only the RGB colour is compared.
            assertTrue(DrawRecorder.FILLS.stream().anyMatch(fill -> (fill.color() & 0xFFFFFF) == 0x5F676E
                    && fill.y1() == 200.0F && fill.y2() == 240.0F), "suppression overlay, its band toward the blast below the eyes");
            render();
            assertTrue(vertices(0.56F, 0.54F, 0.49F) > 0, "indoor shockwave");
            // A red at or above 0.58 but below 1 leaves out full-red colours such as the muzzle
            // light.
            assertTrue(DrawRecorder.DRAWS.stream().flatMap(draw -> draw.vertices().stream())
                    .anyMatch(v -> v.red >= 0.58F && v.red < 1.0F && v.green >= 0.59F && v.blue >= 0.60F), "smoke haze");
            assertTrue(GAME.client.level.particles.stream().anyMatch(p -> p.options() instanceof DustParticleOptions dust
                    && dust.getColor().x() == 0.50F && dust.getColor().y() == 0.48F), "shockwave dust");
            assertTrue(GAME.client.particleEngine.created.stream().anyMatch(c -> c.options() == ParticleTypes.CAMPFIRE_COSY_SMOKE), "smoke");
        } finally {
            removePlaced();
            reset();
        }
    }

    @Test
    void loggingOutEmptiesEveryClientCache() {
        reset();
        // Stone at x 2 gives the impact packets below, whose points lie at x 2.0, a face to sit
        // on.
        for (BlockPos pos : List.of(new BlockPos(2, 64, 0), new BlockPos(2, 64, 2))) {
            GAME.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            placed.add(pos);
        }
        try {
            // Three blocks south of the player.
            explode(0.5, 64.5, 3.5);
            render();
            for (int material : new int[] {ImpactMaterial.STONE.id(), ImpactMaterial.GLASS.id()}) {
                PacketDistributor.sendToPlayer(GAME.player, new ImpactFxPacket(2.0, 64.5, 0.5, -1, 0, 0, material, false, false, false, false, false, false, false));
            }
            PacketDistributor.sendToPlayer(GAME.player, new BloodHitFxPacket(0.5, 64.9, -1.5, 1.0, 0.0, 0.0, -1, true, true, false, false, false, 1.0F, 6.0F));
            // Its flags match ClientImpactFxTest.impact with highCaliber and finalBreak both true,
            // a high-calibre final break on wood.
            PacketDistributor.sendToPlayer(GAME.player, new ImpactFxPacket(2.0, 64.5, 2.5, -1, 0, 0, ImpactMaterial.WOOD.id(), false, false, false, true, false, false, true));
            // The next frame, while the break's flash (about a tenth of a second) still shows.
            TestWorld.clearRecords();
            render();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(427, 240)));
            // Decals, blood, burn marks, shards, debris, smoke, shockwave and light each draw once.
            assertEquals(8, DrawRecorder.DRAWS.size());
            assertFalse(DrawRecorder.FILLS.isEmpty());
            assertTrue(shake() > 0.0F);

            // After the logout the same frame must draw nothing, fill nothing and shake nothing.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
            TestWorld.clearRecords();
            render();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(427, 240)));
            assertEquals(List.of(), DrawRecorder.DRAWS);
            assertEquals(List.of(), DrawRecorder.FILLS);
            assertEquals(0.0F, shake());
        } finally {
            removePlaced();
            reset();
        }
    }

    @Test
    void shakeFadesAndStopsWhenItsDurationRunsOut() {
        reset();
        try {
            // Past cameraShakeMaxDistance (18 blocks) a blast does not shake the camera.
            explode(40.5, 64.5, 0.5);
            assertEquals(0.0F, shake());

            // Close by it shakes for cameraShakeDurationTicks x 1.65 = 13.2 ticks, fading as it goes.
            explode(3.5, 64.5, 0.5);
            float start = shake();
            assertTrue(start > 0.0F);
            // Ten ticks in the shake must be below a tenth of its start, and after 13 ticks, still
            // short of 13.2, it must not yet be zero.
            for (int tick = 1; tick <= 13; tick++) {
                GAME.tick();
                if (tick == 10) {
                    assertTrue(shake() < start * 0.1F, "faded");
                }
            }
            assertTrue(shake() > 0.0F, "still shaking in its last tick");
            // The fourteenth tick passes 13.2, so the shake is over.
            GAME.tick();
            assertEquals(0.0F, shake());
        } finally {
            reset();
        }
    }

    // Helpers

    /** Empties the client caches the way a logout does and forgets what was recorded. */
    private static void reset() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
        TestWorld.clearRecords();
    }

    /** A blast on the server level, too weak to break blocks: the client learns of it by packet. */
    private static void explode(double x, double y, double z) {
        // The null source leaves the blast without a causing entity.
        GAME.level.explode(null, x, y, z, 0.4F, false, Level.ExplosionInteraction.TNT);
    }

    /** Stone walls (x and z from -3 to 4) and a roof (y = 68) closing the player in. */
    private void buildRoomAroundPlayer() {
        for (int x = -3; x <= 4; x++) {
            for (int z = -3; z <= 4; z++) {
                boolean wall = x == -3 || x == 4 || z == -3 || z == 4;
                // Wall columns, where x or z is -3 or 4, run from y 64 to 68; inner columns start
                // at 68 and get only the roof, so (0, z 0) gets one block while (4, z 0) gets
                // five.
                for (int y = wall ? 64 : 68; y <= 68; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    GAME.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                    placed.add(pos);
                }
            }
        }
    }

    private void removePlaced() {
        // Flag 3 updates neighbours and sends the change to clients, as placing did.
        placed.forEach(pos -> GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        placed.clear();
    }

    /** Draws the world stage the mod draws at, seen from the player's eyes. */
    private static void render() {
        Camera camera = new Camera();
        camera.setPosition(GAME.client.player.getEyePosition());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera));
    }

    /** The largest camera-angle change (pitch plus roll, degrees) over one frame's partial ticks. */
    private static float shake() {
        float largest = 0.0F;
        // Samples partial ticks 0.0 to 1.0 in steps of 0.1, eleven frames, each on a fresh camera
        // with zero yaw, pitch and roll, so any angle comes from the shake.
        for (int step = 0; step <= 10; step++) {
            ViewportEvent.ComputeCameraAngles event = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(new Camera(), step / 10.0, 0.0F, 0.0F, 0.0F));
            largest = Math.max(largest, Math.abs(event.getPitch()) + Math.abs(event.getRoll()));
        }
        return largest;
    }

    private static long vertices(float red, float green, float blue) {
        // Exact float equality: only vertices drawn in precisely this colour are counted.
        return DrawRecorder.DRAWS.stream().flatMap(draw -> draw.vertices().stream())
                .filter(v -> v.red == red && v.green == green && v.blue == blue).count();
    }
}
