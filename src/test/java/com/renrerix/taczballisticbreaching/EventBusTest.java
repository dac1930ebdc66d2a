package com.renrerix.taczballisticbreaching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;

/** The mod's handlers rely on HIGHEST running first and on a cancel keeping later listeners out. */
class EventBusTest {
    static final List<String> CALLS = new ArrayList<>();

    static class Hit extends Event implements ICancellableEvent {
    }

    static class Handlers {
        @SubscribeEvent
        public static void normal(Hit event) {
            CALLS.add("normal");
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void highest(Hit event) {
            CALLS.add("highest");
            event.setCanceled(CALLS.size() > 1);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public static void lowest(Hit event) {
            CALLS.add("lowest");
        }
    }

    @Test
    void staticListenersRunByPriorityAndCancellationSkipsTheRest() {
        EventBus bus = new EventBus("test");
        bus.register(Handlers.class);
        bus.addListener((Event other) -> CALLS.add("any"));
        bus.post(new Hit());
        assertEquals(List.of("highest", "normal", "any", "lowest"), CALLS);
        CALLS.clear();
        CALLS.add("second post");
        bus.post(new Hit());
        assertEquals(List.of("second post", "highest", "lowest"), CALLS);
    }
}
