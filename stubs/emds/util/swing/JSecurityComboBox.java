// Stand-in for the host platform's API: a selection of the scenario's credentials of one type.
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** The items are the credential names, after the none item when there is one. */
public class JSecurityComboBox extends JComboBox<String> {
    private static final long serialVersionUID = 1L;
    private final CredentialType type;
    private boolean hasNone;

    public JSecurityComboBox(CredentialType type) {
        this.type = type;
    }

    /** Offers the scenario's credentials of the box's type, after a none item when noneLabel is given. */
    public void initialize(ProcessScenario scenario, String noneLabel) {
        removeAllItems();
        hasNone = noneLabel != null;
        if (hasNone) {
            addItem(noneLabel);
        }
        for (Credential credential : scenario.getElements(Credential.class)) {
            if (credential.getType() == type) {
                addItem(credential.getName());
            }
        }
    }

    /** Selects the credential; one the scenario lacks is added, so that it is kept. Null selects none. */
    public void selectByReference(NamedReference<Credential> reference) {
        if (reference == null) {
            setSelectedIndex(hasNone ? 0 : -1);
            return;
        }
        if (((DefaultComboBoxModel<String>) getModel()).getIndexOf(reference.getName()) < 0) {
            addItem(reference.getName());
        }
        setSelectedItem(reference.getName());
    }

    /** @return the selected credential, or null for none */
    public NamedReference<Credential> getSelectedReference() {
        int index = getSelectedIndex();
        return index < 0 || hasNone && index == 0 ? null : new NamedReference<>(getItemAt(index));
    }
}
