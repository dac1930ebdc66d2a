/*
 * Checks the client effects of ImpactFxPacket, ArmorHitFxPacket and BloodHitFxPacket, and the
 * per-chunk caps, block ties and lifetimes of bullet holes and debris. Packets go to the server
 * player through send(), and render() posts the level stage from the player's eyes and returns the
 * eye position. Drawn vertices are camera-relative, so helpers add the eye back to get world
 * coordinates and match vertices by texture atlas or by colour. Placed blocks are set back to air,
 * changed config caps are saved and restored, and reset() on entry and in finally empties the
 * client caches.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.client.renderer.DrawRecorder.Vertex;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J19: the client effects of impact, armour-hit and blood-hit packets, and the decal and debris rules. */
class ClientImpactFxTest {
    /**
     * Per test instance; removePlaced sets exactly these positions back to air.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @Test
    void impactArmorAndBloodPacketsShowTheirEffects() {
        reset();
        // Three blocks in a row at x 2 with west faces towards the player, and a stone block at
        // (3, 64, -3) for the blood to fly on to.
        place(new BlockPos(2, 64, 0), Blocks.OAK_PLANKS);
        place(new BlockPos(2, 64, 1), Blocks.GLASS);
        place(new BlockPos(2, 64, -1), Blocks.IRON_BLOCK);
        place(new BlockPos(3, 64, -3), Blocks.STONE);
        try {
            // Each point lies on the west face, x 2.0, at its block's mid height and mid width.
            Vec3 wood = new Vec3(2.0, 64.5, 0.5);
            Vec3 glass = new Vec3(2.0, 64.5, 1.5);
            Vec3 metal = new Vec3(2.0, 64.5, -0.5);
            send(impact(wood, ImpactMaterial.WOOD, false, false));
            send(impact(glass, ImpactMaterial.GLASS, false, false));
            send(impact(metal, ImpactMaterial.METAL, false, false));
            for (Vec3 hit : List.of(wood, glass, metal)) {
                // Particles made or added within 0.3 blocks of each hit.
                assertTrue(particlesNear(hit, 0.3) > 0, "particles at " + hit);
            }
            Vec3 eye = render();
            // Three holes, four vertices per quad.
            assertEquals(3 * 4, decalVertices("impact_decal_atlas").size());
            assertFalse(colored(0.74F, 0.92F, 1.0F).isEmpty(), "glass shards");

            // The same wooden spot again, now as a final break.
            send(impact(wood, ImpactMaterial.WOOD, false, true));
            // Dust within 0.7 blocks of the eyes counts as on the screen.
            assertTrue(particlesNear(eye, 0.7) > 0, "screen dust");
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(new Camera(), 0.5, 0.0F, 0.0F, 0.0F));
            assertTrue(angles.getPitch() != 0.0F || angles.getRoll() != 0.0F, "camera shake");
            // Clears the first frame's draws so the next one is checked by itself.
            TestWorld.clearRecords();
            render();
            // The break took the wooden hit's hole with it; the glass and metal holes stay.
            assertEquals(2 * 4, decalVertices("impact_decal_atlas").size());
            assertFalse(colored(0.020F, 0.018F, 0.015F).isEmpty(), "burn mark");
            assertFalse(colored(0.55F, 0.40F, 0.24F).isEmpty(), "wooden debris");
            // Flashes last about a tenth of a second, so the frame right after the break shows it.
            assertFalse(colored(1.0F, 0.55F, 0.20F).isEmpty(), "breaching flash");

            Vec3 armor = new Vec3(0.5, 65.0, 2.5);
            // A hit travelling towards -z.
            send(new ArmorHitFxPacket(armor.x, armor.y, armor.z, 0.0, 0.0, -1.0, -1, false, false, false, false, false, false));
            assertTrue(created(armor).anyMatch(options -> options == ParticleTypes.CAMPFIRE_COSY_SMOKE), "armour smoke");
            assertTrue(created(armor).anyMatch(options -> options instanceof DustParticleOptions dust && dust.getColor().x() == 1.0F), "armour sparks");

            // Blood flies on towards the stone block; a splatter lands on its face at x = 3 (at
            // most 85% of hits splatter a wall, so a few hits may be needed).
            Vec3 blood = new Vec3(0.5, 64.9, -2.5);
            // The hit point is at z -2.5 and the packet's direction is +x, on towards the stone at
            // x 3.
            send(bloodHit(blood));
            assertTrue(GAME.client.level.particles.stream().anyMatch(p -> p.options() instanceof DustParticleOptions dust
                    && dust.getColor().x() == 0.62F && new Vec3(p.x(), p.y(), p.z()).distanceTo(blood) < 0.2), "blood mist");
            // Up to 20 more hits, stopping as soon as a splatter shows; wallSplatter renders a
            // frame each time it is called.
            for (int i = 0; i < 20 && wallSplatter(eye) == 0; i++) {
                send(bloodHit(blood));
            }
            assertTrue(wallSplatter(eye) > 0, "blood splatter on the wall");
        } finally {
            removePlaced();
            reset();
        }
    }

    @Test
    void decalsKeepTheNewestPerChunkAndGoWithTheirBlock() {
        reset();
        place(new BlockPos(2, 64, 0), Blocks.STONE);
        place(new BlockPos(-3, 64, 0), Blocks.STONE);
        // Saved so the finally block can put the shared config back.
        int cap = BallisticBlockConfig.MAX_IMPACT_DECALS_PER_CHUNK.get();
        try {
            BallisticBlockConfig.MAX_IMPACT_DECALS_PER_CHUNK.set(2);
            // Three holes on one block in one chunk with a cap of 2: the newest two, at 64.5 and
            // 64.8, stay and 64.2 goes.
            for (double y : new double[] {64.2, 64.5, 64.8}) {
                send(impact(new Vec3(2.0, y, 0.5), ImpactMaterial.STONE, false, false));
            }
            // The face at x = -2 lies in the chunk west of the other three.
            send(new ImpactFxPacket(-2.0, 64.5, 0.5, 1, 0, 0, ImpactMaterial.STONE.id(), false, false, false, false, false, false, false));
            Vec3 eye = render();
            // Sorted as strings, where the minus sign comes before any digit, so the west chunk's
            // hole is first.
            assertEquals(List.of("-2.0 64.5", "2.0 64.5", "2.0 64.8"), decalCenters(eye));

            // Removing the block must remove both of its holes while the one at x -2 stays.
            GAME.level.setBlock(new BlockPos(2, 64, 0), Blocks.AIR.defaultBlockState(), 3);
            TestWorld.clearRecords();
            assertEquals(List.of("-2.0 64.5"), decalCenters(render()));
        } finally {
            BallisticBlockConfig.MAX_IMPACT_DECALS_PER_CHUNK.set(cap);
            removePlaced();
            reset();
        }
    }

    @Test
    void debrisLandsInFrontOfTheBrokenFaceKeepsItsChunkCapAndExpires() throws InterruptedException {
        reset();
        place(new BlockPos(2, 64, 0), Blocks.OAK_PLANKS);
        int cap = BallisticBlockConfig.MAX_DEBRIS_PER_CHUNK.get();
        int lifetime = BallisticBlockConfig.DEBRIS_LIFETIME_SECONDS.get();
        // A high-calibre final break on wood, sent twice below.
        ImpactFxPacket breach = impact(new Vec3(2.0, 64.5, 0.5), ImpactMaterial.WOOD, true, true);
        try {
            // The block still stands when the packet comes; every piece flies out of its front
            // face and, after its short flight, lies on the floor below (top at y = 64).
            send(breach);
            // Six hundred milliseconds of wall-clock time for the pieces to land.
            Thread.sleep(600L);
            Vec3 eye = render();
            List<Vertex> landed = colored(0.55F, 0.40F, 0.24F);
            assertFalse(landed.isEmpty());
            for (Vertex vertex : landed) {
                // Vertex y plus eye y is world height; 64.012 within 0.002 puts every piece just
                // above the floor's top.
                assertEquals(64.012, vertex.y + eye.y, 0.002);
            }

            BallisticBlockConfig.MAX_DEBRIS_PER_CHUNK.set(5);
            send(breach);
            TestWorld.clearRecords();
            render();
            // With the cap at 5, five pieces of four vertices each remain in the chunk.
            assertEquals(5 * 4, colored(0.55F, 0.40F, 0.24F).size());

            // The second breach's pieces now live one second: 500 ms is half of it, and 500 + 600
            // = 1100 ms is past it.
            BallisticBlockConfig.DEBRIS_LIFETIME_SECONDS.set(1);
            Thread.sleep(500L);
            TestWorld.clearRecords();
            render();
            assertFalse(colored(0.55F, 0.40F, 0.24F).isEmpty(), "half its lifetime in");
            Thread.sleep(600L);
            TestWorld.clearRecords();
            render();
            assertTrue(colored(0.55F, 0.40F, 0.24F).isEmpty(), "past its lifetime");
        } finally {
            BallisticBlockConfig.MAX_DEBRIS_PER_CHUNK.set(cap);
            BallisticBlockConfig.DEBRIS_LIFETIME_SECONDS.set(lifetime);
            removePlaced();
            reset();
        }
    }

    // Helpers

    /** Empties the client caches the way a logout does and forgets what was recorded. */
    /** An effect on an entity shows; one behind the entity stays hidden. */
    @Test
    void anEntityHidesWhatIsBehindItButNotWhatLiesOnIt() {
        // AI is off so the villager stays at z 4.5, four blocks in front of the player along +z.
        Villager villager = EntityType.VILLAGER.create(GAME.level);
        villager.setNoAi(true);
        villager.setPos(0.5D, 64.0D, 4.5D);
        GAME.level.addFreshEntity(villager);
        try {
            Vec3 eye = GAME.client.player.getEyePosition();
            assertTrue(ClientEffectRenderSafety.canRenderAt(eye, villager.getBoundingBox().getCenter()), "on the villager");
            // Seen from the eyes, z 7.5 lies past the villager on the same line.
            assertFalse(ClientEffectRenderSafety.canRenderAt(eye, new Vec3(0.5D, 65.0D, 7.5D)), "behind it");
        } finally {
            villager.discard();
        }
    }

    /**
     * Posts the logout event so every client effect cache empties, then clears TestWorld's
     * records.
     */
    private static void reset() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(GAME.client.player));
        TestWorld.clearRecords();
    }

    private void place(BlockPos pos, Block block) {
        GAME.level.setBlock(pos, block.defaultBlockState(), 3);
        placed.add(pos);
    }

    private void removePlaced() {
        placed.forEach(pos -> GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        placed.clear();
    }

    private static void send(CustomPacketPayload payload) {
        // Sent to the server player; the tests then read the effect on the client.
        PacketDistributor.sendToPlayer(GAME.player, payload);
    }

    /** A hit on a west face (facing the player at the origin). */
    private static ImpactFxPacket impact(Vec3 at, ImpactMaterial material, boolean highCaliber, boolean finalBreak) {
        // The normal (-1, 0, 0) makes this a west face; the other flags stay false.
        return new ImpactFxPacket(at.x, at.y, at.z, -1, 0, 0, material.id(), false, false, false, highCaliber, false, false, finalBreak);
    }

    /** A high-calibre shotgun wound shot towards +x. */
    private static BloodHitFxPacket bloodHit(Vec3 at) {
        // Direction (1, 0, 0) sends the blood on towards +x.
        return new BloodHitFxPacket(at.x, at.y, at.z, 1.0, 0.0, 0.0, -1, true, true, false, false, false, 1.0F, 6.0F);
    }

    /** Draws the world stage the mod draws at, seen from the player's eyes; returns the eye position. */
    private static Vec3 render() {
        Camera camera = new Camera();
        camera.setPosition(GAME.client.player.getEyePosition());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera));
        // Returned so callers can turn camera-relative vertex positions into world ones.
        return camera.getPosition();
    }

    private static List<Vertex> decalVertices(String atlas) {
        // Decals are matched by the POSITION_TEX_COLOR format and by a texture path containing the
        // atlas name.
        return DrawRecorder.DRAWS.stream()
                .filter(draw -> draw.format() == DefaultVertexFormat.POSITION_TEX_COLOR && draw.texture().getPath().contains(atlas))
                .flatMap(draw -> draw.vertices().stream()).toList();
    }

    /** Each bullet hole's centre as "x y" in world coordinates, sorted. */
    private static List<String> decalCenters(Vec3 eye) {
        List<Vertex> vertices = decalVertices("impact_decal_atlas");
        List<String> centers = new ArrayList<>();
        // Vertices come four per quad; the mean of a quad's four corners is the hole's centre, so
        // a mean x of 1.5 with the eye at x 0.5 gives 2.0.
        for (int i = 0; i < vertices.size(); i += 4) {
            double x = 0.0;
            double y = 0.0;
            for (Vertex vertex : vertices.subList(i, i + 4)) {
                x += vertex.x / 4.0;
                y += vertex.y / 4.0;
            }
            // Rounding to one decimal keeps small offsets from the face out of the strings.
            centers.add(Math.round((x + eye.x) * 10.0) / 10.0 + " " + Math.round((y + eye.y) * 10.0) / 10.0);
        }
        return centers.stream().sorted().toList();
    }

    /** Blood vertices lying on the stone block's west face. */
    private static long wallSplatter(Vec3 eye) {
        TestWorld.clearRecords();
        render();
        // The face at x 3 with 0.0035 subtracted gives 2.9965; a blood vertex must lie within
        // 0.001 of that, just in front of the stone.
        return decalVertices("blood_decal_atlas").stream().filter(vertex -> Math.abs(vertex.x + eye.x - 2.9965) < 0.001).count();
    }

    /** Vertices drawn in the given colour, or in it darkened by up to a quarter. */
    private static List<Vertex> colored(float red, float green, float blue) {
        return DrawRecorder.DRAWS.stream().flatMap(draw -> draw.vertices().stream()).filter(vertex -> {
            // The red ratio gives the shade; green and blue must scale by the same shade, so wood
            // 0.55, 0.40, 0.24 at 0.8 matches 0.44, 0.32, 0.192.
            float shade = vertex.red / red;
            // The upper bound of 1.001 leaves room for float rounding at full colour.
            return shade >= 0.75F && shade <= 1.001F
                    && Math.abs(vertex.green - green * shade) < 1.0E-4F && Math.abs(vertex.blue - blue * shade) < 1.0E-4F;
        }).toList();
    }

    private static long particlesNear(Vec3 point, double radius) {
        // Sums particles made through the particle engine and those added to the client level,
        // since an effect may use either.
        return GAME.client.particleEngine.created.stream().filter(c -> new Vec3(c.particle().x, c.particle().y, c.particle().z).distanceTo(point) < radius).count()
                + GAME.client.level.particles.stream().filter(p -> new Vec3(p.x(), p.y(), p.z()).distanceTo(point) < radius).count();
    }

    private static Stream<Object> created(Vec3 near) {
        // Only particles made within 0.3 blocks of the point are kept, as their options.
        return GAME.client.particleEngine.created.stream()
                .filter(c -> new Vec3(c.particle().x, c.particle().y, c.particle().z).distanceTo(near) < 0.3)
                .map(c -> c.options());
    }
}
