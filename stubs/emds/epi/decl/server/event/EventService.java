// Stand-in for the host platform's API: the event engine.
package emds.epi.decl.server.event;

public class EventService {
    private final EventClient client = new EventClient();

    public EventClient getEventClient() {
        return client;
    }
}
