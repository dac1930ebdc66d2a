// Stand-in for the game: one setting's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    /**
     * The value is fixed here, unlike the game's options, which can be set.
     */
    private final T value;

    OptionInstance(T initial) {
        value = initial;
    }

    public T get() {
        return value;
    }
}
