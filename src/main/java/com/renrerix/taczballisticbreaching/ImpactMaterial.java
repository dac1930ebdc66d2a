/*
 * Sorts a block state into one of six impact material categories and decides whether a hit on it
 * is hard enough to give off smoke. classify runs its tests in a fixed order: the glass rule
 * first, then metal, wood, stone and dirt, with GENERIC as the fallback. Each test mixes exact
 * vanilla blocks or tags, the block's sound type, and substrings of its registry path. Each
 * constant also carries an int id that byId turns back into a material, and isHardEnoughForSmoke
 * builds on classify by adding a destroy-speed threshold.
 */
package com.renrerix.taczballisticbreaching;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

enum ImpactMaterial {
    STONE(0),
    WOOD(1),
    GLASS(2),
    METAL(3),
    GENERIC(4),
    DIRT(5);

    /**
     * The id is a fixed literal rather than ordinal(), so the int form depends on these numbers
     * and not on the order of declaration.
     */
    private final int id;

    ImpactMaterial(int id) {
        this.id = id;
    }

    int id() {
        return id;
    }

    /**
     * Linear scan over all constants; an id with no match, such as 9 or -1, decodes to GENERIC
     * instead of throwing.
     */
    static ImpactMaterial byId(int id) {
        for (ImpactMaterial material : values()) {
            if (material.id == id) {
                return material;
            }
        }
        return GENERIC;
    }

    static ImpactMaterial classify(BlockState state) {
        if (BallisticBlockRules.isGlassTarget(state)) {
            return GLASS;
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // A null key gives an empty path, so every substring test below fails and only tags, exact
        // blocks and sound type decide. Locale.ROOT keeps the lowercasing independent of the
        // default locale.
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        SoundType sound = state.getSoundType();

        // Metal is tested first, so a pickaxe-mineable block whose path contains "iron" becomes
        // METAL before it can reach the STONE test. The path tests are plain substrings and match
        // anywhere in the path.
        if (isVanillaMetal(state)
                || sound == SoundType.METAL
                || sound == SoundType.COPPER
                || path.contains("iron") || path.contains("steel") || path.contains("metal")
                || path.contains("copper") || path.contains("vault") || path.contains("bars")
                || path.contains("barrier_door") || path.contains("grate") || path.contains("anvil")) {
            return METAL;
        }

        if (state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS)
                || state.is(BlockTags.WOODEN_DOORS) || state.is(BlockTags.WOODEN_TRAPDOORS)
                || state.is(BlockTags.FENCES)
                || sound == SoundType.WOOD || sound == SoundType.BAMBOO_WOOD || sound == SoundType.CHERRY_WOOD
                || path.contains("wood") || path.contains("plank") || path.contains("log")
                || path.contains("crate") || path.contains("barrel") || path.contains("fence")) {
            return WOOD;
        }

        // The pickaxe tag makes this branch broad: any pickaxe-mineable block not already glass,
        // metal or wood lands here. For example, "sandstone" matches "stone" here and never
        // reaches the "sand" test below.
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                || sound == SoundType.STONE
                || path.contains("stone") || path.contains("concrete") || path.contains("brick")
                || path.contains("deepslate")) {
            return STONE;
        }

        if (sound == SoundType.GRAVEL || sound == SoundType.SAND
                || path.contains("dirt") || path.contains("sand") || path.contains("gravel")
                || path.contains("mud") || path.contains("clay") || path.contains("soil")) {
            return DIRT;
        }

        return GENERIC;
    }

    private static boolean isVanillaMetal(BlockState state) {
        return state.is(Blocks.IRON_DOOR) || state.is(Blocks.IRON_TRAPDOOR)
                || state.is(Blocks.IRON_BLOCK) || state.is(Blocks.RAW_IRON_BLOCK)
                || state.is(Blocks.COPPER_BLOCK) || state.is(Blocks.EXPOSED_COPPER)
                || state.is(Blocks.WEATHERED_COPPER) || state.is(Blocks.OXIDIZED_COPPER)
                || state.is(Blocks.IRON_BARS) || state.is(Blocks.CHAIN)
                || state.is(Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE) || state.is(Blocks.HOPPER)
                || state.is(Blocks.CAULDRON) || state.is(Blocks.ANVIL)
                || state.is(Blocks.CHIPPED_ANVIL) || state.is(Blocks.DAMAGED_ANVIL);
    }

    /**
     * Stone, metal, and any target whose destroy speed is at least 1.5 count as
     * hard enough to produce smoke on impact.
     */
    static boolean isHardEnoughForSmoke(Level level, BlockPos pos, BlockState state) {
        ImpactMaterial material = classify(state);
        if (material == STONE || material == METAL) {
            return true;
        }
        // Only reached for WOOD, GLASS, DIRT and GENERIC. For example, a wood block with destroy
        // speed 2.0 still counts as hard, while one at 0.5 does not.
        float destroySpeed = state.getDestroySpeed(level, pos);
        // Unbreakable (-1) counts as hard; anything at/above 1.5 as well.
        return destroySpeed < 0.0F || destroySpeed >= 1.5F;
    }
}
