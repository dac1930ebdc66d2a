/*
 * Follows the flashbang grenade from a throw through its fuse to the FlashbangDetonationFxPacket
 * each player receives (strength, line of sight, duration), then to the client's sounds and the
 * white fill drawn on RenderGuiEvent.Post. The placed and joined lists record the blocks and
 * players a test adds, and cleanUp removes them; JUnit's new instance per test keeps these lists
 * apart. The client's LoggingOut event is posted before a flash test and again in cleanUp. Players
 * are built with fixed positions and yaws so that each distance, facing and cover case is set out
 * in the coordinates.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J14: the flashbang from the throw to each player's strength and the client's white-out, then its rules. */
class FlashbangTest {
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<ServerPlayer> joined = new ArrayList<>();

    @Test
    void thrownFlashbangDetonatesAtItsFuseAndWhitesOutTheLocalPlayer() {
        // A cooldown left by an earlier throw would make useItem refuse the throw.
        waitOutCooldown();
        TestWorld.clearRecords();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
        // Two grenades, so one is left after the throw and the consumed count can be checked.
        ItemStack stack = new ItemStack(ModItems.FLASHBANG_GRENADE.get(), 2);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        FlashbangGrenadeEntity grenade = null;
        // The angles are saved because lookAt changes them below and the finally block restores
        // them.
        float yaw = GAME.player.getYRot();
        float pitch = GAME.player.getXRot();
        try {
            TestWorld.fill(placed, -3, 64, 6, 3, 66, 6, Blocks.STONE);
            assertEquals(InteractionResult.CONSUME, GAME.player.gameMode.useItem(GAME.player, GAME.level, stack, InteractionHand.MAIN_HAND));
            // The new grenade is looked for within 2 blocks of the thrower.
            grenade = GAME.level.getEntitiesOfClass(FlashbangGrenadeEntity.class, GAME.player.getBoundingBox().inflate(2.0D), e -> true).get(0);
            // The launch speed equals the configured throw power, within 0.03.
            assertEquals(BallisticBlockConfig.FLASHBANG_THROW_POWER.get(), grenade.getDeltaMovement().length(), 0.03D);
            assertTrue(GAME.level.sounds.stream().anyMatch(s -> s.sound() == ModSounds.FLASHBANG_THROW.get()));
            assertTrue(GAME.player.getCooldowns().isOnCooldown(ModItems.FLASHBANG_GRENADE.get()));
            assertEquals(1, GAME.player.getMainHandItem().getCount());

            // One tick short of the fuse nothing is sent; the player is then aimed at the
            // grenade's centre so it faces the detonation on the last tick.
            tick(BallisticBlockConfig.FLASHBANG_FUSE_TICKS.get() - 1);
            assertTrue(flashesFor(GAME.player).isEmpty());
            lookAt(GAME.player, grenade.position().add(0.0D, grenade.getBbHeight() * 0.5D, 0.0D));
            tick(1);
            assertTrue(grenade.isRemoved());
            FlashbangDetonationFxPacket flash = flashesFor(GAME.player).get(0);
            // Facing the flash from close range gives more than half strength and a clear line of
            // sight.
            assertTrue(flash.effectStrength() > 0.5F && flash.lineOfSight(), String.valueOf(flash));
            assertEquals(BallisticBlockConfig.FLASH_DURATION_TICKS.get(), flash.flashDurationTicks());
            assertTrue(GAME.client.level.sounds.stream().anyMatch(s -> s.sound() == ModSounds.FLASHBANG_DETONATE.get()));
            assertTrue(GAME.client.level.sounds.stream().anyMatch(s -> s.sound() == ModSounds.FLASHBANG_RING.get()));

            // The white-out fades in over its first ticks: one client tick on, the GUI shows it.
            GAME.tick();
            DrawRecorder.clear();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(480, 270)));
            // A white fill from (0, 0) to the full 480 by 270 GUI, with an alpha above 1 after one
            // tick of fade-in.
            assertTrue(DrawRecorder.FILLS.stream().anyMatch(f -> f.x1() == 0.0F && f.y1() == 0.0F && f.x2() == 480.0F && f.y2() == 270.0F
                    && (f.color() & 0xFFFFFF) == 0xFFFFFF && (f.color() >>> 24) > 1), "white-out over the whole screen");
        } finally {
            if (grenade != null) {
                grenade.discard();
            }
            cleanUp();
            GAME.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            GAME.player.setYRot(yaw);
            GAME.player.setXRot(pitch);
        }
    }

    /**
     * Far from the local player, one flash at (100.5, 64, 0.5) seen by players 3 blocks away in
     * different ways, and one farther off: strength falls with distance, looking away keeps 28%,
     * glass lets 42% through, a wall stops it, a mask with a working filter halves it and shortens
     * the flash, an empty one does not; nothing goes out before the fuse's last tick.
     */
    @Test
    void strengthFallsWithDistanceAndIsCutByFacingCoverAndAWorkingMask() {
        TestWorld.clearRecords();
        // With the fuse at 5 ticks, the first four ticks send nothing and the fifth detonates.
        BallisticBlockConfig.FLASHBANG_FUSE_TICKS.set(5);
        try {
            // Stone under the grenade's spot, a stone wall at z = -1 between it and the walled
            // player at z = -2.5, and glass at z = 2 before the glassed player at z = 3.5.
            TestWorld.fill(placed, 100, 63, 0, 100, 63, 0, Blocks.STONE);
            TestWorld.fill(placed, 100, 64, -1, 100, 66, -1, Blocks.STONE);
            TestWorld.fill(placed, 100, 64, 2, 100, 66, 2, Blocks.GLASS);
            // d = 3 / √2 ≈ 2.121 puts the diagonal players 3 blocks away, since √(d² + d²) = 3.
            double d = 3.0D / Math.sqrt(2.0D);
            // In Minecraft yaw 90 looks toward -x, so a player at +3 x faces the grenade; the
            // other yaws follow lookAt's rule, e.g. (+d, +d) needs 135.
            ServerPlayer facing = join(103.5D, 0.5D, 90.0F);
            ServerPlayer far = join(100.5D - 8.0D / Math.sqrt(2.0D), 0.5D + 8.0D / Math.sqrt(2.0D), -135.0F);
            // The same yaw 90 at -3 x looks away from the grenade.
            ServerPlayer away = join(97.5D, 0.5D, 90.0F);
            ServerPlayer walled = join(100.5D, -2.5D, 0.0F);
            ServerPlayer glassed = join(100.5D, 3.5D, 180.0F);
            ServerPlayer masked = join(100.5D + d, 0.5D + d, 135.0F);
            ServerPlayer emptyMask = join(100.5D + d, 0.5D - d, 45.0F);
            // A filter with 1000 durability counts as working, while durability 0 leaves the mask
            // with an empty filter.
            masked.setItemSlot(EquipmentSlot.HEAD, mask(1000));
            emptyMask.setItemSlot(EquipmentSlot.HEAD, mask(0));

            // Spawned directly rather than thrown, so the fuse counts from this tick and the
            // grenade stays at its position.
            FlashbangGrenadeEntity grenade = new FlashbangGrenadeEntity(ModEntities.FLASHBANG_GRENADE.get(), GAME.level);
            grenade.setPos(100.5D, 64.0D, 0.5D);
            GAME.level.addFreshEntity(grenade);
            tick(4);
            assertTrue(flashesFor(facing).isEmpty());
            tick(1);
            float full = flashesFor(facing).get(0).effectStrength();
            assertTrue(full > 0.5F, "3 of 12 blocks away, looking at it: " + full);
            float farStrength = flashesFor(far).get(0).effectStrength();
            // The far player is about 8 blocks away and must get less than 70% of the near facing
            // strength.
            assertTrue(farStrength > 0.0F && farStrength < full * 0.7F, String.valueOf(farStrength));
            assertEquals(full * 0.28F, flashesFor(away).get(0).effectStrength(), 0.005F);
            assertEquals(full * 0.42F, flashesFor(glassed).get(0).effectStrength(), 0.005F);
            FlashbangDetonationFxPacket walledFlash = flashesFor(walled).get(0);
            assertEquals(0.0F, walledFlash.effectStrength());
            assertFalse(walledFlash.lineOfSight());
            FlashbangDetonationFxPacket maskedFlash = flashesFor(masked).get(0);
            assertEquals(full * 0.5F, maskedFlash.effectStrength(), 0.005F);
            // The working mask also shortens the flash to 0.4 times the configured duration,
            // rounded.
            assertEquals(Math.round(BallisticBlockConfig.FLASH_DURATION_TICKS.get() * 0.4F), maskedFlash.flashDurationTicks());
            assertEquals(full, flashesFor(emptyMask).get(0).effectStrength(), 0.005F);
        } finally {
            BallisticBlockConfig.FLASHBANG_FUSE_TICKS.set(BallisticBlockConfig.FLASHBANG_FUSE_TICKS.getDefault());
            cleanUp();
        }
    }

    /** A shorter flash landing while a longer one still counts down keeps the screen white. */
    @Test
    void aShortFlashDuringALongerOneKeepsTheWhiteOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
        // 3 blocks ahead of the player's eyes along +z.
        Vec3 at = GAME.player.getEyePosition().add(0.0D, 0.0D, 3.0D);
        try {
            // The packets go straight to the player with no grenade: first the longer flash, then
            // 10 ticks later the shorter one.
            PacketDistributor.sendToPlayer(GAME.player, new FlashbangDetonationFxPacket(at.x, at.y, at.z, 1.0F, 1.0F, 100, 0, 0.0F, false, true));
            tick(10);
            PacketDistributor.sendToPlayer(GAME.player, new FlashbangDetonationFxPacket(at.x, at.y, at.z, 1.0F, 1.0F, 20, 0, 0.0F, false, true));
            DrawRecorder.clear();
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(480, 270)));
            // Alpha above 200 of 255 shows the longer flash's near-full white-out still holds
            // after the short one arrives.
            assertTrue(DrawRecorder.FILLS.stream().anyMatch(f -> (f.color() & 0xFFFFFF) == 0xFFFFFF && (f.color() >>> 24) > 200));
        } finally {
            cleanUp();
        }
    }

    private static void waitOutCooldown() {
        // Ticks the whole game until the cooldown from an earlier throw ends.
        while (GAME.player.getCooldowns().isOnCooldown(ModItems.FLASHBANG_GRENADE.get())) {
            GAME.tick();
        }
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GAME.tick();
        }
    }

    private static List<FlashbangDetonationFxPacket> flashesFor(ServerPlayer player) {
        // Players are compared by identity, so each list holds only that player's flashes, in the
        // order they were sent.
        return PacketDistributor.SENT_TO_PLAYERS.stream()
                .filter(sent -> sent.player() == player && sent.payload() instanceof FlashbangDetonationFxPacket)
                .map(sent -> (FlashbangDetonationFxPacket) sent.payload())
                .toList();
    }

    private static void lookAt(ServerPlayer player, Vec3 target) {
        // Yaw is atan2(-dx, dz) in degrees, e.g. a target straight along +z gives 0; pitch is
        // negative when the target is above the eyes.
        Vec3 to = target.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance())));
    }

    private static ItemStack mask(int filterDurability) {
        ItemStack mask = new ItemStack(ModItems.GAS_MASK.get());
        // Fits a basic filter with the given durability into a fresh gas mask.
        GasMaskItem.installFilter(mask, (GasMaskFilterItem) ModItems.BASIC_FILTER.get(), filterDurability);
        return mask;
    }

    /** A player joined with the eyes at the flash's height (64 + half the grenade's 0.34), looking along a yaw. */
    private ServerPlayer join(double x, double z, float yaw) {
        // Names run Flashed0, Flashed1 and so on, so each player gets a distinct UUID derived from
        // its name.
        String name = "Flashed" + joined.size();
        ServerPlayer player = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // The feet are set so the eyes sit at 64.17.
        player.setPos(x, 64.17D - player.getEyeHeight(), z);
        player.setYRot(yaw);
        GAME.server.getPlayerList().placeNewPlayer(player);
        joined.add(player);
        return player;
    }

    private void cleanUp() {
        joined.forEach(player -> GAME.server.getPlayerList().remove(player));
        // Flag 3 both updates neighbours and sends the change to clients when the blocks are
        // turned back to air.
        placed.forEach(pos -> GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
    }
}
