// Stand-in for the host platform's API: the base of connection factories, holding the landscape entry.
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.landscape.ConnectionFactory;

public class BaseConnectionFactory implements ConnectionFactory {
    protected EnvironmentEntry environmentEntry;

    public BaseConnectionFactory(EnvironmentEntry environmentEntry) throws EpiBaseException {
        this.environmentEntry = environmentEntry;
    }

    @Override
    public EnvironmentEntry getEntry() {
        return environmentEntry;
    }

    /** Whether the entry's values may be overwritten at run time; the stand-in overwrites none. */
    public void setSupportsDynamicOverwrite(boolean supportsDynamicOverwrite) {
    }
}
