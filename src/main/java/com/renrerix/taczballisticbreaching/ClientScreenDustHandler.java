/*
 * Spawns a few short-lived debris particles just in front of the local player's camera when an
 * impact effect lands near them, sized by distance, material and client settings. trigger checks
 * the config toggle and the radius, takes a slot from a per-second limiter kept in two static
 * fields, builds an intensity, then asks screenSide which screen edge faces the impact.
 * spawnCameraDebris places particles along that edge, drifting back toward the view centre. Close
 * high-caliber or final-break impacts also start a camera shake, and clear resets the limiter.
 */
package com.renrerix.taczballisticbreaching;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class ClientScreenDustHandler {
    /**
     * Holds the wall-clock second being counted; -1 means no second has been recorded, so the
     * first reserveTrigger call always resets the count.
     */
    private static long limiterSecond = -1L;
    private static int triggersThisSecond;

    private ClientScreenDustHandler() {
    }

    public static void trigger(ImpactFxPacket packet, Vec3 impact, Player player) {
        if (!BallisticBlockConfig.ENABLE_SCREEN_DUST.get()) return;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || player == null) return;

        double radius = BallisticBlockConfig.SCREEN_DUST_RADIUS.get();
        double distance = player.getEyePosition().distanceTo(impact);
        // The radius test comes before reserveTrigger, so impacts out of range never use up the
        // per-second budget.
        if (distance > radius || !reserveTrigger()) return;

        RandomSource random = level.random;
        ImpactMaterial material = ImpactMaterial.byId(packet.materialId());
        // Closeness runs from 1 at the eye to 0 at the radius edge; with radius 8 and distance 2
        // it is 0.75, so the factor is 0.35 + 0.6375 = 0.9875 of the configured intensity.
        double closeness = 1.0D - Mth.clamp(distance / radius, 0.0D, 1.0D);
        double intensity = BallisticBlockConfig.SCREEN_DUST_INTENSITY.get() * (0.35D + closeness * 0.85D);
        // These multipliers stack, so a high-caliber indoor hit on reduced graphics is scaled by
        // 1.45, the indoor multiplier and 0.55 together.
        if (packet.highCaliberImpact() || packet.finalBreak()) intensity *= 1.45D;
        if (isIndoor(level, player)) intensity *= BallisticBlockConfig.SCREEN_DUST_INDOOR_MULTIPLIER.get();
        if (isReducedGraphics(minecraft)) intensity *= 0.55D;

        Vec3 side = screenSide(player, impact);

        spawnCameraDebris(level, random, player, material, packet, closeness, side, intensity);

        // Shake needs both a heavy impact and a distance under 45% of the radius, so the second
        // argument is always true here.
        if ((packet.highCaliberImpact() || packet.finalBreak()) && distance < radius * 0.45D) {
            ClientCameraShakeHandler.closeImpact(impact, packet.highCaliberImpact() || packet.finalBreak());
        }
    }

    public static void tick() {
    }

    /**
     * Resets the limiter, so the next trigger starts a fresh count in whatever second it falls.
     */
    public static void clear() {
        limiterSecond = -1L;
        triggersThisSecond = 0;
    }

    /**
     * Counts triggers per epoch second from the system clock; a non-positive maximum turns screen
     * dust off entirely.
     */
    private static boolean reserveTrigger() {
        int maxPerSecond = BallisticBlockConfig.SCREEN_DUST_MAX_TRIGGERS_PER_SECOND.get();
        if (maxPerSecond <= 0) return false;

        long currentSecond = System.currentTimeMillis() / 1000L;
        if (currentSecond != limiterSecond) {
            limiterSecond = currentSecond;
            triggersThisSecond = 0;
        }

        if (triggersThisSecond >= maxPerSecond) return false;
        triggersThisSecond++;
        return true;
    }

    private static void spawnCameraDebris(ClientLevel level, RandomSource random, Player player, ImpactMaterial material, ImpactFxPacket packet, double closeness, Vec3 side, double intensity) {
        // Example: closeness 0.75, intensity 1.0 and a normal hit give (2 + 3.75) * 1.0 = 5.75,
        // ceiling 6. The cap is 10, metal then drops it to 2 and glass to 3, and the result never
        // falls below 1.
        int count = Math.max(1, (int) Math.ceil((2.0D + closeness * 5.0D) * intensity * (packet.highCaliberImpact() || packet.finalBreak() ? 1.25D : 1.0D)));
        count = Math.min(count, 10);
        if (material == ImpactMaterial.METAL) count = Math.max(1, count / 3);
        if (material == ImpactMaterial.GLASS) count = Math.max(1, count / 2);

        Vec3 look = player.getLookAngle().normalize();
        // Right is look crossed with world up; looking almost straight up or down makes this near
        // zero, so +X is used instead.
        Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(look).normalize();
        Vec3 edgeDirection = normalizeScreenSide(side, random);
        // The cluster sits 0.34 to 0.44 blocks ahead of the eyes, shifted toward the chosen edge
        // by up to 0.34 sideways and 0.22 vertically.
        Vec3 base = player.getEyePosition()
            .add(look.scale(0.34D + random.nextDouble() * 0.10D))
            .add(right.scale(edgeDirection.x * 0.34D))
            .add(up.scale(edgeDirection.y * 0.22D));

        for (int i = 0; i < count; i++) {
            Vec3 position = base
                .add(right.scale((random.nextDouble() - 0.5D) * 0.18D))
                .add(up.scale((random.nextDouble() - 0.5D) * 0.14D));
            // Each particle moves back toward the camera and toward the screen centre, opposite
            // the edge direction, plus a small random spread.
            Vec3 velocity = look.scale(-0.018D - random.nextDouble() * 0.020D)
                .add(right.scale(-edgeDirection.x * (0.012D + random.nextDouble() * 0.020D)))
                .add(up.scale(-edgeDirection.y * (0.008D + random.nextDouble() * 0.016D)))
                .add(randomSpread(random, 0.010D));
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(particleFor(material), position.x, position.y, position.z, velocity.x, velocity.y, velocity.z);
            // When no particle is returned, scale, lifetime and tint are simply skipped.
            if (particle != null) {
                particle.scale(particleScale(material, random));
                particle.setLifetime(particleLifetime(material, random));
                tintParticle(particle, material, random);
            }
        }
    }

    /**
     * Metal and stone use coloured dust, wood and glass use item-break particles, and any other
     * material gets brownish dust.
     */
    private static ParticleOptions particleFor(ImpactMaterial material) {
        return switch (material) {
            case METAL -> new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.18F), 0.42F);
            case WOOD -> new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.OAK_PLANKS));
            case GLASS -> new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.GLASS_PANE));
            case STONE -> new DustParticleOptions(new Vector3f(0.43F, 0.42F, 0.39F), 0.62F);
            default -> new DustParticleOptions(new Vector3f(0.38F, 0.36F, 0.32F), 0.52F);
        };
    }

    /**
     * Overrides the particle colour with per-material variation; other materials keep the colour
     * from particleFor.
     */
    private static void tintParticle(Particle particle, ImpactMaterial material, RandomSource random) {
        switch (material) {
            case METAL -> particle.setColor(1.0F, 0.72F + random.nextFloat() * 0.18F, 0.18F);
            case WOOD -> particle.setColor(0.55F + random.nextFloat() * 0.16F, 0.36F + random.nextFloat() * 0.12F, 0.18F);
            case GLASS -> particle.setColor(0.78F, 0.92F, 1.0F);
            case STONE -> {
                float grey = 0.38F + random.nextFloat() * 0.16F;
                particle.setColor(grey, grey, grey);
            }
            default -> {
            }
        }
    }

    /**
     * Projects the unit direction to the impact onto the camera's right and up axes, so x > 0
     * means right of centre and y > 0 means above; the clamp keeps rounding inside [-1, 1].
     */
    private static Vec3 screenSide(Player player, Vec3 impact) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(look).normalize();
        Vec3 toImpact = impact.subtract(player.getEyePosition()).normalize();
        return new Vec3(Mth.clamp(toImpact.dot(right), -1.0D, 1.0D), Mth.clamp(toImpact.dot(up), -1.0D, 1.0D), 0.0D);
    }

    /**
     * An impact nearly dead ahead, such as side (0.05, 0.1) with a sum of 0.15, gets a random left
     * or right edge with slight vertical jitter; a zero vector falls back to the right edge.
     */
    private static Vec3 normalizeScreenSide(Vec3 side, RandomSource random) {
        double x = side.x;
        double y = side.y;
        if (Math.abs(x) + Math.abs(y) < 0.18D) {
            x = random.nextBoolean() ? 1.0D : -1.0D;
            y = (random.nextDouble() - 0.5D) * 0.65D;
        }
        Vec3 normalized = new Vec3(x, y, 0.0D);
        return normalized.lengthSqr() < 0.001D ? new Vec3(1.0D, 0.0D, 0.0D) : normalized.normalize();
    }

    /**
     * Each component is uniform in [-amount/2, amount/2).
     */
    private static Vec3 randomSpread(RandomSource random, double amount) {
        return new Vec3((random.nextDouble() - 0.5D) * amount, (random.nextDouble() - 0.5D) * amount, (random.nextDouble() - 0.5D) * amount);
    }

    private static float particleScale(ImpactMaterial material, RandomSource random) {
        return switch (material) {
            case GLASS -> 0.32F + random.nextFloat() * 0.28F;
            case METAL -> 0.26F + random.nextFloat() * 0.22F;
            case WOOD -> 0.42F + random.nextFloat() * 0.42F;
            case STONE -> 0.38F + random.nextFloat() * 0.36F;
            default -> 0.34F + random.nextFloat() * 0.32F;
        };
    }

    /**
     * Lifetimes in ticks: glass 5 to 10, metal 3 to 6, everything else 7 to 14.
     */
    private static int particleLifetime(ImpactMaterial material, RandomSource random) {
        return switch (material) {
            case GLASS -> 5 + random.nextInt(6);
            case METAL -> 3 + random.nextInt(4);
            default -> 7 + random.nextInt(8);
        };
    }

    /**
     * Counts as indoors only when the player's block can't see the sky and its brightness is below
     * 12.
     */
    private static boolean isIndoor(ClientLevel level, Player player) {
        BlockPos pos = player.blockPosition();
        return !level.canSeeSky(pos) && level.getMaxLocalRawBrightness(pos) < 12;
    }

    private static boolean isReducedGraphics(Minecraft minecraft) {
        // Matches the option values by their lowercase text, so decreased or minimal particles, or
        // fast graphics, count as reduced.
        String particles = String.valueOf(minecraft.options.particles().get()).toLowerCase(Locale.ROOT);
        String graphics = String.valueOf(minecraft.options.graphicsMode().get()).toLowerCase(Locale.ROOT);
        return particles.contains("minimal") || particles.contains("decreased") || graphics.contains("fast");
    }
}
