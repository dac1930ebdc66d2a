// Stand-in for the game: the game's blocks, registered under minecraft ids with their tags.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;

public final class Blocks {
    private static final TagKey<Block> PICKAXE = BlockTags.MINEABLE_WITH_PICKAXE;

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)), PICKAXE);
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)), PICKAXE);
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)), PICKAXE);
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", new Block(Properties.of().strength(55.0F, 1200.0F).sound(SoundType.DEEPSLATE)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD)), BlockTags.PLANKS);
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().strength(3.0F).sound(SoundType.WOOD).noOcclusion()), BlockTags.WOODEN_DOORS, BlockTags.DOORS);
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(Properties.of().strength(5.0F).sound(SoundType.METAL).noOcclusion()), BlockTags.DOORS, PICKAXE);
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(Properties.of().strength(5.0F).sound(SoundType.METAL).noOcclusion()), BlockTags.TRAPDOORS, PICKAXE);
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL)), PICKAXE);
    /**
     * Iron bars, the glass pane, chain, cauldron, hopper, anvils, pressure plate and copper blocks
     * are plain blocks in this stub, while the game gives each its own block class with its own
     * shapes and behaviour (copper weathering, for one).
     */
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()), PICKAXE);
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Properties.of().strength(5.0F, 6.0F)), PICKAXE);
    public static final Block CHAIN = register("chain", new Block(Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()), PICKAXE);
    public static final Block CAULDRON = register("cauldron", new Block(Properties.of().strength(2.0F).noOcclusion()), PICKAXE);
    public static final Block HOPPER = register("hopper", new Block(Properties.of().strength(3.0F, 4.8F).sound(SoundType.METAL).noOcclusion()), PICKAXE);
    public static final Block ANVIL = register("anvil", new Block(Properties.of().strength(5.0F, 1200.0F).sound(SoundType.METAL).noOcclusion()), PICKAXE);
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new Block(Properties.of().strength(5.0F, 1200.0F).sound(SoundType.METAL).noOcclusion()), PICKAXE);
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new Block(Properties.of().strength(5.0F, 1200.0F).sound(SoundType.METAL).noOcclusion()), PICKAXE);
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", new Block(Properties.of().strength(0.5F).sound(SoundType.METAL).noCollission()), PICKAXE);
    public static final Block COPPER_BLOCK = register("copper_block", new Block(Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER)), PICKAXE);
    public static final Block EXPOSED_COPPER = register("exposed_copper", new Block(Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER)), PICKAXE);
    public static final Block WEATHERED_COPPER = register("weathered_copper", new Block(Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER)), PICKAXE);
    public static final Block OXIDIZED_COPPER = register("oxidized_copper", new Block(Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER)), PICKAXE);
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(Properties.of().strength(50.0F, 1200.0F).sound(SoundType.METAL)), PICKAXE);
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block TINTED_GLASS = register("tinted_glass", new TintedGlassBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WHITE_STAINED_GLASS = register("white_stained_glass", new StainedGlassBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new StainedGlassPaneBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().strength(-1.0F, 3600000.8F).noCollission()));

    private Blocks() {
    }

    @SafeVarargs
    private static Block register(String id, Block block, TagKey<Block>... tags) {
        // Tags are fixed here when the block is registered, unlike the game, which loads block
        // tags from data packs and can change them on reload.
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block.tag(tags));
    }
}
