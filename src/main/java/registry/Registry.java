/*
 * A process-wide map from class to service object. register stores a given instance. get returns
 * the stored instance, or for an unregistered class creates one reflectively and keeps it.
 */
package registry;

import java.util.concurrent.ConcurrentHashMap;

/** The app's services by class: the one registered, else one made with the class's no-argument constructor. */
public final class Registry {

    public static final Registry INSTANCE = new Registry();

    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    private Registry() {
    }

    public void register(Class<?> type, Object service) {
        services.put(type, service);
    }

    public Object get(Class<?> type) {
        // computeIfAbsent creates at most one instance per class even when threads race, and a
        // later register replaces it. A class without a usable no-argument constructor fails with
        // IllegalStateException, and nothing is stored.
        return services.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service registered for " + key.getName(), e);
            }
        });
    }
}
