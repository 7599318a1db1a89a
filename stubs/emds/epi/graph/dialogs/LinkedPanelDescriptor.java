// Stand-in for the host platform's API: a page that knows the pages before and after it.
package emds.epi.graph.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** The id names the page in the platform; the stand-in does not use it. */
public abstract class LinkedPanelDescriptor implements PanelDescriptor {
    private PanelDescriptor previous;
    private PanelDescriptor next;

    public LinkedPanelDescriptor(String id) {
    }

    public LinkedPanelDescriptor(String id, PanelDescriptor previous) {
        this.previous = previous;
    }

    public PanelDescriptor getPrevious() {
        return previous;
    }

    public void setPrev(LinkedPanelDescriptor previous) {
        this.previous = previous;
    }

    public PanelDescriptor getNext() {
        return next;
    }

    public void setNext(PanelDescriptor next) {
        this.next = next;
    }

    public boolean hasNext() {
        return next != null;
    }

    /** Shows this page alone in a modal OK/Cancel dialog. @return true when confirmed with OK */
    public boolean showDialog(Component parent) {
        onActivate();
        int answer = JOptionPane.showConfirmDialog(parent, withHeader(getTaskDescription(), getPanelComponent()),
                getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            return false;
        }
        onDeactivate();
        return true;
    }

    /** @return the page's component under its task description, if there is one */
    static Component withHeader(String taskDescription, Component page) {
        JPanel panel = new JPanel(new BorderLayout());
        if (taskDescription != null) {
            JLabel header = new JLabel(taskDescription);
            header.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
            panel.add(header, BorderLayout.NORTH);
        }
        panel.add(page, BorderLayout.CENTER);
        return panel;
    }
}
