// Stand-in for the game: one state of a block, with its property values; states are shared instances.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> family;

    /** The default state of a block, with a value for each of its properties; the block's other states come from setValue. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this(block, Map.copyOf(values), new HashMap<>());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, BlockState> family) {
        this.block = block;
        this.values = values;
        this.family = family;
        family.put(values, this);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    public boolean isAir() {
        return block.isAirBlock();
    }

    public SoundType getSoundType() {
        return block.getSoundType();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.defaultDestroyTime();
    }

    /**
     * Only a full cube or nothing comes back, chosen by the block's collision flag, where the game
     * gives each block its own shape, such as a slab's half box.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** True for full opaque cubes. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        // Decided from two block flags alone, while the game also needs the occlusion shape to be
        // a full cube.
        return block.canOcclude() && block.hasCollision();
    }

    public int getLightEmission() {
        return block.getLightEmission(this);
    }

    /** Called by the level after this state was replaced by {@code newState} at {@code pos}. */
    public void onRemove(Level level, BlockPos pos, BlockState newState) {
        block.onRemove(this, level, pos, newState);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        Map<Property<?>, Comparable<?>> key = Map.copyOf(changed);
        BlockState existing = family.get(key);
        return existing != null ? existing : new BlockState(block, key, family);
    }

    @Override
    public String toString() {
        Map<String, Comparable<?>> shown = new LinkedHashMap<>();
        values.forEach((property, value) -> shown.put(property.getName(), value));
        return "Block{" + block + "}" + (shown.isEmpty() ? "" : shown.toString());
    }
}
