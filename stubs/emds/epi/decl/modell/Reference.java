// Stand-in for the host platform's API: a reference to an element of a process scenario or of the landscape.
package emds.epi.decl.modell;

import java.util.Objects;

public class Reference<T> {
    private final String processScenarioID;
    private final long id;

    public Reference(String processScenarioID, long id) {
        this.processScenarioID = processScenarioID;
        this.id = id;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reference && ((Reference<?>) o).id == id
                && Objects.equals(((Reference<?>) o).processScenarioID, processScenarioID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(processScenarioID, id);
    }

    @Override
    public String toString() {
        return processScenarioID + "#" + id;
    }
}
