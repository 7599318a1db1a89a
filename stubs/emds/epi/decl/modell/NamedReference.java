// Stand-in for the host platform's API: a reference to an element by its name, such as a credential.
package emds.epi.decl.modell;

import java.util.Objects;

public class NamedReference<T> {
    private final String name;

    public NamedReference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedReference && Objects.equals(((NamedReference<?>) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
