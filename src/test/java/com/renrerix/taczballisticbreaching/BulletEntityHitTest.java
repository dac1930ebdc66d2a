/*
 * Tests the armour and blood effects that follow bullet damage to entities, and reads the
 * ArmorHitFxPacket and BloodHitFxPacket payloads recorded in PacketDistributor.SENT_TO_PLAYERS.
 * Damage reaches entities in two ways: by calling hurt with thrown damage from a TacZ bullet fired
 * by GAME.player, or by posting ProjectileImpactEvent directly. A bare entity type registered as
 * testvehicles:armored_vehicle checks hits on vehicles known only by registry id. Config changes
 * are restored in finally blocks, and spawned villagers are discarded after each test.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.pojo.data.gun.FeedType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J6 armour hits and J7 blood hits from bullets hurting entities. */
class BulletEntityHitTest {
    /** A vehicle-like entity kind of another mod, known to the mod only by its registry id. */
    private static final EntityType<Vehicle> VEHICLE = BuiltInRegistries.ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("testvehicles", "armored_vehicle"),
            EntityType.Builder.<Vehicle>of(Vehicle::new, MobCategory.MISC).sized(2.0F, 2.0F).build("armored_vehicle"));

    /**
     * Villagers created by the helper, discarded in cleanUp.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        spawned.forEach(Entity::discard);
    }

    /** J6: bullets on a helmeted villager send armour effects and, when deflected, keep only 38% of the damage; vehicles too. */
    @Test
    void armourHitsDeflectAndSendEffects() {
        TestWorld.clearRecords();
        Villager villager = villager(4.5D, -20.5D);
        // A gas mask in the head slot makes each hit count as a helmet hit.
        villager.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GAS_MASK.get()));
        boolean deflectSeen = false;
        // Ricochet chance is forced to 1.0 and restored afterwards. The loop fires up to 40 shots
        // and stops at the first deflection.
        double chance = BallisticBlockConfig.ARMOR_RICOCHET_CHANCE.get();
        BallisticBlockConfig.ARMOR_RICOCHET_CHANCE.set(1.0D);
        try {
            for (int shot = 0; shot < 40 && !deflectSeen; shot++) {
                villager.setHealth(20.0F);
                villager.invulnerableTime = 0;
                EntityKineticBullet bullet = bullet("armor_pistol", "9mm_round", villager.getEyePosition());
                // Health and invulnerableTime are reset before each shot, so every hurt call lands
                // in full.
                assertTrue(villager.hurt(GAME.level.damageSources().thrown(bullet, GAME.player), 10.0F));
                ArmorHitFxPacket packet = last(ArmorHitFxPacket.class);
                assertEquals(villager.getId(), packet.targetId());
                // A 9mm pistol round counts as a weak caliber.
                assertTrue(packet.helmetHit() && packet.weakCaliber() && !packet.vehicleHit());
                // A deflected hit keeps 38% of 10 damage, leaving 16.2 health; otherwise the full
                // 10 damage leaves 10.
                assertEquals(packet.deflected() ? 20.0F - 3.8F : 10.0F, villager.getHealth(), 1.0E-4F);
                deflectSeen = packet.deflected();
            }
        } finally {
            BallisticBlockConfig.ARMOR_RICOCHET_CHANCE.set(chance);
        }
        assertTrue(deflectSeen);

        // The vehicle is never added to the level; posting the impact event alone is enough to
        // send an armour packet flagged as a vehicle hit.
        Vehicle vehicle = new Vehicle(VEHICLE, GAME.level);
        vehicle.setPos(4.5D, 64.0D, -24.5D);
        EntityKineticBullet bullet = bullet("armor_pistol", "9mm_round", new Vec3(4.5D, 65.0D, -23.5D));
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(bullet, new EntityHitResult(vehicle, bullet.position())));
        ArmorHitFxPacket packet = last(ArmorHitFxPacket.class);
        assertEquals(vehicle.getId(), packet.targetId());
        assertTrue(packet.vehicleHit());
    }

    /** J7: a bullet hurting a villager sends one blood packet with the damage; repeats within 3 ticks are dropped. */
    @Test
    void bloodHitsAreSentOncePerTargetWithinThreeTicks() {
        TestWorld.clearRecords();
        Villager villager = villager(8.5D, -20.5D);
        EntityKineticBullet bullet = bullet("blood_rifle", "rifle_round", villager.getEyePosition());

        // The unarmoured villager gets one blood packet carrying the 6.0 damage and no armour
        // packet.
        assertTrue(villager.hurt(GAME.level.damageSources().thrown(bullet, GAME.player), 6.0F));
        BloodHitFxPacket packet = last(BloodHitFxPacket.class);
        assertEquals(villager.getId(), packet.targetId());
        assertEquals(6.0F, packet.damageAmount());
        assertFalse(packet.armored());
        assertEquals(0, count(ArmorHitFxPacket.class));

        // After three ticks, another hurt and an impact event on the same target are still inside
        // the window, so no second packet is sent.
        for (int tick = 0; tick < 3; tick++) {
            GAME.level.tick();
        }
        villager.invulnerableTime = 0;
        villager.hurt(GAME.level.damageSources().thrown(bullet, GAME.player), 2.0F);
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(bullet, new EntityHitResult(villager, bullet.position())));
        assertEquals(1, count(BloodHitFxPacket.class));

        // On the fourth tick the window has passed, and a new packet carries the 2.0 damage.
        GAME.level.tick();
        villager.invulnerableTime = 0;
        villager.hurt(GAME.level.damageSources().thrown(bullet, GAME.player), 2.0F);
        assertEquals(2, count(BloodHitFxPacket.class));
        assertEquals(2.0F, last(BloodHitFxPacket.class).damageAmount());
    }

    /** Blood only for bullet-like damage that gets through, and not while blood effects are off. */
    @Test
    void bloodNeedsBulletDamageThatGetsThrough() {
        TestWorld.clearRecords();
        Villager villager = villager(12.5D, -20.5D);
        // Generic damage is not bullet damage and sends no blood.
        villager.hurt(GAME.level.damageSources().generic(), 1.0F);
        assertEquals(0, count(BloodHitFxPacket.class));

        villager.invulnerableTime = 0;
        // A source named tacz.bullet with the player as cause counts as bullet damage even with no
        // bullet entity.
        villager.hurt(new DamageSource("tacz.bullet", null, GAME.player), 1.0F);
        assertEquals(1, count(BloodHitFxPacket.class));

        villager.invulnerableTime = 0;
        // Zero damage does not get through, so no blood is sent.
        villager.hurt(GAME.level.damageSources().thrown(bullet("blood_rifle", "rifle_round", villager.getEyePosition()), GAME.player), 0.0F);
        assertEquals(1, count(BloodHitFxPacket.class));

        // With blood effects turned off, a real bullet hit sends nothing; the flag is restored in
        // finally.
        boolean enabled = BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.get();
        BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.set(false);
        try {
            villager.invulnerableTime = 0;
            villager.hurt(GAME.level.damageSources().thrown(bullet("blood_rifle", "rifle_round", villager.getEyePosition()), GAME.player), 1.0F);
            assertEquals(1, count(BloodHitFxPacket.class));
        } finally {
            BallisticBlockConfig.BLOOD_EFFECTS_ENABLED.set(enabled);
        }
    }

    private Villager villager(double x, double z) {
        Villager villager = EntityType.VILLAGER.create(GAME.level);
        villager.setNoAi(true);
        villager.setPos(x, 64.0D, z);
        GAME.level.addFreshEntity(villager);
        spawned.add(villager);
        return villager;
    }

    /** A bullet of the gun, flying north at the point. */
    private static EntityKineticBullet bullet(String gun, String ammo, Vec3 at) {
        // Registers the gun with TestWorld as a pistol. A z motion of -3 is northward.
        TestWorld.gun(gun, "pistol", ammo, 15, 1, FeedType.MAGAZINE, 15);
        EntityKineticBullet bullet = new EntityKineticBullet(GAME.level, GAME.player, TestWorld.id(gun), TestWorld.id(ammo), 10.0F);
        bullet.setPos(at.x, at.y, at.z);
        bullet.setDeltaMovement(0.0D, 0.0D, -3.0D);
        return bullet;
    }

    /**
     * Fails the test when no payload of the type was sent, and otherwise returns the latest one.
     */
    private static <T> T last(Class<T> type) {
        List<T> sent = PacketDistributor.SENT_TO_PLAYERS.stream().map(PacketDistributor.Sent::payload).filter(type::isInstance).map(type::cast).toList();
        assertFalse(sent.isEmpty(), "no " + type.getSimpleName() + " sent");
        return sent.get(sent.size() - 1);
    }

    /**
     * Counts payloads of the type sent so far.
     */
    private static long count(Class<?> type) {
        return PacketDistributor.SENT_TO_PLAYERS.stream().filter(sent -> type.isInstance(sent.payload())).count();
    }

    /**
     * A minimal entity with no synched data and nothing to save, enough to carry a type and an id.
     */
    private static final class Vehicle extends Entity {
        Vehicle(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
        }
    }
}
