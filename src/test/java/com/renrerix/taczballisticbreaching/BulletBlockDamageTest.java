/*
 * Tests the mod's reaction to TacZ block hits by posting AmmoHitBlockEvent straight onto the
 * NeoForge bus in the shared TestWorld level. Afterwards each test checks the block state, crack
 * stages from the level's breakProgress, the ImpactFxPacket payloads recorded in
 * PacketDistributor.SENT_TO_PLAYERS, and the bullet's damage and motion. Blocks and villagers are
 * created through helpers that record them, and cleanUp clears them after every test together with
 * their stored block damage. Tests that inspect sent packets start with TestWorld.clearRecords.
 * Config values are changed through set, which restores them afterwards.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J4 bullet block damage, J5 material penetration, and the HP, damage and penetration rules under them. */
class BulletBlockDamageTest {
    /**
     * Motion of 3 blocks per tick along +x. Tests compare a bullet's motion with it to see whether
     * a hit changed it.
     */
    private static final Vec3 EAST = new Vec3(3.0D, 0.0D, 0.0D);

    /**
     * Records what each test creates so cleanUp can undo it.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (BlockPos pos : placed) {
            // Flag 3 sends a block update and syncs to clients. Clearing the damage store keeps
            // stored HP from carrying over to a later test that uses the same position.
            GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            BallisticDamageStore.clear(GAME.level, pos);
        }
        spawned.forEach(Entity::discard);
    }

    /** J4: hits on the upper half wear down the lower half's HP with cracks; the last one breaks both halves. */
    @Test
    void bulletsCrackAndBreakADoor() {
        TestWorld.clearRecords();
        // The hit point at y 65.5 lies in the upper half, yet the crack appears on the lower half.
        // Each 10-damage shot raises the stage, 4 and then 8, as more of the door's HP is used up.
        BlockPos lower = door(new BlockPos(6, 64, -6));
        BlockPos upper = lower.above();
        Vec3 at = new Vec3(6.0D, 65.5D, -5.5D);

        hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), upper, at, Direction.WEST);
        assertEquals(4, crackStage(lower));
        hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), upper, at, Direction.WEST);
        assertEquals(8, crackStage(lower));
        // Neither hit so far breaks the door, so no final-break effect has been sent yet.
        assertTrue(impacts().stream().noneMatch(ImpactFxPacket::finalBreak));

        hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), upper, at, Direction.WEST);
        assertTrue(GAME.level.getBlockState(lower).isAir());
        assertTrue(GAME.level.getBlockState(upper).isAir());
        // A crackStage of -1 means no break progress is left at that position.
        assertEquals(-1, crackStage(lower));
        // The break effect goes to GAME.player, marked as final and tagged with the wood material.
        assertTrue(PacketDistributor.SENT_TO_PLAYERS.stream().anyMatch(sent -> sent.player() == GAME.player
                && sent.payload() instanceof ImpactFxPacket impact && impact.finalBreak() && impact.materialId() == ImpactMaterial.WOOD.id()));
    }

    /** J5: a bullet passes a one-block plank wall, loses damage and speed, hurts the villager behind; dirt stops it. */
    @Test
    void bulletPassesAPlankWallAndHurtsWhatIsBehind() {
        TestWorld.clearRecords();
        BlockPos wall = place(new BlockPos(6, 64, -10), Blocks.OAK_PLANKS.defaultBlockState());
        // The villager stands at x 8.5, behind the plank block that spans x 6 to 7.
        Villager villager = villager(8.5D, -9.5D);
        EntityKineticBullet bullet = bullet("breach_rifle", "rifle_round", 10.0F, EAST);

        // A cancelled event means the mod handled the hit and let the bullet pass: damage drops
        // below 10 and x motion slows but stays positive.
        assertTrue(hit(bullet, wall, new Vec3(6.0D, 64.9D, -9.5D), Direction.WEST));
        assertTrue(bullet.getDamage(Vec3.ZERO) < 10.0F);
        assertTrue(bullet.getDeltaMovement().x < 3.0D && bullet.getDeltaMovement().x > 0.0D);
        // A villager starts at 20 health and loses exactly the bullet's reduced damage.
        assertEquals(20.0F - bullet.getDamage(Vec3.ZERO), villager.getHealth(), 1.0E-4F);
        // The exit effect sits past x 7, the far face of the wall.
        assertTrue(impacts().stream().anyMatch(impact -> impact.penetrationExit() && impact.x() > 7.0D));

        // Dirt is outside the damage rules, so the hit is not cancelled, the motion stays EAST and
        // the villager is unhurt. Resetting invulnerableTime keeps a leftover cooldown from hiding
        // any damage.
        GAME.level.setBlock(wall, Blocks.DIRT.defaultBlockState(), 3);
        villager.setHealth(20.0F);
        villager.invulnerableTime = 0;
        EntityKineticBullet stopped = bullet("breach_rifle", "rifle_round", 10.0F, EAST);
        assertFalse(hit(stopped, wall, new Vec3(6.0D, 64.9D, -9.5D), Direction.WEST));
        assertEquals(EAST, stopped.getDeltaMovement());
        assertEquals(20.0F, villager.getHealth());
    }

    /** Glass cancels the hit, a hit is capped below its HP (higher for big calibers), pass-through scales the bullet. */
    @Test
    void glassIsCappedPerHitAndPassesTheBullet() {
        TestWorld.clearRecords();
        BlockPos glass = place(new BlockPos(6, 64, -14), Blocks.GLASS.defaultBlockState());
        Villager villager = villager(8.5D, -13.5D);
        Vec3 at = new Vec3(6.0D, 64.9D, -13.5D);
        // A 100-damage bullet lets the per-hit cap show: one hit leaves the glass standing at
        // crack stage 5.
        EntityKineticBullet bullet = bullet("breach_rifle", "rifle_round", 100.0F, EAST);

        // 48 HP at least; a normal round does at most 58% of it.
        assertTrue(hit(bullet, glass, at, Direction.WEST));
        assertTrue(GAME.level.getBlockState(glass).is(Blocks.GLASS));
        assertEquals(5, crackStage(glass));
        // The bullet passes on with 65 of its 100 damage and reaches the villager behind.
        assertEquals(65.0F, bullet.getDamage(Vec3.ZERO), 1.0E-3F);
        assertTrue(villager.getHealth() < 20.0F);

        // A second capped hit pushes the total past the glass's HP, breaks it and sends a
        // final-break effect with the glass material.
        assertTrue(hit(bullet("breach_rifle", "rifle_round", 100.0F, EAST), glass, at, Direction.WEST));
        assertTrue(GAME.level.getBlockState(glass).isAir());
        assertTrue(impacts().stream().anyMatch(impact -> impact.finalBreak() && impact.materialId() == ImpactMaterial.GLASS.id()));

        // With pass-through off the hit is still cancelled, but the bullet keeps its full 50
        // damage.
        BlockPos tinted = place(new BlockPos(6, 64, -15), Blocks.TINTED_GLASS.defaultBlockState());
        set(BallisticBlockConfig.GLASS_PASSTHROUGH_ENABLED, false, () -> {
            // Tinted glass has 72 HP at least (24 configured); a high-caliber round does 62% of its damage there.
            EntityKineticBullet heavy = bullet("breach_rifle", "50cal_round", 50.0F, EAST);
            assertTrue(hit(heavy, tinted, new Vec3(6.0D, 64.9D, -14.5D), Direction.WEST));
            assertEquals(4, crackStage(tinted));
            assertEquals(50.0F, heavy.getDamage(Vec3.ZERO));
        });
    }

    /** Blocks outside the rules keep no HP but show their impact, to players within 64 blocks only. */
    @Test
    void blockOutsideTheRulesOnlyShowsItsImpact() {
        TestWorld.clearRecords();
        BlockPos dirt = place(new BlockPos(6, 64, -16), Blocks.DIRT.defaultBlockState());
        // Three 500-damage hits on dirt are never cancelled. They leave the block and its crack
        // untouched but still send one dirt impact effect each.
        for (int i = 0; i < 3; i++) {
            assertFalse(hit(bullet("breach_rifle", "rifle_round", 500.0F, EAST), dirt, new Vec3(6.0D, 64.5D, -15.5D), Direction.WEST));
        }
        assertTrue(GAME.level.getBlockState(dirt).is(Blocks.DIRT));
        assertEquals(-1, crackStage(dirt));
        assertEquals(3, impacts().size());
        assertEquals(ImpactMaterial.DIRT.id(), impacts().get(0).materialId());

        // This block lies far enough from the player that its hit sends no packet, so the count
        // stays at 3.
        BlockPos far = place(new BlockPos(80, 64, 0), Blocks.DIRT.defaultBlockState());
        hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), far, new Vec3(80.0D, 64.5D, 0.5D), Direction.WEST);
        assertEquals(3, impacts().size());
    }

    /** Stored damage is forgotten after damage_timeout_ticks of level ticks, and its crack goes with it. */
    @Test
    void storedDamageExpiresOnLevelTicks() {
        TestWorld.clearRecords();
        BlockPos lower = door(new BlockPos(10, 64, -6));
        Vec3 at = new Vec3(10.0D, 64.5D, -5.5D);
        set(BallisticBlockConfig.DAMAGE_TIMEOUT_TICKS, 20, () -> {
            // With a 20-tick timeout the crack survives 20 level ticks and is gone on the 21st.
            // The next hit then starts from zero HP used, so its stage is 4 again rather than 8.
            hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), lower, at, Direction.WEST);
            for (int i = 0; i < 20; i++) {
                GAME.level.tick();
            }
            assertEquals(4, crackStage(lower));
            GAME.level.tick();
            assertEquals(-1, crackStage(lower));
            hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), lower, at, Direction.WEST);
            assertEquals(4, crackStage(lower));
        });
    }

    /** HP overrides by id and #tag (first valid entry wins, floor 1), per-type HP, whitelist and blacklist. */
    @Test
    void hpAndEligibilityRules() {
        BlockState oakDoor = Blocks.OAK_DOOR.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();
        assertEquals(24.0D, BallisticBlockRules.getMaxHp(oakDoor));
        // Defaults are 24 HP for an oak door and 140 for an iron door. In the first override list
        // below, the entry with no value and the one valued x are skipped. The tag entry giving 50
        // comes before the id entry giving 5, so 50 wins. An override of 0 is raised to the floor
        // of 1.
        assertEquals(140.0D, BallisticBlockRules.getMaxHp(Blocks.IRON_DOOR.defaultBlockState()));
        set(BallisticBlockConfig.BLOCK_HP_OVERRIDES, List.of("minecraft:oak_door", "#minecraft:wooden_doors=x", "#minecraft:wooden_doors=50", "minecraft:oak_door=5"),
                () -> assertEquals(50.0D, BallisticBlockRules.getMaxHp(oakDoor)));
        set(BallisticBlockConfig.BLOCK_HP_OVERRIDES, List.of("minecraft:oak_door=0"), () -> assertEquals(1.0D, BallisticBlockRules.getMaxHp(oakDoor)));
        set(BallisticBlockConfig.BLOCK_HP_OVERRIDES, List.of(), () -> set(BallisticBlockConfig.WOODEN_DOOR_HP, 31.0D, () -> {
            // With no overrides the per-type HP settings apply: oak follows WOODEN_DOOR_HP, and
            // each other kind reads its own setting.
            assertEquals(31.0D, BallisticBlockRules.getMaxHp(oakDoor));
            assertEquals(BallisticBlockConfig.IRON_TRAPDOOR_HP.get(), BallisticBlockRules.getMaxHp(Blocks.IRON_TRAPDOOR.defaultBlockState()));
            assertEquals(BallisticBlockConfig.GLASS_PANE_HP.get(), BallisticBlockRules.getMaxHp(Blocks.WHITE_STAINED_GLASS_PANE.defaultBlockState()));
            assertEquals(BallisticBlockConfig.GLASS_BLOCK_HP.get(), BallisticBlockRules.getMaxHp(Blocks.WHITE_STAINED_GLASS.defaultBlockState()));
            assertEquals(BallisticBlockConfig.TINTED_GLASS_HP.get(), BallisticBlockRules.getMaxHp(Blocks.TINTED_GLASS.defaultBlockState()));
            assertEquals(BallisticBlockConfig.OTHER_SUPPORTED_BLOCK_HP.get(), BallisticBlockRules.getMaxHp(stone));
        }));

        assertTrue(BallisticBlockRules.isDamageable(oakDoor));
        assertTrue(BallisticBlockRules.isDamageable(Blocks.GLASS_PANE.defaultBlockState()));
        // By default doors and glass panes can be damaged and stone cannot.
        assertFalse(BallisticBlockRules.isDamageable(stone));
        set(BallisticBlockConfig.BLOCK_WHITELIST, List.of("minecraft:stone"), () -> {
            // Whitelisting stone makes it damageable even while USE_WHITELIST is off.
            assertTrue(BallisticBlockRules.isDamageable(stone));
            set(BallisticBlockConfig.USE_WHITELIST, true, () -> {
                // With USE_WHITELIST on, only listed blocks qualify, so the oak door no longer
                // does.
                assertTrue(BallisticBlockRules.isDamageable(stone));
                assertFalse(BallisticBlockRules.isDamageable(oakDoor));
            });
            set(BallisticBlockConfig.BLOCK_BLACKLIST, List.of("#minecraft:doors", "minecraft:stone"), () -> {
                // The blacklist beats the whitelist and accepts tags such as #minecraft:doors,
                // while unlisted glass stays damageable.
                assertFalse(BallisticBlockRules.isDamageable(stone));
                assertFalse(BallisticBlockRules.isDamageable(oakDoor));
                assertTrue(BallisticBlockRules.isDamageable(Blocks.GLASS.defaultBlockState()));
            });
        });
    }

    /** Block damage: global, per gun id, per ammo id multipliers, and the shotgun bonus only close to the shooter. */
    @Test
    void damageMultipliers() {
        // The shotgun bonus applies at near, 5 blocks from the player, and not at far, 12 blocks
        // away.
        Vec3 near = GAME.player.position().add(5.0D, 0.0D, 0.0D);
        Vec3 far = GAME.player.position().add(12.0D, 0.0D, 0.0D);
        // With default settings the block damage equals the bullet's 10.
        assertEquals(10.0D, BulletDamageCalculator.calculate(bullet("mult_rifle", "mult_round", 10.0F, EAST), near), 1.0E-6D);
        set(BallisticBlockConfig.DAMAGE_MULTIPLIER, 2.0D, () -> set(BallisticBlockConfig.GUN_DAMAGE_MULTIPLIERS, List.of("#tacz:mult_rifle=9", "tacz:mult_rifle", "tacz:mult_rifle=1.5"),
                () -> set(BallisticBlockConfig.AMMO_DAMAGE_MULTIPLIERS, List.of("tacz:mult_round=0.5"),
                        () -> assertEquals(15.0D, BulletDamageCalculator.calculate(bullet("mult_rifle", "mult_round", 10.0F, EAST), near), 1.0E-6D))));

        // The close-range bonus shows up for three different bullets: the shotgun-type gun, the
        // mult_multishot gun, and a rifle firing mult_12g ammo.
        TestWorld.gun("mult_shotgun", "shotgun", "mult_shell", 6, 1, FeedType.MANUAL, 6);
        TestWorld.gun("mult_multishot", "rifle", "mult_shell", 6, 8, FeedType.MANUAL, 6);
        EntityKineticBullet shotgun = new EntityKineticBullet(GAME.level, GAME.player, TestWorld.id("mult_shotgun"), TestWorld.id("mult_shell"), 10.0F);
        EntityKineticBullet multishot = new EntityKineticBullet(GAME.level, GAME.player, TestWorld.id("mult_multishot"), TestWorld.id("mult_shell"), 10.0F);
        EntityKineticBullet shells = new EntityKineticBullet(GAME.level, GAME.player, TestWorld.id("mult_rifle"), TestWorld.id("mult_12g"), 10.0F);
        // A bullet with no owner has no shooter to measure distance from and keeps its base
        // damage.
        EntityKineticBullet ownerless = new EntityKineticBullet(GAME.level, null, TestWorld.id("mult_shotgun"), TestWorld.id("mult_shell"), 10.0F);
        double bonus = 10.0D * BallisticBlockConfig.SHOTGUN_CLOSE_RANGE_MULTIPLIER.get();
        assertEquals(bonus, BulletDamageCalculator.calculate(shotgun, near), 1.0E-6D);
        assertEquals(bonus, BulletDamageCalculator.calculate(multishot, near), 1.0E-6D);
        assertEquals(bonus, BulletDamageCalculator.calculate(shells, near), 1.0E-6D);
        assertEquals(10.0D, BulletDamageCalculator.calculate(shotgun, far), 1.0E-6D);
        assertEquals(10.0D, BulletDamageCalculator.calculate(ownerless, near), 1.0E-6D);
    }

    /** Penetration: six passes per bullet at most, damage loss compounding over glass and walls, too thick walls stop it. */
    @Test
    void penetrationLimits() {
        TestWorld.clearRecords();
        BlockPos wall = place(new BlockPos(12, 64, -10), Blocks.OAK_PLANKS.defaultBlockState());
        Vec3 at = new Vec3(12.0D, 64.5D, -9.5D);
        EntityKineticBullet bullet = bullet("breach_rifle", "rifle_round", 10.0F, EAST);
        assertTrue(hit(bullet, wall, at, Direction.WEST));
        // The damage ratio kept after one plank pass, used below to check compounding.
        float onePass = bullet.getDamage(Vec3.ZERO) / 10.0F;
        for (int pass = 2; pass <= 6; pass++) {
            assertTrue(hit(bullet, wall, at, Direction.WEST), "pass " + pass);
        }
        // The seventh hit is not cancelled because six passes is the limit, and the damage left is
        // 10 times onePass to the sixth power.
        assertFalse(hit(bullet, wall, at, Direction.WEST));
        assertEquals(10.0F * Math.pow(onePass, 6), bullet.getDamage(Vec3.ZERO), 1.0E-3F);

        BlockPos pane = place(new BlockPos(12, 64, -12), Blocks.GLASS_PANE.defaultBlockState());
        EntityKineticBullet throughGlass = bullet("breach_rifle", "rifle_round", 10.0F, EAST);
        // Passing a glass pane first, then the plank, scales damage by the glass multiplier and
        // then by onePass.
        hit(throughGlass, pane, new Vec3(12.0D, 64.5D, -11.5D), Direction.WEST);
        assertTrue(hit(throughGlass, wall, at, Direction.WEST));
        assertEquals(10.0F * BallisticBlockConfig.GLASS_PASSTHROUGH_DAMAGE_MULTIPLIER.get() * onePass, throughGlass.getDamage(Vec3.ZERO), 1.0E-3F);

        // A second plank behind makes the wall two blocks thick: the pistol round stops and the
        // rifle round still passes. Iron behind the plank stops the rifle round.
        place(wall.relative(Direction.EAST), Blocks.OAK_PLANKS.defaultBlockState());
        EntityKineticBullet pistol = bullet("breach_pistol", "9mm_round", 10.0F, EAST);
        assertFalse(hit(pistol, wall, at, Direction.WEST));
        assertTrue(hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), wall, at, Direction.WEST));
        GAME.level.setBlock(wall.relative(Direction.EAST), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        assertFalse(hit(bullet("breach_rifle", "rifle_round", 10.0F, EAST), wall, at, Direction.WEST), "iron behind the plank is as hard as iron");
    }

    /**
     * Records the position so cleanUp resets it to air.
     */
    private BlockPos place(BlockPos pos, BlockState state) {
        GAME.level.setBlock(pos, state, 3);
        placed.add(pos);
        return pos;
    }

    /**
     * Places both halves, the upper with HALF set to UPPER, and returns the lower position.
     */
    private BlockPos door(BlockPos lower) {
        place(lower, Blocks.OAK_DOOR.defaultBlockState());
        place(lower.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        return lower;
    }

    /**
     * No AI keeps the villager from wandering out of the bullet's line.
     */
    private Villager villager(double x, double z) {
        Villager villager = EntityType.VILLAGER.create(GAME.level);
        villager.setNoAi(true);
        villager.setPos(x, 64.0D, z);
        GAME.level.addFreshEntity(villager);
        spawned.add(villager);
        return villager;
    }

    /**
     * Registers the gun with TestWorld before each bullet, which is fired by GAME.player with the
     * given damage and motion.
     */
    private static EntityKineticBullet bullet(String gun, String ammo, float damage, Vec3 motion) {
        TestWorld.gun(gun, "rifle", ammo, 30, 1, FeedType.MAGAZINE, 30);
        EntityKineticBullet bullet = new EntityKineticBullet(GAME.level, GAME.player, TestWorld.id(gun), TestWorld.id(ammo), damage);
        bullet.setDeltaMovement(motion);
        return bullet;
    }

    /** Posts the gun mod's block hit for the bullet at {@code at}; true when a listener cancelled it. */
    private static boolean hit(EntityKineticBullet bullet, BlockPos pos, Vec3 at, Direction face) {
        bullet.setPos(at.x, at.y, at.z);
        BlockHitResult result = new BlockHitResult(at, face, pos, false);
        // post returns the event, so its cancelled flag can be read right away.
        return NeoForge.EVENT_BUS.post(new AmmoHitBlockEvent(GAME.level, result, GAME.level.getBlockState(pos), bullet)).isCanceled();
    }

    /**
     * Returns the stage of the first breakProgress entry at the position, or -1 when none exists.
     */
    private static int crackStage(BlockPos pos) {
        return GAME.level.breakProgress.values().stream().filter(progress -> progress.pos().equals(pos))
                .mapToInt(progress -> progress.stage()).findFirst().orElse(-1);
    }

    /**
     * All ImpactFxPacket payloads sent so far, in the order they were sent.
     */
    private static List<ImpactFxPacket> impacts() {
        return PacketDistributor.SENT_TO_PLAYERS.stream().map(PacketDistributor.Sent::payload)
                .filter(ImpactFxPacket.class::isInstance).map(ImpactFxPacket.class::cast).toList();
    }

    /**
     * The finally block puts the old value back even when the body fails, so an assertion error
     * does not leak config into later tests. Nested calls undo the inner change first.
     */
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, T temporary, Runnable body) {
        T old = value.get();
        value.set(temporary);
        try {
            body.run();
        } finally {
            value.set(old);
        }
    }
}
