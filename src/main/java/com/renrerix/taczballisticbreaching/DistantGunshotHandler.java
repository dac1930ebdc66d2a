/*
 * Turns server-side TaCZ gun events into delayed, distance-graded echo packets for far-away
 * players in the same level, and registers an operator command to reset, debug and test the
 * feature. Each shot passes a same-tick duplicate filter and a config gate, is classified by
 * weapon kind, automatic fire, caliber and suppression, and is recorded in a per-chunk battle
 * window. Then each listener between the normal range and the maximum range gets a packet whose
 * sound, volume, pitch, delay and burst count come from its distance band. Static maps hold the
 * battle windows, the per-player per-second sound budgets and the last tick each shooter
 * dispatched; all of them are only touched from the event and command handlers.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.renrerix.taczballisticbreaching.MuzzleSmokeNetwork.WeaponKind;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class DistantGunshotHandler {
    /**
     * Used to turn listener distance into a delay, counting one block as one metre: 686 blocks
     * gives 2000 ms before jitter.
     */
    private static final double SPEED_OF_SOUND_BLOCKS_PER_SECOND = 343.0D;
    /**
     * Upper bound on how far past the normal range a suppressed shot can still be heard, whatever
     * the configured maximum.
     */
    private static final double SUPPRESSED_DISTANT_EXTRA_RANGE_CAP = 260.0D;
    /**
     * Keyed by dimension and chunk column; each entry counts recent shots to flag an ongoing
     * battle in that chunk.
     */
    private static final Map<BattleKey, ShotWindow> BATTLE_CACHE = new HashMap<>();
    /**
     * Per-player budget of sounds sent within the current wall-clock second, used by send.
     */
    private static final Map<UUID, PlayerSoundWindow> PLAYER_LIMITERS = new HashMap<>();
    /**
     * Last game tick each shooter dispatched, so a fire and a shoot event in the same tick produce
     * one set of packets.
     */
    private static final Map<UUID, Long> RECENT_DISPATCH_TICKS = new HashMap<>();
    /**
     * Toggled by the debug subcommand; it is OR-ed with the config flag in debugEnabled.
     */
    private static boolean commandDebugLogging;

    private DistantGunshotHandler() {
    }

    @SubscribeEvent
    public static void onGunFire(GunFireEvent event) {
        // Both TaCZ hooks feed the same path; isDuplicateSameTick drops the second one when both
        // fire in one tick.
        handleGunEvent("GunFireEvent", event.getShooter(), event.getGunItemStack(), event.getLogicalSide());
    }

    @SubscribeEvent
    public static void onGunShoot(GunShootEvent event) {
        handleGunEvent("GunShootEvent", event.getShooter(), event.getGunItemStack(), event.getLogicalSide());
    }

    private static void handleGunEvent(String hookName, LivingEntity shooter, ItemStack gunStack, LogicalSide side) {
        // Packets are only built on the logical server, where all listeners' positions are known.
        if (side != LogicalSide.SERVER) {
            return;
        }
        if (!(shooter.level() instanceof ServerLevel level)) {
            return;
        }

        DistantGunshotAssetVerifier.verifyOnce();
        Vec3 shotPosition = shooter.position();
        String shooterName = shooter.getName().getString();
        String gunItemId = gunItemId(gunStack);
        TaczTacticalBreaching.LOGGER.info(
                "[DistantGunshots] TaCZ shot detected shooter={} gunItemId={} shotPosition={} {} {} hook={}",
                shooterName,
                gunItemId,
                format(shotPosition.x),
                format(shotPosition.y),
                format(shotPosition.z),
                hookName
        );
        // The duplicate check runs before the config check, so the tick is recorded even while the
        // feature is disabled.
        if (isDuplicateSameTick(shooter, level)) {
            TaczTacticalBreaching.LOGGER.info("[DistantGunshots] packet sent no reason=duplicate_same_tick hook={} shooter={}", hookName, shooterName);
            return;
        }
        if (!BallisticBlockConfig.ENABLE_DISTANT_GUNSHOTS.get()) {
            TaczTacticalBreaching.LOGGER.info("[DistantGunshots] packet sent no reason=disabled_in_config shooter={}", shooterName);
            return;
        }

        // Wall-clock milliseconds, not game ticks, drive the battle windows and the per-second
        // sound limiter.
        long now = System.currentTimeMillis();
        WeaponInfo info = inspectGun(gunStack);
        // With a zero multiplier a suppressed shot would have no audible range at all, so it stops
        // here before touching the battle cache.
        if (info.suppressed && suppressorDistanceMultiplier() <= 0.0D) {
            TaczTacticalBreaching.LOGGER.info("[DistantGunshots] packet sent no reason=suppressed_weapon_disabled shooter={} gunItemId={}", shooterName, gunItemId);
            return;
        }
        boolean activeBattle = recordBattleShot(level, shotPosition, now);
        cleanupBattleCache(now);

        // The normal range is the larger of two config values; listeners inside it get nothing
        // from this handler.
        double configuredNormalRange = Math.max(BallisticBlockConfig.DISTANT_NORMAL_RANGE.get(), BallisticBlockConfig.MIN_DISTANT_GUNSHOT_DISTANCE.get());
        double normalRange = Math.max(0.0D, configuredNormalRange);
        if (debugEnabled()) {
            // Make distant gunshots easier to verify locally without changing the normal/default gameplay range.
            normalRange = Math.min(normalRange, 20.0D);
        }
        // Forces normal < distant < far, each at least one block apart, so every band has positive
        // width. Example: normal 100, distant 50, far 800 gives distant 101 and far 800.
        double distantRange = Math.max(normalRange + 1.0D, BallisticBlockConfig.DISTANT_RANGE.get());
        double farRange = Math.max(distantRange + 1.0D, BallisticBlockConfig.DISTANT_FAR_RANGE.get());
        // For suppressed weapons this is shortened, and may fall below farRange or even
        // distantRange, which merges or removes the outer bands.
        double maxDistance = effectiveMaxDistance(normalRange, info);
        TaczTacticalBreaching.LOGGER.info(
                "[DistantGunshots] Config minDistance={} maxDistance={} volume={} delayEnabled={} debug={} suppressed={} suppressorMultiplier={}",
                format(normalRange),
                format(maxDistance),
                format(BallisticBlockConfig.DISTANT_GUNSHOT_VOLUME.get()),
                BallisticBlockConfig.ENABLE_SOUND_DELAY.get(),
                debugEnabled(),
                info.suppressed,
                format(suppressorDistanceMultiplier())
        );

        // Every player in the shooter's level is checked, the shooter included; that player is
        // normally filtered out by the minimum distance.
        for (ServerPlayer listener : level.players()) {
            double distanceSqr = listener.distanceToSqr(shotPosition);
            double distance = Math.sqrt(distanceSqr);
            String listenerName = listener.getGameProfile().getName();
            TaczTacticalBreaching.LOGGER.info("[DistantGunshots] Listener {} distance={}", listenerName, format(distance));
            if (distance < normalRange) {
                TaczTacticalBreaching.LOGGER.info(
                        "[DistantGunshots] listener={} distance={} chosenSound=none packet sent no reason=below_min_distance minDistance={}",
                        listenerName,
                        format(distance),
                        format(normalRange)
                );
                continue;
            }
            if (distance > maxDistance) {
                TaczTacticalBreaching.LOGGER.info(
                        "[DistantGunshots] listener={} distance={} chosenSound=none packet sent no reason=above_max_distance maxDistance={}",
                        listenerName,
                        format(distance),
                        format(maxDistance)
                );
                continue;
            }

            // The main echo is never forced, so an EXTREME-band listener may randomly get nothing.
            DistantGunshotPacket packet = packetFor(level, shotPosition, info, distance, normalRange, distantRange, farRange, maxDistance, false, false);
            // send is only reached for a built packet; a false return there means the per-player
            // limiter refused it.
            if (packet != null && send(listener, packet)) {
                TaczTacticalBreaching.LOGGER.info(
                        "[DistantGunshots] listener={} distance={} chosenSound={} packet sent yes delayMs={} volume={} gunItemId={}",
                        listenerName,
                        format(distance),
                        DistantGunshotSoundType.byId(packet.soundType()),
                        packet.delayMillis(),
                        format(packet.volume()),
                        gunItemId
                );
                debug(level, "shot={} listener={} distance={} delayMs={} sound={} battle={}", shotPosition, listenerName, Mth.floor(distance), packet.delayMillis(), DistantGunshotSoundType.byId(packet.soundType()), activeBattle);
            } else if (packet == null) {
                TaczTacticalBreaching.LOGGER.info("[DistantGunshots] listener={} distance={} chosenSound=none packet sent no reason=packet_not_built", listenerName, format(distance));
            } else {
                TaczTacticalBreaching.LOGGER.info("[DistantGunshots] listener={} distance={} chosenSound={} packet sent no reason=sound_limiter", listenerName, format(distance), DistantGunshotSoundType.byId(packet.soundType()));
            }

            // Bursts need an active battle in this chunk and a listener at or beyond distantRange;
            // at 22% per listener per shot they add occasional volleys. The limiter result of the
            // burst send is ignored.
            if (activeBattle && BallisticBlockConfig.ENABLE_BATTLE_DETECTION.get() && distance >= distantRange) {
                // Battle detection only adds occasional extra far bursts.
                if (level.random.nextFloat() < 0.22F) {
                    DistantGunshotPacket burst = packetFor(level, shotPosition, info.asBattleBurst(), distance, normalRange, distantRange, farRange, maxDistance, true, false);
                    if (burst != null) {
                        send(listener, burst);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Permission level 2 limits the command to operators; each subcommand returns 1 except
        // test, which returns the number of sounds sent.
        dispatcher.register(Commands.literal("taczbreach")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("distantgunshots")
                        .then(Commands.literal("reload").executes(context -> {
                            // Only the battle windows are reset here; per-player limiters and
                            // duplicate-tick records are left as they are.
                            BATTLE_CACHE.clear();
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Distant gunshot runtime cache reloaded. Config values are read live."),
                                    true
                            );
                            return 1;
                        }))
                        .then(Commands.literal("debug").executes(context -> {
                            // The reply uses debugEnabled, so it still says enabled after toggling
                            // off if the config flag is on.
                            commandDebugLogging = !commandDebugLogging;
                            context.getSource().sendSuccess(() -> Component.literal("Distant gunshot debug logging: " + (debugEnabled() ? "enabled" : "disabled")), true);
                            return 1;
                        }))
                        .then(Commands.literal("test").executes(context -> runTest(context.getSource())))));
    }

    /**
     * Resets every static map and the command flag, so no battle or limiter state carries over
     * from before the call.
     */
    static void clearRuntimeState() {
        BATTLE_CACHE.clear();
        PLAYER_LIMITERS.clear();
        RECENT_DISPATCH_TICKS.clear();
        commandDebugLogging = false;
    }

    private static int runTest(CommandSourceStack source) throws CommandSyntaxException {
        // Throws if the command was not run by a player, which Brigadier reports back to the
        // sender.
        ServerPlayer player = source.getPlayerOrException();
        DistantGunshotAssetVerifier.verifyOnce();
        Vec3 direction = player.getLookAngle();
        // A near-zero look vector cannot be normalized, so straight south (+Z) is used instead.
        if (direction.lengthSqr() < 0.0001D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The source is placed 32 blocks ahead of the eyes, so the test sounds come from a clear
        // direction.
        Vec3 shotPosition = player.getEyePosition().add(direction.normalize().scale(32.0D));
        // The labels are only text for the log; the delays of 0, 1, 2 and 3 seconds space the four
        // echo types out so each can be heard alone.
        TestSound[] tests = {
                new TestSound("300", DistantGunshotSoundType.NEAR_ECHO, 0),
                new TestSound("1000", DistantGunshotSoundType.DISTANT_ECHO, 1_000),
                new TestSound("3000", DistantGunshotSoundType.FAR_ECHO, 2_000),
                new TestSound("7000", DistantGunshotSoundType.EXTREME_ECHO, 3_000)
        };

        for (TestSound test : tests) {
            // Fixed volume 3.00 and pitch 1.00, a single shot, and the packet goes through
            // sendDirect, so the config, the distance bands and the per-player limiter are all
            // bypassed.
            DistantGunshotPacket packet = new DistantGunshotPacket(shotPosition.x, shotPosition.y, shotPosition.z, test.type().id(), 3.00F, 1.00F, test.delayMillis(), 1, 80);
            sendDirect(player, packet);
            TaczTacticalBreaching.LOGGER.info(
                    "[DistantGunshots] test command packet sent yes listener={} distanceLabel={} chosenSound={} originalShotPosition={} {} {} volume=3.00 delayMs={}",
                    player.getGameProfile().getName(),
                    test.distanceLabel(),
                    test.type(),
                    format(shotPosition.x),
                    format(shotPosition.y),
                    format(shotPosition.z),
                    test.delayMillis()
            );
        }

        source.sendSuccess(() -> Component.literal("Playing distant gunshot test sounds: 300, 1000, 3000, 7000 blocks."), false);
        if (DistantGunshotAssetVerifier.hasMissingAssets()) {
            source.sendFailure(Component.literal("Missing distant gunshot sound asset. Check latest.log."));
        }
        return tests.length;
    }

    private static DistantGunshotPacket packetFor(ServerLevel level, Vec3 shotPosition, WeaponInfo info, double distance, double normalRange, double distantRange, double farRange, double maxDistance, boolean battleBurst, boolean forcePlay) {
        // Returns null when the distance is past maxDistance. The handler has already filtered
        // such listeners, so this mainly guards other callers.
        Band band = Band.forDistance(distance, distantRange, farRange, maxDistance);
        if (band == Band.NONE) {
            return null;
        }
        // Random echoes drop 30% of unforced extreme-range shots, so very distant gunfire sounds
        // patchy.
        if (!forcePlay && band == Band.EXTREME && BallisticBlockConfig.ENABLE_RANDOM_ECHOES.get()) {
            if (level.random.nextFloat() < 0.30F) {
                return null;
            }
        }

        DistantGunshotSoundType type = selectSound(info, band, distance, normalRange, distantRange, farRange, maxDistance);
        float volume = volumeFor(info, band, distance, normalRange, distantRange, farRange, maxDistance, battleBurst);
        // Very quiet results are dropped rather than sent as inaudible packets.
        if (volume <= 0.01F) {
            return null;
        }

        float pitch = pitchFor(level, info, band, battleBurst);
        int delay = delayFor(level, distance, band);
        // A battle burst carries 3 to 7 shots when the weapon info is automatic, otherwise 3 to 5;
        // a normal echo is one shot. Bursts get 90–239 ms spacing; single shots keep 80.
        int burstCount = battleBurst ? 3 + level.random.nextInt(info.automatic ? 5 : 3) : 1;
        int burstSpacing = burstCount > 1 ? 90 + level.random.nextInt(150) : 80;
        // The source is raised 1.35 blocks above the shooter's feet, roughly to gun height.
        return new DistantGunshotPacket(shotPosition.x, shotPosition.y + 1.35D, shotPosition.z, type.id(), volume, pitch, delay, burstCount, burstSpacing);
    }

    private static DistantGunshotSoundType selectSound(WeaponInfo info, Band band, double distance, double normalRange, double distantRange, double farRange, double maxDistance) {
        // Pick the echo sample by distance, using midpoints between the configured ranges.
        double nearBreak = (normalRange + distantRange) * 0.5D;
        // Example with normal 100, distant 300, far 800 and max 2000: the breaks are 200, 550 and
        // 1400, so a listener at 600 blocks gets FAR_ECHO while being in the FAR band.
        double distantBreak = (distantRange + farRange) * 0.5D;
        double farBreak = (farRange + maxDistance) * 0.5D;
        if (distance < nearBreak) {
            return DistantGunshotSoundType.NEAR_ECHO;
        }
        if (distance < distantBreak) {
            return DistantGunshotSoundType.DISTANT_ECHO;
        }
        if (distance < farBreak) {
            return DistantGunshotSoundType.FAR_ECHO;
        }
        // Reached only at or beyond farBreak. Band fallbacks matter when maxDistance lies below
        // farRange, as with a suppressor, since farBreak then drops under farRange.
        if (band == Band.EXTREME) {
            return DistantGunshotSoundType.EXTREME_ECHO;
        }
        if (band == Band.FAR) {
            return DistantGunshotSoundType.FAR_ECHO;
        }
        if (band == Band.DISTANT) {
            return DistantGunshotSoundType.DISTANT_ECHO;
        }

        if (info.automatic) {
            return DistantGunshotSoundType.MACHINEGUN_FAR;
        }

        return switch (info.kind) {
            case PISTOL -> band == Band.EXTREME ? DistantGunshotSoundType.RIFLE_ECHO : DistantGunshotSoundType.PISTOL_POP;
            case SHOTGUN -> DistantGunshotSoundType.SHOTGUN_ECHO;
            case SNIPER -> DistantGunshotSoundType.SNIPER_ECHO;
            case RIFLE -> band == Band.DISTANT ? DistantGunshotSoundType.RIFLE_POP : DistantGunshotSoundType.RIFLE_ECHO;
        };
    }

    private static float volumeFor(WeaponInfo info, Band band, double distance, double normalRange, double distantRange, double farRange, double extremeRange, boolean battleBurst) {
        double bandMultiplier = switch (band) {
            case DISTANT -> BallisticBlockConfig.DISTANT_VOLUME_MULTIPLIER.get();
            case FAR -> BallisticBlockConfig.FAR_VOLUME_MULTIPLIER.get();
            case EXTREME -> BallisticBlockConfig.EXTREME_VOLUME_MULTIPLIER.get();
            case NONE -> 0.0D;
        };
        // The global volume times the band's own multiplier; the NONE band gives zero and the
        // packet is then dropped.
        double multiplier = BallisticBlockConfig.DISTANT_GUNSHOT_VOLUME.get() * bandMultiplier;
        // Each band fades from its own start to its own end. NONE gets a one-block span starting
        // at the distance, which yields no fade.
        double bandStart = band == Band.DISTANT ? normalRange : band == Band.FAR ? distantRange : band == Band.EXTREME ? farRange : distance;
        double bandEnd = band == Band.DISTANT ? distantRange : band == Band.FAR ? farRange : band == Band.EXTREME ? extremeRange : distance + 1.0D;
        // At most a 65% drop at the far edge of a band. Example: 600 blocks in a 300–800 FAR band
        // gives fraction 0.6 and fade 1 - 0.39 = 0.61.
        double fade = 1.0D - Mth.clamp((distance - bandStart) / Math.max(1.0D, bandEnd - bandStart), 0.0D, 1.0D) * 0.65D;

        double weaponScale = switch (info.kind) {
            case PISTOL -> 0.62D;
            case SNIPER -> 1.35D;
            case SHOTGUN -> 0.82D;
            case RIFLE -> 0.92D;
        };
        // High caliber stacks on the kind scale: a high-caliber rifle is 0.92 × 1.22 ≈ 1.12.
        if (info.highCaliber) {
            weaponScale *= 1.22D;
        }
        if (info.suppressed) {
            // Suppressed/silenced weapons are quieter at distance instead of becoming completely invisible instantly.
            weaponScale *= suppressorDistanceMultiplier();
        }
        if (battleBurst) {
            weaponScale *= 0.72D;
        }
        // Capped at 1.25. Example: global 1.0 × band 1.0 × fade 0.61 × 1.12 ≈ 0.68.
        return (float) Mth.clamp(multiplier * fade * weaponScale, 0.0D, 1.25D);
    }

    private static float pitchFor(ServerLevel level, WeaponInfo info, Band band, boolean battleBurst) {
        double pitch = switch (info.kind) {
            case PISTOL -> 1.08D;
            case SHOTGUN -> 0.92D;
            case SNIPER -> 0.88D;
            case RIFLE -> 1.00D;
        };
        // Automatic fire replaces the kind's pitch instead of scaling it.
        if (info.automatic) {
            pitch = 1.02D;
        }
        if (band == Band.EXTREME) {
            pitch *= 0.97D;
        } else if (band == Band.FAR) {
            pitch *= 0.98D;
        }
        if (battleBurst) {
            pitch *= 0.99D;
        }
        // ±0.08 random spread, then a clamp to 0.85–1.15. Example: an extreme-band sniper at 0.88
        // × 0.97 ≈ 0.854 minus 0.08 is about 0.77, which is clamped to 0.85.
        pitch += (level.random.nextDouble() * 0.16D) - 0.08D;
        return (float) Mth.clamp(pitch, 0.85D, 1.15D);
    }

    private static int delayFor(ServerLevel level, double distance, Band band) {
        // With delay off every band plays at once, and random jitter is not added either.
        if (!BallisticBlockConfig.ENABLE_SOUND_DELAY.get()) {
            return 0;
        }
        double seconds = distance / SPEED_OF_SOUND_BLOCKS_PER_SECOND;
        int jitter = 0;
        if (BallisticBlockConfig.ENABLE_RANDOM_ECHOES.get()) {
            // Jitter grows with band: DISTANT 0–300 ms, FAR 300–1000 ms, EXTREME 1000–3000 ms.
            jitter = switch (band) {
                case DISTANT -> level.random.nextInt(301);
                case FAR -> 300 + level.random.nextInt(701);
                case EXTREME -> 1_000 + level.random.nextInt(2_001);
                case NONE -> 0;
            };
        }
        // Example: 686 blocks gives 2000 ms, plus FAR jitter gives 2300–3000 ms. The result is
        // capped at 30 seconds.
        return Mth.clamp((int) Math.round(seconds * 1000.0D) + jitter, 0, 30_000);
    }

    private static double effectiveMaxDistance(double normalRange, WeaponInfo info) {
        // At least one block past the normal range, so the audible window is never empty.
        double maxDistance = Math.max(normalRange + 1.0D, BallisticBlockConfig.MAX_DISTANT_GUNSHOT_DISTANCE.get());
        if (info.suppressed) {
            double multiplier = suppressorDistanceMultiplier();
            if (multiplier <= 0.0D) {
                return normalRange;
            }
            // Example: normal 100, config max 2000, multiplier 0.5 gives 1000, which the cap below
            // cuts to 360.
            maxDistance *= multiplier;
            // A suppressor shortens the audible range, capped at a fixed distance past the normal range.
            maxDistance = Math.min(maxDistance, normalRange + SUPPRESSED_DISTANT_EXTRA_RANGE_CAP);
        }
        return Math.max(normalRange + 1.0D, maxDistance);
    }

    private static double suppressorDistanceMultiplier() {
        // Values outside 0–1 are clamped, so a suppressor can never extend the range.
        return Mth.clamp(BallisticBlockConfig.SUPPRESSOR_DISTANCE_MULTIPLIER.get(), 0.0D, 1.0D);
    }

    private static boolean isDuplicateSameTick(LivingEntity shooter, ServerLevel level) {
        UUID shooterId = shooter.getUUID();
        long gameTime = level.getGameTime();
        // The current tick is stored before the comparison, so the first event of a tick returns
        // false and later ones the same tick return true.
        Long previousTick = RECENT_DISPATCH_TICKS.put(shooterId, gameTime);
        // Prunes shooters not seen for more than 100 game ticks; the entry just written has age
        // zero and stays.
        RECENT_DISPATCH_TICKS.entrySet().removeIf(entry -> gameTime - entry.getValue() > 100L);
        return previousTick != null && previousTick == gameTime;
    }

    private static boolean recordBattleShot(ServerLevel level, Vec3 shotPosition, long now) {
        if (!BallisticBlockConfig.ENABLE_BATTLE_DETECTION.get()) {
            return false;
        }
        // Floor then shift by 4 gives chunk coordinates, so all shots within one 16×16 column
        // share a window.
        BattleKey key = new BattleKey(level.dimension().location().toString(), Mth.floor(shotPosition.x) >> 4, Mth.floor(shotPosition.z) >> 4);
        ShotWindow window = BATTLE_CACHE.computeIfAbsent(key, ignored -> new ShotWindow());
        // Example: a 5-second window at now = 20000 keeps only shots from 15000 on.
        long cutoff = now - (BallisticBlockConfig.BATTLE_WINDOW_SECONDS.get() * 1000L);
        window.shots.addLast(now);
        window.lastShotMillis = now;
        while (!window.shots.isEmpty() && window.shots.peekFirst() < cutoff) {
            window.shots.removeFirst();
        }
        // Reaching the threshold keeps the chunk in battle for 10 seconds after this shot, even if
        // fire then stops.
        if (window.shots.size() >= BallisticBlockConfig.BATTLE_THRESHOLD_SHOTS.get()) {
            window.activeUntilMillis = now + 10_000L;
        }
        return now <= window.activeUntilMillis;
    }

    private static void cleanupBattleCache(long now) {
        // Windows idle for three battle windows, or at least 30 seconds, are dropped; a 20-second
        // window gives 60 seconds.
        long maxAge = Math.max(30_000L, BallisticBlockConfig.BATTLE_WINDOW_SECONDS.get() * 3_000L);
        Iterator<Map.Entry<BattleKey, ShotWindow>> iterator = BATTLE_CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BattleKey, ShotWindow> entry = iterator.next();
            if (now - entry.getValue().lastShotMillis > maxAge) {
                iterator.remove();
            }
        }
    }

    private static boolean send(ServerPlayer player, DistantGunshotPacket packet) {
        long now = System.currentTimeMillis();
        cleanupPlayerLimiters(now);
        // A burst reserves its full shot count, so a seven-shot volley uses seven slots of the
        // per-second budget.
        if (!reservePlayerSound(player, Math.max(1, packet.burstCount()), now)) {
            return false;
        }
        sendDirect(player, packet);
        return true;
    }

    private static void sendDirect(ServerPlayer player, DistantGunshotPacket packet) {
        ModNetwork.sendToPlayer(player, packet);
    }

    /**
     * All-or-nothing: with max 6 and 4 already used, a 3-shot burst is refused entirely, while a
     * single shot still fits. A max of zero or less blocks every send.
     */
    private static boolean reservePlayerSound(ServerPlayer player, int count, long now) {
        int max = BallisticBlockConfig.MAX_DISTANT_GUNSHOT_SOUNDS_PER_SECOND.get();
        if (max <= 0) {
            return false;
        }
        PlayerSoundWindow window = PLAYER_LIMITERS.computeIfAbsent(player.getUUID(), ignored -> new PlayerSoundWindow());
        // Budgets reset at each whole wall-clock second, not on a sliding window.
        long second = now / 1000L;
        if (window.second != second) {
            window.second = second;
            window.sounds = 0;
        }
        window.lastSeenMillis = now;
        if (window.sounds + count > max) {
            return false;
        }
        window.sounds += count;
        return true;
    }

    private static void cleanupPlayerLimiters(long now) {
        // Runs on every send, dropping players whose window was untouched for over 5 seconds.
        PLAYER_LIMITERS.entrySet().removeIf(entry -> now - entry.getValue().lastSeenMillis > 5_000L);
    }

    private static WeaponInfo inspectGun(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            // A stack that is not a TaCZ gun is treated as a plain, unsuppressed, non-automatic
            // rifle.
            return new WeaponInfo(WeaponKind.RIFLE, false, false, false);
        }
        ResourceLocation gunId = gun.getGunId(gunStack);
        try {
            // Prefers the loaded gun index; if it is absent or throws, classification falls back
            // to substring checks on the gun id.
            return TimelessAPI.getCommonGunIndex(gunId)
                    .map(index -> fromGunIndex(index, gunId, gunStack))
                    .orElseGet(() -> fromGunId(gunId, gunStack));
        } catch (RuntimeException exception) {
            TaczTacticalBreaching.LOGGER.debug("Could not inspect TaCZ gun index {} for distant gunshots", gunId, exception);
            return fromGunId(gunId, gunStack);
        }
    }

    private static WeaponInfo fromGunIndex(CommonGunIndex index, ResourceLocation gunId, ItemStack gunStack) {
        String type = index.getType() == null ? "" : index.getType().toLowerCase(Locale.ROOT);
        ResourceLocation ammoId = index.getGunData().getAmmoId();
        String ammoPath = ammoId == null ? "" : ammoId.getPath().toLowerCase(Locale.ROOT);
        WeaponKind kind = WeaponKind.RIFLE;
        // Shotgun wins first, including any gun firing more than one projectile per shot; pistol
        // is checked before sniper, so ammo with "50ae" is a pistol even though it contains "50".
        if (type.contains("shotgun") || index.getBulletData().getBulletAmount() > 1 || ammoPath.contains("12g")) {
            kind = WeaponKind.SHOTGUN;
        } else if (type.contains("pistol") || ammoPath.contains("9mm") || ammoPath.contains("45acp") || ammoPath.contains("357") || ammoPath.contains("50ae")) {
            kind = WeaponKind.PISTOL;
        } else if (containsAny(gunId, "m107", "m95", "sniper", "awm", "barrett") || ammoPath.contains("50") || ammoPath.contains("338")) {
            kind = WeaponKind.SNIPER;
        }

        // Matched on the id path only, as plain substrings, so any path containing "mg" or "ak"
        // counts as automatic.
        boolean automatic = containsAny(gunId, "smg", "lmg", "mg", "ak", "m4", "m16", "scar", "g36", "vector", "minigun", "auto");
        boolean highCaliber = kind == WeaponKind.SHOTGUN || kind == WeaponKind.SNIPER || containsAny(gunId, "50", "bmg", "127", "338", "762", "308") || ammoPath.contains("50") || ammoPath.contains("338") || ammoPath.contains("762") || ammoPath.contains("308");
        return new WeaponInfo(kind, automatic, isSuppressed(gunId, gunStack), highCaliber);
    }

    private static WeaponInfo fromGunId(ResourceLocation gunId, ItemStack gunStack) {
        WeaponKind kind = WeaponKind.RIFLE;
        // Without an index only the id path is used, with the same order: shotgun, then pistol,
        // then sniper, else rifle.
        if (containsAny(gunId, "shotgun", "m870", "m1014", "spas", "aa12", "db_")) {
            kind = WeaponKind.SHOTGUN;
        } else if (containsAny(gunId, "glock", "pistol", "m1911", "m9", "p320", "cz75", "b93r", "deagle", "mk23", "rhino", "taurus")) {
            kind = WeaponKind.PISTOL;
        } else if (containsAny(gunId, "m107", "m95", "sniper", "awm", "barrett")) {
            kind = WeaponKind.SNIPER;
        }
        boolean automatic = containsAny(gunId, "smg", "lmg", "mg", "ak", "m4", "m16", "scar", "g36", "vector", "minigun", "auto");
        boolean highCaliber = kind == WeaponKind.SHOTGUN || kind == WeaponKind.SNIPER || containsAny(gunId, "50", "bmg", "127", "338", "762", "308");
        return new WeaponInfo(kind, automatic, isSuppressed(gunId, gunStack), highCaliber);
    }

    private static boolean isSuppressed(ResourceLocation gunId, ItemStack gunStack) {
        // Checks from cheapest to broadest: the gun id, then the muzzle attachment id, then the
        // text of all stack components.
        if (containsAny(gunId, "suppressed", "suppressor", "silencer", "_sd", "-sd", "sd_")) {
            return true;
        }

        ResourceLocation muzzleId = muzzleAttachmentId(gunStack);
        if (isSuppressorId(muzzleId)) {
            return true;
        }

        // Substring fallback over the stack's components instead of depending on one component schema.
        String tagText = gunStack.getComponents().toString().toLowerCase(Locale.ROOT);
        return containsAnyText(tagText, "suppressor", "silencer", "muzzle_suppressor", "muzzle_silencer");
    }

    private static ResourceLocation muzzleAttachmentId(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            return null;
        }
        try {
            // An attachment installed on the stack takes priority; the gun's built-in muzzle is
            // used only when none is installed.
            ResourceLocation id = gun.getAttachmentId(gunStack, AttachmentType.MUZZLE);
            if (id != null) {
                return id;
            }
            return gun.getBuiltInAttachmentId(gunStack, AttachmentType.MUZZLE);
        } catch (RuntimeException | LinkageError exception) {
            TaczTacticalBreaching.LOGGER.debug("Could not inspect TaCZ muzzle attachment for suppressor detection", exception);
            return null;
        }
    }

    private static boolean isSuppressorId(ResourceLocation muzzleId) {
        if (muzzleId == null) {
            return false;
        }
        // The full id, namespace included, is searched, unlike containsAny, which only looks at
        // the path.
        String text = muzzleId.toString().toLowerCase(Locale.ROOT);
        return containsAnyText(text,
                "suppressor",
                "silencer",
                "suppressed",
                "muffler",
                "moderator",
                "muzzle_suppressor",
                "pbs",
                "nt4",
                "osprey",
                "omega",
                "_sd",
                "-sd",
                "/sd",
                "sd_"
        );
    }

    private static boolean containsAny(ResourceLocation id, String... needles) {
        if (id == null) {
            return false;
        }
        // Lower-cased path only; the namespace is ignored, and a null id never matches.
        String path = id.getPath().toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (path.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAnyText(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String gunItemId(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun != null) {
            // Prefers the TaCZ gun id over the item registry key, since gun items may share one
            // item id.
            return String.valueOf(gun.getGunId(gunStack));
        }
        return String.valueOf(BuiltInRegistries.ITEM.getKey(gunStack.getItem()));
    }

    private static boolean debugEnabled() {
        return commandDebugLogging || BallisticBlockConfig.DISTANT_GUNSHOT_DEBUG_LOGGING.get();
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static void debug(ServerLevel level, String message, Object... args) {
        if (debugEnabled()) {
            // The dimension id is put first to fill the {} in the message prefix, ahead of the
            // caller's arguments.
            Object[] values = new Object[args.length + 1];
            values[0] = level.dimension().location();
            System.arraycopy(args, 0, values, 1, args.length);
            TaczTacticalBreaching.LOGGER.info("[DistantGunshots:{}] " + message, values);
        }
    }

    private enum Band {
        NONE,
        DISTANT,
        FAR,
        EXTREME;

        /**
         * Upper bounds are inclusive: a distance exactly at distantRange is still DISTANT.
         * Anything past extremeRange is NONE.
         */
        static Band forDistance(double distance, double distantRange, double farRange, double extremeRange) {
            if (distance <= distantRange) {
                return DISTANT;
            }
            if (distance <= farRange) {
                return FAR;
            }
            if (distance <= extremeRange) {
                return EXTREME;
            }
            return NONE;
        }
    }

    private record WeaponInfo(WeaponKind kind, boolean automatic, boolean suppressed, boolean highCaliber) {
        private WeaponInfo asBattleBurst() {
            // Battle bursts always count as automatic, which sets pitch to 1.02 and allows the
            // larger burst count.
            return new WeaponInfo(kind, true, suppressed, highCaliber);
        }
    }

    private record TestSound(String distanceLabel, DistantGunshotSoundType type, int delayMillis) {
    }

    /**
     * The dimension id string keeps chunks with the same coordinates in different dimensions
     * apart.
     */
    private record BattleKey(String dimension, int chunkX, int chunkZ) {
    }

    private static final class ShotWindow {
        /**
         * Times in milliseconds, oldest first; recordBattleShot appends at the tail and trims
         * expired ones from the head.
         */
        private final ArrayDeque<Long> shots = new ArrayDeque<>();
        private long lastShotMillis;
        private long activeUntilMillis;
    }

    private static final class PlayerSoundWindow {
        /**
         * Starts at -1, which no real second matches, so the first reservation always resets the
         * count.
         */
        private long second = -1L;
        private int sounds;
        private long lastSeenMillis;
    }
}
