// Stand-in for the host platform's API: the pages of a wizard, given by the first one.
package emds.epi.graph.dialogs;

public class LinkedPanelSet {
    private final LinkedPanelDescriptor first;

    public LinkedPanelSet(LinkedPanelDescriptor first) {
        this.first = first;
    }

    public LinkedPanelDescriptor getFirst() {
        return first;
    }
}
