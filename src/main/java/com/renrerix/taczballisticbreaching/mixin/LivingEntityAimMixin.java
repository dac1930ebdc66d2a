/*
 * Changes how the gun library's aim tick handles sprinting, through two hooks on tickSprint: one
 * wraps its setSprinting calls and one runs at its end. The wrapped call drops only requests to
 * stop sprinting, and only when the reload-while-sprinting option is on, the shooter is not
 * aiming, and a reload is under way but not in its finishing stage. The tail hook then clears the
 * shared sprint timer in the shooter data while the shooter still sprints without aiming and the
 * option for its reload state is on. With require = 0, loading goes on even if a hook finds no
 * target.
 */
package com.renrerix.taczballisticbreaching.mixin;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.renrerix.taczballisticbreaching.BallisticBlockConfig;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityAim", remap = false)
public abstract class LivingEntityAimMixin {
    /**
     * These shadows bind to the target instance's own fields, so their names must match the target
     * exactly.
     */
    @Shadow(remap = false)
    private LivingEntity shooter;

    @Shadow(remap = false)
    private ShooterDataHolder data;

    @Redirect(
        method = "tickSprint",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setSprinting(Z)V",
            remap = false
        ),
        require = 0
    )
    private void taczTacticalBreaching$keepReloadSprintMovement(LivingEntity entity, boolean sprinting) {
        // Skip turning sprint off while a reload is allowed to continue during sprinting
        if (!sprinting && shouldKeepReloadSprint(entity)) {
            // Returning here leaves the sprint flag as it was, so a reload started mid-run does
            // not stop the run.
            return;
        }
        // Every other call, including turning sprint on, passes through unchanged.
        entity.setSprinting(sprinting);
    }

    @Inject(method = "tickSprint", at = @At("TAIL"), require = 0)
    private void taczTacticalBreaching$suppressGunRunPoseWhenAllowed(CallbackInfo ci) {
        if (shouldSuppressGunRunPose()) {
            // Resetting the sprint timer keeps the gun out of its running pose
            this.data.sprintTimeS = 0.0F;
        }
    }

    /**
     * The config is checked first, so the operator lookup is skipped when the option is off.
     */
    private static boolean shouldKeepReloadSprint(LivingEntity entity) {
        if (!BallisticBlockConfig.ALLOW_RELOAD_WHILE_SPRINTING.get()) {
            return false;
        }

        IGunOperator operator = IGunOperator.fromLivingEntity(entity);
        ReloadState.StateType stateType = operator.getSynReloadState().getStateType();
        // A reload in its finishing stage counts as not reloading, so sprint can be switched off
        // again once the reload is wrapping up.
        return !operator.getSynIsAiming()
            && stateType.isReloading()
            && !stateType.isReloadFinishing();
    }

    /**
     * Example: a shooter who is sprinting, not aiming and mid-reload follows the reload option,
     * while the same shooter not reloading, or finishing a reload, follows the shoot option.
     */
    private boolean shouldSuppressGunRunPose() {
        if (!this.shooter.isSprinting()) {
            return false;
        }

        IGunOperator operator = IGunOperator.fromLivingEntity(this.shooter);
        if (operator.getSynIsAiming()) {
            return false;
        }

        ReloadState.StateType stateType = operator.getSynReloadState().getStateType();
        if (stateType.isReloading() && !stateType.isReloadFinishing()) {
            return BallisticBlockConfig.ALLOW_RELOAD_WHILE_SPRINTING.get();
        }
        return BallisticBlockConfig.ALLOW_SHOOT_WHILE_SPRINTING.get();
    }
}
