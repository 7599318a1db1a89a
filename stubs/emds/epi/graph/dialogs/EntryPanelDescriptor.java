// Stand-in for the host platform's API: the page of the entry wizard that edits one kind of environment entry.
package emds.epi.graph.dialogs;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;

public abstract class EntryPanelDescriptor extends LinkedPanelDescriptor {
    public EntryPanelDescriptor(String id) {
        super(id);
    }

    /** Called by the entry wizard before the page is shown: links it after prev and gives it the entry. */
    public abstract void init(LinkedPanelDescriptor prev, EnvironmentEntry entry, ProcessScenario scenario);

    /** @return a new entry built from the page */
    public abstract EnvironmentEntry getEntry();

    /** @return whether using the entry needs a credential */
    public abstract boolean areCredentialsRequired();
}
