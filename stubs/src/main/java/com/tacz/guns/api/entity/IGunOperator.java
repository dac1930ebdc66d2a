// Stand-in for the gun mod: the gun state of a living entity, as seen through its shooter data.
package com.tacz.guns.api.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.tacz.guns.entity.shooter.ShooterDataHolder;

import net.minecraft.world.entity.LivingEntity;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        ShooterDataHolder data = ShooterData.of(entity);
        return () -> data;
    }

    ShooterDataHolder getDataHolder();

    default boolean getSynIsAiming() {
        return getDataHolder().isAiming;
    }

    default ReloadState getSynReloadState() {
        return new ReloadState(getDataHolder().reloadStateType);
    }
}

/** One holder per entity UUID, so a client player and its server player see the same (synced) state. */
final class ShooterData {
    private static final Map<UUID, ShooterDataHolder> BY_UUID = new HashMap<>();

    private ShooterData() {
    }

    static synchronized ShooterDataHolder of(LivingEntity entity) {
        return BY_UUID.computeIfAbsent(entity.getUUID(), ignored -> new ShooterDataHolder());
    }
}
