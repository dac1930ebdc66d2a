// Stand-in for the game: an entity with health, attributes, hands and armour, that can be hurt and die.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final double GRAVITY = 0.08D;

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private float health;
    private float lastHurt;
    private int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Attribute attribute : List.of(Attributes.MAX_HEALTH, Attributes.MOVEMENT_SPEED, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS)) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        this.health = getMaxHealth();
    }

    /**
     * No data is defined here, while the game syncs health and other living values to clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    // Attributes and health

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? attribute.getDefaultValue() : instance.getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /** A living entity can be hit by rays and projectiles while it is in the level. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Armour points: the armour attribute plus the defence of the armour items worn. */
    private int getArmorValue() {
        double armor = getAttributeValue(Attributes.ARMOR);
        for (ItemStack stack : getArmorSlots()) {
            if (stack.getItem() instanceof ArmorItem armorItem) {
                armor += armorItem.getDefense();
            }
        }
        return (int) Math.floor(armor);
    }

    private double getArmorToughness() {
        double toughness = getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        for (ItemStack stack : getArmorSlots()) {
            if (stack.getItem() instanceof ArmorItem armorItem) {
                toughness += armorItem.getToughness();
            }
        }
        return toughness;
    }

    // Damage

    /**
     * Posts LivingIncomingDamageEvent (cancellable, amount settable), reduces the amount by armour,
     * posts LivingDamageEvent.Pre (new damage settable) and lowers health; at zero health the
     * entity is dead. During the hurt cooldown (the first 10 of the 20 invulnerable ticks) only a
     * hit bigger than the last one gets through, and only by the difference.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        boolean cooling = invulnerableTime > 10;
        float dealt;
        if (cooling) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            dealt = amount;
            lastHurt = amount;
            invulnerableTime = 20;
        }
        hurtMarked = true;
        actuallyHurt(source, dealt);
        return true;
    }

    /**
     * Unlike the game, no effects, enchantments or absorption lessen the damage, and no
     * LivingDamageEvent.Post or death event follows.
     */
    private void actuallyHurt(DamageSource source, float amount) {
        amount = applyArmor(amount);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        amount = Math.max(0.0F, pre.getNewDamage());
        if (amount > 0.0F) {
            setHealth(health - amount);
        }
    }

    /**
     * Armour takes off up to 80% of the damage: a share that grows with armour points and shrinks
     * for big hits, less so for tough armour.
     */
    private float applyArmor(float amount) {
        // Armour counts against every source here, while the game skips it for sources that bypass
        // armour.
        float armor = getArmorValue();
        if (armor <= 0.0F) {
            return amount;
        }
        float toughness = (float) getArmorToughness();
        float points = Math.max(armor / 5.0F, armor - 4.0F * amount / (toughness + 8.0F));
        float reduction = Math.min(20.0F, points) / 25.0F;
        return amount * (1.0F - reduction);
    }

    // Hands and armour

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HAND ? handItems[slot.getIndex()] : armorItems[slot.getIndex()];
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot.getType() == EquipmentSlot.Type.HAND) {
            handItems[slot.getIndex()] = stack;
        } else {
            armorItems[slot.getIndex()] = stack;
        }
    }

    /** The armour stacks, feet to head. */
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> armor = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor()) {
                armor.add(getItemBySlot(slot));
            }
        }
        return armor;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** The stand-in host has no held use of items (right-click held), so no entity uses or blocks with one. */
    public ItemStack getUseItem() {
        return ItemStack.EMPTY;
    }

    public boolean isBlocking() {
        return false;
    }

    // Ticking

    /** Removes a dead entity after 20 ticks and moves a living one under gravity and friction. */
    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    protected void aiStep() {
        Vec3 motion = getDeltaMovement().add(0.0D, -GRAVITY, 0.0D);
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        Vec3 after = getDeltaMovement();
        double friction = onGround() ? 0.546D : 0.91D;
        setDeltaMovement(new Vec3(after.x * friction, after.y * 0.98D, after.z * friction));
    }
}
