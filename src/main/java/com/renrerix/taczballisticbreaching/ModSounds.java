/*
 * Declares the mod's sound events in one deferred register under the tacz_tactical_breaching
 * namespace, with one holder per sound for grenades, flashbangs and distant gunfire. Each constant
 * comes from the private register helper, which queues a supplier, and a holder only yields its
 * SoundEvent once the register has taken part in game registration.
 */
package com.renrerix.taczballisticbreaching;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * This field must stay above the holder constants. Static fields initialise in order, so a
     * holder created before it would call register on a null register.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "tacz_tactical_breaching");

    /**
     * Each name is both the registry path and the path of the event's own location, so any sound
     * definition for it must use exactly this name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_EXPLOSION_CLOSE = register("frag_explosion_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_EXPLOSION_FAR = register("frag_explosion_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_EXPLOSION_INDOOR = register("frag_explosion_indoor");
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_EXPLOSION_DEBRIS = register("frag_explosion_debris");
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_THROW = register("frag_throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_BOUNCE = register("frag_bounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> FRAG_ROLL = register("frag_roll");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASHBANG_DETONATE = register("flashbang_detonate");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASHBANG_INDOOR = register("flashbang_indoor");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASHBANG_RING = register("flashbang_ring");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASHBANG_THROW = register("flashbang_throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASHBANG_BOUNCE = register("flashbang_bounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLASHBANG_ROLL = register("flashbang_roll");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_RIFLE_POP = register("distant_rifle_pop");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_RIFLE_ECHO = register("distant_rifle_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_PISTOL_POP = register("distant_pistol_pop");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_SNIPER_ECHO = register("distant_sniper_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_SHOTGUN_ECHO = register("distant_shotgun_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_MACHINEGUN_FAR = register("distant_machinegun_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_EXTREME_ECHO = register("distant_extreme_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_FAR_ECHO = register("distant_far_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_CLOSE_ECHO = register("distant_close_echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_NEAR_ECHO = register("distant_near_echo");

    private ModSounds() {
    }

    /**
     * The location is built before the supplier runs, so the lambda captures only that id. A
     * variable-range event lets its hearing distance grow with playback volume instead of using a
     * fixed range. The namespace here must match the one given to SOUND_EVENTS, or the holder's
     * key and the event's location would disagree.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tacz_tactical_breaching", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
