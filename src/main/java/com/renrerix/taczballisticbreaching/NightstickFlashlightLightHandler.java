/*
 * Places light blocks along a server player's line of sight while their nightstick flashlight is
 * on, and takes them away as the beam moves or the feature is switched off. setEnabled turns a
 * per-player state on or off, the post-tick handler recomputes the beam on every second tick, and
 * login, logout and level unload remove what was placed. Two static collections are shared by
 * every player: the states keyed by UUID, and the set of positions this handler has placed, which
 * gates every removal so that light blocks not placed here are left alone. A position still listed
 * by another player is not removed. Each player's placed positions are also written to persistent
 * data, so the next login can remove leftovers.
 */
package com.renrerix.taczballisticbreaching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class NightstickFlashlightLightHandler {
    /**
     * Entries are created by setEnabled and dropped on login or logout. A missing or disabled
     * entry means the tick handler does nothing for that player.
     */
    private static final Map<UUID, LightState> STATES = new HashMap<>();
    /**
     * Positions are stored without their level, so cleanupAllPlacedLights removes blocks from
     * whichever level it is given and then forgets every entry.
     */
    private static final Set<BlockPos> PLACED_LIGHTS = new HashSet<>();
    private static final int UPDATE_INTERVAL_TICKS = 2;
    /**
     * The player's placed lights, kept in persistent data so a login after a crash removes only
     * these and not light blocks placed by others.
     */
    private static final String LIGHTS_KEY = "tacz_tactical_breaching:flashlight_lights";

    private NightstickFlashlightLightHandler() {}

    /**
     * Both config flags must be on and the player must have a nightstick. Otherwise the state is
     * disabled and its lights are cleared at once, even if the caller asked for true.
     */
    static void setEnabled(ServerPlayer player, boolean enabled) {
        if (!BallisticBlockConfig.ENABLE_NIGHTSTICK_FLASHLIGHT.get() || !BallisticBlockConfig.ENABLE_NIGHTSTICK_DYNAMIC_LIGHTING.get()) {
            enabled = false;
        }

        LightState state = STATES.computeIfAbsent(player.getUUID(), ignored -> new LightState());
        state.enabled = enabled && NightstickAttachmentUtil.hasNightstick(player);

        if (!state.enabled) {
            clearPlayer(player, state);
        }
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        LightState state = STATES.get(player.getUUID());
        if (state == null || !state.enabled) {
            return;
        }

        // These checks run on every tick, not only on update ticks, so turning off a flag or
        // losing the nightstick clears the lights on the next tick.
        if (!BallisticBlockConfig.ENABLE_NIGHTSTICK_FLASHLIGHT.get()
                || !BallisticBlockConfig.ENABLE_NIGHTSTICK_DYNAMIC_LIGHTING.get()
                || !NightstickAttachmentUtil.hasNightstick(player)) {
            state.enabled = false;
            clearPlayer(player, state);
            return;
        }

        if (player.tickCount % UPDATE_INTERVAL_TICKS != 0) {
            return;
        }

        updateLights(player, state);
    }

    @SubscribeEvent
    public static void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // On login, lights recorded from earlier sessions and the player's own recorded lights
            // near them are removed before the state is reset.
            cleanupAllPlacedLights(player.serverLevel());
            // This must run before the key is removed on the next line, because it reads the
            // recorded positions from that key.
            cleanupNearbyStrayLights(player);
            player.getPersistentData().remove(LIGHTS_KEY);
            STATES.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LightState state = STATES.remove(player.getUUID());
            if (state != null) {
                clearPlayer(player, state);
            }
        }
    }

    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            cleanupAllPlacedLights(level);
            // Unloading any server level drops every player's state, in all dimensions, so each
            // player needs another setEnabled call before lights appear again.
            STATES.clear();
        }
    }

    private static void updateLights(ServerPlayer player, LightState state) {
        ServerLevel level = player.serverLevel();
        // After a change of dimension the old lights are released in the level they stand in.
        if (state.level != level) {
            clearPlayer(player, state);
            state.level = level;
        }
        List<BlockPos> next = computeLightPositions(player);
        Set<BlockPos> nextSet = new HashSet<>(next);

        for (BlockPos old : state.positions) {
            if (!nextSet.contains(old)) {
                removeIfUnused(level, player.getUUID(), old);
            }
        }

        state.positions.clear();
        state.positions.addAll(next);

        // The index follows the distance from the player and sets the brightness, so cells nearer
        // the player are brighter.
        for (int i = 0; i < next.size(); i++) {
            BlockPos pos = next.get(i);
            if (!level.hasChunkAt(pos)) {
                continue;
            }

            BlockState current = level.getBlockState(pos);
            // Only air or a light block this handler placed is replaced. Solid, occupied or
            // other light cells are skipped, but they stay in the player's list.
            if (!current.isAir() && !(current.is(Blocks.LIGHT) && PLACED_LIGHTS.contains(pos))) {
                continue;
            }

            // Brightness drops by 2 for each step and stops at 8: indexes 0 to 5 give 15, 13, 11,
            // 9, 8 and 8.
            int light = Math.max(8, 15 - i * 2);
            BlockState lightState = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light);
            // The block is rewritten only when its type or level differs, so a beam that has not
            // moved causes no block updates.
            if (!current.is(Blocks.LIGHT) || current.getValue(LightBlock.LEVEL) != light) {
                level.setBlock(pos, lightState, Block.UPDATE_ALL);
            }
            PLACED_LIGHTS.add(pos.immutable());
        }
        // Only the cells that are now marked as placed are recorded, so skipped solid or occupied
        // cells never reach the login cleanup.
        player.getPersistentData().putLongArray(LIGHTS_KEY, next.stream().filter(PLACED_LIGHTS::contains).mapToLong(BlockPos::asLong).toArray());
    }

    private static List<BlockPos> computeLightPositions(ServerPlayer player) {
        List<BlockPos> positions = new ArrayList<>();
        Vec3 forward = player.getLookAngle();
        // A look vector of near-zero length would not normalize properly, so +Z is used in its
        // place.
        forward = forward.lengthSqr() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : forward.normalize();

        // The beam starts 0.65 blocks ahead of the eyes and 0.12 blocks lower.
        Vec3 origin = player.getEyePosition().add(forward.scale(0.65)).add(0.0, -0.12, 0.0);
        double range = BallisticBlockConfig.FLASHLIGHT_RANGE.get();
        BlockHitResult hit = player.level().clip(new ClipContext(
            origin,
            origin.add(forward.scale(range)),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));

        // On a block hit the beam stops 0.35 short of the hit point, but never shorter than 1. A
        // hit at distance 10 gives length 9.65 and samples at 1.8, 4.8 and 7.8, which is three
        // cells. With no hit and a range of 16, the samples are 1.8 to 13.8, which is five cells.
        double length = hit.getType() == HitResult.Type.BLOCK
            ? Math.max(1.0, origin.distanceTo(hit.getLocation()) - 0.35)
            : range;

        double step = 3.0;
        for (double d = 1.8; d <= length; d += step) {
            BlockPos pos = BlockPos.containing(origin.add(forward.scale(d)));
            if (!positions.contains(pos)) {
                positions.add(pos);
            }
            // There are at most six cells, and that limit is reached only when the length is at
            // least 16.8.
            if (positions.size() >= 6) {
                break;
            }
        }

        return positions;
    }

    /**
     * Removal uses state.level, the level where the lights were placed, rather than the player's
     * current level.
     */
    private static void clearPlayer(ServerPlayer player, LightState state) {
        for (BlockPos pos : state.positions) {
            removeIfUnused(state.level, player.getUUID(), pos);
        }
        state.positions.clear();
        player.getPersistentData().remove(LIGHTS_KEY);
    }

    /**
     * The position leaves the placed set only when no other player lists it, so a shared cell
     * stays marked until its last user drops it.
     */
    private static void removeIfUnused(ServerLevel level, UUID owner, BlockPos pos) {
        if (isUsedByOther(owner, pos)) {
            return;
        }

        // Only a light this handler placed is removed; one that stood there before stays.
        if (PLACED_LIGHTS.remove(pos) && level.hasChunkAt(pos) && level.getBlockState(pos).is(Blocks.LIGHT)) {
            level.removeBlock(pos, false);
        }
    }

    /**
     * This scans every player's list, so the cost grows with the number of players that have
     * lights on.
     */
    private static boolean isUsedByOther(UUID owner, BlockPos pos) {
        for (Map.Entry<UUID, LightState> entry : STATES.entrySet()) {
            if (entry.getKey().equals(owner)) {
                continue;
            }
            if (entry.getValue().positions.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    private static void cleanupAllPlacedLights(ServerLevel level) {
        // The loop runs over a copy because entries are removed from the set while iterating.
        for (BlockPos pos : new ArrayList<>(PLACED_LIGHTS)) {
            if (level.hasChunkAt(pos) && level.getBlockState(pos).is(Blocks.LIGHT)) {
                level.removeBlock(pos, false);
            }
            PLACED_LIGHTS.remove(pos);
        }
    }

    private static void cleanupNearbyStrayLights(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        // The scan covers the configured range plus 4, and at least 10, horizontally, and ±4
        // vertically. A range of 16 scans 41 × 9 × 41 cells. Only the lights recorded as the
        // player's are removed.
        Set<Long> recorded = LongStream.of(player.getPersistentData().getLongArray(LIGHTS_KEY)).boxed().collect(Collectors.toSet());
        int radius = Math.max(10, BallisticBlockConfig.FLASHLIGHT_RANGE.get() + 4);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    mutable.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    // Each cell is matched by its packed long against the recorded values, and it
                    // is removed only if it is still a light block in a loaded chunk.
                    if (recorded.contains(mutable.asLong()) && level.hasChunkAt(mutable) && level.getBlockState(mutable).is(Blocks.LIGHT)) {
                        level.removeBlock(mutable, false);
                    }
                }
            }
        }
    }

    /**
     * Holds whether the light is on, the level where the current positions were placed, and those
     * positions from nearest to farthest.
     */
    private static final class LightState {
        private boolean enabled;
        private ServerLevel level;
        private final List<BlockPos> positions = new ArrayList<>();
    }
}
