/*
 * Keeps a restrained ("handcuffed") flag in each living entity's persistent data and enforces it
 * on the server through event subscribers. A player cuffs or frees a target by right-clicking it
 * with handcuffs or a key, and an operator can do the same to players with the taczbreach command.
 * Both paths go through setRestrained, which writes the flag, freezes a villager at an anchor
 * point or slows a player, and then pushes a HandcuffSyncPacket to nearby clients. The other
 * handlers cancel interactions, block changes, attacks, damage dealt and item use by a restrained
 * entity. Tick, join, login and tracking handlers reapply the slowdown and the villager freeze and
 * resend the state, so it survives reloads and reaches new observers.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class HandcuffEventHandler {
    /**
     * Persistent-data keys. The restrained flag is the single source of truth that every handler
     * reads through isRestrained; the remaining keys are written and cleared only for villagers.
     */
    private static final String RESTRAINED_KEY = "tacz_tactical_breaching:handcuffed";
    /**
     * Holds the villager's own NoAI value from before cuffing, so that release restores it instead
     * of forcing AI back on.
     */
    private static final String PREVIOUS_NO_AI_KEY = "tacz_tactical_breaching:handcuff_previous_no_ai";
    private static final String ANCHOR_X_KEY = "tacz_tactical_breaching:handcuff_anchor_x";
    private static final String ANCHOR_Y_KEY = "tacz_tactical_breaching:handcuff_anchor_y";
    private static final String ANCHOR_Z_KEY = "tacz_tactical_breaching:handcuff_anchor_z";
    /**
     * A fixed modifier id lets applySpeedModifier detect an existing slowdown and lets
     * removeSpeedModifier remove exactly that modifier.
     */
    private static final ResourceLocation SPEED_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", "handcuffed_speed");
    private static final Component HANDCUFFED_MESSAGE = Component.literal("You are handcuffed.");

    private HandcuffEventHandler() {
    }

    /**
     * Yields false for null as well as for non-living entities, because instanceof fails on null.
     * onIncomingDamage relies on this, since a damage source may have no entity.
     */
    static boolean isRestrained(Entity entity) {
        return entity instanceof LivingEntity living
                && living.getPersistentData().getBoolean(RESTRAINED_KEY);
    }

    static void setRestrained(LivingEntity entity, boolean restrained) {
        CompoundTag data = entity.getPersistentData();

        if (restrained) {
            data.putBoolean(RESTRAINED_KEY, true);
            if (entity instanceof Villager villager) {
                // Saves the villager's prior NoAI value and the spot where it stood; onEntityTick
                // later pulls the villager back to that anchor.
                data.putBoolean(PREVIOUS_NO_AI_KEY, villager.isNoAi());
                data.putDouble(ANCHOR_X_KEY, villager.getX());
                data.putDouble(ANCHOR_Y_KEY, villager.getY());
                data.putDouble(ANCHOR_Z_KEY, villager.getZ());
                // Stopping navigation before NoAI is set keeps the villager from finishing a path
                // it has already planned.
                villager.getNavigation().stop();
                villager.setNoAi(true);
            }
            if (entity instanceof Player player) {
                applySpeedModifier(player);
                player.setSprinting(false);
            }
        } else {
            data.remove(RESTRAINED_KEY);
            if (entity instanceof Villager villager) {
                // getBoolean returns false for a missing key, so a villager with no saved value
                // gets its AI back.
                boolean previousNoAi = data.getBoolean(PREVIOUS_NO_AI_KEY);
                villager.setNoAi(previousNoAi);
                data.remove(PREVIOUS_NO_AI_KEY);
                data.remove(ANCHOR_X_KEY);
                data.remove(ANCHOR_Y_KEY);
                data.remove(ANCHOR_Z_KEY);
            }
            if (entity instanceof Player player) {
                removeSpeedModifier(player);
            }
        }

        // Runs on both branches, so clients learn about a release as well as a cuffing.
        sync(entity);
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Requires permission level 2. Both subcommands take a single-player selector, so
        // villagers cannot be targeted here. Passing true to sendSuccess also reports the action
        // to other operators, and returning 1 signals one successful execution.
        dispatcher.register(Commands.literal("taczbreach")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("handcuff")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> {
                                    ServerPlayer target = EntityArgument.getPlayer(context, "player");
                                    setRestrained(target, true);
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("Handcuffed "
                                                    + target.getGameProfile().getName() + "."),
                                            true);
                                    return 1;
                                })))
                .then(Commands.literal("unhandcuff")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> {
                                    ServerPlayer target = EntityArgument.getPlayer(context, "player");
                                    setRestrained(target, false);
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("Released "
                                                    + target.getGameProfile().getName() + "."),
                                            true);
                                    return 1;
                                }))));
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Both interact events share handleEntityInteraction; cancelling with FAIL stops the
        // vanilla interaction, such as a trade screen, from going ahead.
        if (handleEntityInteraction(
                event.getEntity(),
                event.getLevel(),
                event.getTarget(),
                event.getItemStack())) {
            block(event);
        }
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (handleEntityInteraction(
                event.getEntity(),
                event.getLevel(),
                event.getTarget(),
                event.getItemStack())) {
            block(event);
        }
    }

    /**
     * Returns true when the event should be cancelled. A restrained player is blocked from every
     * entity interaction. A target that is not living, or not allowed by canTarget, is left to
     * vanilla handling.
     */
    private static boolean handleEntityInteraction(
            Player player,
            Level level,
            Entity target,
            ItemStack usedItem
    ) {
        if (!enabled() || level.isClientSide()) {
            return false;
        }

        if (isRestrained(player)) {
            return true;
        }

        if (!(target instanceof LivingEntity living) || !canTarget(living)) {
            return false;
        }

        boolean isKey = usedItem.is(ModItems.HANDCUFF_KEY.get());
        boolean isHandcuffs = usedItem.is(ModItems.HANDCUFFS.get());
        boolean restrained = isRestrained(living);
        // && binds tighter than ||, so unlocking without a key is possible either when keys are
        // not required, or when operators may force it and the clicker is an op. For example, with
        // keys required and operator forcing on, an op gets true and a non-op gets false.
        boolean canForceUnlock = !BallisticBlockConfig.REQUIRE_KEY_TO_UNLOCK.get()
                || BallisticBlockConfig.OPERATORS_CAN_FORCE_UNLOCK.get() && isOperator(player);

        // Handcuffs never unlock: one click fires both interact events, and the second must not
        // undo the cuffing the first just did.
        if (restrained && (isKey || canForceUnlock && !isHandcuffs)) {
            setRestrained(living, false);
            player.level().playSound(
                    null,
                    living.blockPosition(),
                    SoundEvents.IRON_DOOR_OPEN,
                    SoundSource.PLAYERS,
                    0.65F,
                    1.15F);
            return true;
        }

        // Cuffing needs an uncuffed target that is not the clicking player.
        if (!restrained && isHandcuffs && !isSelf(player, living)) {
            setRestrained(living, true);
            player.level().playSound(
                    null,
                    living.blockPosition(),
                    SoundEvents.ARMOR_EQUIP_CHAIN.value(),
                    SoundSource.PLAYERS,
                    0.65F,
                    0.9F);
            return true;
        }

        // Returns true for a click on an already-cuffed target with some other item, which cancels
        // the interaction, so a cuffed villager cannot be traded with. An uncuffed target with an
        // unrelated item passes through.
        return restrained;
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isRestrained(event.getEntity())) {
            block(event);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isRestrained(event.getEntity())) {
            block(event);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isRestrained(event.getEntity())) {
            block(event);
        }
    }

    @SubscribeEvent
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (isRestrained(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlaceBlock(BlockEvent.EntityPlaceEvent event) {
        if (isRestrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMultiPlaceBlock(BlockEvent.EntityMultiPlaceEvent event) {
        if (isRestrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isRestrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Checks both the owning entity and the direct entity, such as a projectile, so a
        // restrained entity deals no damage even through something it launched. A null entity
        // counts as not restrained.
        Entity attacker = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();
        if (isRestrained(attacker) || isRestrained(direct)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (isRestrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // The container is closed as soon as it opens, and only when the inventory-blocking option
        // is on.
        if (BallisticBlockConfig.BLOCK_INVENTORY_INTERACTION.get()
                && isRestrained(event.getEntity())) {
            event.getEntity().closeContainer();
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Runs server-side only, because the modifier and the sprint state are authoritative
        // there.
        if (player.level().isClientSide()) {
            return;
        }

        if (isRestrained(player)) {
            player.setSprinting(false);
            // Reapplied every tick so the slowdown returns if it is stripped. applySpeedModifier
            // returns early when the modifier is already present, so repeats add nothing. The
            // action-bar message appears every 40 ticks, which is two seconds at 20 ticks per
            // second.
            applySpeedModifier(player);
            if (player.tickCount % 40 == 0) {
                player.displayClientMessage(HANDCUFFED_MESSAGE, true);
            }
        } else {
            // Also clears a modifier that was left behind after the flag was removed by some other
            // path.
            removeSpeedModifier(player);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)
                || villager.level().isClientSide()
                || !isRestrained(villager)) {
            return;
        }

        // NoAI and the stopped navigation are reasserted each tick in case something else
        // re-enables them.
        villager.setNoAi(true);
        // Horizontal motion is zeroed, and vertical motion keeps only its downward part. A y
        // velocity of 0.3 becomes 0, while -0.5 stays -0.5, so the villager can still fall but
        // cannot be launched upward.
        villager.setDeltaMovement(0.0D, Math.min(0.0D, villager.getDeltaMovement().y), 0.0D);
        villager.getNavigation().stop();

        CompoundTag data = villager.getPersistentData();
        // A restrained villager without a saved anchor stays frozen but is never teleported.
        if (data.contains(ANCHOR_X_KEY)) {
            double dx = villager.getX() - data.getDouble(ANCHOR_X_KEY);
            double dy = villager.getY() - data.getDouble(ANCHOR_Y_KEY);
            double dz = villager.getZ() - data.getDouble(ANCHOR_Z_KEY);
            // 0.16 is a squared distance, which is 0.4 blocks. An offset of dx=0.3 and dz=0.3
            // gives 0.18, so the villager snaps back to the anchor; an offset of dx=0.3 alone
            // gives 0.09, so it stays.
            if (dx * dx + dy * dy + dz * dz > 0.16D) {
                villager.teleportTo(
                        data.getDouble(ANCHOR_X_KEY),
                        data.getDouble(ANCHOR_Y_KEY),
                        data.getDouble(ANCHOR_Z_KEY));
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Transient modifiers are not saved with the entity, so a restrained player loaded back
        // into a level needs the slowdown reapplied. The villager freeze is restored and the state
        // resent at the same time.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        if (isRestrained(living)) {
            if (living instanceof Player player) {
                applySpeedModifier(player);
            }
            if (living instanceof Villager villager) {
                villager.setNoAi(true);
            }
            sync(living);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Syncs even when the player is not restrained, so the client receives its current flag on
        // login.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (isRestrained(player)) {
                applySpeedModifier(player);
            }
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only restrained targets are announced, so a player who starts tracking a cuffed entity
        // learns its state even if it lay outside the 128-block radius when sync last ran.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity restrained
                && isRestrained(restrained)) {
            ModNetwork.sendToPlayer(player, new HandcuffSyncPacket(restrained.getId(), true));
        }
    }

    private static boolean enabled() {
        return BallisticBlockConfig.HANDCUFFS_ENABLED.get();
    }

    /**
     * Only players and villagers can be cuffed, each behind its own config switch; every other
     * living entity is refused.
     */
    private static boolean canTarget(LivingEntity target) {
        if (target instanceof Player) {
            return BallisticBlockConfig.ALLOW_HANDCUFF_PLAYERS.get();
        }
        if (target instanceof Villager) {
            return BallisticBlockConfig.ALLOW_HANDCUFF_VILLAGERS.get();
        }
        return false;
    }

    private static boolean isSelf(Player player, LivingEntity target) {
        return player.getId() == target.getId();
    }

    /**
     * A player that is not a ServerPlayer is never treated as an operator.
     */
    private static boolean isOperator(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && serverPlayer.getServer().getPlayerList().isOp(serverPlayer.getGameProfile());
    }

    /**
     * Kept as separate overloads because each event type has its own cancellation API.
     * LeftClickBlock is only cancelled and gets no result.
     */
    private static void block(PlayerInteractEvent.EntityInteract event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    private static void block(PlayerInteractEvent.EntityInteractSpecific event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    private static void block(PlayerInteractEvent.RightClickBlock event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    private static void block(PlayerInteractEvent.RightClickItem event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    private static void block(PlayerInteractEvent.LeftClickBlock event) {
        event.setCanceled(true);
    }

    private static void applySpeedModifier(Player player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // With the early return, a changed speed multiplier reaches a player only after the
        // modifier has been removed and added again.
        if (attribute == null || attribute.hasModifier(SPEED_MODIFIER_ID)) {
            return;
        }

        double multiplier = BallisticBlockConfig.RESTRAINED_SPEED_MULTIPLIER.get();
        // ADD_MULTIPLIED_TOTAL multiplies the final speed by (1 + amount). A configured multiplier
        // of 0.4 gives an amount of -0.6, so the speed becomes 0.4 times normal.
        attribute.addOrUpdateTransientModifier(new AttributeModifier(
                SPEED_MODIFIER_ID,
                multiplier - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeSpeedModifier(Player player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null && attribute.hasModifier(SPEED_MODIFIER_ID)) {
            attribute.removeModifier(SPEED_MODIFIER_ID);
        }
    }

    /**
     * Does nothing on a client level. It rereads the flag and sends it to the entity itself, if
     * that entity is a player, and to every player within 128 blocks, comparing squared distance
     * against 16384.
     */
    private static void sync(LivingEntity entity) {
        Level level = entity.level();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        HandcuffSyncPacket packet = new HandcuffSyncPacket(entity.getId(), isRestrained(entity));
        for (ServerPlayer player : serverLevel.players()) {
            if (player == entity || player.distanceToSqr(entity) <= 128.0D * 128.0D) {
                ModNetwork.sendToPlayer(player, packet);
            }
        }
    }
}
