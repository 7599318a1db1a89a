// Stand-in for the host platform's API: a connection factory whose connections the landscape closes when it shuts down.
package emds.epi.decl.server.landscape;

public interface LandscapeCleanup {
    void releaseAll();
}
