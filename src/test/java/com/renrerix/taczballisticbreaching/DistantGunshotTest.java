/*
 * Checks how TaCZ gun events turn into distant gunshot echoes: each test posts GunFireEvent or
 * GunShootEvent for Villager shooters placed along the x axis from the test world's player, then
 * reads the DistantGunshotPackets the server sent and the sounds the client level played after
 * ticks. DistantGunshotHandler keeps runtime state between shots and the config values are shared,
 * so start clears that state, the client handler and the records and turns random echoes off, and
 * finish sets the changed values back and clears both handlers again.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J18: shots far from a player reach them as delayed echoes; near players and repeats get none. */
class DistantGunshotTest {
    /**
     * The one gun these tests use, except for the suppressed gun built in the band test, which
     * differs only in its id.
     */
    private static final ItemStack RIFLE = TestWorld.gun("distant_test_rifle", "rifle", "556", 30, 1, FeedType.MAGAZINE, 30);

    @Test
    void farPlayerGetsOneDelayedEchoAndNearPlayerNone() throws InterruptedException {
        start();
        // A second player stands 5 blocks from the shooter at x 400.5, while the test player is
        // 400 blocks away.
        ServerPlayer near = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.randomUUID(), "Near"));
        near.setPos(405.5D, 64.0D, 0.5D);
        GAME.server.getPlayerList().placeNewPlayer(near);
        try {
            LivingEntity shooter = shooter(400.5D);
            // Both events are posted for the one shot, yet only one packet goes out in total: the
            // near player gets none, and the shot is not counted twice.
            NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, RIFLE, LogicalSide.SERVER));
            NeoForge.EVENT_BUS.post(new GunShootEvent(shooter, RIFLE, LogicalSide.SERVER));
            assertEquals(1, PacketDistributor.SENT_TO_PLAYERS.stream().filter(sent -> sent.payload() instanceof DistantGunshotPacket).count());
            DistantGunshotPacket packet = sentToMe().get(0);
            assertEquals(DistantGunshotSoundType.NEAR_ECHO.id(), packet.soundType());
            // The delay is distance over speed: 400 blocks at 343 blocks a second is about 1.166
            // seconds, i.e. 1166 ms.
            assertEquals(Math.round(400_000 / 343.0D), packet.delayMillis(), "sound travels 343 blocks a second");
            assertTrue(packet.volume() > 0.01F && packet.pitch() >= 0.85F && packet.pitch() <= 1.15F);

            // The client holds the echo until the delay has passed in wall-clock time, so the test
            // sleeps the delay plus 50 ms before ticking again.
            GAME.tick();
            assertFalse(echoPlayed(), "not before the delay");
            Thread.sleep(packet.delayMillis() + 50L);
            GAME.tick();
            assertTrue(echoPlayed());
        } finally {
            GAME.server.getPlayerList().remove(near);
            finish();
        }
    }

    @Test
    void commandsTestReloadAndDebug() {
        start();
        try {
            // The test command sends four echoes to the caller, at the distances the reply names.
            assertEquals(List.of("Playing distant gunshot test sounds: 300, 1000, 3000, 7000 blocks."), GAME.runCommand("taczbreach distantgunshots test"));
            assertEquals(4, sentToMe().size());
            GAME.tick();
            assertEquals(1, GAME.client.level.sounds.size(), "the undelayed one plays at once");
            assertTrue(DistantGunshotAssetVerifier.verifyOnce() && !DistantGunshotAssetVerifier.hasMissingAssets());

            assertEquals(List.of("Distant gunshot runtime cache reloaded. Config values are read live."), GAME.runCommand("taczbreach distantgunshots reload"));
            // debug flips the current setting, so it is set to false first to make the first call
            // report "enabled".
            BallisticBlockConfig.DISTANT_GUNSHOT_DEBUG_LOGGING.set(false);
            assertEquals(List.of("Distant gunshot debug logging: enabled"), GAME.runCommand("taczbreach distantgunshots debug"));
            assertEquals(List.of("Distant gunshot debug logging: disabled"), GAME.runCommand("taczbreach distantgunshots debug"));
        } finally {
            finish();
        }
    }

    @Test
    void bandsRepeatsSuppressorsAndTheLimiter() throws InterruptedException {
        start();
        try {
            // Map iteration order is unspecified, but each entry is independent because shoot
            // clears the records and uses a new shooter.
            Map.of(400, DistantGunshotSoundType.NEAR_ECHO, 1500, DistantGunshotSoundType.DISTANT_ECHO, 2500, DistantGunshotSoundType.FAR_ECHO,
                    6000, DistantGunshotSoundType.EXTREME_ECHO).forEach((distance, echo) -> assertEquals(List.of(echo.id()),
                    shoot(distance, RIFLE).stream().map(DistantGunshotPacket::soundType).toList(), distance + " blocks"));
            assertEquals(List.of(), shoot(8000, RIFLE), "beyond the maximum");
            // The same shooter fires twice within one tick and then once more on the client side:
            // only the first of those counts, so the count is 2 with the shot after the level
            // tick.
            LivingEntity shooter = shooter(400.5D);
            NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, RIFLE, LogicalSide.SERVER));
            GAME.level.tick();
            NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, RIFLE, LogicalSide.SERVER));
            NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, RIFLE, LogicalSide.CLIENT));
            assertEquals(2, sentToMe().size(), "one shot per shooter per tick, server side only");
            // A gun built like RIFLE but with this id gets no echo.
            assertEquals(List.of(), shoot(400, TestWorld.gun("m4_suppressed", "rifle", "556", 30, 1, FeedType.MAGAZINE, 30)), "suppressed");

            // Clears the state left by the shots above so the limiter starts counting from zero.
            DistantGunshotHandler.clearRuntimeState();
            BallisticBlockConfig.MAX_DISTANT_GUNSHOT_SOUNDS_PER_SECOND.set(2);
            // Waits until the current second is at most 500 ms old, so the three shots below run
            // early within one wall-clock second.
            while (System.currentTimeMillis() % 1000L > 500L) {
                Thread.sleep(5L);
            }
            assertEquals(1, shoot(400, RIFLE).size());
            assertEquals(1, shoot(400, RIFLE).size());
            assertEquals(0, shoot(400, RIFLE).size(), "two a second at most");
        } finally {
            finish();
        }
    }

    private static void start() {
        DistantGunshotHandler.clearRuntimeState();
        ClientDistantGunshotHandler.clear();
        TestWorld.clearRecords();
        BallisticBlockConfig.ENABLE_RANDOM_ECHOES.set(false);
    }

    private static void finish() {
        // Sets the values these tests change back to 18 a second, random echoes on and debug
        // logging on.
        BallisticBlockConfig.ENABLE_RANDOM_ECHOES.set(true);
        BallisticBlockConfig.MAX_DISTANT_GUNSHOT_SOUNDS_PER_SECOND.set(18);
        BallisticBlockConfig.DISTANT_GUNSHOT_DEBUG_LOGGING.set(true);
        DistantGunshotHandler.clearRuntimeState();
        ClientDistantGunshotHandler.clear();
    }

    /** Only the shooter's level and position matter. */
    private static LivingEntity shooter(double x) {
        Villager shooter = new Villager(EntityType.VILLAGER, GAME.level);
        shooter.setPos(x, 64.0D, 0.5D);
        return shooter;
    }

    /** One shot by a new shooter this many blocks from the player; the echoes the player was sent. */
    private static List<DistantGunshotPacket> shoot(double distance, ItemStack gun) {
        // Clears the records so the result holds only this shot; a new shooter each call keeps
        // repeats of the same shooter from being filtered out.
        PacketDistributor.SENT_TO_PLAYERS.clear();
        NeoForge.EVENT_BUS.post(new GunFireEvent(shooter(GAME.player.getX() + distance), gun, LogicalSide.SERVER));
        return sentToMe();
    }

    private static List<DistantGunshotPacket> sentToMe() {
        return PacketDistributor.SENT_TO_PLAYERS.stream().filter(sent -> sent.player() == GAME.player)
                .map(PacketDistributor.Sent::payload).filter(DistantGunshotPacket.class::isInstance).map(DistantGunshotPacket.class::cast).toList();
    }

    private static boolean echoPlayed() {
        // Looks only for the NEAR_ECHO sound, the band a 400-block shot falls in.
        return GAME.client.level.sounds.stream().anyMatch(sound -> sound.sound() == ModSounds.DISTANT_NEAR_ECHO.get());
    }
}
