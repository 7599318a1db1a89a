// Stand-in for the host platform's API: told when an environment entry panel changes its state.
package emds.util;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.util.swing.JEnvironmentPanel;

public interface EnvironmentPanelChangeListener {
    void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> source);
}
