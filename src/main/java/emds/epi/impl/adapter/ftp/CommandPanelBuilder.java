package emds.epi.impl.adapter.ftp;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A GUI builder that constructs a command panel for
 * editing the definition of an {@link FtpCommand}.
 *
 */
public class CommandPanelBuilder {
    private DefaultFormBuilder builder;
    private FtpCommandType commandType;
    private SerializerConfigComponent2 serializerConfigComponent;
    private FtpCommand command;
    /**
     * Components are appended in the order of commandType.getParameters(), so a list position
     * equals the argument index used by initComponents, getCommand and getArguments.
     */
    private List<FtpParameterComponents> parCompList = new LinkedList<>();
    private FtpWildcardComponents wildcardComponent;

    /**
     * initialize the GUI components with current content values of a command.
     * 
     * @param cmd
     *            the command that defines the content values.
     */
    public void initComponents(FtpCommand cmd) {
        // The command is kept, and later calls to getCommand copy the edited argument values
        // into it.
        command = cmd;
        commandType = cmd.getCommandType();

        MessageSerializationConfig serializationConfig = cmd.getSerializationConfig();
        List<StreamStepConfig> streamSteps = cmd.getStreamSteps();
        // The serializer component exists only for GET, MGET, PUT and APP. For other command types
        // the serialization config of cmd is ignored.
        if (serializerConfigComponent != null) {
            if (serializationConfig != null) {
                serializerConfigComponent.setConfig(serializationConfig, streamSteps);
            } else {
                // if there was no serialization config set, use the default config
                serializerConfigComponent.setDefaultSerializer();
            }
        }

        // initialize the argument components with the values of the command
        int argIdx = 0;
        // The index advances for every component, even when the argument is null. A missing
        // argument leaves that row's current values and does not shift the later rows.
        for (FtpParameterComponents comp : parCompList) {
            FtpArgument arg = cmd.getArgument(argIdx++);
            if (arg != null) {
                comp.init(arg);
            }
        }

        // if the command is of type MGET or LIST then initialize the wildcard components
        if ((commandType == FtpCommandType.MGET || commandType == FtpCommandType.LIST) && wildcardComponent != null) {
            wildcardComponent.initComponent(command);
            wildcardComponent.setIsSimplePattern(cmd.isSimplePattern());
        }
    }

    /**
     * @return the created command with its argument values.
     * 
     */
    public FtpCommand getCommand() {
        // if the command was not already specified using initComponents, then create a new command
        if (command == null) {
            // The new command is cached; every call copies the currently edited values into it.
            command = new FtpCommand(commandType);
        }
        int argIdx = 0;
        for (FtpArgument arg : getArguments()) {
            command.setArgument(argIdx++, arg);
        }
        return command;
    }

    /**
     * initialize a builder for editing a new command of the specified type, that uses the specified parameters as
     * potential values for argument value parameterization.
     * 
     * @param commandType
     *            defines the type of the command that gets edited. The builder knows the number and type of parameters
     *            that accept arguments.
     * @param channelParameters
     *            this list can be used to construct constant or variable values for the arguments.
     */
    public CommandPanelBuilder(ProcessScenario scenario, FtpCommandType commandType, List<Parameter> channelParameters) {
        this.commandType = commandType;

        // get the description of the command that will be displayed in the result GUI
        String desc = commandType.getDescription();

        // Columns are the label, a gap, the variable checkbox, a gap, and the value column, which
        // is at least 100dlu wide and takes extra width. The first row is 16dlu high for the
        // title.
        FormLayout layout = new FormLayout("right:pref, 4dlu, pref, 4dlu, fill:max(100dlu;pref):grow", "top:16dlu, ");

        // specify the layout of the GUI components
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();

        // get the headline of the builded component using the method description
        JLabel title = new JLabel(desc);
        title.setFont(Font.decode("Arial-bold-16"));
        // The title spans all five columns.
        builder.append(title, 5);

        // for each parameter of the command, create a set of GUI components
        for (Parameter parameter : commandType.getParameters()) {
            String parDesc = parameter.getDescription();
            String parName = parameter.getName();
            UsagePattern parUsage = parameter.getUsagePattern();
            // IN_OUT parameters count as results, so they are always bound to a variable.
            boolean isResult = (parUsage == UsagePattern.OUTPUT || parUsage == UsagePattern.IN_OUT);
            boolean isMessage = (parameter.getType() == PropertyTypes.MESSAGE || parameter.getType() == PropertyTypes.MESSAGELIST);

            List<Parameter> vars = getVariables(parameter, channelParameters);
            appendParameterComponents(parName, parDesc, isResult, isMessage, vars);
        }

        if (commandType == FtpCommandType.LIST || commandType == FtpCommandType.MGET) {
            JLabel label = new JLabel(LocalizedStringRepository.get("container.pattern_type"));
            JCheckBox checkBox = new JCheckBox(LocalizedStringRepository.get("container.simple_pattern"));
            builder.append(label);
            wildcardComponent = new FtpWildcardComponents(false, checkBox);
            // The checkbox spans columns 3 to 5, next to its label in column 1.
            builder.append(checkBox, 3);
        }

        if (commandType == FtpCommandType.GET || commandType == FtpCommandType.MGET || commandType == FtpCommandType.PUT || commandType == FtpCommandType.APP) {
            // PUT and APP write to the server and get OUTGOING. GET and MGET read from it and get
            // INGOING.
            SerializerMode mode = commandType != FtpCommandType.PUT && commandType != FtpCommandType.APP ? SerializerMode.INGOING : SerializerMode.OUTGOING;

            serializerConfigComponent = new SerializerConfigComponent2(mode, null);
            serializerConfigComponent.initialize(scenario);
            builder.append("Serializer", serializerConfigComponent, 3);
        }
    }

    /**
     * @return the specified serialization config
     */
    public MessageSerializationConfig getSerializerConfig() {
        // Returns null for command types without a serializer. Callers must handle that case.
        if (serializerConfigComponent == null) {
            return null;
        }
        return serializerConfigComponent.getConfig();
    }

    public List<StreamStepConfig> getFilterSteps() {
        if (serializerConfigComponent == null) {
            return null;
        }
        return serializerConfigComponent.getFilterSteps();
    }

    /**
     * @param parameter
     * @param channelParameters
     * @return the list of parameters that can be used as input variable for the argument of a parameter.
     */
    private List<Parameter> getVariables(Parameter parameter, List<Parameter> channelParameters) {
        // The rule is that a value may only flow into a variable that can hold it. An OUTPUT
        // parameter needs a variable whose type can receive the parameter type. An INPUT parameter
        // needs a parameter type that can receive the variable type. LOCAL variables are usable in
        // both directions. IN_OUT parameters match neither branch and get an empty list.
        UsagePattern parUsage = parameter.getUsagePattern();
        BaseType parType = parameter.getType();
        List<Parameter> vars = new ArrayList<>();
        for (Parameter var : channelParameters) {
            UsagePattern varUsage = var.getUsagePattern();
            BaseType varType = var.getType();
            if (parUsage == UsagePattern.OUTPUT) {
                if ((varUsage == UsagePattern.IN_OUT || varUsage == UsagePattern.OUTPUT || varUsage == UsagePattern.LOCAL) && varType.isAssignableFrom(parType)) {
                    vars.add(var);
                }
            } else if (parUsage == UsagePattern.INPUT) {
                if ((varUsage == UsagePattern.IN_OUT || varUsage == UsagePattern.INPUT || varUsage == UsagePattern.LOCAL) && parType.isAssignableFrom(varType)) {
                    vars.add(var);
                }
            }
        }
        return vars;
    }

    /**
     * Append all components that are needed for displaying a parameter.
     * 
     * @param parName
     *            the name of the parameter shown as label of the components.
     * @param parDesc
     *            the description of the parameter.
     * @param isResult
     *            should be set to true if the parameter is used as result.
     * @param isMessage
     *            should be set to true if the result type of the parameter is Message.
     * @param vars
     *            the list of parameters that can be used as input variable.
     */
    private void appendParameterComponents(String parName, String parDesc, boolean isResult, boolean isMessage, List<Parameter> vars) {
        // Message and result parameters must be bound to a variable. Their checkbox starts checked
        // and is disabled. It is also disabled when there is no candidate variable.
        boolean requireVar = (isMessage || isResult);
        JCheckBox checkBox = new JCheckBox(LocalizedStringRepository.get("description.variable?"), requireVar);
        checkBox.setEnabled(!requireVar && !vars.isEmpty());
        String[] varnames = new String[vars.size()];
        for (int idx = 0; idx < vars.size(); idx++) {
            varnames[idx] = vars.get(idx).getName();
        }
        JTextField textField = new JTextField(15);
        // The combo entries are names only, in the order of vars.
        JComboBox comboBox = new JComboBox(varnames);
        comboBox.setEditable(false);
        Box box = Box.createHorizontalBox();
        parCompList.add(new FtpParameterComponents(isMessage, requireVar, checkBox, box, textField, comboBox));

        // Only the checkbox and the box are added to the form. The text field and combo box reach
        // the panel only through FtpParameterComponents.
        builder.append(parName, checkBox, box);
    }

    /**
     * @return the list of arguments that are currently specified in the editor.
     */
    public List<FtpArgument> getArguments() {
        // The result has one entry per parameter, in argument order.
        List<FtpArgument> result = new LinkedList<>();
        for (FtpParameterComponents comps : parCompList) {
            result.add(comps.getArgument());
        }
        return result;
    }

    /**
     * @return the current panel with the GUI Componnets of the builded panel.
     */
    public JPanel getPanel() {
        return builder.getPanel();
    }

    public boolean isSimplePattern() {
        // Returns false for command types without wildcard options.
        return wildcardComponent == null ? false : wildcardComponent.isSimplePattern();
    }
}
