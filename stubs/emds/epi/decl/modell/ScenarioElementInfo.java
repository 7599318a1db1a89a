// Stand-in for the host platform's API: the name and reference of a scenario element, as offered in selections.
package emds.epi.decl.modell;

public class ScenarioElementInfo<T> {
    private final Reference<T> reference;
    private final String name;

    public ScenarioElementInfo(Reference<T> reference, String name) {
        this.reference = reference;
        this.name = name;
    }

    public Reference<T> getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
