// Stand-in for the host platform's API: a modal wizard that leads through linked pages.
package emds.epi.graph.dialogs;

import emds.epi.graph.PositionedWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The navigation steps (begin, next, back, finish) do no UI work, so they can be driven without
 * showing the dialog. Each returns the component of the page shown next, or null to stay.
 */
public class Wizard {
    private final Object owner;
    private final PositionedWindow position;
    private final String title;
    private final LinkedPanelSet panelSet;
    private LinkedPanelDescriptor current;
    private boolean confirmed;

    /** @param owner the component the wizard belongs to, or null */
    public Wizard(Object owner, PositionedWindow position, String title, LinkedPanelSet panelSet) {
        this.owner = owner;
        this.position = position;
        this.title = title;
        this.panelSet = panelSet;
    }

    /** Shows the wizard modally. @return true when it was finished, false when cancelled */
    public boolean start() {
        JDialog dialog = new JDialog(owner instanceof Component ? SwingUtilities.getWindowAncestor((Component) owner)
                : null, title, ModalityType.APPLICATION_MODAL);
        JPanel page = new JPanel(new BorderLayout());
        page.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton back = new JButton("< Back");
        JButton next = new JButton("Next >");
        JButton finish = new JButton("Finish");
        JButton cancel = new JButton("Cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(finish);
        buttons.add(cancel);
        dialog.add(page, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        Consumer<Component> show = component -> {
            page.removeAll();
            page.add(LinkedPanelDescriptor.withHeader(current.getTaskDescription(), component), BorderLayout.CENTER);
            dialog.setTitle(title + " - " + current.getTitle());
            back.setEnabled(current.getPrevious() != null);
            next.setEnabled(current.hasNext());
            finish.setEnabled(!current.hasNext());
            dialog.getRootPane().setDefaultButton(current.hasNext() ? next : finish);
            Dimension size = dialog.getPreferredSize();
            if (dialog.isShowing() && (size.width > dialog.getWidth() || size.height > dialog.getHeight())) {
                dialog.setSize(Math.max(size.width, dialog.getWidth()), Math.max(size.height, dialog.getHeight()));
            }
            page.revalidate();
            page.repaint();
        };
        back.addActionListener(e -> Optional.ofNullable(back()).ifPresent(show));
        next.addActionListener(e -> Optional.ofNullable(next()).ifPresent(show));
        finish.addActionListener(e -> {
            finish();
            dialog.setVisible(false);
        });
        cancel.addActionListener(e -> dialog.setVisible(false));
        confirmed = false;
        show.accept(begin());
        position.place(dialog);
        dialog.setVisible(true);
        position.remember(dialog);
        dialog.dispose();
        return confirmed;
    }

    /** Activates the first page. */
    public Component begin() {
        return activate(panelSet.getFirst());
    }

    /** Leaves the current page for its next one; stays when there is none. */
    public Component next() {
        current.onDeactivate();
        PanelDescriptor next = current.getNext();
        return next == null ? null : activate((LinkedPanelDescriptor) next);
    }

    /** Goes back to the previous page; the current one is left as it is. */
    public Component back() {
        PanelDescriptor previous = current.getPrevious();
        return previous == null ? null : activate((LinkedPanelDescriptor) previous);
    }

    /** Leaves the current page and confirms the wizard. */
    public boolean finish() {
        current.onDeactivate();
        confirmed = true;
        return true;
    }

    private Component activate(LinkedPanelDescriptor page) {
        current = page;
        page.onActivate();
        return page.getPanelComponent();
    }
}
