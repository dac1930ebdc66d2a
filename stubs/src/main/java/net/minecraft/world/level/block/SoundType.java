// Stand-in for the game: the set of sounds a block makes; here only the hit sound is kept.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType BAMBOO_WOOD = new SoundType(SoundEvents.BAMBOO_WOOD_HIT);
    public static final SoundType CHERRY_WOOD = new SoundType(SoundEvents.CHERRY_WOOD_HIT);
    public static final SoundType COPPER = new SoundType(SoundEvents.COPPER_HIT);
    public static final SoundType DEEPSLATE = new SoundType(SoundEvents.DEEPSLATE_HIT);
    public static final SoundType GLASS = new SoundType(SoundEvents.GLASS_HIT);
    public static final SoundType GRAVEL = new SoundType(SoundEvents.GRAVEL_HIT);
    public static final SoundType METAL = new SoundType(SoundEvents.METAL_HIT);
    public static final SoundType SAND = new SoundType(SoundEvents.SAND_HIT);
    public static final SoundType STONE = new SoundType(SoundEvents.STONE_HIT);
    public static final SoundType WOOD = new SoundType(SoundEvents.WOOD_HIT);

    private final SoundEvent hitSound;

    /**
     * The game's SoundType is built from volume, pitch and five sounds, not from a hit sound
     * alone.
     */
    public SoundType(SoundEvent hitSound) {
        this.hitSound = hitSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
