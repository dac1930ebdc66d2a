/*
 * Makes the gun library's entity sprint processing keep reporting sprinting by answering at the
 * head of getProcessedSprintStatus. The hook acts only when the incoming value is true and the
 * shooter is not aiming. It then returns true if the option for the current reload state is on,
 * and otherwise lets the original method decide.
 */
package com.renrerix.taczballisticbreaching.mixin;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.renrerix.taczballisticbreaching.BallisticBlockConfig;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntitySprint", remap = false)
public abstract class LivingEntitySprintMixin {
    @Shadow(remap = false)
    private LivingEntity shooter;

    @Inject(method = "getProcessedSprintStatus", at = @At("HEAD"), cancellable = true, require = 0)
    private void taczTacticalBreaching$keepPlayerSprintingWhenAllowed(
        boolean sprinting,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!sprinting) {
            return;
        }

        IGunOperator operator = IGunOperator.fromLivingEntity(this.shooter);
        if (operator.getSynIsAiming()) {
            return;
        }

        ReloadState.StateType stateType = operator.getSynReloadState().getStateType();
        // A reload in its finishing stage falls through to the shoot option instead.
        if (stateType.isReloading() && !stateType.isReloadFinishing()) {
            if (BallisticBlockConfig.ALLOW_RELOAD_WHILE_SPRINTING.get()) {
                cir.setReturnValue(true);
            }
            // Returning without a value here keeps the original logic during a reload, even when
            // the shoot option is on.
            return;
        }

        if (BallisticBlockConfig.ALLOW_SHOOT_WHILE_SPRINTING.get()) {
            cir.setReturnValue(true);
        }
    }
}
