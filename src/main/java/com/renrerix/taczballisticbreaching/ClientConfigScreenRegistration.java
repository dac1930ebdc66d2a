package com.renrerix.taczballisticbreaching;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Hands the loader the factory behind the mod list's "Config" button. Only reached on the
 * physical client.
 */
@OnlyIn(Dist.CLIENT)
final class ClientConfigScreenRegistration {
    private ClientConfigScreenRegistration() {
    }

    static void register(ModContainer container) {
        // A new screen is built on each call, given the screen it was opened from as parent.
        container.registerExtensionPoint(IConfigScreenFactory.class, (owner, parent) -> new TacticalBreachingConfigScreen(parent));
    }
}
