// Stand-in for the loader: events about a living entity using an item over time.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    protected LivingEntityUseItemEvent(LivingEntity entity) {
        super(entity);
    }

    /** Posted when the use starts; cancelling keeps the entity from using the item. */
    public static class Start extends LivingEntityUseItemEvent implements ICancellableEvent {
        public Start(LivingEntity entity) {
            super(entity);
        }
    }
}
