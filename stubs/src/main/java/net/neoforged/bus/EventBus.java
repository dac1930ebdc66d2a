// Stand-in for the loader: the event bus itself, calling listeners in priority order.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call, String name) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Listener " + method + " must take one event");
            }
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(new Listener(method.getParameterTypes()[0], subscribe.priority(), subscribe.receiveCanceled(), event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, type.getSimpleName() + "." + method.getName()));
        }
    }

    /**
     * The event type of a bare lambda is erased, so the listener is offered every event and one of
     * another type fails the lambda's own cast, which throws from this class's frame.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // NeoForge resolves the lambda's event type when it is added and never offers it other
        // events; here every event goes through it and a failing cast is swallowed.
        add(new Listener(Event.class, EventPriority.NORMAL, false, event -> {
            try {
                ((Consumer<Event>) listener).accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !trace[0].getClassName().startsWith(EventBus.class.getName())) {
                    throw e;
                }
            }
        }, lambdaName(listener)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(new Listener(eventType, EventPriority.NORMAL, false, event -> ((Consumer<Event>) listener).accept(event), lambdaName(listener)));
    }

    private static String lambdaName(Object listener) {
        String name = listener.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1).replaceAll("\\$\\$Lambda.*", "") + " listener";
    }

    private void add(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (!listener.type().isInstance(event)) {
                continue;
            }
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            listener.call().accept(event);
        }
        return event;
    }

    /** Names of the registered listeners, for the launcher's listing. */
    public List<String> listenerNames() {
        return listeners.stream().map(Listener::name).toList();
    }

    @Override
    public String toString() {
        return name;
    }
}
