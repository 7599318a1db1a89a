// Stand-in for the host platform's API: read access to the elements of a process scenario.
package emds.epi.decl.modell;

public interface ProcessScenarioReader {
    /** @return the stored element, or null when there is none */
    Object load(Reference<?> reference);

    /** @return the reference of the scenario's credential of that name, or null */
    Reference<emds.epi.decl.modell.security.Credential> resolveCredential(String name);
}
