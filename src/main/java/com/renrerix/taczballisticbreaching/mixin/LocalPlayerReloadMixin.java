/*
 * Lets the gun library's client reload start right after a shot when the matching option is on, by
 * swapping one constant in the reload lambda.
 */
package com.renrerix.taczballisticbreaching.mixin;

import com.renrerix.taczballisticbreaching.BallisticBlockConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "com.tacz.guns.client.gameplay.LocalPlayerReload", remap = false)
public abstract class LocalPlayerReloadMixin {
    // Replaces the post-shot reload delay (in milliseconds) with zero when enabled
    @ModifyConstant(
        method = "lambda$reload$2",
        constant = @Constant(longValue = 100),
        require = 0
    )
    private long taczTacticalBreaching$allowInstantReloadAfterShot(long original) {
        // The option is read on each call, so a change takes effect at the next reload.
        if (BallisticBlockConfig.ALLOW_INSTANT_RELOAD_AFTER_SHOT.get()) {
            return 0L;
        }
        return original;
    }
}
