// Stand-in for the game: one setting's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    OptionInstance(T initial) {
        value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
