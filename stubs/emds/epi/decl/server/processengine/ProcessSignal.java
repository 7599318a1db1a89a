// Stand-in for the host platform's API: a signal of the process engine.
package emds.epi.decl.server.processengine;

public class ProcessSignal {
}
