/*
 * Tests the frag grenade from end to end in the shared test world GAME, covering its throw,
 * bounce, fuse and blast, how blast damage falls off, how it glances off walls like other thrown
 * objects, and the switch and cooldown of both grenade items. Each test changes config values,
 * world blocks and entities, then undoes them in its finally block with restoreDefaults and
 * cleanUp. The instance lists placed and villagers record what cleanUp must undo. Helpers tick the
 * game, spawn villagers without AI at y 64 and find grenades near the player.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J13: the frag grenade from the throw to the blast and the client's effects, then its rules. */
class FragGrenadeTest {
    /**
     * Every block position passed through TestWorld.fill, so cleanUp can set each back to air.
     * JUnit's default lifecycle gives each test a fresh instance, so the list starts empty.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    /**
     * Villagers made by villager(), for cleanUp to discard.
     */
    private final List<Villager> villagers = new ArrayList<>();

    @Test
    void thrownFragBouncesOffAWallAndItsBlastHurtsBreaksGlassAndReachesTheClient() throws InterruptedException {
        TestWorld.clearRecords();
        // A cooldown left by an earlier test would make useItem refuse the throw.
        waitOutCooldown(ModItems.FRAG_GRENADE.get());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
        // Three grenades, so the one throw must leave exactly 2 in the hand.
        ItemStack stack = new ItemStack(ModItems.FRAG_GRENADE.get(), 3);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        try {
            // A stone wall at z 4, running from x -3 to 3 and from y 64 to 66, for the throw along
            // +z to hit.
            TestWorld.fill(placed, -3, 64, 4, 3, 66, 4, Blocks.STONE);
            // CONSUME means the throw went ahead; PASS would mean it was refused.
            assertEquals(InteractionResult.CONSUME, GAME.player.gameMode.useItem(GAME.player, GAME.level, stack, InteractionHand.MAIN_HAND));
            FragGrenadeEntity grenade = (FragGrenadeEntity) thrown().get(0);
            // The launch speed must match the configured throw power to within 0.03.
            assertEquals(BallisticBlockConfig.FRAG_THROW_POWER.get(), grenade.getDeltaMovement().length(), 0.03D);
            assertTrue(GAME.level.sounds.stream().anyMatch(s -> s.sound() == ModSounds.FRAG_THROW.get()));
            assertTrue(GAME.player.getCooldowns().isOnCooldown(ModItems.FRAG_GRENADE.get()));
            assertEquals(2, GAME.player.getMainHandItem().getCount());

            // Thrown along +z at the wall: within three ticks it comes back off it.
            int fuse = BallisticBlockConfig.FRAG_FUSE_TIME_TICKS.get();
            tick(3);
            assertTrue(grenade.getDeltaMovement().z < 0.0D && grenade.getZ() < 4.0D, "bounced off the wall");
            // Ticks so that 3 + (fuse - 13) + 9 = fuse - 1 ticks have passed at the check below,
            // and the last tick(1) lands exactly on the fuse. For a fuse of 40 that is 3, 27, 9
            // and then 1. The fuse must be at least 13.
            tick(fuse - 13);
            // Position ten ticks before the blast. The packet check compares the blast's z with
            // this z to within 0.01, so the grenade must have all but stopped by now.
            Vec3 at = grenade.position();
            int gx = BlockPos.containing(at).getX();
            int gz = BlockPos.containing(at).getZ();
            // near is 1.5 blocks and far is 3.5 blocks from the grenade along x. hidden stands in
            // the cell centred at gz - 2.5, just past the stone row placed at gz - 2.
            Villager near = villager(at.x + 1.5D, at.z);
            Villager far = villager(at.x - 3.5D, at.z);
            Villager hidden = villager(at.x, gz - 2.5D);
            // The stone row at gz - 2 that stands between the grenade and hidden.
            TestWorld.fill(placed, gx - 3, 64, gz - 2, gx + 3, 66, gz - 2, Blocks.STONE);
            // A glass roof at y 66 over the grenade, from gz - 1 to gz + 3, for the blast to
            // break.
            TestWorld.fill(placed, gx - 3, 66, gz - 1, gx + 3, 66, gz + 3, Blocks.GLASS);

            // The client's particle and sound budgets are per wall-clock second: start a fresh one.
            Thread.sleep(1000L - System.currentTimeMillis() % 1000L);
            tick(9);
            assertFalse(grenade.isRemoved(), "one tick of fuse left");
            tick(1);
            // The grenade goes on the fuse's last tick and not one tick earlier.
            assertTrue(grenade.isRemoved());
            // Damage falls with distance: near loses more than far, and far, at 3.5 blocks, is
            // still hurt.
            assertTrue(near.getHealth() < far.getHealth() && far.getHealth() < far.getMaxHealth(), near.getHealth() + " / " + far.getHealth());
            // The stone row is full cover.
            assertEquals(hidden.getMaxHealth(), hidden.getHealth());
            // The blast, not some other breaker, must have destroyed at least one glass block.
            assertTrue(GAME.level.destroyedBlocks.stream().anyMatch(b -> b.state().is(Blocks.GLASS) && b.breaker() == grenade));

            // The server sent the effects packet to this player with radius 5, centred where the
            // grenade came to rest.
            assertTrue(PacketDistributor.SENT_TO_PLAYERS.stream().anyMatch(s -> s.player() == GAME.player
                    && s.payload() instanceof FragExplosionFxPacket fx && fx.radius() == 5.0F && Math.abs(fx.z() - at.z) < 0.01D));
            assertTrue(GAME.client.level.sounds.stream().anyMatch(s -> s.sound() == ModSounds.FRAG_EXPLOSION_CLOSE.get()));
            assertTrue(GAME.client.particleEngine.created.stream().filter(p -> p.options() == ParticleTypes.CAMPFIRE_COSY_SMOKE).count() > 20,
                    "the blast's smoke, more than the burn marks' 8 wisps");
            // A camera at the client player's eyes, posted with zero angles. Any pitch or roll
            // that comes back was added by a handler as shake.
            Camera camera = new Camera();
            camera.setPosition(GAME.client.player.getEyePosition());
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0.0D, 0.0F, 0.0F, 0.0F));
            assertTrue(angles.getPitch() != 0.0F || angles.getRoll() != 0.0F, "camera shake");
            // The blast's light flash fades by the wall clock within 110 ms: left out of this frame.
            BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING.set(false);
            // Living entities in the line of sight hide effects behind them: the villagers leave first.
            villagers.forEach(Villager::discard);
            // Clears earlier draws so the count covers only this frame.
            DrawRecorder.clear();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera));
            // Exactly three POSITION_COLOR draws; any extra effect drawn in this stage would break
            // the count.
            assertEquals(3, DrawRecorder.DRAWS.stream().filter(d -> d.format() == DefaultVertexFormat.POSITION_COLOR).count(),
                    "burn marks, smoke haze and the shockwave ring");
        } finally {
            // Runs even when an assertion fails: it restores the lighting switch, removes blocks
            // and villagers, empties the hand and heals the player, whom the blast may have hurt.
            restoreDefaults(BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING);
            cleanUp();
            GAME.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            GAME.player.setHealth(GAME.player.getMaxHealth());
        }
    }

    /**
     * Far from the players (no effects packet): blast damage alone (no fragments) falls off linearly
     * with distance, armour takes a share, glass is no cover, solid cover is, unless line of sight is
     * off; and it all happens on the fuse's last tick.
     */
    @Test
    void blastFallsOffWithDistanceArmourAndCoverAtTheFusesEnd() {
        TestWorld.clearRecords();
        // With no fragments, only blast damage remains, so the health values below follow from the
        // formula alone.
        BallisticBlockConfig.FRAG_COUNT.set(0);
        // A five-tick fuse: nothing happens after 4 ticks, and the blast comes on the 5th.
        BallisticBlockConfig.FRAG_FUSE_TIME_TICKS.set(5);
        try {
            // The floor block the grenade rests on at 300.5, 64, 0.5.
            TestWorld.fill(placed, 300, 63, 0, 300, 63, 0, Blocks.STONE);
            // A stone wall at z -2 and a glass wall at z 2, each seven blocks wide.
            TestWorld.fill(placed, 297, 64, -2, 303, 66, -2, Blocks.STONE);
            TestWorld.fill(placed, 297, 64, 2, 303, 66, 2, Blocks.GLASS);
            // open and armoured are both 2 blocks from the grenade; behindWall and behindGlass are
            // both 3 blocks away, behind the stone and the glass.
            Villager open = villager(302.5D, 0.5D);
            Villager armoured = villager(298.5D, 0.5D);
            armoured.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GAS_MASK.get()));
            Villager behindWall = villager(300.5D, -2.5D);
            Villager behindGlass = villager(300.5D, 3.5D);
            FragGrenadeEntity grenade = grenadeAt(300.5D, 0.5D);
            tick(4);
            assertEquals(open.getMaxHealth(), open.getHealth());
            tick(1);
            assertTrue(grenade.isRemoved());
            // Linear falloff over radius 5 at distance 2 gives 1 - 2/5 = 0.6, so health is 20 - 6
            // × 0.9 × 0.6 = 16.76.
            assertEquals(20.0F - 6.0F * 0.9F * (1.0F - 2.0F / 5.0F), open.getHealth(), 0.01F);
            assertTrue(armoured.getHealth() > open.getHealth());
            // At distance 3 the factor is 0.4, so health is 20 - 2.16 = 17.84. The glass took
            // nothing off.
            assertEquals(20.0F - 6.0F * 0.9F * (1.0F - 3.0F / 5.0F), behindGlass.getHealth(), 0.01F);
            assertEquals(behindWall.getMaxHealth(), behindWall.getHealth());

            // With line of sight off, a second grenade at the same spot reaches behindWall through
            // the stone.
            BallisticBlockConfig.ENABLE_FRAGMENT_LINE_OF_SIGHT.set(false);
            grenadeAt(300.5D, 0.5D);
            tick(5);
            assertTrue(behindWall.getHealth() < behindWall.getMaxHealth(), "no cover without line of sight");
        } finally {
            restoreDefaults(BallisticBlockConfig.ENABLE_FRAGMENT_LINE_OF_SIGHT, BallisticBlockConfig.FRAG_FUSE_TIME_TICKS, BallisticBlockConfig.FRAG_COUNT);
            cleanUp();
        }
    }

    /** Either grenade, a casing or a magazine flying slantwise at a wall comes back off it and keeps sliding along it. */
    @Test
    void grenadesCasingsAndMagazinesGlanceOffAWall() {
        // A stone wall at x 201, spanning z -3 to 3, half a block in front of the spawn point.
        TestWorld.fill(placed, 201, 64, -3, 201, 65, 3, Blocks.STONE);
        Vec3 at = new Vec3(200.5D, 64.0D, 0.5D);
        // Moving mostly toward the wall (+x) and partly along it (+z). A glancing hit flips x and
        // keeps z.
        Vec3 slantwise = new Vec3(0.5D, 0.0D, 0.3D);
        try {
            for (Entity thrown : List.of(new FragGrenadeEntity(ModEntities.FRAG_GRENADE.get(), GAME.level),
                    new FlashbangGrenadeEntity(ModEntities.FLASHBANG_GRENADE.get(), GAME.level),
                    new ShellCasingEntity(GAME.level, CasingType.RIFLE, TestWorld.id("556"), at, slantwise, 0.0F, 0.0F, 0.0F),
                    new DroppedMagazineEntity(GAME.level, TestWorld.id("m4"), TestWorld.id("556"), 0, 30, at, slantwise, 0.0F, 0.0F, 0.0F))) {
                // Position and motion are set for every entity, because the grenade constructors
                // take neither.
                thrown.setPos(at.x, at.y, at.z);
                thrown.setDeltaMovement(slantwise);
                GAME.level.addFreshEntity(thrown);
                tick(1);
                Vec3 motion = thrown.getDeltaMovement();
                // Discarded before the assertion, so a failure leaves no entity behind.
                thrown.discard();
                assertTrue(motion.x < 0.0D && motion.z > 0.0D, thrown + ": " + motion);
            }
        } finally {
            cleanUp();
        }
    }

    /** Each grenade item: switched off, use does nothing; on, its cooldown refuses another throw for the configured ticks. */
    @Test
    void useDoesNothingWhenSwitchedOffAndWaitsOutTheCooldown() {
        checkSwitchAndCooldown(ModItems.FRAG_GRENADE.get(), BallisticBlockConfig.ENABLE_FRAG_GRENADE, BallisticBlockConfig.FRAG_GRENADE_COOLDOWN_TICKS);
        checkSwitchAndCooldown(ModItems.FLASHBANG_GRENADE.get(), BallisticBlockConfig.ENABLE_FLASHBANG, BallisticBlockConfig.FLASHBANG_COOLDOWN_TICKS);
    }

    /**
     * Runs one item through its switch-off check and a four-tick cooldown, then restores both
     * config values.
     */
    private static void checkSwitchAndCooldown(Item item, ModConfigSpec.BooleanValue enabled, ModConfigSpec.IntValue cooldown) {
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 3));
        cooldown.set(4);
        try {
            waitOutCooldown(item);
            // The empty-sounds check below must see only this use.
            TestWorld.clearRecords();
            enabled.set(false);
            // Switched off, the use must have no effect: PASS, nothing thrown, all 3 still in
            // hand, no cooldown and no sound.
            assertEquals(InteractionResult.PASS, use());
            assertEquals(0, thrown().size());
            assertEquals(3, GAME.player.getMainHandItem().getCount());
            assertFalse(GAME.player.getCooldowns().isOnCooldown(item));
            assertTrue(GAME.level.sounds.isEmpty());

            enabled.set(true);
            use();
            assertEquals(1, thrown().size());
            // Removes the grenade so the next thrown() sees only new throws.
            thrown().forEach(Entity::discard);
            // Three of the four cooldown ticks pass, so the throw is still refused. The fourth
            // tick below ends the cooldown.
            tick(3);
            assertEquals(InteractionResult.PASS, use());
            assertEquals(0, thrown().size(), "refused while cooling");
            tick(1);
            use();
            assertEquals(1, thrown().size());
        } finally {
            thrown().forEach(Entity::discard);
            restoreDefaults(enabled, cooldown);
            GAME.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * Uses whatever stack is in the main hand at the time of the call.
     */
    private static InteractionResult use() {
        return GAME.player.gameMode.useItem(GAME.player, GAME.level, GAME.player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** Grenades of either kind near the player, as a throw leaves them. */
    private static List<Entity> thrown() {
        // Looks only within 4 blocks of the player's box, where a fresh throw still is.
        return GAME.level.getEntities(null, GAME.player.getBoundingBox().inflate(4.0D), e -> e instanceof FragGrenadeEntity || e instanceof FlashbangGrenadeEntity);
    }

    private static void waitOutCooldown(Item item) {
        while (GAME.player.getCooldowns().isOnCooldown(item)) {
            GAME.tick();
        }
    }

    private static void restoreDefaults(ModConfigSpec.ConfigValue<?>... values) {
        for (ModConfigSpec.ConfigValue<?> value : values) {
            restore(value);
        }
    }

    /**
     * A type parameter captures the wildcard of restoreDefaults, so set accepts getDefault's
     * value. That call would not compile on a ConfigValue<?>.
     */
    private static <T> void restore(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GAME.tick();
        }
    }

    /**
     * Spawns a motionless grenade at y 64; its fuse counts from this spawn.
     */
    private static FragGrenadeEntity grenadeAt(double x, double z) {
        FragGrenadeEntity grenade = new FragGrenadeEntity(ModEntities.FRAG_GRENADE.get(), GAME.level);
        grenade.setPos(x, 64.0D, z);
        GAME.level.addFreshEntity(grenade);
        return grenade;
    }

    private Villager villager(double x, double z) {
        Villager villager = EntityType.VILLAGER.create(GAME.level);
        villager.setPos(x, 64.0D, z);
        // Without AI the villager stays where the test placed it, so its distance from the blast
        // is fixed.
        villager.setNoAi(true);
        GAME.level.addFreshEntity(villager);
        villagers.add(villager);
        return villager;
    }

    private void cleanUp() {
        villagers.forEach(Villager::discard);
        // Flag 3 notifies neighbours and sends the change to clients.
        placed.forEach(pos -> GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
    }
}
