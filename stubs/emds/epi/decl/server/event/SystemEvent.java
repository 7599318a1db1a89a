// Stand-in for the host platform's API: an event for the platform's monitor.
package emds.epi.decl.server.event;

public class SystemEvent {
    private final EventType type;
    private final EventSource source;
    private final EventAction action;
    private final String description;
    private final String context;
    private final String throwableInfo;

    public SystemEvent(EventType type, EventSource source, EventAction action, String description, String context,
            String throwableInfo) {
        this.type = type;
        this.source = source;
        this.action = action;
        this.description = description;
        this.context = context;
        this.throwableInfo = throwableInfo;
    }

    public EventType getType() {
        return type;
    }

    public EventSource getSource() {
        return source;
    }

    public EventAction getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public String getContext() {
        return context;
    }

    public String getThrowableInfo() {
        return throwableInfo;
    }
}
