/*
 * Edits an FTP outbound channel: a panel of variables and an ordered list of FTP commands with
 * add, remove and edit buttons. readChannelState loads the config's parameters and commands into
 * the panel and the list model. writeChannelState copies them back in list order and then prepares
 * the default operation's interface from the variables. The add and edit dialogs receive the
 * panel's current variables, and each change made through them marks the editor modified. The
 * editor listens to its own list selection to enable remove and edit and to show the selected
 * command's description.
 */
package emds.epi.impl.adapter.ftp;

import com.jgoodies.forms.factories.ButtonBarFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.PositionedWindow;
import emds.epi.graph.dialogs.LinkedPanelSet;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.graph.dialogs.Wizard;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor for FTP outbound channel object
 * 
 */
public class FtpOutboundEditor
    extends FtpChannelEditor
    implements ListSelectionListener {

  // -- Masterdata components --
  private PropertiesPanelDescriptor variablesPanel;

  // -- Command specification
  private DefaultListModel commandListModel;
  /**
   * Shows commandListModel; the order of its entries is the order written to the config.
   */
  private JList commandList;
  private JScrollPane commandsScrollPanel;
  /**
   * Read-only; valueChanged fills it with the description of the selected command's type, or
   * clears it.
   */
  private JTextField infoField;

  private JButton addButton;
  private JButton removeButton;
  private JButton editButton;

  public FtpOutboundEditor() {
    super();
  }

  /**
   * Adds no checks beyond those of the base editor.
   */
  @Override
  public void validate() throws EpiBaseException {
    super.validate();
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // The variables panel offers every PropertyTypes value as a type.
    variablesPanel = new PropertiesPanelDescriptor( null, //
                                                    PropertyTypes.values(), null, true);
    // ---- Command List -----------------------------------------
    commandListModel = new DefaultListModel();
    commandList = new JList( commandListModel);
    commandsScrollPanel = new JScrollPane( commandList);
    commandList.addListSelectionListener( this);
    // A double click on a selected entry opens the same edit dialog as editButton; with nothing
    // selected the click is ignored.
    commandList.addMouseListener( new MouseAdapter() {

      @Override
      public void mouseClicked( MouseEvent e) {
        FtpCommand command = (FtpCommand) commandList.getSelectedValue();
        if( e.getClickCount() == 2 && command != null) {
          editCommand( command);
        }
      }
    });
    // ---- Command Selector --------------------------------------
    infoField = new JTextField( 40);
    infoField.setEditable( false);

    addButton = new JButton( LocalizedStringRepository.get("container.add"));
    addButton.addActionListener( new ActionListener() {

      public void actionPerformed( ActionEvent e) {

        // Variables are read from the panel at click time, so the new-command dialog sees the
        // panel's current contents.
        final List<Parameter> parameters = variablesPanel.getProperties();
        SelectCommandDescriptor selectCommands = new SelectCommandDescriptor( scenario,
                                                                              parameters);
        LinkedPanelSet panelSet = new LinkedPanelSet( selectCommands);
        Wizard wizard = new Wizard( null, PositionedWindow.ADD_FTP_COMMAND,
                                    LocalizedStringRepository.get("description.add_new_ftp_command"), panelSet);

        if( wizard.start()) {
          final FtpCommand command = selectCommands.getCommand();
          final int index = commandList.getSelectedIndex();
          // The new command goes right after the selected entry, or at the end when nothing is
          // selected; for example, with three entries and index 1 selected it lands at index 2.
          if( index < 0 || index == commandListModel.getSize()) {
            commandListModel.addElement( command);
          } else {
            commandListModel.add( index + 1, command);
          }
          setModified( true);
        }
      }
    });

    removeButton = new JButton( LocalizedStringRepository.get("container.remove"));
    // valueChanged enables this button only while an entry is selected, which keeps the index used
    // by the remove handler in range.
    removeButton.setEnabled( false);

    removeButton.addActionListener( new ActionListener() {

      public void actionPerformed( ActionEvent e) {

        commandListModel.remove( commandList.getSelectedIndex());
        setModified( true);
      }
    });

    editButton = new JButton( LocalizedStringRepository.get("container.edit"));
    editButton.setEnabled( false);
    editButton.addActionListener( new ActionListener() {

      public void actionPerformed( ActionEvent e) {
        final FtpCommand command = (FtpCommand) commandList.getSelectedValue();
        editCommand( command);
      }
    });
  }

  /**
   * @param command the commmands to be edited
   */
  private void editCommand( FtpCommand command) {

    // The dialog gets the panel's current variables; the editor is marked modified only when
    // showDialog returns true, and the list model is not touched here.
    final List<Parameter> parameters = variablesPanel.getProperties();
    final EditCommandDescriptor editCommand = new EditCommandDescriptor( scenario, "editCommand",
                                                                         command, parameters);
    if( editCommand.showDialog( commandList)) {
      setModified( true);
    }
  }

  @Override
  protected void layoutComponents() {

    super.layoutComponents();

    appendSeparator( LocalizedStringRepository.get("description.ftp-settings"));

    appendComponent( LocalizedStringRepository.get("description.variables"), variablesPanel.getPanelComponent());

    // ---- Command List (center) --------------
    appendComponent( commandsScrollPanel);
    appendComponent( infoField);

    // ---- Command Buttons ----------
    appendComponent( ButtonBarFactory.buildCenteredBar( addButton, removeButton, editButton));
  }

  /**
   * Narrows the base channel to FtpChannelConfig; any other channel type makes this cast throw
   * ClassCastException.
   */
  protected FtpChannelConfig getChannel() {
    return (FtpChannelConfig) super.getChannel();
  }

  protected void readChannelState( boolean onInit) {

    super.readChannelState( onInit);

    final FtpChannelConfig ftpConfig = (FtpChannelConfig) channel;

    // ----- Parameters
    variablesPanel.setProperties( ftpConfig.getParameters());

    // ----- Commands
    final List<FtpCommand> commands = ftpConfig.getCommands();
    // The list shows the commands in config order, which is their execution order; a re-read
    // replaces the earlier entries.
    commandListModel.clear();
    for( FtpCommand cmd : commands) {
      commandListModel.addElement( cmd);
    }
    commandList.setModel( commandListModel);
  }

  protected void writeChannelState()
    throws EpiBaseException {

    super.writeChannelState();

    final FtpChannelConfig ftpConfig = (FtpChannelConfig) channel;
    // ----- Variables
    final List<Parameter> parameters = variablesPanel.getProperties();
    ftpConfig.setParameters( parameters);

    // ----- Command
    final List<FtpCommand> commands = new LinkedList<FtpCommand>();
    // Copies the entries in list order, which becomes the order in which FtpOutboundChannel
    // executes the commands.
    for( int idx = 0; idx < commandListModel.size(); ++idx) {
      commands.add( (FtpCommand) commandListModel.get( idx));
    }

    ftpConfig.setCommands( commands);
    // Prepares the default operation's interface from the same parameter list that was just
    // stored, after parameters and commands are set.
    final ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil( scenario);
    interfaceHelper.prepareInterface( ftpConfig.getDefaultOperation(), parameters);
  }

  /**
   * @see javax.swing.event.ListSelectionListener#valueChanged(ListSelectionEvent)
   */
  public void valueChanged( ListSelectionEvent e) {

    // Ignores events sent while the selection is still changing and reacts only to the final one.
    if( e.getValueIsAdjusting()) {
      return;
    }
    // Uses the highest selected index; -1 means nothing is selected, which disables edit and
    // remove and clears the info field.
    final int selectedIndex = commandList.getMaxSelectionIndex();
    final boolean selected = selectedIndex >= 0;

    editButton.setEnabled( selected);
    removeButton.setEnabled( selected);

    String message = "";
    if( selected) {
      final FtpCommand command = (FtpCommand) commandListModel.getElementAt( selectedIndex);
      message = command.getCommandType().getDescription();
    }
    infoField.setText( message);
  }
}
