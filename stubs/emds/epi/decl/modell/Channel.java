// Stand-in for the host platform's API: the base of every channel configuration in a process scenario.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

public abstract class Channel {
    private final String processScenarioID;
    private final long id;
    private String name;
    private Reference<ServiceInterface> defaultOperation;

    protected Channel(String processScenarioID, long id) {
        this.processScenarioID = processScenarioID;
        this.id = id;
    }

    /** Called once when the channel is created in the scenario: the scenario stores it. */
    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
        scenario.store(getReference(), this);
    }

    /** Copies the state of this channel onto target; the target keeps its identity and name. */
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
    }

    public boolean supportsCopy() {
        return false;
    }

    /** Adds the references this channel depends on. */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        if (defaultOperation != null) {
            referenceList.add(defaultOperation);
        }
    }

    /** Adds the named references (such as credentials) this channel depends on. */
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Reference<Channel> getReference() {
        return new Reference<>(processScenarioID, id);
    }

    public QName getQualifiedName() {
        return new QName(processScenarioID, name == null ? "channel" + id : name);
    }

    public Reference<ServiceInterface> getDefaultOperation() {
        return defaultOperation;
    }

    public void setDefaultOperation(Reference<ServiceInterface> defaultOperation) {
        this.defaultOperation = defaultOperation;
    }
}
