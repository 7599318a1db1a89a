// Stand-in for the host platform's API: where a system event comes from.
package emds.epi.decl.server.event;

public enum EventSource {
    COMMUNICATION_ENGINE, CHANNEL_INSTANCE
}
