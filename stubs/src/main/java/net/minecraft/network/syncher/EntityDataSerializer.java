// Stand-in for the game: how one type of synced entity value is handled.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy safe to hand to the other side; immutable values return themselves. */
    T copy(T value);
}
