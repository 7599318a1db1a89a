// Stand-in for the host platform's API: publishes system events; this stand-in keeps them for the monitor.
package emds.epi.decl.server.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventClient {
    private final List<SystemEvent> events = new CopyOnWriteArrayList<>();

    public void publishEventEnforced(SystemEvent event) {
        events.add(event);
    }

    public List<SystemEvent> getEvents() {
        return events;
    }
}
