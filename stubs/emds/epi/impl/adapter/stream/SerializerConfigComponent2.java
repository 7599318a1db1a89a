// Stand-in for the host platform's API: chooses the serializer of a stream, with its content type and steps.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.modell.OrchestraModelImpl;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The stand-in offers the platform's binary serializers; the stream steps are kept, not edited. */
public class SerializerConfigComponent2 extends JPanel {
    private static final long serialVersionUID = 1L;
    private final SerializerMode mode;
    private final JComboBox<String> serializerBox = new JComboBox<>();
    private final JTextField contentType = new JTextField(15);
    private MessageSerializationConfig config;
    private List<StreamStepConfig> steps = new ArrayList<>();

    public SerializerConfigComponent2(SerializerMode mode, Object owner) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        this.mode = mode;
        add(serializerBox);
        add(contentType);
    }

    /** Offers the serializers of the component's mode, the first one selected. The scenario may be null. */
    public void initialize(ProcessScenario scenario) {
        serializerBox.setModel(new DefaultComboBoxModel<>(new String[] { defaultId() }));
    }

    /** Shows the config (null shows none) and keeps a copy of the steps. */
    public void setConfig(MessageSerializationConfig config, List<StreamStepConfig> steps) {
        this.config = config;
        this.steps = steps == null ? new ArrayList<>() : new ArrayList<>(steps);
        String id = config == null ? null : config.getSerializerId();
        if (id != null && ((DefaultComboBoxModel<String>) serializerBox.getModel()).getIndexOf(id) < 0) {
            serializerBox.addItem(id);
        }
        serializerBox.setSelectedItem(id);
        contentType.setText(config == null ? "" : config.getDefaultContentType());
    }

    /** Shows a new binary serializer of the component's mode, without steps. */
    public void setDefaultSerializer() {
        setConfig(OrchestraModelImpl.getInstance().newSerializer(defaultId()), null);
    }

    /** @return the chosen serializer with the shown content type, or null when none is chosen */
    public MessageSerializationConfig getConfig() {
        String id = (String) serializerBox.getSelectedItem();
        if (id == null) {
            return null;
        }
        MessageSerializationConfig result = config != null && id.equals(config.getSerializerId()) ? config.clone()
                : OrchestraModelImpl.getInstance().newSerializer(id);
        if (!contentType.getText().trim().isEmpty()) {
            result.setDefaultContentType(contentType.getText().trim());
        }
        return result;
    }

    public List<StreamStepConfig> getFilterSteps() {
        return new ArrayList<>(steps);
    }

    private String defaultId() {
        return mode == SerializerMode.INGOING ? "in.binary" : "out.binary";
    }
}
