/*
 * Tests the nightstick flashlight. A client key press sends a toggle packet, but only while the
 * held gun carries the nightstick laser. The server then places light blocks along the player's
 * look, and a render-stage event draws the beam. Lights are read back by scanning a line of blocks
 * at eye height. The tests use a second ServerPlayer to check walls, putting the stick away,
 * leaving the server and light blocks already in place. Each test undoes its hands, players and
 * blocks in finally, since the world is shared.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J17: the toggle key lights the nightstick's beam with server light blocks and a drawn client beam. */
class NightstickTest {

    @Test
    void toggleKeyLightsTheLookAndTheClientDrawsTheBeam() {
        TestWorld.clearRecords();
        try {
            hold(TestWorld.gun("nightstick_test_plain", "rifle", "556", 30, 1, FeedType.MAGAZINE, 30), 0.0F);
            toggle();
            hold(nightstick(), 0.0F);
            GAME.tick();
            // K was pressed while a plain gun was held, so switching to the nightstick and ticking
            // records no packet.
            assertEquals(List.of(), PacketDistributor.SENT_TO_SERVER, "a press without a nightstick is dropped");
            toggle();
            // The second press, with the nightstick held, sends exactly one enable packet.
            assertEquals(List.of(new NightstickFlashlightPacket(true)), PacketDistributor.SENT_TO_SERVER.stream().map(PacketDistributor.Sent::payload).toList());
            ticks(2);
            // Facing yaw 0 from x 0, lights sit every 3 blocks along z from 2 to 17. Their levels
            // fall by 2 per step (15, 13, 11, 9) and stop at 8.
            assertEquals(Map.of(2, 15, 5, 13, 8, 11, 11, 9, 14, 8, 17, 8), lights(0, true));

            // Turns both copies of the player to yaw 90. Two ticks later the old line is gone and
            // the same levels appear along negative x.
            hold(GAME.player.getMainHandItem(), 90.0F);
            ticks(2);
            assertEquals(Map.of(), lights(0, true), "turning moves the lights");
            assertEquals(Map.of(-2, 15, -5, 13, -8, 11, -11, 9, -14, 8, -17, 8), lights(0, false));

            Camera camera = new Camera();
            camera.setPosition(GAME.client.player.getEyePosition());
            // Renders from a camera at the client player's eye; the beam's vertices carry the
            // colour 1.0, 0.92, 0.70.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera));
            assertTrue(DrawRecorder.DRAWS.stream().flatMap(draw -> draw.vertices().stream())
                    .anyMatch(vertex -> vertex.red == 1.0F && vertex.green == 0.92F && vertex.blue == 0.70F), "the beam is drawn");

            toggle();
            assertEquals(Map.of(), lights(0, false), "switched off");
        } finally {
            // Empties both hands so later tests start without a nightstick.
            hold(ItemStack.EMPTY, 0.0F);
            GAME.tick();
        }
    }

    @Test
    void lightsStopShortOfWallsAndLeaveWithTheirPlayer() {
        ServerPlayer other = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.randomUUID(), "Other"));
        // Eye height is y 65, and the beam runs along z at x 5.
        other.setPos(5.5D, 64.0D, 0.5D);
        GAME.server.getPlayerList().placeNewPlayer(other);
        BlockPos wall = new BlockPos(5, 65, 9);
        // Stone at z 9: only the lights at 2 and 5 remain, and none is placed at 8.
        GAME.level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        try {
            other.setItemInHand(InteractionHand.OFF_HAND, nightstick());
            // Switches the light on directly on the server, with no key or packet.
            NightstickFlashlightLightHandler.setEnabled(other, true);
            ticks(2);
            assertEquals(Map.of(2, 15, 5, 13), lights(5, true), "the beam ends before the wall");
            other.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            ticks(1);
            assertEquals(Map.of(), lights(5, true), "put away: the lights go");

            other.setItemInHand(InteractionHand.OFF_HAND, nightstick());
            NightstickFlashlightLightHandler.setEnabled(other, true);
            ticks(2);
            // Checked without a tick, so removing the player takes the lights away at once.
            GAME.server.getPlayerList().remove(other);
            assertEquals(Map.of(), lights(5, true), "logged out: the lights go");
        } finally {
            // Removes the player again in case an assertion failed before the removal above.
            GAME.server.getPlayerList().remove(other);
            GAME.level.removeBlock(wall, false);
        }
    }

    /** A light block someone else placed stays: a login leaves it, and the beam passes it by. */
    @Test
    void lightsPlacedByOthersStay() {
        BlockPos placed = new BlockPos(5, 65, 5);
        GAME.level.setBlock(placed, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 4), 3);
        ServerPlayer other = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.randomUUID(), "Other"));
        other.setPos(5.5D, 64.0D, 0.5D);
        GAME.server.getPlayerList().placeNewPlayer(other);
        try {
            assertEquals(Map.of(5, 4), lights(5, true), "logged in beside it");
            other.setItemInHand(InteractionHand.OFF_HAND, nightstick());
            NightstickFlashlightLightHandler.setEnabled(other, true);
            ticks(2);
            // The existing level-4 light at z 5 keeps its level instead of the 13 the beam would
            // place there; the other lights match the first test.
            assertEquals(Map.of(2, 15, 5, 4, 8, 11, 11, 9, 14, 8, 17, 8), lights(5, true));
            other.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            ticks(1);
            assertEquals(Map.of(5, 4), lights(5, true), "put away");
        } finally {
            GAME.server.getPlayerList().remove(other);
            GAME.level.removeBlock(placed, false);
        }
    }

    private static ItemStack nightstick() {
        ItemStack gun = TestWorld.gun("nightstick_test_pistol", "pistol", "9mm", 17, 1, FeedType.MAGAZINE, 17);
        // The laser_nightstick attachment is what the plain gun lacks.
        TestWorld.GUN.installAttachment(gun, AttachmentType.LASER, TestWorld.id("laser_nightstick"));
        return gun;
    }

    /** Puts the stack in both copies of the local player's hand and turns both to the yaw. */
    private static void hold(ItemStack stack, float yaw) {
        for (Player player : List.<Player>of(GAME.player, GAME.client.player)) {
            // Each player gets its own copy, so the two copies never share a stack; pitch 0 keeps
            // the look level.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
            player.setYRot(yaw);
            player.setXRot(0.0F);
        }
    }

    private static void toggle() {
        GAME.client.pressKey(GLFW.GLFW_KEY_K);
        // The tick lets the client handle the key press.
        GAME.tick();
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GAME.tick();
        }
    }

    /** Light levels at eye height along z (at this x) or along x (at z = 0), by coordinate. */
    private static Map<Integer, Integer> lights(int x, boolean alongZ) {
        Map<Integer, Integer> found = new TreeMap<>();
        // The range -20 to 20 covers the farthest light at 17. TreeMap sorts by coordinate, and
        // equality with Map.of compares contents only.
        for (int i = -20; i <= 20; i++) {
            BlockState state = GAME.level.getBlockState(alongZ ? new BlockPos(x, 65, i) : new BlockPos(i, 65, 0));
            if (state.is(Blocks.LIGHT)) {
                found.put(i, state.getValue(LightBlock.LEVEL));
            }
        }
        return found;
    }
}
