/*
 * Builds the mod's single configuration spec. A static block runs once, on first use of the class,
 * and registers every option on one ModConfigSpec.Builder, grouping them into named sections with
 * push and pop before build() produces SPEC. Each public static final field keeps the handle
 * returned for one option, and its type follows the define call used: DoubleValue, IntValue,
 * BooleanValue, or a string-list ConfigValue. Numeric options carry a default and inclusive
 * bounds, and list options check each element with isString. Two private helpers supply the
 * default HP override list and that element check.
 */
package com.renrerix.taczballisticbreaching;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BallisticBlockConfig {
    /**
     * Assigned last in the static block, after every define call has run on the shared builder.
     * Because the field is final, Java requires the static block to assign it exactly once. Moving
     * build() above some defines would leave those options out of the spec that SPEC describes.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Filled from the 'hp' section. Every per-kind HP here shares the bounds 1.0 to 100000.0, so a
     * zero or negative HP cannot pass validation. They are DoubleValue because their defaults are
     * written as double literals, which select the double overload of defineInRange.
     */
    public static final ModConfigSpec.DoubleValue WOODEN_DOOR_HP;
    public static final ModConfigSpec.DoubleValue WOODEN_TRAPDOOR_HP;
    public static final ModConfigSpec.DoubleValue IRON_DOOR_HP;
    public static final ModConfigSpec.DoubleValue IRON_TRAPDOOR_HP;
    public static final ModConfigSpec.DoubleValue GLASS_BLOCK_HP;
    public static final ModConfigSpec.DoubleValue GLASS_PANE_HP;
    public static final ModConfigSpec.DoubleValue TINTED_GLASS_HP;
    public static final ModConfigSpec.DoubleValue GLASS_DOOR_HP;
    public static final ModConfigSpec.DoubleValue OTHER_SUPPORTED_BLOCK_HP;
    /**
     * Uses a wildcard element type because defineListAllowEmpty returns ConfigValue<List<? extends
     * T>>. Readers get the entries as raw strings, and isString is the only check applied to them
     * here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCK_HP_OVERRIDES;

    /**
     * Filled from the 'damage' section. It mixes one global DoubleValue, two string lists keyed by
     * gun or ammo id, the shotgun distance and bonus, and the glass passthrough toggle with its
     * per-pass factor.
     */
    public static final ModConfigSpec.DoubleValue DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> GUN_DAMAGE_MULTIPLIERS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> AMMO_DAMAGE_MULTIPLIERS;
    public static final ModConfigSpec.DoubleValue SHOTGUN_CLOSE_RANGE;
    public static final ModConfigSpec.DoubleValue SHOTGUN_CLOSE_RANGE_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue GLASS_PASSTHROUGH_ENABLED;
    public static final ModConfigSpec.DoubleValue GLASS_PASSTHROUGH_DAMAGE_MULTIPLIER;

    /**
     * Filled from the 'rules' section. The whitelist and blacklist are plain string lists whose
     * entry format is not checked beyond being strings.
     */
    public static final ModConfigSpec.BooleanValue USE_WHITELIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCK_WHITELIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCK_BLACKLIST;
    public static final ModConfigSpec.BooleanValue DROP_ITEMS;
    public static final ModConfigSpec.IntValue DAMAGE_TIMEOUT_TICKS;
    public static final ModConfigSpec.BooleanValue SHOW_CRACK_PROGRESS;
    public static final ModConfigSpec.BooleanValue SHOW_IMPACT_PARTICLES;
    public static final ModConfigSpec.BooleanValue PLAY_IMPACT_SOUND;

    /**
     * Filled from 'shell_casings'. The lifetime and the nearby cap are IntValue, counted in ticks
     * and in casings.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_SHELL_CASINGS;
    public static final ModConfigSpec.IntValue CASING_LIFETIME;
    public static final ModConfigSpec.BooleanValue PERSISTENT_SETTLED_CASINGS;
    public static final ModConfigSpec.IntValue MAX_NEARBY_CASINGS;
    public static final ModConfigSpec.BooleanValue ENABLE_CASING_SOUNDS;

    /**
     * Filled from 'dropped_magazines'. The file keys here are shorter than the field names (for
     * example 'allowPickup' and 'preserveAmmo'), so renaming a field leaves the stored key
     * unchanged.
     */
    public static final ModConfigSpec.BooleanValue DROP_MAGAZINES;
    public static final ModConfigSpec.BooleanValue ALLOW_DROPPED_MAGAZINE_PICKUP;
    public static final ModConfigSpec.BooleanValue PRESERVE_DROPPED_MAGAZINE_AMMO;
    public static final ModConfigSpec.BooleanValue ENABLE_TACTICAL_RELOAD;
    public static final ModConfigSpec.IntValue DROPPED_MAGAZINE_DESPAWN_SECONDS;
    public static final ModConfigSpec.BooleanValue FORCE_MAGAZINE_RELOADING;
    public static final ModConfigSpec.BooleanValue ALLOW_LOOSE_AMMO_RELOADING;
    public static final ModConfigSpec.BooleanValue ALLOW_MAGAZINE_RELOADING;

    /**
     * Filled from 'sprinting_weapons'. Three booleans allow actions, and four options are marked
     * as reserved in their descriptions, three of them multipliers.
     */
    public static final ModConfigSpec.BooleanValue ALLOW_SHOOT_WHILE_SPRINTING;
    public static final ModConfigSpec.BooleanValue ALLOW_RELOAD_WHILE_SPRINTING;
    public static final ModConfigSpec.BooleanValue ALLOW_INSTANT_RELOAD_AFTER_SHOT;
    public static final ModConfigSpec.BooleanValue SPRINTING_ACCURACY_PENALTY;
    public static final ModConfigSpec.DoubleValue SPRINTING_ACCURACY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SPRINTING_RECOIL_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SPRINTING_RELOAD_SPEED_MULTIPLIER;

    /**
     * Filled from 'impact_smoke'. Counts and lifetimes are IntValue; size is a DoubleValue.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_IMPACT_SMOKE;
    public static final ModConfigSpec.IntValue IMPACT_SMOKE_AMOUNT;
    public static final ModConfigSpec.DoubleValue IMPACT_SMOKE_SIZE;
    public static final ModConfigSpec.IntValue IMPACT_SMOKE_LIFETIME_TICKS;
    public static final ModConfigSpec.BooleanValue IMPACT_SMOKE_ONLY_ON_HARD_BLOCKS;
    public static final ModConfigSpec.IntValue MAX_IMPACT_PARTICLES_PER_SECOND;

    public static final ModConfigSpec.BooleanValue ENABLE_METAL_SPARKS;
    public static final ModConfigSpec.IntValue METAL_SPARK_AMOUNT;
    public static final ModConfigSpec.IntValue METAL_SPARK_LIFETIME_TICKS;
    public static final ModConfigSpec.BooleanValue ENABLE_METAL_RICOCHET_SOUND;

    public static final ModConfigSpec.BooleanValue ENABLE_WOOD_SPLINTERS;
    public static final ModConfigSpec.IntValue WOOD_SPLINTER_AMOUNT;
    public static final ModConfigSpec.IntValue WOOD_SPLINTER_LIFETIME_TICKS;
    public static final ModConfigSpec.BooleanValue ENABLE_WOOD_IMPACT_SOUND;

    /**
     * Filled from 'bullet_decals'. It holds two enable flags, three caps, and two lifetimes in
     * different units, seconds and ticks.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_BULLET_DECALS;
    public static final ModConfigSpec.BooleanValue IMPACT_DECALS_ENABLED;
    public static final ModConfigSpec.IntValue MAX_DECALS_PER_CHUNK;
    public static final ModConfigSpec.IntValue MAX_IMPACT_DECALS_PER_CHUNK;
    public static final ModConfigSpec.IntValue MAX_IMPACT_DECALS;
    public static final ModConfigSpec.IntValue BULLET_DECAL_LIFETIME_SECONDS;
    public static final ModConfigSpec.IntValue BULLET_HOLE_LIFETIME_TICKS;
    public static final ModConfigSpec.DoubleValue BULLET_DECAL_SIZE;
    public static final ModConfigSpec.BooleanValue BULLET_HOLE_RANDOM_ROTATION;
    public static final ModConfigSpec.BooleanValue BULLET_HOLE_RANDOM_SCALE;
    public static final ModConfigSpec.BooleanValue ENABLE_MATERIAL_SPECIFIC_DECALS;
    public static final ModConfigSpec.BooleanValue MATERIAL_SPECIFIC_IMPACTS;

    /**
     * Filled from 'ricochet_sounds'. The two chance values are probabilities bounded to 0.0
     * through 1.0.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_RICOCHET_SOUNDS;
    public static final ModConfigSpec.DoubleValue RICOCHET_SOUND_CHANCE_METAL;
    public static final ModConfigSpec.DoubleValue RICOCHET_SOUND_CHANCE_HARD_BLOCK;
    public static final ModConfigSpec.DoubleValue RICOCHET_VOLUME;
    public static final ModConfigSpec.IntValue RICOCHET_MAX_SOUNDS_PER_SECOND;
    public static final ModConfigSpec.DoubleValue RICOCHET_MAX_DISTANCE;

    public static final ModConfigSpec.BooleanValue ENABLE_MUZZLE_SMOKE;
    public static final ModConfigSpec.IntValue MUZZLE_SMOKE_AMOUNT;
    public static final ModConfigSpec.IntValue MUZZLE_SMOKE_LIFETIME_TICKS;
    public static final ModConfigSpec.DoubleValue MUZZLE_SMOKE_SCALE;
    public static final ModConfigSpec.BooleanValue DYNAMIC_SMOKE_BUILDUP;
    public static final ModConfigSpec.IntValue MAX_SMOKE_PARTICLES_PER_SECOND;

    public static final ModConfigSpec.BooleanValue ENABLE_INDOOR_SMOKE;
    public static final ModConfigSpec.DoubleValue INDOOR_SMOKE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SMOKE_DISSIPATION_SPEED_INDOOR;
    public static final ModConfigSpec.DoubleValue SMOKE_DISSIPATION_SPEED_OUTDOOR;
    public static final ModConfigSpec.DoubleValue MAX_INDOOR_SMOKE_DENSITY;
    public static final ModConfigSpec.BooleanValue ENABLE_FLASHLIGHT_SMOKE_INTERACTION;
    public static final ModConfigSpec.BooleanValue ENABLE_LASER_SMOKE_VISIBILITY;

    public static final ModConfigSpec.BooleanValue ENABLE_GLASS_SHARDS;
    public static final ModConfigSpec.IntValue GLASS_SHARD_AMOUNT;
    public static final ModConfigSpec.IntValue GLASS_SHARD_LIFETIME_SECONDS;
    public static final ModConfigSpec.BooleanValue GLASS_SHARD_FADE_OUT;
    public static final ModConfigSpec.IntValue MAX_GLASS_SHARDS_PER_CHUNK;

    public static final ModConfigSpec.BooleanValue ENABLE_SUPPRESSION_SOUNDS;
    public static final ModConfigSpec.DoubleValue SUPPRESSION_RADIUS;
    public static final ModConfigSpec.DoubleValue SUPPRESSION_VOLUME;
    public static final ModConfigSpec.IntValue SUPPRESSION_MAX_SOUNDS_PER_SECOND;
    public static final ModConfigSpec.BooleanValue ENABLE_SHOOTER_SUPPRESSION;

    public static final ModConfigSpec.BooleanValue ENABLE_DYNAMIC_GUN_LIGHTING;
    public static final ModConfigSpec.BooleanValue ENABLE_SPARK_LIGHTING;
    public static final ModConfigSpec.DoubleValue MUZZLE_FLASH_LIGHT_INTENSITY;
    public static final ModConfigSpec.DoubleValue SPARK_LIGHT_INTENSITY;
    public static final ModConfigSpec.IntValue DYNAMIC_LIGHT_RANGE;
    public static final ModConfigSpec.BooleanValue REDUCED_LIGHTING_FOR_SUPPRESSORS;

    public static final ModConfigSpec.BooleanValue ENABLE_SCREEN_DUST;
    public static final ModConfigSpec.DoubleValue SCREEN_DUST_RADIUS;
    public static final ModConfigSpec.DoubleValue SCREEN_DUST_INTENSITY;
    public static final ModConfigSpec.IntValue SCREEN_DUST_DURATION_TICKS;
    public static final ModConfigSpec.IntValue SCREEN_DUST_MAX_TRIGGERS_PER_SECOND;
    public static final ModConfigSpec.DoubleValue SCREEN_DUST_INDOOR_MULTIPLIER;

    /**
     * Filled from 'weapon_heat'. Four booleans, one cooling multiplier, an integer heat ceiling,
     * and two visual strengths.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_WEAPON_HEAT;
    public static final ModConfigSpec.BooleanValue ENABLE_BARREL_SMOKE;
    public static final ModConfigSpec.BooleanValue ENABLE_HEAT_DISTORTION;
    public static final ModConfigSpec.BooleanValue ENABLE_HOT_BARREL_GLOW;
    public static final ModConfigSpec.DoubleValue WEAPON_COOLING_SPEED;
    public static final ModConfigSpec.IntValue MAX_HEAT_LEVEL;
    public static final ModConfigSpec.DoubleValue HEAT_DISTORTION_STRENGTH;
    public static final ModConfigSpec.DoubleValue BARREL_GLOW_INTENSITY;

    public static final ModConfigSpec.BooleanValue ENABLE_MATERIAL_PENETRATION;
    public static final ModConfigSpec.DoubleValue MAX_PENETRATION_DEPTH;
    public static final ModConfigSpec.DoubleValue WOOD_PENETRATION_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue STONE_PENETRATION_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue METAL_PENETRATION_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue REINFORCED_PENETRATION_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue DAMAGE_LOSS_PER_BLOCK;
    public static final ModConfigSpec.DoubleValue VELOCITY_LOSS_PER_BLOCK;
    public static final ModConfigSpec.BooleanValue ENABLE_EXIT_DECALS;
    public static final ModConfigSpec.BooleanValue ENABLE_PENETRATION_PARTICLES;

    public static final ModConfigSpec.BooleanValue ENABLE_CAMERA_SHAKE;
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE_INTENSITY;
    public static final ModConfigSpec.IntValue CAMERA_SHAKE_MAX_DISTANCE;
    public static final ModConfigSpec.IntValue CAMERA_SHAKE_DURATION_TICKS;
    public static final ModConfigSpec.BooleanValue ENABLE_EXPLOSION_SHAKE;
    public static final ModConfigSpec.BooleanValue ENABLE_SHOTGUN_SHAKE;
    public static final ModConfigSpec.BooleanValue ENABLE_SUPPRESSION_SHAKE;
    public static final ModConfigSpec.BooleanValue ENABLE_BREACHING_SHAKE;

    public static final ModConfigSpec.BooleanValue ENABLE_ARMOR_HIT_EFFECTS;
    public static final ModConfigSpec.BooleanValue ENABLE_ARMOR_RICOCHET;
    public static final ModConfigSpec.BooleanValue ENABLE_ARMOR_SPARKS;
    public static final ModConfigSpec.DoubleValue ARMOR_RICOCHET_CHANCE;
    public static final ModConfigSpec.IntValue ARMOR_SPARK_AMOUNT;
    public static final ModConfigSpec.DoubleValue ARMOR_HIT_VOLUME;

    /**
     * Filled from 'blood_effects'. The two separate per-hit and per-impact particle caps, and two
     * lifetimes in ticks and seconds, are independent values.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_BLOOD_MIST;
    public static final ModConfigSpec.BooleanValue BLOOD_EFFECTS_ENABLED;
    public static final ModConfigSpec.BooleanValue BLOOD_PHYSICS_ENABLED;
    public static final ModConfigSpec.BooleanValue ENABLE_WALL_SPLATTER;
    public static final ModConfigSpec.DoubleValue BLOOD_MIST_INTENSITY;
    public static final ModConfigSpec.DoubleValue BLOOD_DENSITY;
    public static final ModConfigSpec.IntValue BLOOD_LIFETIME_TICKS;
    public static final ModConfigSpec.DoubleValue BLOOD_SPLATTER_CHANCE;
    public static final ModConfigSpec.IntValue BLOOD_DECAL_LIFETIME_SECONDS;
    public static final ModConfigSpec.IntValue MAX_BLOOD_DECALS_PER_CHUNK;
    public static final ModConfigSpec.IntValue MAX_BLOOD_PARTICLES_PER_HIT;
    public static final ModConfigSpec.IntValue MAX_BLOOD_PARTICLES_PER_IMPACT;
    public static final ModConfigSpec.BooleanValue BLOOD_TRAILS_ENABLED;
    public static final ModConfigSpec.BooleanValue SODIUM_SAFE_RENDERING;

    public static final ModConfigSpec.BooleanValue ENABLE_DYNAMIC_IMPACT_SOUNDS;
    public static final ModConfigSpec.BooleanValue ENABLE_INDOOR_REVERB;
    public static final ModConfigSpec.BooleanValue ENABLE_DISTANCE_MUFFLING;
    public static final ModConfigSpec.IntValue IMPACT_SOUND_MAX_DISTANCE;
    public static final ModConfigSpec.DoubleValue IMPACT_SOUND_VOLUME;
    public static final ModConfigSpec.BooleanValue DYNAMIC_IMPACT_VARIATION;

    public static final ModConfigSpec.BooleanValue ENABLE_BULLET_CRACK_ECHO;
    public static final ModConfigSpec.BooleanValue ENABLE_OUTDOOR_ECHO;
    public static final ModConfigSpec.DoubleValue URBAN_ECHO_INTENSITY;
    public static final ModConfigSpec.DoubleValue INDOOR_REVERB_INTENSITY;
    public static final ModConfigSpec.DoubleValue VALLEY_ECHO_INTENSITY;
    public static final ModConfigSpec.DoubleValue FOREST_ECHO_REDUCTION;
    public static final ModConfigSpec.IntValue MAX_ECHO_DISTANCE;

    public static final ModConfigSpec.BooleanValue ENABLE_SUPPRESSION_BLUR;
    public static final ModConfigSpec.BooleanValue ENABLE_SUPPRESSION_RINGING;
    public static final ModConfigSpec.BooleanValue ENABLE_STRESS_EFFECTS;
    public static final ModConfigSpec.DoubleValue SUPPRESSION_BLUR_STRENGTH;
    public static final ModConfigSpec.DoubleValue SUPPRESSION_EFFECT_RADIUS;
    public static final ModConfigSpec.IntValue EAR_RINGING_DURATION_TICKS;
    public static final ModConfigSpec.IntValue MAX_SUPPRESSION_EFFECTS_PER_SECOND;

    public static final ModConfigSpec.BooleanValue ENABLE_PHYSICAL_DEBRIS;
    public static final ModConfigSpec.IntValue DEBRIS_LIFETIME_SECONDS;
    public static final ModConfigSpec.IntValue MAX_DEBRIS_PER_CHUNK;
    public static final ModConfigSpec.IntValue WOOD_DEBRIS_AMOUNT;
    public static final ModConfigSpec.IntValue GLASS_DEBRIS_AMOUNT;
    public static final ModConfigSpec.IntValue METAL_DEBRIS_AMOUNT;
    public static final ModConfigSpec.IntValue CONCRETE_DEBRIS_AMOUNT;

    public static final ModConfigSpec.BooleanValue ENABLE_SHOCKWAVE_DUST;
    public static final ModConfigSpec.BooleanValue ENABLE_INDOOR_PRESSURE_EFFECT;
    public static final ModConfigSpec.BooleanValue ENABLE_DEBRIS_FALLOFF;
    public static final ModConfigSpec.DoubleValue SHOCKWAVE_DUST_INTENSITY;
    public static final ModConfigSpec.DoubleValue PRESSURE_EFFECT_STRENGTH;
    public static final ModConfigSpec.IntValue DUST_LIFETIME_TICKS;
    public static final ModConfigSpec.IntValue MAX_SHOCKWAVE_PARTICLES;

    public static final ModConfigSpec.BooleanValue ENABLE_BURN_MARKS;
    public static final ModConfigSpec.BooleanValue ENABLE_EXPLOSION_SCORCH;
    public static final ModConfigSpec.BooleanValue ENABLE_BREACH_SCORCH;
    public static final ModConfigSpec.BooleanValue ENABLE_HEAT_RESIDUE;
    public static final ModConfigSpec.IntValue BURN_MARK_LIFETIME_SECONDS;
    public static final ModConfigSpec.IntValue MAX_BURN_MARKS_PER_CHUNK;
    public static final ModConfigSpec.DoubleValue BURN_MARK_OPACITY;

    public static final ModConfigSpec.BooleanValue ENABLE_NIGHTSTICK_FLASHLIGHT;
    public static final ModConfigSpec.DoubleValue FLASHLIGHT_INTENSITY;
    public static final ModConfigSpec.IntValue FLASHLIGHT_RANGE;
    public static final ModConfigSpec.BooleanValue ENABLE_NIGHTSTICK_DYNAMIC_LIGHTING;

    /**
     * Filled from 'frag_grenade'. Timing options are in ticks, and radius, damage and throw power
     * are doubles.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_GRENADE;
    public static final ModConfigSpec.IntValue FRAG_GRENADE_COOLDOWN_TICKS;
    public static final ModConfigSpec.DoubleValue FRAG_THROW_POWER;
    public static final ModConfigSpec.IntValue FRAG_FUSE_TIME_TICKS;
    public static final ModConfigSpec.DoubleValue FRAG_EXPLOSION_RADIUS;
    public static final ModConfigSpec.DoubleValue FRAG_DAMAGE;
    public static final ModConfigSpec.IntValue FRAG_COUNT;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAGMENT_LINE_OF_SIGHT;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_BLOCK_DAMAGE;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_SMOKE;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_DEBRIS;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_INDOOR_PRESSURE;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_CEILING_DUST;
    public static final ModConfigSpec.BooleanValue ENABLE_FRAG_EAR_RINGING;
    public static final ModConfigSpec.IntValue FRAG_EXPLOSION_SOUND_DISTANCE;
    public static final ModConfigSpec.BooleanValue ENABLE_EXPLOSION_ECHO;
    public static final ModConfigSpec.BooleanValue ENABLE_INDOOR_EXPLOSION_REVERB;

    public static final ModConfigSpec.BooleanValue ENABLE_FLASHBANG;
    public static final ModConfigSpec.IntValue FLASHBANG_COOLDOWN_TICKS;
    public static final ModConfigSpec.DoubleValue FLASHBANG_THROW_POWER;
    public static final ModConfigSpec.IntValue FLASHBANG_FUSE_TICKS;
    public static final ModConfigSpec.DoubleValue FLASHBANG_RADIUS;
    public static final ModConfigSpec.IntValue FLASH_DURATION_TICKS;
    public static final ModConfigSpec.IntValue FLASHBANG_TINNITUS_DURATION_TICKS;
    public static final ModConfigSpec.DoubleValue FLASHBANG_BLUR_STRENGTH;
    public static final ModConfigSpec.BooleanValue ENABLE_FLASHBANG_LINE_OF_SIGHT;
    public static final ModConfigSpec.BooleanValue ENABLE_FLASHBANG_INDOOR_REVERB;

    /**
     * Filled from 'gas_masks'. Overlay opacity and text scale are the only numeric options; the
     * rest are toggles.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_GAS_MASKS;
    public static final ModConfigSpec.BooleanValue ENABLE_FILTER_DURABILITY;
    public static final ModConfigSpec.BooleanValue ENABLE_BREATHING_SOUNDS;
    public static final ModConfigSpec.BooleanValue ENABLE_FLASHBANG_PROTECTION;
    public static final ModConfigSpec.BooleanValue ENABLE_SMOKE_PROTECTION;
    public static final ModConfigSpec.BooleanValue GAS_MASK_OVERLAY_ENABLED;
    public static final ModConfigSpec.DoubleValue GAS_MASK_OVERLAY_OPACITY;
    public static final ModConfigSpec.DoubleValue GAS_MASK_FILTER_TEXT_SCALE;
    public static final ModConfigSpec.BooleanValue GAS_MASK_FILTER_TEXT_ENABLED;

    public static final ModConfigSpec.BooleanValue HANDCUFFS_ENABLED;
    public static final ModConfigSpec.BooleanValue ALLOW_HANDCUFF_PLAYERS;
    public static final ModConfigSpec.BooleanValue ALLOW_HANDCUFF_VILLAGERS;
    public static final ModConfigSpec.DoubleValue RESTRAINED_SPEED_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue BLOCK_INVENTORY_INTERACTION;
    public static final ModConfigSpec.BooleanValue BLOCK_CHEST_INTERACTION;
    public static final ModConfigSpec.BooleanValue BLOCK_DOOR_INTERACTION;
    public static final ModConfigSpec.BooleanValue REQUIRE_KEY_TO_UNLOCK;
    public static final ModConfigSpec.BooleanValue OPERATORS_CAN_FORCE_UNLOCK;

    /**
     * Filled from 'distant_gunshots', the largest section. It holds distance tiers in blocks,
     * per-tier volume multipliers, rate and battle-detection limits, and flags.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_DISTANT_GUNSHOTS;
    public static final ModConfigSpec.IntValue DISTANT_NORMAL_RANGE;
    public static final ModConfigSpec.IntValue MIN_DISTANT_GUNSHOT_DISTANCE;
    public static final ModConfigSpec.IntValue DISTANT_RANGE;
    public static final ModConfigSpec.IntValue DISTANT_FAR_RANGE;
    public static final ModConfigSpec.IntValue DISTANT_EXTREME_RANGE;
    public static final ModConfigSpec.IntValue MAX_DISTANT_GUNSHOT_DISTANCE;
    public static final ModConfigSpec.DoubleValue DISTANT_GUNSHOT_VOLUME;
    public static final ModConfigSpec.BooleanValue ENABLE_SOUND_DELAY;
    public static final ModConfigSpec.DoubleValue SUPPRESSOR_DISTANCE_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue ENABLE_BATTLE_DETECTION;
    public static final ModConfigSpec.IntValue BATTLE_THRESHOLD_SHOTS;
    public static final ModConfigSpec.IntValue BATTLE_WINDOW_SECONDS;
    public static final ModConfigSpec.DoubleValue DISTANT_VOLUME_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue FAR_VOLUME_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue EXTREME_VOLUME_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue ENABLE_RANDOM_ECHOES;
    public static final ModConfigSpec.IntValue MAX_DISTANT_GUNSHOT_SOUNDS_PER_SECOND;
    public static final ModConfigSpec.BooleanValue USE_VANILLA_SOUNDS_FALLBACK;
    public static final ModConfigSpec.BooleanValue DISTANT_GUNSHOT_DEBUG_LOGGING;

    public static final ModConfigSpec.BooleanValue SHOW_WEAPON_CONDITION_HUD;

    static {
        // One builder collects the whole tree. Every push below is closed by a pop before the next
        // push, which keeps each section at top level. Leaving out a pop would nest all later
        // sections inside the open one and change their paths; for example,
        // 'damage.damage_multiplier' would become 'hp.damage.damage_multiplier' and no longer
        // match existing files.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Keys in this section resolve as 'hp.<key>', for example 'hp.wooden_door_hp'. The hp,
        // damage and rules sections use snake_case keys, while the sections from shell_casings
        // onward use camelCase. The key string, not the field name, is what appears in the file.
        builder.push("hp");
        // A default of 24.0 lies inside [1.0, 100000.0], and a stored value such as 0 fails the
        // range check when the file is loaded. The D suffixes matter: with int literals Java would
        // pick the int overload of defineInRange, which returns an IntValue that cannot be
        // assigned to this DoubleValue field.
        WOODEN_DOOR_HP = builder.comment("Default HP for wooden doors.").defineInRange("wooden_door_hp", 24.0D, 1.0D, 100000.0D);
        WOODEN_TRAPDOOR_HP = builder.comment("Default HP for wooden trapdoors.").defineInRange("wooden_trapdoor_hp", 16.0D, 1.0D, 100000.0D);
        IRON_DOOR_HP = builder.comment("Default HP for iron doors.").defineInRange("iron_door_hp", 140.0D, 1.0D, 100000.0D);
        IRON_TRAPDOOR_HP = builder.comment("Default HP for iron trapdoors.").defineInRange("iron_trapdoor_hp", 100.0D, 1.0D, 100000.0D);
        // Per its description this one value covers both plain and stained full glass blocks. The
        // default override list names only 'minecraft:glass', so stained variants have no entry
        // there.
        GLASS_BLOCK_HP = builder.comment("Default HP for full glass blocks and stained glass blocks.").defineInRange("glass_block_hp", 16.0D, 1.0D, 100000.0D);
        GLASS_PANE_HP = builder.comment("Default HP for glass panes and stained glass panes.").defineInRange("glass_pane_hp", 8.0D, 1.0D, 100000.0D);
        TINTED_GLASS_HP = builder.comment("Default HP for tinted glass.").defineInRange("tinted_glass_hp", 24.0D, 1.0D, 100000.0D);
        GLASS_DOOR_HP = builder.comment("Default HP for modded glass door-like blocks.").defineInRange("glass_door_hp", 18.0D, 1.0D, 100000.0D);
        OTHER_SUPPORTED_BLOCK_HP = builder.comment("Default HP for supported blocks that are not wood, iron, or glass.").defineInRange("other_supported_block_hp", 40.0D, 1.0D, 100000.0D);
        // isString accepts any string, so the 'id=hp' shape is not enforced here.
        // 'minecraft:glass' with no '=', or '#minecraft:wooden_doors=abc', still passes, and only
        // non-string elements are rejected. An empty list is allowed. Under the stated 'earlier
        // entries win' rule, listing '#minecraft:wooden_doors=24' before 'minecraft:oak_door=50'
        // gives oak doors 24, because that tag contains them.
        BLOCK_HP_OVERRIDES = builder.comment("Per-block or per-tag HP overrides. Format: 'namespace:block=hp' or '#namespace:tag=hp'. Earlier entries win.").defineListAllowEmpty("block_hp_overrides", defaultHpOverrides(), BallisticBlockConfig::isString);
        builder.pop();

        builder.push("damage");
        // Zero is inside the range, so a multiplier that zeroes damage is a valid setting. Worked
        // through: a computed 12.0 stays 12.0 at the default 1.0, becomes 18.0 at 1.5, and becomes
        // 0.0 at 0.0.
        DAMAGE_MULTIPLIER = builder.comment("Global multiplier applied after TaCZ bullet damage is calculated.").defineInRange("damage_multiplier", 1.0D, 0.0D, 1000.0D);
        // The defaults give three gun ids their own multipliers. As with the HP list, only the
        // element type is validated, so a mistyped id or a non-numeric multiplier such as
        // 'tacz:m107=x' passes here. The list is written with java.util.List.of, which is the same
        // List type as the import.
        GUN_DAMAGE_MULTIPLIERS = builder.comment("Optional per-TaCZ-gun multipliers. Format: 'namespace:gun_id=multiplier'.").defineListAllowEmpty("gun_damage_multipliers", java.util.List.of("tacz:m107=1.45", "tacz:m95=1.45", "tacz:rpg7=4.0"), BallisticBlockConfig::isString);
        // Built the same way as the gun list, with its own two default entries. Nothing in this
        // class defines how a gun entry and an ammo entry combine when both match one shot.
        AMMO_DAMAGE_MULTIPLIERS = builder.comment("Optional per-TaCZ-ammo/caliber multipliers. Format: 'namespace:ammo_id=multiplier'.").defineListAllowEmpty("ammo_damage_multipliers", java.util.List.of("tacz:12g=1.15", "tacz:50bmg=1.5"), BallisticBlockConfig::isString);
        // A range of 0.0 is allowed, which by the description leaves no distance where the shotgun
        // bonus applies. The bound of 256.0 blocks caps how far the bonus can reach.
        SHOTGUN_CLOSE_RANGE = builder.comment("Distance in blocks where shotguns receive extra block damage.").defineInRange("shotgun_close_range", 7.0D, 0.0D, 256.0D);
        // Worked through with the defaults: a 10.0 damage shotgun hit within 7 blocks becomes 10.0
        // × 1.35 = 13.5. Values below 1.0 are also inside the range and would lower close-range
        // damage.
        SHOTGUN_CLOSE_RANGE_MULTIPLIER = builder.comment("Extra multiplier for shotgun hits inside shotgun_close_range.").defineInRange("shotgun_close_range_multiplier", 1.35D, 0.0D, 100.0D);
        GLASS_PASSTHROUGH_ENABLED = builder.comment("When true, bullets keep flying after hitting glass targets.").define("glass_passthrough_enabled", true);
        // The ceiling of 1.0 means a glass pass can keep or lower damage but never raise it.
        // Taking the described cumulative rule, two panes at 0.65 give 0.65 × 0.65 = 0.4225, so a
        // 20.0 damage bullet leaves the second pane at 8.45.
        GLASS_PASSTHROUGH_DAMAGE_MULTIPLIER = builder.comment("Cumulative damage multiplier applied to a bullet each time it passes through glass.").defineInRange("glass_passthrough_damage_multiplier", 0.65D, 0.0D, 1.0D);
        builder.pop();

        builder.push("rules");
        // Both this flag and the whitelist default to off and empty. Turning the flag on without
        // adding entries would, by its description, leave no block that may be damaged.
        USE_WHITELIST = builder.comment("When true, only blocks in block_whitelist can be damaged.").define("use_whitelist", false);
        BLOCK_WHITELIST = builder.comment("Blocks/tags that may be damaged when use_whitelist is true. Format: 'namespace:block' or '#namespace:tag'.").defineListAllowEmpty("block_whitelist", java.util.List.of(), BallisticBlockConfig::isString);
        // Uses the same 'namespace:block' or '#namespace:tag' form as the whitelist and the same
        // string-only check. An empty default means nothing is excluded out of the box.
        BLOCK_BLACKLIST = builder.comment("Blocks/tags that can never be damaged. Format: 'namespace:block' or '#namespace:tag'.").defineListAllowEmpty("block_blacklist", java.util.List.of(), BallisticBlockConfig::isString);
        DROP_ITEMS = builder.comment("Whether blocks broken by bullets drop their normal item drops.").define("drop_items", true);
        // At 20 ticks per second the default 400 ticks is 20 seconds. The bounds run from 20 ticks
        // (1 second) to 72000 ticks (one hour).
        DAMAGE_TIMEOUT_TICKS = builder.comment("Ticks after the last hit before stored damage is forgotten.").defineInRange("damage_timeout_ticks", 400, 20, 72000);
        SHOW_CRACK_PROGRESS = builder.comment("Show vanilla crack progress while a block has stored damage.").define("show_crack_progress", true);
        SHOW_IMPACT_PARTICLES = builder.comment("Spawn block particles when a supported block is hit.").define("show_impact_particles", true);
        PLAY_IMPACT_SOUND = builder.comment("Legacy setting. Vanilla block hit sounds are no longer played by this mod.").define("play_impact_sound", false);
        builder.pop();

        builder.push("shell_casings");
        ENABLE_SHELL_CASINGS = builder.comment("Spawn visual shell casings when TaCZ guns fire.").define("enableShellCasings", true);
        // The default 160 ticks is 8 seconds, and the upper bound of 2400 ticks is 2 minutes.
        CASING_LIFETIME = builder.comment("How long shell casings remain in ticks. 20 ticks = 1 second.").defineInRange("casingLifetime", 160, 20, 2400);
        PERSISTENT_SETTLED_CASINGS = builder.comment("If true, casings that have landed and stopped moving stay on the ground until removed with a command or by unloading rules.").define("persistentSettledCasings", true);
        // Zero is inside the range; by the stated rule it means no casing is allowed near a
        // shooter, so every new casing is skipped.
        MAX_NEARBY_CASINGS = builder.comment("Maximum casings allowed near a shooter before new casings are skipped.").defineInRange("maxNearbyCasings", 80, 0, 1000);
        ENABLE_CASING_SOUNDS = builder.comment("Legacy setting. Vanilla casing impact sounds are no longer played by this mod.").define("enableCasingSounds", false);
        builder.pop();

        builder.push("dropped_magazines");
        // The reload flags in this section are independent booleans. Nothing here stops
        // forceMagazineReloading and allowLooseAmmoReloading from both being true, or both allow
        // flags from being false, so the readers of these values must settle any overlap.
        DROP_MAGAZINES = builder.comment("Drop a physical magazine entity when a TaCZ magazine-fed weapon reloads normally.").define("dropMagazines", true);
        ALLOW_DROPPED_MAGAZINE_PICKUP = builder.comment("Allow players to pick dropped magazines back up.").define("allowPickup", true);
        PRESERVE_DROPPED_MAGAZINE_AMMO = builder.comment("Preserve remaining rounds in dropped magazines and picked-up magazine items.").define("preserveAmmo", true);
        ENABLE_TACTICAL_RELOAD = builder.comment("When true, Shift + Reload stores the old magazine in inventory instead of dropping it.").define("enableTacticalReload", true);
        // This setting is in seconds, unlike the tick-based lifetimes elsewhere: the default 300
        // is 5 minutes, within 5 seconds to one hour.
        DROPPED_MAGAZINE_DESPAWN_SECONDS = builder.comment("How long dropped magazines remain in the world, in seconds.").defineInRange("despawnTimeSeconds", 300, 5, 3600);
        FORCE_MAGAZINE_RELOADING = builder.comment("Makes weapons require loaded magazines instead of loose ammo when explicitly enabled. Disabled by default so normal TaCZ ammo boxes/loose ammo can reload weapons.").define("forceMagazineReloading", false);
        ALLOW_LOOSE_AMMO_RELOADING = builder.comment("Allows normal TaCZ ammo reloads without requiring the custom loaded magazine system.").define("allowLooseAmmoReloading", true);
        ALLOW_MAGAZINE_RELOADING = builder.comment("Allows the custom loaded magazine system.").define("allowMagazineReloading", true);
        builder.pop();

        builder.push("sprinting_weapons");
        ALLOW_SHOOT_WHILE_SPRINTING = builder.comment("Allow TaCZ firearms to fire while the shooter is sprinting. Ammo, fire-rate, reload, jam, and server validation still apply.").define("allowShootWhileSprinting", true);
        ALLOW_RELOAD_WHILE_SPRINTING = builder.comment("Allow TaCZ firearms to start and continue reloading while the player keeps sprinting.").define("allowReloadWhileSprinting", true);
        ALLOW_INSTANT_RELOAD_AFTER_SHOT = builder.comment("Allow a reload input immediately after a valid shot instead of waiting for TaCZ's short post-shot reload delay.").define("allowInstantReloadAfterShot", true);
        SPRINTING_ACCURACY_PENALTY = builder.comment("Reserved balance toggle for applying extra spread while sprint-firing when a compatible TaCZ spread hook is available.").define("sprintingAccuracyPenalty", true);
        // The lower bound of 1.0 means this multiplier cannot make sprint-firing more accurate. A
        // spread of 2.0 would become 2.0 × 1.35 = 2.7.
        SPRINTING_ACCURACY_MULTIPLIER = builder.comment("Reserved sprint-firing spread multiplier. Values above 1 mean less accurate.").defineInRange("sprintingAccuracyMultiplier", 1.35D, 1.0D, 10.0D);
        // Floored at 1.0 like the accuracy multiplier, so sprinting recoil can stay equal or grow
        // but not shrink; recoil of 1.0 would become 1.15.
        SPRINTING_RECOIL_MULTIPLIER = builder.comment("Reserved sprint-firing recoil multiplier. Values above 1 mean more recoil.").defineInRange("sprintingRecoilMultiplier", 1.15D, 1.0D, 10.0D);
        // Unlike the two multipliers above, the floor is 0.1, so values below 1.0 are accepted
        // here.
        SPRINTING_RELOAD_SPEED_MULTIPLIER = builder.comment("Reserved reload-speed multiplier while sprinting. 1.0 keeps normal TaCZ reload timing.").defineInRange("sprintingReloadSpeedMultiplier", 1.0D, 0.1D, 10.0D);
        builder.pop();

        builder.push("impact_smoke");
        ENABLE_IMPACT_SMOKE = builder.comment("Spawn subtle client-side smoke puffs when TaCZ bullets hit blocks.").define("enableImpactSmoke", true);
        // With 6 particles per impact and the 180-per-second limiter below, about 30 impacts in
        // one second use up the whole budget. An amount of 0 is valid.
        IMPACT_SMOKE_AMOUNT = builder.comment("Base smoke particles per impact.").defineInRange("impactSmokeAmount", 6, 0, 64);
        IMPACT_SMOKE_SIZE = builder.comment("Visual scale for impact smoke particles.").defineInRange("impactSmokeSize", 0.35D, 0.05D, 2.0D);
        // The default 12 client ticks is 0.6 seconds; the maximum of 80 ticks is 4 seconds.
        IMPACT_SMOKE_LIFETIME_TICKS = builder.comment("Smoke lifetime in client ticks.").defineInRange("impactSmokeLifetimeTicks", 12, 1, 80);
        IMPACT_SMOKE_ONLY_ON_HARD_BLOCKS = builder.comment("When true, smoke only appears on stone/concrete/metal and other hard blocks.").define("impactSmokeOnlyOnHardBlocks", false);
        MAX_IMPACT_PARTICLES_PER_SECOND = builder.comment("Client-side limiter for impact smoke/dust particles.").defineInRange("maxImpactParticlesPerSecond", 180, 0, 2000);
        builder.pop();

        builder.push("metal_impacts");
        ENABLE_METAL_SPARKS = builder.comment("Spawn bright directional sparks when TaCZ bullets hit metal blocks.").define("enableMetalSparks", true);
        // Spark lifetimes are short: the default 6 ticks is 0.3 seconds, and the cap of 40 ticks
        // is 2 seconds.
        METAL_SPARK_AMOUNT = builder.comment("Spark particles per metal impact.").defineInRange("metalSparkAmount", 8, 0, 64);
        METAL_SPARK_LIFETIME_TICKS = builder.comment("Lifetime for metal spark particles in client ticks.").defineInRange("metalSparkLifetimeTicks", 6, 1, 40);
        ENABLE_METAL_RICOCHET_SOUND = builder.comment("Play a small metallic ricochet/ping sound on metal impacts.").define("enableMetalRicochetSound", true);
        builder.pop();

        builder.push("wood_impacts");
        ENABLE_WOOD_SPLINTERS = builder.comment("Spawn directional wood splinters when TaCZ bullets hit wooden blocks.").define("enableWoodSplinters", true);
        // The default 10 is a base value; its description says shotguns and high calibers scale
        // it, and the bound of 96 applies only to this stored base.
        WOOD_SPLINTER_AMOUNT = builder.comment("Wood splinter particles per wooden impact. Shotguns and high calibers scale this up.").defineInRange("woodSplinterAmount", 10, 0, 96);
        WOOD_SPLINTER_LIFETIME_TICKS = builder.comment("Lifetime for wood splinter particles in client ticks.").defineInRange("woodSplinterLifetimeTicks", 14, 1, 80);
        ENABLE_WOOD_IMPACT_SOUND = builder.comment("Play a sharp wooden crack/splinter sound on wood impacts.").define("enableWoodImpactSound", true);
        builder.pop();

        builder.push("bullet_decals");
        ENABLE_BULLET_DECALS = builder.comment("Render persistent client-side bullet hole decals at TaCZ impact positions.").define("enableBulletDecals", true);
        // By its description both this flag and enableBulletDecals must be true for impact decals
        // to render, so either one set to false turns them off.
        IMPACT_DECALS_ENABLED = builder.comment("Master toggle for client-side impact decal rendering. Existing enableBulletDecals must also be true.").define("impactDecalsEnabled", true);
        // Three separate caps exist: 100 bullet decals per chunk, 50 impact decals per chunk, and
        // 300 impact decals across all chunks. At 50 per chunk, six full chunks reach the global
        // 300.
        MAX_DECALS_PER_CHUNK = builder.comment("Maximum client-side bullet decals stored per chunk. Oldest decals are removed first.").defineInRange("maxDecalsPerChunk", 100, 0, 1000);
        MAX_IMPACT_DECALS_PER_CHUNK = builder.comment("Maximum client-side bullet impact decals stored per chunk. Oldest decals are removed first.").defineInRange("maxImpactDecalsPerChunk", 50, 0, 1000);
        MAX_IMPACT_DECALS = builder.comment("Global client-side cap for active impact decals across all chunks. Oldest decals are removed first.").defineInRange("maxImpactDecals", 300, 0, 5000);
        // There are two lifetime settings in different units: the default 300 seconds here is 5
        // minutes, while bulletHoleLifetimeTicks defaults to 2400 ticks, which is 2 minutes.
        BULLET_DECAL_LIFETIME_SECONDS = builder.comment("How long bullet decals remain visible on clients, in seconds.").defineInRange("bulletDecalLifetimeSeconds", 300, 1, 3600);
        BULLET_HOLE_LIFETIME_TICKS = builder.comment("How long bullet hole decals remain visible on clients, in ticks. 20 ticks = 1 second.").defineInRange("bulletHoleLifetimeTicks", 2400, 20, 72000);
        // The default 0.22 blocks is about 3.5 of a block face's 16 pixels (0.22 × 16 = 3.52). The
        // bounds run from 0.03 to 2.0 blocks.
        BULLET_DECAL_SIZE = builder.comment("Base visual size for bullet decals, in blocks.").defineInRange("bulletDecalSize", 0.22D, 0.03D, 2.0D);
        BULLET_HOLE_RANDOM_ROTATION = builder.comment("Randomize bullet hole decal rotation so repeated impacts do not look identical.").define("bulletHoleRandomRotation", true);
        BULLET_HOLE_RANDOM_SCALE = builder.comment("Randomize bullet hole decal size slightly for less repetition.").define("bulletHoleRandomScale", true);
        ENABLE_MATERIAL_SPECIFIC_DECALS = builder.comment("Use material-specific decal colors and crack/chip styles.").define("enableMaterialSpecificDecals", true);
        MATERIAL_SPECIFIC_IMPACTS = builder.comment("Use material-specific particles, sounds, and decal styles for bullet impacts.").define("materialSpecificImpacts", true);
        builder.pop();

        builder.push("ricochet_sounds");
        ENABLE_RICOCHET_SOUNDS = builder.comment("Play client-side bullet ricochet/ping sounds on metal and hard block impacts.").define("enableRicochetSounds", true);
        // Treated as a probability: 0.7 means about 7 of every 10 metal impacts would produce a
        // sound before the per-second limit, and 0.0 means none.
        RICOCHET_SOUND_CHANCE_METAL = builder.comment("Chance that a metal impact plays a ricochet sound.").defineInRange("ricochetSoundChanceMetal", 0.7D, 0.0D, 1.0D);
        RICOCHET_SOUND_CHANCE_HARD_BLOCK = builder.comment("Chance that a hard stone/concrete impact plays a dull ricochet/chip sound.").defineInRange("ricochetSoundChanceHardBlock", 0.25D, 0.0D, 1.0D);
        RICOCHET_VOLUME = builder.comment("Base ricochet sound volume.").defineInRange("ricochetVolume", 0.8D, 0.0D, 4.0D);
        // Applies across both metal and hard-block impacts per its description. At 0 no ricochet
        // sound passes the limiter.
        RICOCHET_MAX_SOUNDS_PER_SECOND = builder.comment("Client-side limiter for ricochet sounds to avoid automatic fire spam.").defineInRange("ricochetMaxSoundsPerSecond", 12, 0, 128);
        RICOCHET_MAX_DISTANCE = builder.comment("Maximum distance in blocks at which ricochet sounds can play.").defineInRange("ricochetMaxDistance", 48.0D, 1.0D, 256.0D);
        builder.pop();

        builder.push("muzzle_smoke");
        ENABLE_MUZZLE_SMOKE = builder.comment("Spawn client-side muzzle smoke when TaCZ guns fire.").define("enableMuzzleSmoke", true);
        // With 2 particles per shot and the 45-per-second limit below, roughly 22 shots in one
        // second reach the cap.
        MUZZLE_SMOKE_AMOUNT = builder.comment("Base muzzle smoke particles per shot. Campfire smoke is dense, so defaults are intentionally low.").defineInRange("muzzleSmokeAmount", 2, 0, 64);
        MUZZLE_SMOKE_LIFETIME_TICKS = builder.comment("Base muzzle smoke lifetime in client ticks.").defineInRange("muzzleSmokeLifetimeTicks", 10, 1, 100);
        MUZZLE_SMOKE_SCALE = builder.comment("Base visual scale for muzzle smoke particles.").defineInRange("muzzleSmokeScale", 0.22D, 0.05D, 2.0D);
        DYNAMIC_SMOKE_BUILDUP = builder.comment("Increase smoke density during sustained automatic fire.").define("dynamicSmokeBuildup", true);
        MAX_SMOKE_PARTICLES_PER_SECOND = builder.comment("Client-side limiter for muzzle smoke particles.").defineInRange("maxSmokeParticlesPerSecond", 45, 0, 2000);
        builder.pop();

        builder.push("indoor_smoke");
        ENABLE_INDOOR_SMOKE = builder.comment("Accumulate longer-lived client-side tactical smoke in enclosed indoor spaces during gunfights.").define("enableIndoorSmoke", true);
        INDOOR_SMOKE_MULTIPLIER = builder.comment("Multiplier for smoke density gained in enclosed indoor spaces.").defineInRange("indoorSmokeMultiplier", 2.5D, 0.0D, 10.0D);
        // The indoor default is a quarter of the outdoor default of 1.0. Both share the bounds
        // 0.01 to 5.0, which excludes zero.
        SMOKE_DISSIPATION_SPEED_INDOOR = builder.comment("Indoor smoke dissipation speed. Lower values linger longer.").defineInRange("smokeDissipationSpeedIndoor", 0.25D, 0.01D, 5.0D);
        SMOKE_DISSIPATION_SPEED_OUTDOOR = builder.comment("Outdoor smoke dissipation speed. Higher values clears smoke faster.").defineInRange("smokeDissipationSpeedOutdoor", 1.0D, 0.01D, 5.0D);
        // Bounded from 0.05 to 4.0 per local room cell; the default 1.0 combines with the 2.5 gain
        // multiplier defined above.
        MAX_INDOOR_SMOKE_DENSITY = builder.comment("Maximum tracked indoor smoke density per local room cell.").defineInRange("maxIndoorSmokeDensity", 1.0D, 0.05D, 4.0D);
        ENABLE_FLASHLIGHT_SMOKE_INTERACTION = builder.comment("Allow tactical light flashes and flashlight-like beams to brighten nearby smoke haze.").define("enableFlashlightSmokeInteraction", true);
        ENABLE_LASER_SMOKE_VISIBILITY = builder.comment("Allow laser/beam-like light hints to become more visible inside smoke haze.").define("enableLaserSmokeVisibility", true);
        builder.pop();

        builder.push("glass_shards");
        ENABLE_GLASS_SHARDS = builder.comment("Spawn temporary client-side glass shard debris when bullets hit or break glass.").define("enableGlassShards", true);
        // With 12 shards per full block and 80 shards per chunk, six blocks give 72 shards, and a
        // seventh block pushes out the oldest shards.
        GLASS_SHARD_AMOUNT = builder.comment("Base glass shard debris count for full glass blocks. Panes spawn fewer shards.").defineInRange("glassShardAmount", 12, 0, 128);
        GLASS_SHARD_LIFETIME_SECONDS = builder.comment("How long glass shard debris remains visible on clients.").defineInRange("glassShardLifetimeSeconds", 20, 1, 300);
        GLASS_SHARD_FADE_OUT = builder.comment("Fade glass shard debris before removing it.").define("glassShardFadeOut", true);
        MAX_GLASS_SHARDS_PER_CHUNK = builder.comment("Maximum client-side glass shard debris stored per chunk. Oldest shards are removed first.").defineInRange("maxGlassShardsPerChunk", 80, 0, 1000);
        builder.pop();

        builder.push("suppression");
        // All five options in this section are labelled as ignored, but they still carry ranges in
        // the spec, so a stored suppressionRadius outside 0.25 to 16.0 fails validation all the
        // same.
        ENABLE_SUPPRESSION_SOUNDS = builder.comment("Deprecated and ignored. Projectile proximity sounds have been removed; distant gunshots are handled by the distant_gunshots section.").define("enableSuppressionSounds", false);
        SUPPRESSION_RADIUS = builder.comment("Deprecated and ignored.").defineInRange("suppressionRadius", 3.0D, 0.25D, 16.0D);
        SUPPRESSION_VOLUME = builder.comment("Deprecated and ignored.").defineInRange("suppressionVolume", 1.0D, 0.0D, 4.0D);
        SUPPRESSION_MAX_SOUNDS_PER_SECOND = builder.comment("Deprecated and ignored.").defineInRange("suppressionMaxSoundsPerSecond", 10, 0, 128);
        ENABLE_SHOOTER_SUPPRESSION = builder.comment("Deprecated and ignored.").define("enableShooterSuppression", false);
        builder.pop();

        builder.push("dynamic_lighting");
        ENABLE_DYNAMIC_GUN_LIGHTING = builder.comment("Render short-lived client-side tactical light flashes from gunfire and breaching impacts.").define("enableDynamicGunLighting", true);
        ENABLE_SPARK_LIGHTING = builder.comment("Render tiny short-lived light flashes from metal ricochet sparks.").define("enableSparkLighting", true);
        MUZZLE_FLASH_LIGHT_INTENSITY = builder.comment("Base visual intensity for muzzle flash lighting.").defineInRange("muzzleFlashLightIntensity", 1.0D, 0.0D, 8.0D);
        SPARK_LIGHT_INTENSITY = builder.comment("Base visual intensity for spark light flashes.").defineInRange("sparkLightIntensity", 0.4D, 0.0D, 8.0D);
        // Stored as an integer number of blocks from 1 to 32, unlike the intensities above, which
        // are doubles.
        DYNAMIC_LIGHT_RANGE = builder.comment("Maximum visual range in blocks for tactical dynamic light flashes.").defineInRange("dynamicLightRange", 7, 1, 32);
        REDUCED_LIGHTING_FOR_SUPPRESSORS = builder.comment("Reduce muzzle flash lighting for suppressed weapons.").define("reducedLightingForSuppressors", true);
        builder.pop();

        builder.push("screen_dust");
        ENABLE_SCREEN_DUST = builder.comment("Show subtle client-side screen edge dust/debris when bullets impact close to the player.").define("enableScreenDust", true);
        SCREEN_DUST_RADIUS = builder.comment("Impact distance in blocks that can trigger screen dust.").defineInRange("screenDustRadius", 5.0D, 0.5D, 24.0D);
        // Intensity is capped at 2.0 and the indoor multiplier at 6.0, but their product is not
        // bounded here. The defaults give 0.45 × 1.5 = 0.675 indoors, and the maximums would give
        // 12.0.
        SCREEN_DUST_INTENSITY = builder.comment("Base screen dust opacity/intensity.").defineInRange("screenDustIntensity", 0.45D, 0.0D, 2.0D);
        // The default 18 ticks is 0.9 seconds, and the cap of 100 ticks is 5 seconds.
        SCREEN_DUST_DURATION_TICKS = builder.comment("Screen dust overlay duration in client ticks.").defineInRange("screenDustDurationTicks", 18, 1, 100);
        SCREEN_DUST_MAX_TRIGGERS_PER_SECOND = builder.comment("Client-side limiter for nearby screen dust triggers.").defineInRange("screenDustMaxTriggersPerSecond", 4, 0, 64);
        SCREEN_DUST_INDOOR_MULTIPLIER = builder.comment("Multiplier for screen dust intensity indoors/enclosed spaces.").defineInRange("screenDustIndoorMultiplier", 1.5D, 0.0D, 6.0D);
        builder.pop();

        builder.push("weapon_heat");
        ENABLE_WEAPON_HEAT = builder.comment("Track client-side weapon heat from sustained TaCZ fire.").define("enableWeaponHeat", true);
        ENABLE_BARREL_SMOKE = builder.comment("Spawn smoke from hot barrels after sustained fire.").define("enableBarrelSmoke", true);
        ENABLE_HEAT_DISTORTION = builder.comment("Spawn subtle heat shimmer/haze particles above hot barrels.").define("enableHeatDistortion", true);
        ENABLE_HOT_BARREL_GLOW = builder.comment("Spawn subtle orange/red glow particles and light from extremely hot barrels/suppressors.").define("enableHotBarrelGlow", true);
        WEAPON_COOLING_SPEED = builder.comment("Multiplier for weapon heat cooling speed. Higher values cool faster.").defineInRange("weaponCoolingSpeed", 1.0D, 0.05D, 10.0D);
        // An integer ceiling from 10 to 1000, while cooling speed is a double multiplier; the two
        // are validated independently.
        MAX_HEAT_LEVEL = builder.comment("Maximum tracked weapon heat level.").defineInRange("maxHeatLevel", 100, 10, 1000);
        HEAT_DISTORTION_STRENGTH = builder.comment("Visual strength for heat shimmer particles.").defineInRange("heatDistortionStrength", 0.35D, 0.0D, 4.0D);
        BARREL_GLOW_INTENSITY = builder.comment("Visual intensity for hot barrel/suppressor glow.").defineInRange("barrelGlowIntensity", 0.5D, 0.0D, 4.0D);
        builder.pop();

        builder.push("material_penetration");
        ENABLE_MATERIAL_PENETRATION = builder.comment("Allow TaCZ bullets to penetrate supported materials with damage and velocity loss.").define("enableMaterialPenetration", true);
        // Bounded from 0.1 to 16.0 blocks; a depth of zero cannot be stored.
        MAX_PENETRATION_DEPTH = builder.comment("Maximum block thickness in blocks that the penetration solver checks.").defineInRange("maxPenetrationDepth", 3.0D, 0.1D, 16.0D);
        WOOD_PENETRATION_MULTIPLIER = builder.comment("Penetration capability multiplier for wood-like blocks.").defineInRange("woodPenetrationMultiplier", 1.0D, 0.0D, 10.0D);
        // The material multipliers share the range 0.0 to 10.0. With the defaults, stone is 0.55
        // of wood's 1.0, metal 0.25 and reinforced 0.05, so wood is 20 times reinforced.
        STONE_PENETRATION_MULTIPLIER = builder.comment("Penetration capability multiplier for stone/concrete/brick-like blocks.").defineInRange("stonePenetrationMultiplier", 0.55D, 0.0D, 10.0D);
        METAL_PENETRATION_MULTIPLIER = builder.comment("Penetration capability multiplier for metal blocks.").defineInRange("metalPenetrationMultiplier", 0.25D, 0.0D, 10.0D);
        REINFORCED_PENETRATION_MULTIPLIER = builder.comment("Penetration capability multiplier for reinforced/blast-resistant blocks.").defineInRange("reinforcedPenetrationMultiplier", 0.05D, 0.0D, 10.0D);
        // Both per-block losses are limited to 0.0 through 1.0. How the loss applies over several
        // blocks is not set in this class.
        DAMAGE_LOSS_PER_BLOCK = builder.comment("Damage multiplier loss per block penetrated.").defineInRange("damageLossPerBlock", 0.35D, 0.0D, 1.0D);
        VELOCITY_LOSS_PER_BLOCK = builder.comment("Velocity multiplier loss per block penetrated.").defineInRange("velocityLossPerBlock", 0.3D, 0.0D, 1.0D);
        ENABLE_EXIT_DECALS = builder.comment("Spawn client-side exit decals when bullets penetrate blocks.").define("enableExitDecals", true);
        ENABLE_PENETRATION_PARTICLES = builder.comment("Spawn client-side entry/exit particles for bullet penetration.").define("enablePenetrationParticles", true);
        builder.pop();

        builder.push("camera_shake");
        ENABLE_CAMERA_SHAKE = builder.comment("Enable subtle client-side cinematic camera shake. Accessibility: set false to disable all shake.").define("enableCameraShake", true);
        CAMERA_SHAKE_INTENSITY = builder.comment("Global camera shake intensity multiplier.").defineInRange("cameraShakeIntensity", 1.0D, 0.0D, 4.0D);
        CAMERA_SHAKE_MAX_DISTANCE = builder.comment("Maximum distance in blocks for camera shake events.").defineInRange("cameraShakeMaxDistance", 18, 1, 96);
        // The default 8 ticks is 0.4 seconds, and the cap of 80 ticks is 4 seconds.
        CAMERA_SHAKE_DURATION_TICKS = builder.comment("Base duration in ticks for camera shake events.").defineInRange("cameraShakeDurationTicks", 8, 1, 80);
        ENABLE_EXPLOSION_SHAKE = builder.comment("Enable stronger rumble shake from nearby explosions.").define("enableExplosionShake", true);
        ENABLE_SHOTGUN_SHAKE = builder.comment("Enable short punchy shake from shotgun/heavy nearby fire.").define("enableShotgunShake", true);
        ENABLE_SUPPRESSION_SHAKE = builder.comment("Enable sharp jolt shake from configured pressure events.").define("enableSuppressionShake", true);
        ENABLE_BREACHING_SHAKE = builder.comment("Enable short impact shake from door/block breaching and destruction.").define("enableBreachingShake", true);
        builder.pop();

        builder.push("armor_hits");
        ENABLE_ARMOR_HIT_EFFECTS = builder.comment("Enable client-side sparks, smoke, metal debris, and sounds when TaCZ bullets hit armor.").define("enableArmorHitEffects", true);
        ENABLE_ARMOR_RICOCHET = builder.comment("Allow weak bullet hits on armor to visually ricochet and reduce damage.").define("enableArmorRicochet", true);
        ENABLE_ARMOR_SPARKS = builder.comment("Spawn bright metal sparks when TaCZ bullets hit armor.").define("enableArmorSparks", true);
        // Probability in 0.0 to 1.0; its description says caliber and AP rounds lower it, so 0.45
        // is the starting value, not the final chance.
        ARMOR_RICOCHET_CHANCE = builder.comment("Base chance for non-AP bullet hits on armor to ricochet or deflect. High caliber and AP rounds reduce this chance.").defineInRange("armorRicochetChance", 0.45D, 0.0D, 1.0D);
        ARMOR_SPARK_AMOUNT = builder.comment("Spark particles per armored entity or vehicle hit.").defineInRange("armorSparkAmount", 8, 0, 64);
        ARMOR_HIT_VOLUME = builder.comment("Base volume for armor hit, thud, and ricochet sounds.").defineInRange("armorHitVolume", 0.9D, 0.0D, 4.0D);
        builder.pop();

        builder.push("blood_effects");
        ENABLE_BLOOD_MIST = builder.comment("Spawn subtle client-side blood mist when TaCZ bullets hit living entities.").define("enableBloodMist", true);
        // This master toggle and enableBloodMist are separate booleans; by the descriptions,
        // turning the master toggle off covers mist, droplets and splatter together.
        BLOOD_EFFECTS_ENABLED = builder.comment("Master toggle for all client-side blood mist, droplets, and splatter visuals.").define("bloodEffectsEnabled", true);
        BLOOD_PHYSICS_ENABLED = builder.comment("Enable lightweight client-side Blood Physics 2.0 droplets that fall, collide with blocks, and become decals.").define("bloodPhysicsEnabled", true);
        ENABLE_WALL_SPLATTER = builder.comment("Render small fading client-side blood splatter decals on nearby surfaces behind hit targets.").define("enableWallSplatter", true);
        BLOOD_MIST_INTENSITY = builder.comment("Global intensity multiplier for subtle blood mist. Keep low for restrained tactical visuals.").defineInRange("bloodMistIntensity", 0.35D, 0.0D, 2.0D);
        BLOOD_DENSITY = builder.comment("Density multiplier for client-side blood mist and droplet particles.").defineInRange("bloodDensity", 1.0D, 0.0D, 5.0D);
        // The default 1200 ticks is 60 seconds, while blood decals have their own seconds-based
        // lifetime defaulting to 180 seconds, so the two units must not be mixed up.
        BLOOD_LIFETIME_TICKS = builder.comment("Lifetime in client ticks for Blood Physics 2.0 droplets and blood decals. 20 ticks = 1 second.").defineInRange("bloodLifetimeTicks", 1200, 20, 72000);
        BLOOD_SPLATTER_CHANCE = builder.comment("Chance that a living entity bullet hit creates a small wall/floor splatter behind the target.").defineInRange("bloodSplatterChance", 0.25D, 0.0D, 1.0D);
        BLOOD_DECAL_LIFETIME_SECONDS = builder.comment("How long blood splatter decals remain visible on clients, in seconds.").defineInRange("bloodDecalLifetimeSeconds", 180, 1, 1800);
        MAX_BLOOD_DECALS_PER_CHUNK = builder.comment("Maximum client-side blood splatter decals stored per chunk. Oldest decals are removed first.").defineInRange("maxBloodDecalsPerChunk", 60, 0, 500);
        // Two caps coexist: 18 droplets per hit and 48 mist or droplet particles per impact, each
        // bounded separately (128 and 256).
        MAX_BLOOD_PARTICLES_PER_HIT = builder.comment("Maximum Blood Physics 2.0 droplets spawned for one hit before global rate limiting.").defineInRange("maxBloodParticlesPerHit", 18, 0, 128);
        MAX_BLOOD_PARTICLES_PER_IMPACT = builder.comment("Maximum blood mist/droplet particles spawned for one impact before global rate limiting.").defineInRange("maxBloodParticlesPerImpact", 48, 0, 256);
        BLOOD_TRAILS_ENABLED = builder.comment("Allow badly injured nearby living entities to occasionally drop tiny client-side blood droplets while moving. Rate-limited and off by default.").define("bloodTrailsEnabled", false);
        SODIUM_SAFE_RENDERING = builder.comment("Force conservative depth-tested rendering for custom impact visuals. Helps Sodium, Iris, Embeddium, and shader compatibility.").define("sodiumSafeRendering", true);
        builder.pop();

        builder.push("dynamic_impact_sounds");
        ENABLE_DYNAMIC_IMPACT_SOUNDS = builder.comment("Legacy setting. Vanilla material impact sound layers are no longer played by this mod.").define("enableDynamicImpactSounds", false);
        ENABLE_INDOOR_REVERB = builder.comment("Add short local echo/reverb layers for impacts in enclosed indoor spaces.").define("enableIndoorReverb", true);
        ENABLE_DISTANCE_MUFFLING = builder.comment("Lower volume and pitch for distant impacts to simulate muffling.").define("enableDistanceMuffling", true);
        // An integer from 4 to 256 blocks; the default is 96.
        IMPACT_SOUND_MAX_DISTANCE = builder.comment("Maximum distance in blocks for dynamic impact sounds.").defineInRange("impactSoundMaxDistance", 96, 4, 256);
        IMPACT_SOUND_VOLUME = builder.comment("Global dynamic impact sound volume multiplier.").defineInRange("impactSoundVolume", 1.0D, 0.0D, 4.0D);
        DYNAMIC_IMPACT_VARIATION = builder.comment("Randomize impact sound variants, pitch, volume, and rare cinematic ricochet cracks.").define("dynamicImpactVariation", true);
        builder.pop();

        builder.push("gunshot_acoustics");
        ENABLE_BULLET_CRACK_ECHO = builder.comment("Legacy setting. Vanilla gunshot crack and indoor echo layers are no longer played by this mod.").define("enableBulletCrackEcho", false);
        ENABLE_OUTDOOR_ECHO = builder.comment("Allow outdoor echo tails in open, urban, valley, and forest environments.").define("enableOutdoorEcho", true);
        URBAN_ECHO_INTENSITY = builder.comment("Echo intensity multiplier for dense urban/building areas.").defineInRange("urbanEchoIntensity", 1.0D, 0.0D, 5.0D);
        INDOOR_REVERB_INTENSITY = builder.comment("Reverb intensity multiplier for indoor gunshots and sniper cracks.").defineInRange("indoorReverbIntensity", 1.2D, 0.0D, 5.0D);
        VALLEY_ECHO_INTENSITY = builder.comment("Echo intensity multiplier for open valley/mountain-like terrain.").defineInRange("valleyEchoIntensity", 1.4D, 0.0D, 5.0D);
        // Bounded to 0.0 through 1.0, so as a multiplier it can only weaken forest echoes; 0.65
        // keeps 65 percent.
        FOREST_ECHO_REDUCTION = builder.comment("Multiplier applied to outdoor echoes in forests to dampen high-frequency crack tails.").defineInRange("forestEchoReduction", 0.65D, 0.0D, 1.0D);
        // Echo distance runs from 16 to 512 blocks, the same bounds as the frag explosion sound
        // distance.
        MAX_ECHO_DISTANCE = builder.comment("Maximum distance in blocks for client-side environmental gunshot echoes.").defineInRange("maxEchoDistance", 256, 16, 512);
        builder.pop();

        builder.push("suppression_effects");
        ENABLE_SUPPRESSION_BLUR = builder.comment("Render a very subtle edge-only pressure vignette/blur hint for explosions and sustained nearby fire. Accessibility: set false to disable visual blur.").define("enableSuppressionBlur", true);
        ENABLE_SUPPRESSION_RINGING = builder.comment("Play short fading tinnitus/ringing after heavy suppression, sniper cracks, or nearby explosions.").define("enableSuppressionRinging", true);
        ENABLE_STRESS_EFFECTS = builder.comment("Enable subtle desaturation tint and pressure feel while under heavy fire.").define("enableStressEffects", true);
        SUPPRESSION_BLUR_STRENGTH = builder.comment("Maximum visual strength for subtle edge suppression blur. Center screen remains clear.").defineInRange("suppressionBlurStrength", 0.18D, 0.0D, 1.0D);
        SUPPRESSION_EFFECT_RADIUS = builder.comment("Radius in blocks for suppression visual/stress effects around the player.").defineInRange("suppressionEffectRadius", 4.0D, 0.5D, 16.0D);
        // The default 40 ticks is 2 seconds, and the cap of 200 ticks is 10 seconds.
        EAR_RINGING_DURATION_TICKS = builder.comment("Base duration in ticks for ear ringing after heavy suppression events.").defineInRange("earRingingDurationTicks", 40, 1, 200);
        MAX_SUPPRESSION_EFFECTS_PER_SECOND = builder.comment("Client-side limiter for suppression visual/ringing triggers.").defineInRange("maxSuppressionEffectsPerSecond", 6, 0, 64);
        builder.pop();

        builder.push("physical_debris");
        ENABLE_PHYSICAL_DEBRIS = builder.comment("Spawn short-lived client-side physical debris when doors, glass, and destructible blocks are destroyed.").define("enablePhysicalDebris", true);
        // The default 25 seconds is counted in seconds, not ticks, and may run to 180 seconds.
        DEBRIS_LIFETIME_SECONDS = builder.comment("How long physical debris remains visible before fading/despawning.").defineInRange("debrisLifetimeSeconds", 25, 1, 180);
        MAX_DEBRIS_PER_CHUNK = builder.comment("Maximum physical debris pieces stored per chunk. Oldest debris is removed first.").defineInRange("maxDebrisPerChunk", 120, 0, 1000);
        // At 14 pieces per wooden block and 120 per chunk, eight destroyed blocks give 112 pieces,
        // and a ninth pushes out the oldest.
        WOOD_DEBRIS_AMOUNT = builder.comment("Base plank/chunk debris amount for destroyed wooden blocks and doors.").defineInRange("woodDebrisAmount", 14, 0, 160);
        GLASS_DEBRIS_AMOUNT = builder.comment("Base glass chunk debris amount for destroyed glass blocks and panes.").defineInRange("glassDebrisAmount", 18, 0, 160);
        METAL_DEBRIS_AMOUNT = builder.comment("Base bent metal fragment amount for destroyed metallic blocks.").defineInRange("metalDebrisAmount", 10, 0, 160);
        CONCRETE_DEBRIS_AMOUNT = builder.comment("Base rubble fragment amount for destroyed stone/concrete blocks.").defineInRange("concreteDebrisAmount", 16, 0, 160);
        builder.pop();

        builder.push("shockwave_dust");
        ENABLE_SHOCKWAVE_DUST = builder.comment("Spawn client-side shockwave dust, haze, and drifting debris after indoor explosions and heavy breaching detonations.").define("enableShockwaveDust", true);
        ENABLE_INDOOR_PRESSURE_EFFECT = builder.comment("Apply brief client-side pressure feedback near indoor explosions.").define("enableIndoorPressureEffect", true);
        ENABLE_DEBRIS_FALLOFF = builder.comment("Spawn short falling dust/debris from ceilings and nearby surfaces after explosions.").define("enableDebrisFalloff", true);
        SHOCKWAVE_DUST_INTENSITY = builder.comment("Global intensity multiplier for explosion shockwave dust.").defineInRange("shockwaveDustIntensity", 1.0D, 0.0D, 5.0D);
        PRESSURE_EFFECT_STRENGTH = builder.comment("Strength multiplier for indoor pressure wave camera/audio visual feedback.").defineInRange("pressureEffectStrength", 0.45D, 0.0D, 2.0D);
        // The default 80 ticks is 4 seconds, within 4 to 300 ticks.
        DUST_LIFETIME_TICKS = builder.comment("Lifetime for shockwave dust and falling ceiling dust particles.").defineInRange("dustLifetimeTicks", 80, 4, 300);
        MAX_SHOCKWAVE_PARTICLES = builder.comment("Client-side particle budget per second for shockwave dust and debris falloff.").defineInRange("maxShockwaveParticles", 180, 0, 2000);
        builder.pop();

        builder.push("burn_marks");
        ENABLE_BURN_MARKS = builder.comment("Render client-side burn/scorch decals from explosions, breaching, and heavy heat residue.").define("enableBurnMarks", true);
        ENABLE_EXPLOSION_SCORCH = builder.comment("Create large dark scorch marks after explosions.").define("enableExplosionScorch", true);
        ENABLE_BREACH_SCORCH = builder.comment("Create scorch residue around breached doors, frames, locks, and destroyed blocks.").define("enableBreachScorch", true);
        ENABLE_HEAT_RESIDUE = builder.comment("Allow sustained heavy fire, hot barrels, and muzzle blasts to lightly darken nearby surfaces.").define("enableHeatResidue", true);
        // The default 600 seconds is 10 minutes, and the upper bound of 7200 seconds is 2 hours.
        BURN_MARK_LIFETIME_SECONDS = builder.comment("How long burn/scorch decals remain visible on clients, in seconds.").defineInRange("burnMarkLifetimeSeconds", 600, 5, 7200);
        MAX_BURN_MARKS_PER_CHUNK = builder.comment("Maximum client-side burn marks stored per chunk. Oldest scorch marks are removed first.").defineInRange("maxBurnMarksPerChunk", 60, 0, 500);
        BURN_MARK_OPACITY = builder.comment("Global opacity multiplier for scorch decals.").defineInRange("burnMarkOpacity", 0.65D, 0.0D, 1.0D);
        builder.pop();

        builder.push("nightstick_flashlight");
        ENABLE_NIGHTSTICK_FLASHLIGHT = builder.comment("Upgrade the TaCZ Nightstick Compact Laser attachment into a client-side tactical flashlight and laser/light combo.").define("enableNightstickFlashlight", true);
        FLASHLIGHT_INTENSITY = builder.comment("Visual intensity multiplier for the Nightstick tactical flashlight beam.").defineInRange("flashlightIntensity", 1.0D, 0.0D, 5.0D);
        FLASHLIGHT_RANGE = builder.comment("Maximum range in blocks for the Nightstick tactical flashlight beam.").defineInRange("flashlightRange", 18, 2, 64);
        // The stored key is 'enableDynamicLighting' under 'nightstick_flashlight'. It differs from
        // the field name, and it does not clash with the dynamic_lighting section because paths
        // are qualified by section.
        ENABLE_NIGHTSTICK_DYNAMIC_LIGHTING = builder.comment("Allow the Nightstick flashlight to feed TaCZ Tactical Breaching's client-side dynamic lighting and smoke illumination.").define("enableDynamicLighting", true);
        builder.pop();

        builder.push("frag_grenade");
        ENABLE_FRAG_GRENADE = builder.comment("Enable the TaCZ Tactical Breaching throwable frag grenade item and entity.").define("enableFragGrenade", true);
        // The default 40 ticks is a 2 second cooldown; 0 is allowed and removes the cooldown.
        FRAG_GRENADE_COOLDOWN_TICKS = builder.comment("Cooldown after throwing a frag grenade, in ticks. 20 ticks = 1 second.").defineInRange("fragGrenadeCooldownTicks", 40, 0, 1200);
        FRAG_THROW_POWER = builder.comment("Throw velocity for frag grenades. Higher values make grenades fly farther.").defineInRange("fragThrowPower", 1.35D, 0.2D, 3.0D);
        // The default 60 ticks is a 3 second fuse, within 5 ticks to 20 seconds.
        FRAG_FUSE_TIME_TICKS = builder.comment("Fuse time for thrown frag grenades in ticks. 20 ticks = 1 second.").defineInRange("fragFuseTimeTicks", 60, 5, 400);
        // The accepted range reaches 24.0, above the cap of 6 that the description mentions, so a
        // stored 10.0 passes validation here. The same holds for fragDamage up to 200 against 8,
        // and fragCount up to 512 against 64.
        FRAG_EXPLOSION_RADIUS = builder.comment("Visual and damage radius for frag grenade explosions, in blocks. Values above 6 are safety-capped for compatibility with explosion overhauls.").defineInRange("fragExplosionRadius", 5.0D, 1.0D, 24.0D);
        FRAG_DAMAGE = builder.comment("Base fragmentation damage before distance falloff and armor mitigation. Values above 8 are safety-capped to prevent excessive modded explosion damage.").defineInRange("fragDamage", 6.0D, 0.0D, 200.0D);
        // An integer count where 0 is valid; by the description it is the number of rays checked
        // per detonation.
        FRAG_COUNT = builder.comment("Number of invisible fragment rays checked when the grenade detonates. Values above 64 are safety-capped for balanced damage and performance.").defineInRange("fragCount", 48, 0, 512);
        ENABLE_FRAGMENT_LINE_OF_SIGHT = builder.comment("When true, blocks between fragments and targets block or reduce fragment hits.").define("enableFragmentLineOfSight", true);
        ENABLE_FRAG_BLOCK_DAMAGE = builder.comment("Allow frag grenade explosions to damage/break vanilla blocks. Disabled by default; automatically skipped when Explosion Overhaul is installed to prevent amplified blast damage.").define("enableBlockDamage", false);
        ENABLE_FRAG_SMOKE = builder.comment("Spawn client-side smoke and lingering haze from frag detonations.").define("enableFragSmoke", true);
        ENABLE_FRAG_DEBRIS = builder.comment("Spawn client-side debris, dust, sparks, and fragments from frag detonations.").define("enableFragDebris", true);
        ENABLE_FRAG_INDOOR_PRESSURE = builder.comment("Enable stronger indoor pressure/shockwave feedback for frag detonations.").define("enableIndoorPressure", true);
        ENABLE_FRAG_CEILING_DUST = builder.comment("Allow ceiling dust/falling debris after indoor frag detonations.").define("enableCeilingDust", true);
        ENABLE_FRAG_EAR_RINGING = builder.comment("Enable ear ringing/tinnitus after close frag detonations.").define("enableEarRinging", true);
        // Bounded from 16 to 512 blocks, with a default of 256.
        FRAG_EXPLOSION_SOUND_DISTANCE = builder.comment("Maximum client distance in blocks for layered frag explosion audio.").defineInRange("fragExplosionSoundDistance", 256, 16, 512);
        ENABLE_EXPLOSION_ECHO = builder.comment("Enable distant rolling boom tails for frag explosions.").define("enableExplosionEcho", true);
        ENABLE_INDOOR_EXPLOSION_REVERB = builder.comment("Enable close indoor reverb layers for frag explosions.").define("enableIndoorExplosionReverb", true);
        builder.pop();

        builder.push("flashbang");
        ENABLE_FLASHBANG = builder.comment("Enable the TaCZ Tactical Breaching throwable tactical flashbang item and entity.").define("enableFlashbang", true);
        FLASHBANG_COOLDOWN_TICKS = builder.comment("Cooldown after throwing a flashbang grenade, in ticks. 20 ticks = 1 second.").defineInRange("flashbangCooldownTicks", 40, 0, 1200);
        FLASHBANG_THROW_POWER = builder.comment("Throw velocity for flashbang grenades. Higher values make flashbangs fly farther.").defineInRange("flashbangThrowPower", 1.3D, 0.2D, 3.0D);
        // The default 40 ticks is a 2 second fuse; the flash lasts 60 ticks (3 seconds) and
        // tinnitus 100 ticks (5 seconds) by default.
        FLASHBANG_FUSE_TICKS = builder.comment("Fuse time for thrown flashbang grenades in ticks. 20 ticks = 1 second.").defineInRange("flashbangFuseTicks", 40, 5, 400);
        FLASHBANG_RADIUS = builder.comment("Radius in blocks for flash, tinnitus, blur, and pressure effects.").defineInRange("flashbangRadius", 12.0D, 1.0D, 48.0D);
        FLASH_DURATION_TICKS = builder.comment("Duration of the white flash visual effect in ticks.").defineInRange("flashDurationTicks", 60, 1, 240);
        FLASHBANG_TINNITUS_DURATION_TICKS = builder.comment("Duration of close flashbang tinnitus/ringing in ticks.").defineInRange("tinnitusDurationTicks", 100, 1, 400);
        FLASHBANG_BLUR_STRENGTH = builder.comment("Maximum subtle blur/vignette strength caused by flashbangs.").defineInRange("blurStrength", 0.25D, 0.0D, 1.0D);
        ENABLE_FLASHBANG_LINE_OF_SIGHT = builder.comment("When true, solid walls block flashbang blinding effects. Glass reduces the effect instead of fully blocking it.").define("enableLineOfSightCheck", true);
        // The key 'enableIndoorReverb' also exists under 'dynamic_impact_sounds'. The two do not
        // collide because they resolve to 'flashbang.enableIndoorReverb' and
        // 'dynamic_impact_sounds.enableIndoorReverb'.
        ENABLE_FLASHBANG_INDOOR_REVERB = builder.comment("Enable stronger indoor flashbang detonation reverb and pressure feeling.").define("enableIndoorReverb", true);
        builder.pop();

        builder.push("gas_masks");
        ENABLE_GAS_MASKS = builder.comment("Enable gas mask items, filter protection, overlay, and filter durability.").define("enableGasMasks", true);
        ENABLE_FILTER_DURABILITY = builder.comment("Drain installed gas mask filters over time while the mask is worn.").define("enableFilterDurability", true);
        ENABLE_BREATHING_SOUNDS = builder.comment("Play quiet breathing sounds while wearing a working gas mask.").define("enableBreathingSounds", true);
        ENABLE_FLASHBANG_PROTECTION = builder.comment("Reduce flashbang intensity and duration while wearing a working gas mask.").define("enableFlashbangProtection", true);
        ENABLE_SMOKE_PROTECTION = builder.comment("Reduce indoor smoke visual impairment while wearing a working gas mask.").define("enableSmokeProtection", true);
        GAS_MASK_OVERLAY_ENABLED = builder.comment("Render the client-side gas mask vignette overlay while wearing the gas mask.").define("gasMaskOverlayEnabled", true);
        GAS_MASK_OVERLAY_OPACITY = builder.comment("Opacity multiplier for the gas mask overlay.").defineInRange("gasMaskOverlayOpacity", 0.34D, 0.0D, 1.0D);
        // Scale is bounded from 0.35 to 1.50, so the filter text cannot be shrunk to nothing; the
        // default is 0.60.
        GAS_MASK_FILTER_TEXT_SCALE = builder.comment("Scale of the bottom-left gas mask filter HUD text.").defineInRange("gasMaskFilterTextScale", 0.60D, 0.35D, 1.50D);
        GAS_MASK_FILTER_TEXT_ENABLED = builder.comment("Show the current gas mask filter percentage on the HUD.").define("gasMaskFilterTextEnabled", true);
        builder.pop();

        builder.push("handcuffs");
        HANDCUFFS_ENABLED = builder.comment("Enable the multiplayer-safe handcuffs restraint system.").define("handcuffsEnabled", true);
        ALLOW_HANDCUFF_PLAYERS = builder.comment("Allow players to restrain other players with handcuffs.").define("allowHandcuffPlayers", true);
        ALLOW_HANDCUFF_VILLAGERS = builder.comment("Allow players to restrain villagers with handcuffs.").define("allowHandcuffVillagers", true);
        // Bounded from 0.0 to 1.0. The default 0.20 is a fifth of normal speed, and 0.0 is a valid
        // value that, as a multiplier, leaves no movement.
        RESTRAINED_SPEED_MULTIPLIER = builder.comment("Movement speed multiplier applied to restrained players.").defineInRange("restrainedSpeedMultiplier", 0.20D, 0.0D, 1.0D);
        BLOCK_INVENTORY_INTERACTION = builder.comment("Block restrained players from using inventories and item interactions.").define("blockInventoryInteraction", true);
        BLOCK_CHEST_INTERACTION = builder.comment("Block restrained players from opening chests and container blocks.").define("blockChestInteraction", true);
        BLOCK_DOOR_INTERACTION = builder.comment("Block restrained players from using doors, buttons, levers, trapdoors, gates, and similar controls.").define("blockDoorInteraction", true);
        // Independent of the operator flag below; by the descriptions, with both true a key is
        // needed unless an operator force-unlocks.
        REQUIRE_KEY_TO_UNLOCK = builder.comment("Require a Handcuff Key item to release restrained players or villagers.").define("requireKeyToUnlock", true);
        OPERATORS_CAN_FORCE_UNLOCK = builder.comment("Allow operators to force unlock restrained entities without a key.").define("operatorsCanForceUnlock", true);
        builder.pop();

        builder.push("distant_gunshots");
        ENABLE_DISTANT_GUNSHOTS = builder.comment("Enable event-driven distant TaCZ gunshot audio beyond normal Minecraft sound range.").define("enableDistantGunshots", true);
        // The distance tiers (normal 300, distant 1000, far 3000, extreme 7000, max 7000) are each
        // checked only against their own bounds. Nothing here forces them to stay in increasing
        // order.
        DISTANT_NORMAL_RANGE = builder.comment("Distance in blocks where normal TaCZ gun sounds are used and no extra distant sound packet is sent.").defineInRange("normalRange", 300, 0, 10000);
        // Has the same default and bounds as normalRange but is a separate value, so changing one
        // does not move the other.
        MIN_DISTANT_GUNSHOT_DISTANCE = builder.comment("Minimum shooter-to-listener distance in blocks before sending packet-based distant gunshot audio. Keep this equal to normalRange for normal gameplay.").defineInRange("minDistantGunshotDistance", 300, 0, 10000);
        DISTANT_RANGE = builder.comment("Distance in blocks for quieter nearby distant gunshot pops.").defineInRange("distantRange", 1000, 32, 12000);
        DISTANT_FAR_RANGE = builder.comment("Distance in blocks for dedicated far pop sounds with small randomized delay.").defineInRange("farRange", 3000, 64, 16000);
        DISTANT_EXTREME_RANGE = builder.comment("Distance in blocks for very distant echo sounds with heavier delay and skip chance.").defineInRange("extremeRange", 7000, 128, 32000);
        MAX_DISTANT_GUNSHOT_DISTANCE = builder.comment("Maximum shooter-to-listener distance in blocks for packet-based distant gunshot audio.").defineInRange("maxDistantGunshotDistance", 7000, 128, 32000);
        DISTANT_GUNSHOT_VOLUME = builder.comment("Global volume multiplier for all distant gunshot sounds.").defineInRange("distantGunshotVolume", 1.0D, 0.0D, 4.0D);
        // With the described delay of distance / 343.0, a shot at 300 blocks arrives about 0.87
        // seconds later and one at 7000 blocks about 20.4 seconds later.
        ENABLE_SOUND_DELAY = builder.comment("Delay distant gunshot playback by distance / 343.0 to simulate speed of sound.").define("enableSoundDelay", true);
        // The default 0.0 scales suppressed weapons' range to zero, for example 7000 × 0.0 = 0. A
        // value of 0.5 would halve it to 3500 blocks.
        SUPPRESSOR_DISTANCE_MULTIPLIER = builder.comment("Multiplier applied to maximum distant gunshot range and volume for suppressed weapons. 0 disables distant gunshot packets for suppressed weapons.").defineInRange("suppressorDistanceMultiplier", 0.0D, 0.0D, 1.0D);
        ENABLE_BATTLE_DETECTION = builder.comment("Track shot bursts per chunk so far players can hear occasional active firefight bursts.").define("enableBattleDetection", true);
        // With the defaults, 10 shots within a 5 second window mark a firefight, an average of two
        // shots per second.
        BATTLE_THRESHOLD_SHOTS = builder.comment("Shots in the battle window needed to mark a chunk as an active firefight.").defineInRange("battleThresholdShots", 10, 1, 200);
        BATTLE_WINDOW_SECONDS = builder.comment("Time window in seconds for active firefight detection.").defineInRange("battleWindowSeconds", 5, 1, 60);
        // The block bands in these three descriptions quote the default tier distances; if the
        // tier values are changed, the bands named in the descriptions no longer match the live
        // values.
        DISTANT_VOLUME_MULTIPLIER = builder.comment("Volume multiplier for 300-1000 block distant gunshots.").defineInRange("distantVolumeMultiplier", 0.5D, 0.0D, 4.0D);
        FAR_VOLUME_MULTIPLIER = builder.comment("Volume multiplier for 1000-3000 block distant gunshots.").defineInRange("farVolumeMultiplier", 0.25D, 0.0D, 4.0D);
        EXTREME_VOLUME_MULTIPLIER = builder.comment("Volume multiplier for 3000-7000 block distant echoes.").defineInRange("extremeVolumeMultiplier", 0.10D, 0.0D, 4.0D);
        ENABLE_RANDOM_ECHOES = builder.comment("Enable randomized delays, occasional skip chance, and battle burst variation.").define("enableRandomEchoes", true);
        // The cap is bounded from 0 to 64 per player per second; 0 allows no distant gunshot
        // sounds at all.
        MAX_DISTANT_GUNSHOT_SOUNDS_PER_SECOND = builder.comment("Maximum distant gunshot sounds sent/played per player per second. Higher values let automatic fire overlap more naturally at range.").defineInRange("maxSoundsPerSecond", 18, 0, 64);
        USE_VANILLA_SOUNDS_FALLBACK = builder.comment("Compatibility flag only. Must remain false: distant gunshots never fall back to Minecraft vanilla sounds.").define("useVanillaSoundsFallback", false);
        DISTANT_GUNSHOT_DEBUG_LOGGING = builder.comment("Log distant gunshot dispatch details for troubleshooting. Can also be toggled with /taczbreach distantgunshots debug.").define("debugDistantGunshots", true);
        builder.pop();

        builder.push("weapon_hud");
        // The last section, holding a single toggle stored as 'weapon_hud.showWeaponConditionHud'.
        SHOW_WEAPON_CONDITION_HUD = builder.comment("Show the client-side 'Weapon Condition: x%' HUD text while holding worn weapons.").define("showWeaponConditionHud", true);
        builder.pop();

        // Runs after the final pop, so the builder has no open section and every define above is
        // part of the finished spec.
        SPEC = builder.build();
    }

    /**
     * Returns an immutable List.of list whose numbers equal the per-kind HP defaults: 24, 16, 140,
     * 100, 16, 8 and 24. Changing a per-kind default does not change these entries, and the
     * reverse is also true, so the two can drift apart. Door and trapdoor entries use vanilla
     * tags, and the others name single blocks.
     */
    private static List<String> defaultHpOverrides() {
        return List.of(
                "#minecraft:wooden_doors=24",
                "#minecraft:wooden_trapdoors=16",
                "minecraft:iron_door=140",
                "minecraft:iron_trapdoor=100",
                "minecraft:glass=16",
                "minecraft:glass_pane=8",
                "minecraft:tinted_glass=24"
        );
    }

    /**
     * Used as the element check for every string-list option. A null element fails because
     * instanceof is false for null, and so does a number or nested list. The text inside a string
     * is never inspected.
     */
    private static boolean isString(Object value) {
        return value instanceof String;
    }

    /**
     * Private and empty, so the class stays a static holder and cannot be instantiated from
     * outside.
     */
    private BallisticBlockConfig() {
    }
}
