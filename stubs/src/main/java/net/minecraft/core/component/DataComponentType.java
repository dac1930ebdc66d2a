// Stand-in for the game: the type of a data component an item stack can carry.
package net.minecraft.core.component;

public class DataComponentType<T> {
    private final String name;

    /** Stand-in constructor: a component type known by its id, for DataComponents' constants. */
    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
