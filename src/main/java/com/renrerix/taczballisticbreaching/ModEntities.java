/*
 * Declares the mod's entity types through one deferred register: shell casings, dropped magazines,
 * frag grenades and flashbang grenades. Each builder sets the hitbox size, how many chunks away
 * clients track the entity, how many ticks pass between position updates, and that velocity
 * updates are sent as well.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "tacz_tactical_breaching");

    /**
     * Casings are not saved with the world and can't be created by the summon command; they have
     * the shortest tracking range and are updated only every 10 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShellCasingEntity>> SHELL_CASING = ENTITY_TYPES.register("shell_casing",
            () -> EntityType.Builder.of(ShellCasingEntity::new, MobCategory.MISC)
                    .noSave()
                    .noSummon()
                    .sized(0.12F, 0.08F)
                    .clientTrackingRange(32)
                    .updateInterval(10)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("shell_casing"));

    /**
     * Unlike casings, magazines are saved with the world; they are updated every 4 ticks within a
     * 48-chunk tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroppedMagazineEntity>> DROPPED_MAGAZINE = ENTITY_TYPES.register("dropped_magazine",
            () -> EntityType.Builder.of(DroppedMagazineEntity::new, MobCategory.MISC)
                    .noSummon()
                    .sized(0.24F, 0.12F)
                    .clientTrackingRange(48)
                    .updateInterval(4)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("dropped_magazine"));

    /**
     * Both grenade types can be summoned and are saved; they are updated every 2 ticks within 96
     * chunks, the widest range here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FragGrenadeEntity>> FRAG_GRENADE = ENTITY_TYPES.register("frag_grenade",
            () -> EntityType.Builder.of(FragGrenadeEntity::new, MobCategory.MISC)
                    .sized(0.18F, 0.18F)
                    .clientTrackingRange(96)
                    .updateInterval(2)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("frag_grenade"));

    public static final DeferredHolder<EntityType<?>, EntityType<FlashbangGrenadeEntity>> FLASHBANG_GRENADE = ENTITY_TYPES.register("flashbang_grenade",
            () -> EntityType.Builder.of(FlashbangGrenadeEntity::new, MobCategory.MISC)
                    .sized(0.22F, 0.34F)
                    .clientTrackingRange(96)
                    .updateInterval(2)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("flashbang_grenade"));

    private ModEntities() {
    }
}
