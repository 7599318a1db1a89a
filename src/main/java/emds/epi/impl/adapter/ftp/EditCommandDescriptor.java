package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;

/**
 * An instance of EditCommandDescriptor is a dialog descriptor for editing an
 * {@link FtpCommand}. It is displayed in the dialog that edits the
 * configuration entries for FTP adapter. When activated, the dialog
 * automatically shows the {@link CommandPanelBuilder} for editing the
 * attributes of the specified {@link FtpCommand}.
 * 
 */
public class EditCommandDescriptor extends LinkedPanelDescriptor {
	/**
	 * With the constructor that takes a previous descriptor, this stays null until onActivate
	 * creates it.
	 */
	private FtpCommand command;

	private List<Parameter> parameters;

	private CommandPanelBuilder commandPanelBuilder;

	private JPanel panelComponent;

	private ProcessScenario scenario;

	/**
	 * create a new EditCommandDescriptor that is completely specified.
	 * 
	 * @param myId
	 *            the logical identifier of the panel in a {@link PanelStack}.
	 * @param command
	 *            the command that gets edited with this panel.
	 * @param parameters
	 *            the list of parameters that is used to parameterize the
	 *            binding of variable arguments.
	 */
	public EditCommandDescriptor(ProcessScenario scenarioReader, String myId, FtpCommand command,
			List<Parameter> parameters) {
		super(myId);
		scenario = scenarioReader;
		this.command = command;
		this.parameters = parameters;
	}

	/**
	 * create a new EditCommandDescriptor that uses another descriptor for
	 * finding the command definition.
	 * 
	 * @param id
	 *            the logical identifier of the panel in a {@link PanelStack}.
	 * @param prev
	 *            the previous panel that specifies which command gets edited
	 *            with this panel.
	 * @param parameters
	 *            the list of parameters that is used to parameterize the
	 *            binding of variable arguments.
	 */
	public EditCommandDescriptor(ProcessScenario scenarioReader, String id, SelectCommandDescriptor prev,
			List<Parameter> parameters) {
		super(id, prev);
		scenario = scenarioReader;
		this.parameters = parameters;
	}

	/**
	 * Get the previous entry of a {@link PanelStack}.
	 * 
	 * @return the previous entry of a {@link PanelStack} as a
	 *         {@link SelectCommandDescriptor}.
	 */
	public SelectCommandDescriptor getPrevious() {
		return (SelectCommandDescriptor) super.getPrevious();
	}

	/**
	 * @return the command that is edited with this descriptor.
	 */
	public FtpCommand getCommand() {
		return command;
	}

	/**
	 * @return the description to this command.
	 */
	public String getTaskDescription() {
		return LocalizedStringRepository.get("description.change_command_parameters"); //$NON-NLS-1$
	}

	/**
	 * create a new panel for configuring this command.
	 * 
	 * @return the component needed for configuring this command.
	 */
	public Component getPanelComponent() {
		// The panel is built once, lazily. It stays null while command is null, which is before
		// onActivate when a previous descriptor is used.
		if (panelComponent == null && command != null) {
			FtpCommandType commandType = command.getCommandType();

			commandPanelBuilder = new CommandPanelBuilder(scenario, commandType, parameters);
			// Loads the command's current arguments, serializer and pattern setting into the new
			// components.
			commandPanelBuilder.initComponents(command);
			panelComponent = commandPanelBuilder.getPanel();
		}
		return panelComponent;
	}

	/**
	 * @return the caption of the panel.
	 */
	public String getTitle() {
		String title = LocalizedStringRepository.get("description.edit_ftp_command");
		if (command != null) {
			return title + ' ' + command.getName();
		} else {
			return title;
		}
	}

	/**
	 * this method is invoked when the descriptor is activated in the dialog.
	 */
	public void onActivate() {
		// The command is created only on the first activation. Later activations keep it, even if
		// the selection in the previous panel changed.
		if (command == null) {
			// use the specified command from the predecessor
			SelectCommandDescriptor selectCommands = getPrevious();
			FtpCommandType commandType = selectCommands.getSelectedElement();
			// The new command has no arguments yet, so the panel starts with empty values.
			command = new FtpCommand(commandType);
		}
	}

	/**
	 * this method is invoked when the descriptor is deactivated in the dialog.
	 */
	public void onDeactivate() {
		int argIdx = 0;
		// This relies on getPanelComponent having created commandPanelBuilder. Arguments are
		// written back by position.
		for (FtpArgument arg : commandPanelBuilder.getArguments()) {
			command.setArgument(argIdx++, arg);
		}

		MessageSerializationConfig serconf = commandPanelBuilder.getSerializerConfig();
		// Serializer config and stream steps are replaced only for command types that have a
		// serializer. Otherwise the command keeps its existing values.
		if (serconf != null) {
			command.setSerializationConfig(serconf);
			List<StreamStepConfig> filterSteps = commandPanelBuilder.getFilterSteps();
			command.setStreamSteps(filterSteps);
		}
		// Set to false for command types without wildcard options.
		command.setSimplePattern(commandPanelBuilder.isSimplePattern());
	}
}
