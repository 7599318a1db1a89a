// Stand-in for the host platform's API: the registry of the platform's services, by name.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceRegistry {
    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    private ServiceRegistry() {
    }

    /** The host registers its services at start-up. */
    public static void register(String name, Object service) {
        services.put(name, service);
    }

    /** @return the service registered under the name, or null */
    public static Object getServiceInstance(String name, Class<?> type) {
        return type.cast(services.get(name));
    }
}
