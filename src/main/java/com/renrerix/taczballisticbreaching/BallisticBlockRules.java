/*
 * Decides whether a block state can take ballistic damage and how many hit points it gets, driven
 * entirely by config string lists. isDamageable applies the blacklist first, then either a strict
 * whitelist or built-in door, trapdoor and glass detection plus the whitelist. getMaxHp takes the
 * first matching HP override, otherwise picks a fixed config value by glass kind, then door type,
 * then a "glass" name test, then a general fallback. Config entries are re-parsed on every call as
 * a plain id or a "#"-prefixed tag, optionally followed by "=number", and malformed entries are
 * skipped instead of failing.
 */
package com.renrerix.taczballisticbreaching;

import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

final class BallisticBlockRules {
    private BallisticBlockRules() {
    }

    /**
     * Air and blacklisted blocks are rejected before anything else, so the blacklist wins even
     * over the whitelist. With the whitelist mode on, only listed ids or tags qualify, so doors
     * and glass are excluded unless they are listed.
     */
    static boolean isDamageable(BlockState state) {
        if (state.isAir() || matchesBlockList(state, BallisticBlockConfig.BLOCK_BLACKLIST.get())) {
            return false;
        }

        if (BallisticBlockConfig.USE_WHITELIST.get()) {
            return matchesBlockList(state, BallisticBlockConfig.BLOCK_WHITELIST.get());
        }

        return isDoorLike(state) || isGlassTarget(state) || matchesBlockList(state, BallisticBlockConfig.BLOCK_WHITELIST.get());
    }

    static boolean isGlassTarget(BlockState state) {
        return getGlassKind(state) != GlassKind.NONE;
    }

    /**
     * The order of checks sets precedence: overrides beat glass kinds, glass kinds beat doors, and
     * the iron checks run before the wooden tag checks. Only override values are clamped, so an
     * entry like "minecraft:oak_door=0" yields 1.0, while the fixed config values are returned as
     * they are.
     */
    static double getMaxHp(BlockState state) {
        OptionalDouble override = findConfiguredDouble(state, BallisticBlockConfig.BLOCK_HP_OVERRIDES.get());
        if (override.isPresent()) {
            return Math.max(override.getAsDouble(), 1.0D);
        }

        GlassKind glassKind = getGlassKind(state);
        if (glassKind == GlassKind.TINTED) {
            return BallisticBlockConfig.TINTED_GLASS_HP.get();
        }
        if (glassKind == GlassKind.PANE) {
            return BallisticBlockConfig.GLASS_PANE_HP.get();
        }
        if (glassKind == GlassKind.BLOCK) {
            return BallisticBlockConfig.GLASS_BLOCK_HP.get();
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // A block with no registry key gets an empty path, so the later "glass" substring test
        // simply fails.
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);

        if (state.is(Blocks.IRON_DOOR)) {
            return BallisticBlockConfig.IRON_DOOR_HP.get();
        }
        if (state.is(Blocks.IRON_TRAPDOOR)) {
            return BallisticBlockConfig.IRON_TRAPDOOR_HP.get();
        }
        if (state.is(BlockTags.WOODEN_DOORS)) {
            return BallisticBlockConfig.WOODEN_DOOR_HP.get();
        }
        if (state.is(BlockTags.WOODEN_TRAPDOORS)) {
            return BallisticBlockConfig.WOODEN_TRAPDOOR_HP.get();
        }

        // Reached by any block that is not a glass kind or a known door type but whose path
        // contains "glass", e.g. "x:glass_door", which getGlassKind classifies as NONE.
        if (path.contains("glass")) {
            return BallisticBlockConfig.GLASS_DOOR_HP.get();
        }

        return BallisticBlockConfig.OTHER_SUPPORTED_BLOCK_HP.get();
    }

    /**
     * Returns the value of the first id entry equal to id, unclamped, so any finite number,
     * including a negative one, passes through. Tag entries are skipped because only an id is
     * available here, not a block state. A null id or no match returns fallback.
     */
    static double getConfiguredMultiplier(ResourceLocation id, List<? extends String> entries, double fallback) {
        if (id == null) {
            return fallback;
        }

        for (String entry : entries) {
            ParsedAssignment parsed = ParsedAssignment.parse(entry);
            if (parsed == null || parsed.tag()) {
                continue;
            }

            ResourceLocation configuredId = ResourceLocation.tryParse(parsed.key());
            if (id.equals(configuredId)) {
                return parsed.value();
            }
        }

        return fallback;
    }

    /**
     * Tries the door and trapdoor classes, then the vanilla door tags, and finally falls back to a
     * substring test on the registry path so that blocks outside those classes and tags can still
     * match by name.
     */
    private static boolean isDoorLike(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock) {
            return true;
        }

        if (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("door")
                || path.contains("trapdoor")
                || path.contains("glass_door")
                || path.contains("glass_trapdoor");
    }

    /**
     * Tinted glass is tested first so it never falls into BLOCK. Examples:
     * "red_stained_glass_pane" gives PANE, "red_stained_glass" and "glass" give BLOCK, and
     * "glass_door" gives NONE.
     */
    private static GlassKind getGlassKind(BlockState state) {
        Block block = state.getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);

        if (block instanceof TintedGlassBlock || state.is(Blocks.TINTED_GLASS)) {
            return GlassKind.TINTED;
        }
        if (block instanceof StainedGlassPaneBlock || path.equals("glass_pane") || path.endsWith("_glass_pane")) {
            return GlassKind.PANE;
        }
        if (block instanceof StainedGlassBlock || path.equals("glass") || path.endsWith("_stained_glass")) {
            return GlassKind.BLOCK;
        }

        return GlassKind.NONE;
    }

    /**
     * The first entry that matches wins, so list order decides precedence between an id entry and
     * a tag entry for the same block.
     */
    private static OptionalDouble findConfiguredDouble(BlockState state, List<? extends String> entries) {
        for (String entry : entries) {
            ParsedAssignment parsed = ParsedAssignment.parse(entry);
            if (parsed == null) {
                continue;
            }

            if (parsed.matches(state)) {
                return OptionalDouble.of(parsed.value());
            }
        }
        return OptionalDouble.empty();
    }

    private static boolean matchesBlockList(BlockState state, List<? extends String> entries) {
        for (String entry : entries) {
            ParsedTarget target = ParsedTarget.parse(entry);
            if (target != null && target.matches(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects which glass HP value getMaxHp returns; NONE sends the block on to the door checks.
     */
    private enum GlassKind {
        NONE,
        BLOCK,
        PANE,
        TINTED
    }

    /**
     * A leading "#" marks a tag. A null, blank or bare "#" entry yields null, while the key itself
     * is not validated until matches runs.
     */
    private record ParsedTarget(boolean tag, String key) {
        static ParsedTarget parse(String raw) {
            if (raw == null) {
                return null;
            }

            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                return null;
            }

            boolean isTag = trimmed.startsWith("#");
            String key = isTag ? trimmed.substring(1) : trimmed;
            if (key.isEmpty()) {
                return null;
            }

            return new ParsedTarget(isTag, key);
        }

        boolean matches(BlockState state) {
            // tryParse returns null for strings that are not valid resource locations, so such
            // entries never match.
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) {
                return false;
            }

            if (tag) {
                return state.is(TagKey.create(Registries.BLOCK, id));
            }

            return state.is(BuiltInRegistries.BLOCK.get(id));
        }
    }

    /**
     * Splits on the first "=" only, so "a=b=c" keeps "b=c" as the value, which fails to parse and
     * drops the entry. Example: " #minecraft:doors = 40 " gives tag true, key "minecraft:doors"
     * and value 40.0. NaN and infinite values are rejected.
     */
    private record ParsedAssignment(boolean tag, String key, double value) {
        static ParsedAssignment parse(String raw) {
            if (raw == null) {
                return null;
            }

            String[] parts = raw.trim().split("=", 2);
            if (parts.length != 2) {
                return null;
            }

            ParsedTarget target = ParsedTarget.parse(parts[0]);
            if (target == null) {
                return null;
            }

            try {
                double value = Double.parseDouble(parts[1].trim());
                if (!Double.isFinite(value)) {
                    return null;
                }
                return new ParsedAssignment(target.tag(), target.key(), value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        boolean matches(BlockState state) {
            // Delegates to ParsedTarget so that id and tag matching behave the same for plain
            // lists and for assignments.
            return new ParsedTarget(tag, key).matches(state);
        }
    }
}
