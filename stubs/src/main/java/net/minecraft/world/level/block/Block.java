// Stand-in for the game: a kind of block, with its hardness, sound, shape, light and tags.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    /** Flags for Level.setBlock: update neighbours and send the change to clients. */
    public static final int UPDATE_ALL = 3;

    private final Properties properties;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState defaultState;

    public Block(Properties properties) {
        this(properties, Map.of());
    }

    protected Block(Properties properties, Map<Property<?>, Comparable<?>> defaultValues) {
        this.properties = properties;
        this.defaultState = new BlockState(this, defaultValues);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The item of the same id, or air when there is none. */
    public Item asItem() {
        Item air = Items.AIR;
        Item item = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
        return item != null ? item : air;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    /** Stand-in: the sound type every state of this block uses. */
    public SoundType getSoundType() {
        return properties.soundType;
    }

    /** Stand-in: whether the block has a (full cube) collision shape. */
    public boolean hasCollision() {
        return properties.hasCollision;
    }

    /** Stand-in: whether the block hides what is behind it (full opaque cube). */
    public boolean canOcclude() {
        return properties.canOcclude;
    }

    /** Stand-in: whether this is an air block. */
    public boolean isAirBlock() {
        return properties.isAir;
    }

    /** Stand-in: the block light the state gives off, 0 to 15. */
    public int getLightEmission(BlockState state) {
        return properties.lightEmission.applyAsInt(state);
    }

    /** Stand-in: whether the block is in the tag; tags are set where the game's blocks are made. */
    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @SafeVarargs
    final Block tag(TagKey<Block>... added) {
        tags.addAll(Set.of(added));
        return this;
    }

    /** Stand-in: called by the level after a state of this block at {@code pos} was replaced by {@code newState}. */
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** How a block behaves: built with chained calls where the game's blocks are made. */
    public static class Properties {
        private float destroyTime;
        private float explosionResistance;
        private SoundType soundType = SoundType.STONE;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isAir;
        private ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            // This also turns off collision and occlusion, while the game's air() only marks the
            // block as air.
            this.isAir = true;
            return noCollission();
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }
    }
}
