// Stand-in for the host platform's API: a process scenario that holds its channels, interfaces, landscape entries and credentials.
package emds.epi.decl.modell;

import emds.epi.decl.modell.security.Credential;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessScenario implements ProcessScenarioReader {
    private final String id;
    private final Map<Reference<?>, Object> elements = new LinkedHashMap<>();
    private final Map<String, Reference<Credential>> credentials = new LinkedHashMap<>();
    private long nextId = 1000;

    public ProcessScenario(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** @return a new element id, unique in this scenario */
    public synchronized long newId() {
        return nextId++;
    }

    public void store(Reference<?> reference, Object element) {
        elements.put(reference, element);
    }

    @Override
    public Object load(Reference<?> reference) {
        return elements.get(reference);
    }

    /** @return the stored elements of the given type, in the order they were stored */
    public <T> List<T> getElements(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object element : elements.values()) {
            if (type.isInstance(element)) {
                result.add(type.cast(element));
            }
        }
        return result;
    }

    /** Makes the credential usable in this scenario, under a reference of its own. */
    public void addCredential(Credential credential) {
        Reference<Credential> reference = new Reference<>(id, newId());
        store(reference, credential);
        credentials.put(credential.getName(), reference);
    }

    @Override
    public Reference<Credential> resolveCredential(String name) {
        return credentials.get(name);
    }
}
