// Stand-in for the game: the game's particle kinds the callers name, registered under minecraft ids.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these nine kinds are registered, so any other particle id of the game is absent from the
 * registry here.
 */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>());
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", new SimpleParticleType());
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType());
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>());
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType());
    public static final SimpleParticleType FIREWORK = register("firework", new SimpleParticleType());
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ParticleType<>());
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType());
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType());

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return BuiltInRegistries.PARTICLE_TYPE.register(ResourceLocation.withDefaultNamespace(id), type);
    }
}
