// Stand-in for the game: the invisible light block, giving off its LEVEL as block light.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    public LightBlock(Properties properties) {
        // Unlike the game, no WATERLOGGED property.
        super(properties.lightLevel(state -> state.getValue(LEVEL)), Map.of(LEVEL, 15));
    }
}
