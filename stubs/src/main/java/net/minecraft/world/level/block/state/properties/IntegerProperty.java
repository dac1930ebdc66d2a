// Stand-in for the game: a block state property over a range of whole numbers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, List<Integer> values) {
        super(name, values);
    }

    public static IntegerProperty create(String name, int min, int max) {
        // Unlike the game, no range check.
        return new IntegerProperty(name, IntStream.rangeClosed(min, max).boxed().toList());
    }
}
