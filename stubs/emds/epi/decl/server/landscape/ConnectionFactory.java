// Stand-in for the host platform's API: the factory of connections to one landscape entry.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;

public interface ConnectionFactory {
    EnvironmentEntry getEntry();
}
