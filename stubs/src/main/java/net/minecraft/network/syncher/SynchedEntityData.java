// Stand-in for the game: an entity's synced values, defined per class and read or set by key.
package net.minecraft.network.syncher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Entity entity;
    private final Object[] values;

    private SynchedEntityData(Entity entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    /**
     * A new key for the class; ids continue from those of its superclasses, so a subclass never
     * reuses a parent's id.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        synchronized (ID_COUNTS) {
            id = ID_COUNTS.getOrDefault(owner, -1);
            if (id < 0) {
                id = 0;
                for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
                    if (ID_COUNTS.containsKey(type)) {
                        id = ID_COUNTS.get(type);
                        break;
                    }
                }
            }
            // No upper bound here; the game rejects ids above 254.
            ID_COUNTS.put(owner, id + 1);
        }
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) item(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        item(accessor);
        // Stores the serializer's copy and notifies nothing; the game keeps the value itself and
        // calls the entity's onSyncedDataUpdated when it changes.
        values[accessor.id()] = accessor.serializer().copy(value);
    }

    private Object item(EntityDataAccessor<?> accessor) {
        if (accessor.id() >= values.length || values[accessor.id()] == null) {
            throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + entity);
        }
        return values[accessor.id()];
    }

    public static class Builder {
        private final Entity entity;
        private Object[] values = new Object[0];

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id < values.length && values[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id);
            }
            if (id >= values.length) {
                values = Arrays.copyOf(values, id + 1);
            }
            values[id] = value;
            return this;
        }

        public SynchedEntityData build() {
            for (int id = 0; id < values.length; id++) {
                if (values[id] == null) {
                    throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + id);
                }
            }
            return new SynchedEntityData(entity, values);
        }
    }
}
