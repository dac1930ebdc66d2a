// Stand-in for the game: a living entity that moves by itself unless its AI is switched off.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** Without AI the mob stays where it is; with AI it walks straight at its navigation target. */
    @Override
    protected void aiStep() {
        if (noAi) {
            return;
        }
        // The mob walks straight at the target, while the game follows a path found around blocks.
        Vec3 target = navigation.getTarget();
        if (target != null) {
            Vec3 offset = new Vec3(target.x - getX(), 0.0D, target.z - getZ());
            double distance = offset.length();
            if (distance < 0.25D) {
                navigation.stop();
            } else {
                double speed = Math.min(distance, getAttributeValue(Attributes.MOVEMENT_SPEED) * navigation.getSpeedModifier() * 0.3D);
                Vec3 step = offset.scale(speed / distance);
                setDeltaMovement(new Vec3(step.x, getDeltaMovement().y, step.z));
            }
        }
        super.aiStep();
    }
}
