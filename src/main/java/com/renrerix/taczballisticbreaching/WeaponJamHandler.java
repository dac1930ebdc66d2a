/*
 * Adds jamming and condition wear to TaCZ guns by listening to gun, player tick, logout, tooltip
 * and command registration events. On the server, each fire event rolls a jam chance built from
 * the gun's condition tier, rain and the shots fired in a sliding five-second window. A jam
 * cancels the shot; otherwise the shot is recorded and condition is worn down. While the held
 * stack is flagged jammed, shoot, fire and reload are cancelled, and holding the clear input adds
 * ticks in onPlayerTick until the flag is removed. Per-player state lives in three UUID-keyed maps
 * emptied at logout, and changes are pushed to the owning client through syncState.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponJamHandler {
    /**
     * Length of the sliding window for rapid-fire counting; idle windows are pruned after three
     * times this, 15000 ms.
     */
    private static final long RAPID_FIRE_WINDOW_MILLIS = 5000L;
    private static final int CLEAR_SYNC_INTERVAL_TICKS = 5;
    /**
     * Timestamps of each player's recent shots, used for both jam chance and wear.
     */
    private static final Map<UUID, ShotWindow> SHOT_WINDOWS = new HashMap<>();
    private static final Map<UUID, ClearState> CLEAR_STATES = new HashMap<>();
    /**
     * Last wall-clock time a throttled jam warning was shown to each player.
     */
    private static final Map<UUID, Long> MESSAGE_COOLDOWNS = new HashMap<>();
    private static final ResourceLocation TACZ_EMPTY_GUN_SOUND_ID = new ResourceLocation("tacz", "gun");

    private WeaponJamHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGunShoot(GunShootEvent event) {
        // With jamming disabled the shoot is never blocked, even if the stack still carries a
        // jammed flag.
        if (!BallisticBlockConfig.ENABLE_WEAPON_JAMMING.get()) {
            return;
        }

        ItemStack gunStack = event.getGunItemStack();
        if (!WeaponJamData.isGun(gunStack) || !WeaponJamData.isJammed(gunStack)) {
            return;
        }

        // Cancelling runs on both logical sides, but the warning is only sent from the server.
        event.setCanceled(true);
        if (event.getLogicalSide() == LogicalSide.SERVER && event.getShooter() instanceof ServerPlayer player) {
            warnJammed(player, gunStack, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGunFire(GunFireEvent event) {
        ItemStack gunStack = event.getGunItemStack();
        if (!WeaponJamData.isGun(gunStack)) {
            return;
        }

        if (event.getLogicalSide() != LogicalSide.SERVER) {
            // The client only blocks a jammed gun; the jam roll, shot recording and wear happen
            // solely on the server.
            if (BallisticBlockConfig.ENABLE_WEAPON_JAMMING.get() && WeaponJamData.isJammed(gunStack)) {
                event.setCanceled(true);
            }
            return;
        }

        if (!(event.getShooter() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (BallisticBlockConfig.ENABLE_WEAPON_JAMMING.get()) {
            if (WeaponJamData.isJammed(gunStack)) {
                event.setCanceled(true);
                warnJammed(player, gunStack, true);
                return;
            }

            // The roll happens before recordShot, so the rapid-fire count here excludes the
            // current shot.
            double chance = jamChance(level, player, gunStack);
            if (chance > 0.0 && level.f_46441_.m_188500_() < chance) {
                WeaponJamData.setJammed(gunStack, true);
                // A fresh jam cancels this shot and returns early, so the shot is neither recorded
                // nor worn against condition.
                event.setCanceled(true);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
                warnJammed(player, gunStack, false);
                syncState(player, gunStack, 0);
                return;
            }
        }

        // Shots are recorded even when jamming is disabled, so the window stays current for wear.
        int rapidShots = recordShot(player);
        if (BallisticBlockConfig.ENABLE_WEAPON_CONDITION.get()) {
            double wear = conditionWear(level, player, rapidShots);
            WeaponJamData.damageCondition(gunStack, wear);
            player.m_150109_().m_6596_();
            syncState(player, gunStack, 0);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGunReload(GunReloadEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER || !BallisticBlockConfig.ENABLE_WEAPON_JAMMING.get()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack gunStack = event.getGunItemStack();
        if (WeaponJamData.isGun(gunStack) && WeaponJamData.isJammed(gunStack)) {
            event.setCanceled(true);
            warnJammed(player, gunStack, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        ClearState state = CLEAR_STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }

        ItemStack gunStack = currentGun(player);
        // Progress only advances while the input is held and the gun currently selected by
        // currentGun is jammed; switching guns or letting go drops into the reset branch.
        boolean canClear = state.pressed && !gunStack.m_41619_() && WeaponJamData.isJammed(gunStack);
        if (canClear) {
            int clearTicks = clearTimeTicks();
            state.progressTicks++;
            // Example: with a 1.5 s clear time clearTicks is 30, so the jam lifts on the 30th
            // consecutive qualifying tick.
            if (state.progressTicks >= clearTicks) {
                WeaponJamData.setJammed(gunStack, false);
                state.progressTicks = 0;
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Malfunction Cleared"), true);
                player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11841_, SoundSource.PLAYERS, 0.75F,
                        0.92F + player.m_217043_().m_188501_() * 0.12F);
                syncState(player, gunStack, 0);
            } else if (state.progressTicks == 1 || state.progressTicks % CLEAR_SYNC_INTERVAL_TICKS == 0) {
                syncState(player, gunStack, state.progressTicks);
            }
        } else if (state.progressTicks != 0) {
            state.progressTicks = 0;
            syncState(player, gunStack, 0);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // Removes all three per-player entries so the maps do not grow across sessions.
        CLEAR_STATES.remove(id);
        SHOT_WINDOWS.remove(id);
        MESSAGE_COOLDOWNS.remove(id);
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!WeaponJamData.isGun(stack)) {
            return;
        }

        if (BallisticBlockConfig.ENABLE_WEAPON_CONDITION.get()) {
            // Condition is rounded to a whole percent, for example 67.4 shows as 67%.
            event.getToolTip().add(net.minecraft.network.chat.Component.m_237113_("Condition: " + Math.round(WeaponJamData.getCondition(stack)) + "%"));
        }
        if (WeaponJamData.isJammed(stack)) {
            event.getToolTip().add(net.minecraft.network.chat.Component.m_237113_("JAMMED - hold J to clear"));
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Both command trees are gated by source.m_6761_(2) and act on the gun returned by
        // currentGun for the executing player.
        dispatcher.register(Commands.m_82127_("weaponjam")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("force")
                        .executes(context -> forceJam(context.getSource())))
                .then(Commands.m_82127_("clear")
                        .executes(context -> clearJam(context.getSource()))));

        dispatcher.register(Commands.m_82127_("weaponcondition")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setCondition(context.getSource(), IntegerArgumentType.getInteger(context, "value"))))));
    }

    /**
     * Stores the clear input per player, creating state on first use. A repeated report of the
     * same state is ignored, and a release resets progress and sends zero progress at once rather
     * than waiting for the next tick.
     */
    static void setClearInput(ServerPlayer player, boolean pressed) {
        ClearState state = CLEAR_STATES.computeIfAbsent(player.m_20148_(), ignored -> new ClearState());
        if (state.pressed == pressed) {
            return;
        }

        state.pressed = pressed;
        if (!pressed) {
            state.progressTicks = 0;
            syncState(player, currentGun(player), 0);
        }
    }

    private static int forceJam(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ItemStack gunStack = currentGun(player);
        // Without a gun in either hand the command reports an error and returns 0.
        if (gunStack.m_41619_()) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Hold a TaCZ firearm first."));
            return 0;
        }

        // Jamming is applied here even when ENABLE_WEAPON_JAMMING is off, in which case no event
        // handler blocks the gun.
        WeaponJamData.setJammed(gunStack, true);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        // Unthrottled, so the message and sound always play.
        warnJammed(player, gunStack, false);
        syncState(player, gunStack, 0);
        source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Forced current weapon to jam."), true);
        return 1;
    }

    private static int clearJam(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ItemStack gunStack = currentGun(player);
        if (gunStack.m_41619_()) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Hold a TaCZ firearm first."));
            return 0;
        }

        WeaponJamData.setJammed(gunStack, false);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        syncState(player, gunStack, 0);
        source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Cleared current weapon jam."), true);
        return 1;
    }

    private static int setCondition(CommandSourceStack source, int value) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ItemStack gunStack = currentGun(player);
        if (gunStack.m_41619_()) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Hold a TaCZ firearm first."));
            return 0;
        }

        // The value is already limited to 0–100 by the integer argument.
        WeaponJamData.setCondition(gunStack, value);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        syncState(player, gunStack, 0);
        source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Set current weapon condition to " + value + "%."), true);
        return 1;
    }

    /**
     * Throttled warnings show at most once per 850 ms per player, so holding the trigger on a
     * jammed gun does not spam; unthrottled calls always show and reset the timer. State is synced
     * either way.
     */
    private static void warnJammed(ServerPlayer player, ItemStack gunStack, boolean throttled) {
        long now = System.currentTimeMillis();
        Long previous = MESSAGE_COOLDOWNS.get(player.m_20148_());
        if (!throttled || previous == null || now - previous > 850L) {
            MESSAGE_COOLDOWNS.put(player.m_20148_(), now);
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Weapon Jammed! Press J to clear malfunction."), true);
            playEmptyGunSound(player);
        }

        syncState(player, gunStack, 0);
    }

    private static void playEmptyGunSound(ServerPlayer player) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(TACZ_EMPTY_GUN_SOUND_ID);
        // Falls back to a vanilla sound when the tacz:gun sound is not registered.
        if (sound == null) {
            sound = SoundEvents.f_12443_;
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.9F,
                0.94F + player.m_217043_().m_188501_() * 0.12F);
    }

    /**
     * Example: condition 50 gives 0.006; rain multiplies it to 0.0099; 20 recent shots add
     * min(0.04, 12 × 0.0025) = 0.03, giving 0.0399. The result is clamped to at most 0.35.
     */
    private static double jamChance(ServerLevel level, ServerPlayer player, ItemStack gunStack) {
        // With condition tracking off, condition counts as 100, so baseChance returns 0 and no
        // jams occur.
        double condition = BallisticBlockConfig.ENABLE_WEAPON_CONDITION.get() ? WeaponJamData.getCondition(gunStack) : 100.0;
        double chance = baseChance(condition);
        // Returning here skips the rain and rapid-fire terms, so a gun at 80% or more never jams
        // however it is fired.
        if (chance <= 0.0) {
            return 0.0;
        }

        if (BallisticBlockConfig.ENABLE_RAIN_JAMS.get() && level.m_46758_(player.m_20183_())) {
            chance *= 1.65;
        }

        if (BallisticBlockConfig.ENABLE_RAPID_FIRE_JAMS.get()) {
            int recentShots = recentShotCount(player);
            if (recentShots > 8) {
                chance += Math.min(0.04, (recentShots - 8) * 0.0025);
            }
        }

        return Mth.m_14008_(chance, 0.0, 0.35);
    }

    /**
     * Step function of condition: 80 and up never jams, then 0.15%, 0.6%, 1.8%, and 4.5% below 20.
     */
    private static double baseChance(double condition) {
        if (condition >= 80.0) {
            return 0.0;
        }
        if (condition >= 60.0) {
            return 0.0015;
        }
        if (condition >= 40.0) {
            return 0.006;
        }
        if (condition >= 20.0) {
            return 0.018;
        }
        return 0.045;
    }

    /**
     * rapidShots includes the current shot. Example: 20 shots add min(0.08, 12 × 0.006) = 0.072,
     * giving 0.127, and rain makes it 0.14605; the extra wear caps at 22 shots.
     */
    private static double conditionWear(ServerLevel level, ServerPlayer player, int rapidShots) {
        double wear = 0.055;
        if (BallisticBlockConfig.ENABLE_RAPID_FIRE_JAMS.get() && rapidShots > 8) {
            wear += Math.min(0.08, (rapidShots - 8) * 0.006);
        }
        if (BallisticBlockConfig.ENABLE_RAIN_JAMS.get() && level.m_46758_(player.m_20183_())) {
            wear *= 1.15;
        }
        return wear;
    }

    /**
     * Returns the shot count inside the window, including this shot, and prunes windows of every
     * player idle for over 15 s.
     */
    private static int recordShot(ServerPlayer player) {
        long now = System.currentTimeMillis();
        ShotWindow window = SHOT_WINDOWS.computeIfAbsent(player.m_20148_(), ignored -> new ShotWindow());
        cleanupWindow(window, now);
        window.shots.addLast(now);
        window.lastSeenMillis = now;
        cleanupShotWindows(now);
        return window.shots.size();
    }

    private static int recentShotCount(ServerPlayer player) {
        long now = System.currentTimeMillis();
        ShotWindow window = SHOT_WINDOWS.get(player.m_20148_());
        if (window == null) {
            return 0;
        }
        cleanupWindow(window, now);
        return window.shots.size();
    }

    private static void cleanupWindow(ShotWindow window, long now) {
        long cutoff = now - RAPID_FIRE_WINDOW_MILLIS;
        // Timestamps are appended in call order, so expired ones sit at the front of the deque.
        while (!window.shots.isEmpty() && window.shots.peekFirst() < cutoff) {
            window.shots.removeFirst();
        }
    }

    private static void cleanupShotWindows(long now) {
        Iterator<Map.Entry<UUID, ShotWindow>> iterator = SHOT_WINDOWS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ShotWindow> entry = iterator.next();
            if (now - entry.getValue().lastSeenMillis > RAPID_FIRE_WINDOW_MILLIS * 3L) {
                iterator.remove();
            }
        }
    }

    /**
     * The main hand wins when both hands hold guns; without a gun in either hand the fallback
     * ItemStack.f_41583_ is returned.
     */
    private static ItemStack currentGun(Player player) {
        ItemStack mainHand = player.m_21120_(InteractionHand.MAIN_HAND);
        if (WeaponJamData.isGun(mainHand)) {
            return mainHand;
        }

        ItemStack offHand = player.m_21120_(InteractionHand.OFF_HAND);
        return WeaponJamData.isGun(offHand) ? offHand : ItemStack.f_41583_;
    }

    private static void syncState(ServerPlayer player, ItemStack gunStack, int clearProgressTicks) {
        // With the fallback stack the packet reports not jammed and 100% condition.
        boolean jammed = !gunStack.m_41619_() && WeaponJamData.isJammed(gunStack);
        float condition = gunStack.m_41619_() ? 100.0F : (float) WeaponJamData.getCondition(gunStack);
        WeaponJamStatePacket packet = new WeaponJamStatePacket(jammed, condition, clearProgressTicks, clearTimeTicks());
        ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private static int clearTimeTicks() {
        // Seconds are converted at 20 ticks per second and rounded up, with a minimum of 1; for
        // example 0.01 s gives 1 tick and 1.5 s gives 30.
        return Math.max(1, (int) Math.ceil(BallisticBlockConfig.JAM_CLEAR_TIME_SECONDS.get() * 20.0));
    }

    private static final class ShotWindow {
        private final ArrayDeque<Long> shots = new ArrayDeque<>();
        private long lastSeenMillis;
    }

    private static final class ClearState {
        /**
         * pressed mirrors the latest input; progressTicks counts consecutive ticks spent clearing.
         */
        private boolean pressed;
        private int progressTicks;
    }
}
