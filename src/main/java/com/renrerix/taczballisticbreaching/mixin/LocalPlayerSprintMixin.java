/*
 * Applies the same sprint decision as the entity sprint hook to the client-side local player. At
 * the head of getProcessedSprintStatus it forces a true result for a sprinting, non-aiming player
 * when the option for the current reload state is on, and otherwise leaves the original method to
 * decide.
 */
package com.renrerix.taczballisticbreaching.mixin;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.renrerix.taczballisticbreaching.BallisticBlockConfig;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.tacz.guns.client.gameplay.LocalPlayerSprint", remap = false)
public abstract class LocalPlayerSprintMixin {
    @Shadow(remap = false)
    private LocalPlayer player;

    @Inject(method = "getProcessedSprintStatus", at = @At("HEAD"), cancellable = true, require = 0)
    private void taczTacticalBreaching$keepPlayerSprintingWhenAllowed(
        boolean sprinting,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // A false input is never turned into true, so this hook can keep a sprint going but never
        // start one.
        if (!sprinting) {
            return;
        }

        IGunOperator operator = IGunOperator.fromLivingEntity(this.player);
        if (operator.getSynIsAiming()) {
            return;
        }

        ReloadState.StateType stateType = operator.getSynReloadState().getStateType();
        // A reload in its finishing stage is judged by the shoot option, while during the rest of
        // a reload the shoot option is ignored even when it is on.
        if (stateType.isReloading() && !stateType.isReloadFinishing()) {
            if (BallisticBlockConfig.ALLOW_RELOAD_WHILE_SPRINTING.get()) {
                cir.setReturnValue(true);
            }
            return;
        }

        if (BallisticBlockConfig.ALLOW_SHOOT_WHILE_SPRINTING.get()) {
            cir.setReturnValue(true);
        }
    }
}
