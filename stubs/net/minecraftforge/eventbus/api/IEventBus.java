// Stand-in for Forge's event bus: calls each @SubscribeEvent method whose parameter takes the event.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IEventBus {
    private final Map<Object, List<Method>> listeners = new ConcurrentHashMap<>();

    public void register(Object target) {
        // Only public methods are found, and there is no Class overload for static handlers as in
        // Forge.
        listeners.put(target, Arrays.stream(target.getClass().getMethods())
                .filter(m -> m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1).toList());
    }

    public void unregister(Object target) {
        listeners.remove(target);
    }

    public boolean post(Object event) {
        listeners.forEach((target, methods) -> methods.stream()
                .filter(m -> m.getParameterTypes()[0].isInstance(event)).forEach(m -> {
                    try {
                        m.invoke(target, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                    }
                }));
        // Always false, while Forge returns whether the event was cancelled.
        return false;
    }
}
