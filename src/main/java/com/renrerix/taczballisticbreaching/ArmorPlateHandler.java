/*
 * Lets a player wear one armor plate that cuts gun damage, tracked outside the inventory and
 * persisted in the player's persistent data as a single-item stack under PLATE_TAG. Right-clicking
 * a plate calls equipPlate, which swaps it with any plate already worn. On each server-side gun
 * hit, onGunHurt classifies the shot through ShotInfo, scales the base damage by the plate's
 * reduction for that threat, and wears the plate down in proportion to the damage absorbed. A
 * movement-speed modifier under one fixed UUID is added or removed as the plate and config change,
 * and a command shows or takes off the plate.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

public final class ArmorPlateHandler {
    /**
     * Key in the player's persistent data; its presence alone means a plate is worn, and its value
     * is the saved plate stack.
     */
    private static final String PLATE_TAG = "tacz_tactical_breaching:equipped_armor_plate";
    /**
     * Fixed id for the speed modifier, so the weight penalty can be found and removed without
     * knowing which plate added it.
     */
    private static final UUID PLATE_SPEED_MODIFIER_ID = UUID.fromString("6a8ed179-e01c-46ec-9a9f-6888322fb4d8");

    private ArmorPlateHandler() {}

    /**
     * Stores one plate from the held stack as the worn plate and uses up one from the hand; the
     * old plate goes into the hand if it emptied, else into the inventory, or is dropped if that
     * fails.
     */
    static void equipPlate(Player player, InteractionHand hand, ItemStack handStack) {
        if (!(handStack.m_41720_() instanceof ArmorPlateItem plateItem)) {
            return;
        }
        ItemStack newPlate = handStack.m_41777_();
        newPlate.m_41764_(1);
        // Read the old plate before setEquippedPlate overwrites the tag, or it would be lost.
        ItemStack oldPlate = getEquippedPlate(player);
        setEquippedPlate(player, newPlate);
        handStack.m_41774_(1);
        if (!oldPlate.m_41619_()) {
            if (handStack.m_41619_()) {
                player.m_21008_(hand, oldPlate);
            } else if (!player.m_150109_().m_36054_(oldPlate)) {
                player.m_36176_(oldPlate, false);
            }
        }
        player.m_5661_(Component.m_237113_("Equipped " + plateItem.plateType().displayName()), true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11677_, SoundSource.PLAYERS, 0.75F, 0.95F);
        // Reapplies the penalty at once so the new plate's weight holds without waiting for the
        // next tick.
        applyMovementPenalty(player);
    }

    /**
     * Highest priority so the base amount is cut before other listeners on this event read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGunHurt(EntityHurtByGunEvent.Pre event) {
        if (event.getLogicalSide() != LogicalSide.SERVER || !BallisticBlockConfig.ENABLE_ARMOR_PLATES.get()) {
            return;
        }
        if (!(event.getHurtEntity() instanceof ServerPlayer player)) {
            return;
        }
        // With no valid plate any leftover speed modifier is also dropped.
        ItemStack plateStack = getEquippedPlate(player);
        if (!(plateStack.m_41720_() instanceof ArmorPlateItem plateItem)) {
            removeMovementPenalty(player);
            return;
        }

        // Example: a CERAMIC plate hit by an armor-piercing rifle round gets 0.50 × 0.65 = 0.325
        // reduction; a zero reduction, like SOFT against HIGH_POWER, leaves the hit and the plate
        // untouched.
        ShotInfo shotInfo = ShotInfo.from(event);
        double reduction = plateItem.plateType().reductionFor(shotInfo.threat(), shotInfo.armorPiercing());
        if (reduction <= 0.0) {
            return;
        }

        // Base 10 with 0.325 reduction becomes 6.75, so 3.25 counts as absorbed for durability.
        float originalBase = Math.max(0.0F, event.getBaseAmount());
        float reducedBase = (float) (originalBase * (1.0 - reduction));
        event.setBaseAmount(Math.max(0.0F, reducedBase));

        int durabilityLoss = durabilityLoss(originalBase - reducedBase, shotInfo);
        // getEquippedPlate rebuilds the stack from the tag on each call, so this durability change
        // exists only on plateStack until setEquippedPlate writes it back below.
        boolean destroyed = plateItem.damagePlate(plateStack, durabilityLoss);
        if (destroyed) {
            clearEquippedPlate(player);
            player.m_5661_(Component.m_237113_("Plate Destroyed"), true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12018_, SoundSource.PLAYERS, 0.9F, 0.8F);
            removeMovementPenalty(player);
        } else {
            setEquippedPlate(player, plateStack);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11677_, SoundSource.PLAYERS, 0.32F, 1.25F);
        }
    }

    /**
     * Runs each tick on the server end phase so the penalty follows config changes and plates lost
     * by any path.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        if (!BallisticBlockConfig.ENABLE_ARMOR_PLATES.get() || !hasPlate(event.player)) {
            removeMovementPenalty(event.player);
        } else {
            applyMovementPenalty(event.player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only non-death clones, such as returning from the End, carry the plate over; after a
        // death the new player gets no plate copied.
        if (event.isWasDeath()) {
            return;
        }
        ItemStack plate = getEquippedPlate(event.getOriginal());
        if (!plate.m_41619_()) {
            setEquippedPlate(event.getEntity(), plate);
        }
    }

    /**
     * Restores the speed modifier on login, since it is rebuilt from the saved plate rather than
     * relied on to persist.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        applyMovementPenalty(event.getEntity());
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("armorplate")
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("remove").executes(context -> remove(context.getSource()))));
    }

    static boolean hasPlate(Player player) {
        return !getEquippedPlate(player).m_41619_();
    }

    /**
     * Returns 0 only when the source is not a player; otherwise it reports the plate or its
     * absence and returns 1.
     */
    private static int status(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof Player player)) {
            source.m_81352_(Component.m_237113_("Only players can use this command."));
            return 0;
        }
        ItemStack plate = getEquippedPlate(player);
        if (!(plate.m_41720_() instanceof ArmorPlateItem plateItem)) {
            source.m_288197_(() -> Component.m_237113_("No armor plate equipped."), false);
            return 1;
        }
        source.m_288197_(() -> Component.m_237113_(plateItem.plateType().displayName()
                + " durability: " + plateItem.getPlateDurability(plate) + "/" + plateItem.plateType().maxDurability()), false);
        return 1;
    }

    /**
     * The plate is cleared from the tag before it is given back, so it cannot exist both worn and
     * in the inventory.
     */
    private static int remove(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof Player player)) {
            source.m_81352_(Component.m_237113_("Only players can use this command."));
            return 0;
        }
        ItemStack plate = getEquippedPlate(player);
        if (plate.m_41619_()) {
            source.m_288197_(() -> Component.m_237113_("No armor plate equipped."), false);
            return 1;
        }
        clearEquippedPlate(player);
        if (!player.m_150109_().m_36054_(plate)) {
            player.m_36176_(plate, false);
        }
        removeMovementPenalty(player);
        source.m_288197_(() -> Component.m_237113_("Removed armor plate."), false);
        return 1;
    }

    /**
     * Loss is absorbed damage times a per-threat multiplier, raised 35% for armor piercing: 3.25
     * absorbed from an AP rifle is 3.25 × 29.7 ≈ 96.5, turned into roughly 97.
     */
    private static int durabilityLoss(float absorbedDamage, ShotInfo shotInfo) {
        double multiplier = switch (shotInfo.threat()) {
            case PISTOL -> 16.0;
            case RIFLE -> 22.0;
            case HIGH_POWER -> 30.0;
            case SHOTGUN -> 24.0;
        };
        if (shotInfo.armorPiercing()) {
            multiplier *= 1.35;
        }
        // Any absorbed hit costs at least 1 durability, even when the product rounds to 0.
        return Math.max(1, Mth.m_14165_(absorbedDamage * multiplier));
    }

    /**
     * Returns the empty stack when the tag is missing or holds something that is not an
     * ArmorPlateItem, so callers only need one check.
     */
    private static ItemStack getEquippedPlate(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(PLATE_TAG)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = ItemStack.m_41712_(data.m_128469_(PLATE_TAG));
        return stack.m_41720_() instanceof ArmorPlateItem ? stack : ItemStack.f_41583_;
    }

    /**
     * Saving an empty stack clears the tag instead; a non-empty one is saved as a copy of count 1.
     */
    private static void setEquippedPlate(Player player, ItemStack plate) {
        if (plate.m_41619_()) {
            clearEquippedPlate(player);
            return;
        }
        ItemStack copy = plate.m_41777_();
        copy.m_41764_(1);
        player.getPersistentData().m_128365_(PLATE_TAG, copy.m_41739_(new CompoundTag()));
    }

    private static void clearEquippedPlate(Player player) {
        player.getPersistentData().m_128473_(PLATE_TAG);
    }

    /**
     * Removes any existing plate modifier first so the current plate's value replaces it rather
     * than adding a second one under the same id.
     */
    private static void applyMovementPenalty(Player player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        if (speed.m_22111_(PLATE_SPEED_MODIFIER_ID) != null) {
            speed.m_22120_(PLATE_SPEED_MODIFIER_ID);
        }
        if (!BallisticBlockConfig.ENABLE_MOVEMENT_PENALTY.get()) {
            return;
        }
        ItemStack plate = getEquippedPlate(player);
        if (!(plate.m_41720_() instanceof ArmorPlateItem plateItem)) {
            return;
        }
        // MULTIPLY_TOTAL with a negative amount scales final speed: HEAVY's 0.10 leaves 90% of it,
        // and SOFT and CERAMIC add no modifier.
        double penalty = plateItem.plateType().movementPenalty();
        if (penalty > 0.0) {
            speed.m_22118_(new AttributeModifier(PLATE_SPEED_MODIFIER_ID, "Armor plate weight", -penalty, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeMovementPenalty(Player player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(PLATE_SPEED_MODIFIER_ID) != null) {
            speed.m_22120_(PLATE_SPEED_MODIFIER_ID);
        }
    }

    /**
     * Threat class and armor-piercing flag of one hit, the two inputs that reductionFor and
     * durabilityLoss read.
     */
    private record ShotInfo(ArmorPlateType.Threat threat, boolean armorPiercing) {
        private static ShotInfo from(EntityHurtByGunEvent.Pre event) {
            Entity bullet = event.getBullet();
            // Kinetic bullets are sorted in a fixed order: shotgun impact first, then high
            // caliber, then pistol versus rifle.
            if (bullet instanceof EntityKineticBullet kineticBullet) {
                if (BulletDamageCalculator.isShotgunImpact(kineticBullet, event.getHurtEntity().m_20182_())) {
                    return new ShotInfo(ArmorPlateType.Threat.SHOTGUN, BulletDamageCalculator.isArmorPiercing(kineticBullet));
                }
                if (BulletDamageCalculator.isHighCaliber(kineticBullet)) {
                    return new ShotInfo(ArmorPlateType.Threat.HIGH_POWER, BulletDamageCalculator.isArmorPiercing(kineticBullet));
                }
                return new ShotInfo(isPistolLike(kineticBullet.getGunId(), kineticBullet.getAmmoId()) ? ArmorPlateType.Threat.PISTOL : ArmorPlateType.Threat.RIFLE, BulletDamageCalculator.isArmorPiercing(kineticBullet));
            }
            // Without a kinetic bullet, guess the threat from the gun id
            ResourceLocation gunId = event.getGunId();
            String path = gunId == null ? "" : gunId.m_135815_().toLowerCase(Locale.ROOT);
            if (containsAny(path, "shotgun", "m870", "m1014", "spas", "aa12")) {
                return new ShotInfo(ArmorPlateType.Threat.SHOTGUN, containsAny(path, "ap", "armor_piercing", "fmj"));
            }
            // Plain substrings, so any path containing "50" or "127" anywhere counts as
            // HIGH_POWER.
            if (containsAny(path, "50", "bmg", "127", "338", "m107", "m95")) {
                return new ShotInfo(ArmorPlateType.Threat.HIGH_POWER, containsAny(path, "ap", "armor_piercing", "fmj"));
            }
            return new ShotInfo(containsAny(path, "pistol", "glock", "m1911", "m9", "9mm", "45acp", "smg", "vector") ? ArmorPlateType.Threat.PISTOL : ArmorPlateType.Threat.RIFLE, containsAny(path, "ap", "armor_piercing", "fmj"));
        }

        /**
         * Pistol-like if either the gun path or the ammo path matches, so a rifle firing pistol
         * ammo is still PISTOL.
         */
        private static boolean isPistolLike(ResourceLocation gunId, ResourceLocation ammoId) {
            return containsAny(path(gunId), "pistol", "glock", "m1911", "m9", "9mm", "smg", "vector")
                    || containsAny(path(ammoId), "9mm", "45acp", "380", "22lr", "57", "5_7", "pistol");
        }

        private static String path(ResourceLocation id) {
            return id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        }

        /**
         * Case-sensitive; callers lowercase their text first with Locale.ROOT.
         */
        private static boolean containsAny(String text, String... needles) {
            for (String needle : needles) {
                if (text.contains(needle)) {
                    return true;
                }
            }
            return false;
        }
    }
}
