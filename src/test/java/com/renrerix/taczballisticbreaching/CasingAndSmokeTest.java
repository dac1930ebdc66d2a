/*
 * Drives the mod's shell-casing, muzzle-smoke and barrel-heat handling by posting TaCZ
 * GunFireEvents on the NeoForge bus and reading back what the shared TestWorld records. Those
 * records are casing entities in the server level, MuzzleSmokePacket payloads sent to the server
 * player, particles created on the client and draws kept by DrawRecorder. Before each test both
 * players stand at (0.5, 64, 0.5) facing +z and hold the same rifle, with casings, client heat and
 * records cleared. The config values a test sets live in static BallisticBlockConfig entries
 * shared by every test, so each test puts back their defaults in finally.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.BallisticBlockConfig.*;
import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static com.renrerix.taczballisticbreaching.TestWorld.GUN;
import static com.renrerix.taczballisticbreaching.TestWorld.id;
import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CasingAndSmokeTest {
    /**
     * Rebuilt for every test, since JUnit makes a new test instance per test method by default;
     * its index entry is a rifle with 556x45 ammo, which casingKindFromGunIndexThenGunId expects
     * to give a RIFLE casing.
     */
    private final ItemStack rifle = TestWorld.gun("casing_rifle", "rifle", "556x45", 30, 1, FeedType.MAGAZINE, 30);

    @BeforeEach
    void standStill() {
        // Leftover casings would otherwise count towards casings() sizes and the nearby cap.
        removeCasings();
        // Both sides are posed: casing positions are checked against the server player's spot,
        // while nearEyes and drawLevel read the client player's eyes.
        for (Player player : List.of(GAME.player, GAME.client.player)) {
            player.teleportTo(0.5D, 64.0D, 0.5D);
            player.setXRot(0.0F);
            player.setYRot(0.0F);
        }
        hold(rifle);
        // Heat left by an earlier test would otherwise show heat effects before any shot here.
        ClientWeaponHeatHandler.clear();
        // Forgets earlier sends, particles and draws so that counts such as smokeSent() start at
        // zero.
        TestWorld.clearRecords();
    }

    @AfterEach
    void cleanUp() {
        removeCasings();
        hold(ItemStack.EMPTY);
    }

    /** J8: a server-side shot ejects one casing to the right that lands and rests; lifetime, cap and the clear command. */
    @Test
    void shotEjectsCasingThatSettlesExpiresAndIsCleared() {
        try {
            // With persistence off, even the casing that has settled must go once its 60-tick
            // lifetime ends.
            PERSISTENT_SETTLED_CASINGS.set(false);
            CASING_LIFETIME.set(60);
            MAX_NEARBY_CASINGS.set(2);
            fire(rifle);
            assertEquals(1, casings().size());
            ShellCasingEntity casing = casings().get(0);
            // Facing +z, the shooter's right is -x; it starts above the eyes' drop, well above the floor.
            assertTrue(casing.getX() < 0.5D && casing.getY() > 65.0D, casing.toString());
            // Fifty ticks give the casing time to fall from above eye height and come to rest.
            ticks(50);
            assertEquals(64.0D, casing.getY(), 1.0E-6D, "rests on the stone floor");
            assertEquals(Vec3.ZERO, casing.getDeltaMovement());
            assertTrue(casing.getX() < 0.5D, casing.toString());

            fire(rifle);
            fire(rifle);
            // The first casing is still alive, so the second shot reaches the cap of 2 and the
            // third spawns nothing.
            assertEquals(2, casings().size(), "the third shot is past maxNearbyCasings");
            // 50 + 11 = 61 ticks since the first shot, one past its 60-tick lifetime; the second
            // casing is only 11 ticks old and stays.
            ticks(11);
            assertTrue(casing.isRemoved(), "gone after 60 ticks with persistence off");

            // At x 20.5 this casing is 20 blocks from the player, outside the 16-block radius, so
            // the command deletes only the second shot's casing.
            ShellCasingEntity far = addCasing(new Vec3(20.5D, 64.0D, 0.5D));
            assertEquals(List.of("Deleted 1 shell casings within 16 blocks."), GAME.runCommand("taczbreach casings clear 16"));
            assertEquals(List.of(far), casings());
        } finally {
            restore(PERSISTENT_SETTLED_CASINGS);
            restore(CASING_LIFETIME);
            restore(MAX_NEARBY_CASINGS);
        }
    }

    /** J9: the shot's MuzzleSmokePacket reaches the client: smoke at the muzzle, heat on the held gun, a muzzle light drawn. */
    @Test
    void shotSendsMuzzleSmokeThatSmokesHeatsAndLights() throws InterruptedException {
        try {
            MAX_HEAT_LEVEL.set(10);
            WEAPON_COOLING_SPEED.set(0.05D);
            // The smoke limiter counts per wall-clock second, shared with every earlier shot: start a new second.
            Thread.sleep(1005L - System.currentTimeMillis() % 1000L);
            drawLevel();
            for (int i = 0; i < 3; i++) {
                fire(rifle);
            }
            // The muzzle light lives 95 ms of wall-clock time; the draw above loaded the drawing code beforehand.
            DrawRecorder.clear();
            drawLevel();

            List<MuzzleSmokePacket> sent = smokeSent();
            // One packet per shot.
            assertEquals(3, sent.size());
            assertEquals(GAME.player.getId(), sent.get(0).shooterId());
            // The player stands at z 0.5 facing +z, so a z above 1 puts the muzzle more than half
            // a block in front.
            assertTrue(sent.get(0).z() > 1.0D, "muzzle ahead of the eyes");
            assertTrue(nearEyes(GAME.client.particleEngine.created).stream().anyMatch(c -> c.options() == ParticleTypes.CAMPFIRE_COSY_SMOKE));
            // The light is matched by colour: full red, green near 0.55 and any visible alpha.
            assertTrue(DrawRecorder.DRAWS.stream().anyMatch(d -> d.vertices().stream()
                    .anyMatch(v -> v.red == 1.0F && Math.abs(v.green - 0.55F) < 0.01F && v.alpha > 0.0F)), "muzzle light quads drawn");

            // Clears the shots' own particles so heatEffects sees only what the next 80 ticks
            // make.
            GAME.client.particleEngine.created.clear();
            ticks(80);
            assertFalse(heatEffects().isEmpty(), "a hot barrel smokes, shimmers or glows on client ticks");
        } finally {
            restore(MAX_HEAT_LEVEL);
            restore(WEAPON_COOLING_SPEED);
            ClientWeaponHeatHandler.clear();
        }
    }

    /** The casing kind and ammo come from the gun's index (type, pellets, ammo), else from words in the gun id. */
    @Test
    void casingKindFromGunIndexThenGunId() {
        // Shotgun type with 8 in the slot where single-shot guns have 1 gives a shotgun casing of
        // its own 12g ammo.
        assertCasing(TestWorld.gun("casing_boomstick", "shotgun", "12g", 6, 8, FeedType.MAGAZINE, 6), CasingType.SHOTGUN, "12g");
        // A rifle type with 8 in that slot still gets a shotgun casing, yet keeps its 556x45 ammo
        // id.
        assertCasing(TestWorld.gun("casing_buckrifle", "rifle", "556x45", 6, 8, FeedType.MAGAZINE, 6), CasingType.SHOTGUN, "556x45");
        assertCasing(TestWorld.gun("casing_sidearm", "pistol", "45acp", 12, 1, FeedType.MAGAZINE, 12), CasingType.PISTOL, "45acp");
        // A rifle type firing 9mm gets a pistol casing, so the ammo weighs in as well as the type.
        assertCasing(TestWorld.gun("casing_carbine9", "rifle", "9mm", 30, 1, FeedType.MAGAZINE, 30), CasingType.PISTOL, "9mm");
        assertCasing(rifle, CasingType.RIFLE, "556x45");
        // These three guns have no index entry; only their ids differ, and they give shotgun 12g,
        // pistol 9mm and the rifle 556x45 default.
        assertCasing(unindexedGun("casing_m870_unlisted"), CasingType.SHOTGUN, "12g");
        assertCasing(unindexedGun("casing_glock_unlisted"), CasingType.PISTOL, "9mm");
        assertCasing(unindexedGun("casing_unlisted"), CasingType.RIFLE, "556x45");
        // Even an item that is no gun at all yields the rifle 556x45 default when the fire event
        // names it.
        assertCasing(new ItemStack(Items.GOLD_NUGGET), CasingType.RIFLE, "556x45");
    }

    /** Persistence keeps a settled casing past its lifetime; one still moving at the end of its lifetime goes. */
    @Test
    void persistenceKeepsOnlySettledCasingsPastLifetime() {
        try {
            PERSISTENT_SETTLED_CASINGS.set(true);
            CASING_LIFETIME.set(60);
            fire(rifle);
            ShellCasingEntity landed = casings().get(0);
            // Placed 40 blocks out by addCasing rather than by a shot, with zero motion; the test
            // expects it not to count as settled when its lifetime runs out.
            ShellCasingEntity falling = addCasing(new Vec3(40.5D, 64.0D, 0.5D));
            // Twice the 60-tick lifetime.
            ticks(120);
            assertFalse(landed.isRemoved());
            assertTrue(falling.isRemoved());
        } finally {
            restore(PERSISTENT_SETTLED_CASINGS);
            restore(CASING_LIFETIME);
        }
    }

    /**
     * The cap counts casings within 24 blocks of the shooter; a cap of 0 or casings off spawn none, yet the shot
     * still sends its smoke; a client-side fire event does neither.
     */
    @Test
    void nearbyCapAndSwitchesLeaveSmokeAlone() {
        try {
            MAX_NEARBY_CASINGS.set(1);
            // Thirty blocks away, beyond the 24-block counting radius.
            ShellCasingEntity far = addCasing(new Vec3(30.5D, 64.0D, 0.5D));
            fire(rifle);
            assertEquals(2, casings().size(), "a casing 30 blocks away does not count");
            // Now one casing lies within 24 blocks, equal to the cap of 1, so this shot adds none.
            fire(rifle);
            assertEquals(2, casings().size());
            removeCasings();
            // Restarts the smoke count so the next two shots can be counted on their own.
            TestWorld.clearRecords();

            MAX_NEARBY_CASINGS.set(0);
            fire(rifle);
            MAX_NEARBY_CASINGS.set(80);
            ENABLE_SHELL_CASINGS.set(false);
            fire(rifle);
            assertEquals(0, casings().size());
            // One smoke packet for each of the two shots that spawned no casing.
            assertEquals(2, smokeSent().size());

            ENABLE_SHELL_CASINGS.set(true);
            // Posted as CLIENT side: the handler must neither spawn a casing nor send smoke.
            NeoForge.EVENT_BUS.post(new GunFireEvent(GAME.player, rifle, LogicalSide.CLIENT));
            assertEquals(0, casings().size());
            assertEquals(2, smokeSent().size());
        } finally {
            restore(MAX_NEARBY_CASINGS);
            restore(ENABLE_SHELL_CASINGS);
        }
    }

    /**
     * Heat builds up per shot (one rifle shot stays under the effects' threshold, three reach it), cools on client
     * ticks, and the local shooter's heat goes when the gun leaves the hands.
     */
    @Test
    void heatBuildsUpCoolsAndLeavesWithTheGun() {
        try {
            MAX_HEAT_LEVEL.set(10);
            WEAPON_COOLING_SPEED.set(0.05D);
            // Keeps muzzle smoke out of heatEffects, whose small campfire smoke would otherwise
            // match it.
            ENABLE_MUZZLE_SMOKE.set(false);
            fire(rifle);
            ticks(80);
            assertTrue(heatEffects().isEmpty(), "one shot: 3.6 of 10");

            fire(rifle);
            fire(rifle);
            // A cooling speed of 10 drains the three shots' heat within the six ticks that follow.
            WEAPON_COOLING_SPEED.set(10.0D);
            ticks(6);
            // Particles made while cooling could still match heatEffects, so they are dropped
            // first.
            GAME.client.particleEngine.created.clear();
            ticks(80);
            assertTrue(heatEffects().isEmpty(), "cooled down");

            WEAPON_COOLING_SPEED.set(0.05D);
            for (int i = 0; i < 3; i++) {
                fire(rifle);
            }
            // Only the client player's hand is emptied, which is where the local shooter's heat is
            // tracked.
            GAME.client.player.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
            GAME.client.particleEngine.created.clear();
            ticks(80);
            assertTrue(heatEffects().isEmpty(), "gun put away");
        } finally {
            restore(MAX_HEAT_LEVEL);
            restore(WEAPON_COOLING_SPEED);
            restore(ENABLE_MUZZLE_SMOKE);
            ClientWeaponHeatHandler.clear();
        }
    }

    /**
     * Holds the gun on both sides, fires once and expects exactly one casing, compared as "type
     * ammoId" with the ammo passed through id(); the casing is then discarded so the next call
     * starts empty.
     */
    private void assertCasing(ItemStack gun, CasingType type, String ammo) {
        hold(gun);
        fire(gun);
        assertEquals(List.of(type + " " + id(ammo)), casings().stream().map(c -> c.getCasingType() + " " + c.getAmmoId()).toList(), gun.toString());
        removeCasings();
    }

    /**
     * Only the gun id is set, so no index data exists and the casing kind must come from words in
     * the id.
     */
    private static ItemStack unindexedGun(String gunId) {
        ItemStack stack = new ItemStack(GUN);
        GUN.setGunId(stack, id(gunId));
        return stack;
    }

    /**
     * The client gets a copy so the two sides never hold one and the same stack object.
     */
    private static void hold(ItemStack gun) {
        GAME.player.setItemInHand(MAIN_HAND, gun);
        GAME.client.player.setItemInHand(MAIN_HAND, gun.copy());
    }

    /**
     * Server side only, the side that spawns casings and sends smoke.
     */
    private static void fire(ItemStack gun) {
        NeoForge.EVENT_BUS.post(new GunFireEvent(GAME.player, gun, LogicalSide.SERVER));
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GAME.tick();
        }
    }

    private static List<ShellCasingEntity> casings() {
        // The box spans 64 blocks each way across and the world's height, wide enough for the
        // farthest casing placed here at x 40.5; the predicate keeps every casing.
        return GAME.level.getEntitiesOfClass(ShellCasingEntity.class, new AABB(-64, -64, -64, 64, 320, 64), casing -> true);
    }

    private static ShellCasingEntity addCasing(Vec3 position) {
        // A rifle casing with zero velocity and zero for the last three arguments, added to the
        // server level like a shot's casing.
        ShellCasingEntity casing = new ShellCasingEntity(GAME.level, CasingType.RIFLE, id("556x45"), position, Vec3.ZERO, 0.0F, 0.0F, 0.0F);
        GAME.level.addFreshEntity(casing);
        return casing;
    }

    private static void removeCasings() {
        casings().forEach(ShellCasingEntity::discard);
    }

    private static List<MuzzleSmokePacket> smokeSent() {
        // Keeps only payloads sent to the server player that are MuzzleSmokePackets, in the order
        // they were sent.
        return PacketDistributor.SENT_TO_PLAYERS.stream().filter(s -> s.player() == GAME.player).map(s -> s.payload())
                .filter(MuzzleSmokePacket.class::isInstance).map(MuzzleSmokePacket.class::cast).toList();
    }

    /** Particles made within two blocks of the local player's eyes. */
    private static List<ParticleEngine.Created> nearEyes(List<ParticleEngine.Created> created) {
        Vec3 eyes = GAME.client.player.getEyePosition();
        // Squared distance under 4 means within 2 blocks, with no square root taken.
        return created.stream().filter(c -> eyes.distanceToSqr(new Vec3(c.particle().x, c.particle().y, c.particle().z)) < 4.0D).toList();
    }

    /** Barrel smoke (smaller than room smoke), heat shimmer and hot glow near the shooter's muzzle. */
    private static List<ParticleEngine.Created> heatEffects() {
        // The && binds before ||, so the scale limit of 0.5 applies only to campfire smoke; any
        // POOF and any dust particle counts at every size.
        return nearEyes(GAME.client.particleEngine.created).stream().filter(c -> c.options() == ParticleTypes.CAMPFIRE_COSY_SMOKE
                && c.particle().scale < 0.5F || c.options() == ParticleTypes.POOF || c.options() instanceof DustParticleOptions).toList();
    }

    private static void drawLevel() {
        // A fresh camera at the client player's eyes, posted at AFTER_TRANSLUCENT_BLOCKS.
        Camera camera = new Camera();
        camera.setPosition(GAME.client.player.getEyePosition());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera));
    }

    private static <T> void restore(ModConfigSpec.ConfigValue<T> value) {
        // Puts back the spec's default so static config never leaks into the next test.
        value.set(value.getDefault());
    }
}
