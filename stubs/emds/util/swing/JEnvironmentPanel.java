// Stand-in for the host platform's API: a selection of the scenario's environment entries of one type.
package emds.util.swing;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.util.EnvironmentPanelChangeListener;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The combo box holds a ScenarioElementInfo for each entry. The optional "not used" item is a
 * ScenarioElementInfo with a null reference.
 */
public class JEnvironmentPanel<T extends EnvironmentEntry> extends JPanel {
    private static final long serialVersionUID = 1L;
    private final Class<T> type;
    private final JComboBox<ScenarioElementInfo<T>> comboBox = new JComboBox<>();
    private final List<EnvironmentPanelChangeListener> listeners = new ArrayList<>();

    public JEnvironmentPanel(Class<T> type) {
        super(new BorderLayout());
        this.type = type;
        add(comboBox, BorderLayout.CENTER);
        comboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                fireStateChanged();
            }
        });
    }

    public void initialize(ProcessScenario scenario) {
        initialize(scenario, null);
    }

    /**
     * Offers the scenario's entries of the panel's type, after a none item when noneLabel is given.
     * The none item, or else nothing, is selected.
     */
    public void initialize(ProcessScenario scenario, String noneLabel) {
        Vector<ScenarioElementInfo<T>> items = new Vector<>();
        if (noneLabel != null) {
            items.add(new ScenarioElementInfo<>(null, noneLabel));
        }
        for (T entry : scenario.getElements(type)) {
            items.add(new ScenarioElementInfo<>(entry.getReference(), entry.getName()));
        }
        DefaultComboBoxModel<ScenarioElementInfo<T>> model = new DefaultComboBoxModel<>(items);
        model.setSelectedItem(noneLabel == null ? null : items.get(0));
        comboBox.setModel(model);
        fireStateChanged();
    }

    /** Selects the entry of the reference; null selects the none item, or nothing without one. */
    public void selectByReference(Reference<T> reference) {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            Reference<T> r = comboBox.getItemAt(i).getReference();
            if (reference == null ? r == null : reference.equals(r)) {
                comboBox.setSelectedIndex(i);
                return;
            }
        }
        comboBox.setSelectedIndex(-1);
    }

    /** @return the selected entry's reference, or null for none */
    public Reference<T> getSelectedReference() {
        @SuppressWarnings("unchecked")
        ScenarioElementInfo<T> info = (ScenarioElementInfo<T>) comboBox.getSelectedItem();
        return info == null ? null : info.getReference();
    }

    public JComboBox<ScenarioElementInfo<T>> getComboBox() {
        return comboBox;
    }

    public void addPanelStateListener(EnvironmentPanelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        comboBox.setEnabled(enabled);
    }

    private void fireStateChanged() {
        for (EnvironmentPanelChangeListener listener : listeners) {
            listener.panelStateChanged(this);
        }
    }
}
