// Stand-in for the host platform's API: the designer's base of channel editors that lay out a form.
package emds.epi.graph;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The designer opens an editor with init, which builds the form (createComponents, then
 * layoutComponents) and reads the channel into it; save checks the form and writes it back.
 * The base edits the channel's name.
 */
public class FormChannelEditor {
    protected Channel channel;
    protected ProcessScenario scenario;
    private DefaultFormBuilder builder;
    private JTextField nameField;
    private boolean modified;

    /** @return the form showing the channel */
    public JPanel init(ProcessScenario scenario, Channel channel) {
        this.scenario = scenario;
        this.channel = channel;
        builder = new DefaultFormBuilder(new FormLayout("right:pref, 3dlu, fill:pref:grow", ""));
        builder.setDefaultDialogBorder();
        createComponents();
        layoutComponents();
        readChannelState(true);
        setModified(false);
        return builder.getPanel();
    }

    /** Validates the form, then writes it into the channel. */
    public void save() throws EpiBaseException {
        validate();
        writeChannelState();
        setModified(false);
    }

    /** Rejects an empty channel name. */
    public void validate() throws EpiBaseException {
        if (nameField.getText().trim().isEmpty()) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.channel_name_missing"));
        }
    }

    protected void createComponents() {
        nameField = new JTextField(20);
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                setModified(true);
            }
        });
    }

    protected void layoutComponents() {
        appendComponent(LocalizedStringRepository.get("description.name"), nameField);
    }

    protected Channel getChannel() {
        return channel;
    }

    protected void readChannelState(boolean onInit) {
        nameField.setText(channel.getName());
    }

    protected void writeChannelState() throws EpiBaseException {
        channel.setName(nameField.getText().trim());
    }

    /** Appends a row with a label and a component. */
    public void appendComponent(String label, Component component) {
        builder.append(label, component);
    }

    /** Appends a row with a component over the whole width. */
    public void appendComponent(Component component) {
        builder.append(component, builder.getColumnCount());
    }

    public void appendSeparator(String text) {
        builder.appendSeparator(text);
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
