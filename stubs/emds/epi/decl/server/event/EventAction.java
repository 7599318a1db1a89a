// Stand-in for the host platform's API: what an event asks for.
package emds.epi.decl.server.event;

public enum EventAction {
    UNDEFINED
}
