// Stand-in for the host platform's API: the landscape's entries and one connection factory per entry.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.landscapedirectory.BaseConnectionFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class LandscapeDirectory {
    private final Map<Reference<?>, EnvironmentEntry> entries = new HashMap<>();
    private final Map<Reference<?>, ConnectionFactory> factories = new HashMap<>();

    public synchronized void addEntry(EnvironmentEntry entry) {
        entries.put(entry.getReference(), entry);
    }

    /**
     * @return the factory of the entry, created on first use through the (EnvironmentEntry)
     *         constructor of the given class, or a plain one for an interface
     */
    public synchronized <T extends ConnectionFactory> T getConnectionFactory(Reference<?> reference, Class<T> type)
            throws EpiBaseException {
        ConnectionFactory factory = factories.get(reference);
        if (factory == null) {
            EnvironmentEntry entry = entries.get(reference);
            if (entry == null) {
                throw new ConfigurationException("no landscape entry " + reference);
            }
            try {
                factory = Modifier.isAbstract(type.getModifiers()) ? new BaseConnectionFactory(entry)
                        : type.getConstructor(EnvironmentEntry.class).newInstance(entry);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof EpiBaseException ? (EpiBaseException) e.getCause()
                        : new ConfigurationException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new ConfigurationException(e);
            }
            factories.put(reference, factory);
        }
        return type.cast(factory);
    }
}
