// Stand-in for the host platform's API: a page of a dialog or wizard.
package emds.epi.graph.dialogs;

import java.awt.Component;

/** A dialog calls onActivate before it shows getPanelComponent, and onDeactivate when the page is left. */
public interface PanelDescriptor {
    Component getPanelComponent();

    String getTitle();

    String getTaskDescription();

    void onActivate();

    void onDeactivate();
}
