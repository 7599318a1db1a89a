/*
 * Builds and fills the Swing form for an FTP listener channel, adding inbound, success and failure
 * sections below the fields of FtpChannelEditor. createComponents makes the widgets and wires the
 * two action combo boxes, and layoutComponents places them. readChannelState copies an
 * FtpListenerConfig into the widgets, and writeChannelState copies them back. The success and
 * failure combo boxes show the labels of cmdNames. In both directions the selected index is turned
 * into an FtpCommandType through the parallel cmdTypes array, so the two arrays must keep the same
 * order and length. The suffix and archive fields are enabled only for the command types that use
 * them.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JPeriodicallyTiming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

/**
 * Editor for FTP listener configuration
 */
public class FtpListenerEditor
    extends FtpChannelEditor {

  // @formatter:off
  private final static String[] cmdNames =
                                         new String[] { LocalizedStringRepository.get("description.rename"),
                                                        LocalizedStringRepository.get("description.move"),
                                                        LocalizedStringRepository.get("description.delete"),
                                                        LocalizedStringRepository.get("description.move_rename") };
  /**
   * Parallel to cmdNames: entry i is the command for combo box index i, e.g. index 3, the
   * move_rename label, maps to MOVE_CHANGE_EXT. Reordering one array without the other would store
   * a different action than the one shown.
   */
  private final static FtpCommandType[] cmdTypes =
                                                 new FtpCommandType[] { FtpCommandType.CHANGE_EXT_UNIQUE,
                                                                        FtpCommandType.MOVE,
                                                                        FtpCommandType.REMOVE,
                                                                        FtpCommandType.MOVE_CHANGE_EXT };
  // @formatter:on

  private JTextField namePattern;

  private JCheckBox simplePatternCheckBox;

  private JPeriodicallyTiming timingPanel;

  /**
   * Accepts integers through NumberFormat.getIntegerInstance; when the field holds no value,
   * writeChannelState stores 10.
   */
  private JFormattedTextField maxEventCount;

  private JTextField workSuffix;

  /**
   * Edits both the deserializer and the inbound stream steps of the listener config.
   */
  private SerializerConfigComponent2 serializerConfigComponent;

  /**
   * Lists the cmdNames labels; its selected index is an index into cmdTypes.
   */
  private JComboBox errorAction;

  private JTextField errorSuffix;

  private JTextField errorArchive;

  /**
   * Lists the cmdNames labels; its selected index is an index into cmdTypes.
   */
  private JComboBox successAction;

  private JTextField successSuffix;

  private JTextField successArchive;

  public FtpListenerEditor() {
    super();
    // nothing to be done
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

    successAction = new JComboBox( cmdNames);
    successSuffix = new JTextField( 5);
    successArchive = new JTextField( 30);

    errorAction = new JComboBox( cmdNames);
    errorSuffix = new JTextField( 5);
    errorArchive = new JTextField( 30);

    workSuffix = new JTextField( 5);

    // Built with INGOING mode and no scenario; readChannelState passes the scenario through
    // initialize before setting a config.
    serializerConfigComponent = new SerializerConfigComponent2( SerializerMode.INGOING, null);

    timingPanel = new JPeriodicallyTiming();
    maxEventCount = new JFormattedTextField( NumberFormat.getIntegerInstance());
    namePattern = new JTextField( 10);
    simplePatternCheckBox = new JCheckBox( LocalizedStringRepository.get("container.simple_pattern"));

    // -- Action listener of the success section -----------
    successAction.addActionListener( new ActionListener() {

      // Runs on each action event of the combo box, so the suffix and archive fields follow the
      // chosen action.
      public void actionPerformed( ActionEvent e) {
        adjustViewStateSuccess( successAction.getSelectedIndex());
      }
    });
    // ----
    errorAction.addActionListener( new ActionListener() {

      public void actionPerformed( ActionEvent e) {
        adjustViewStateFailure( errorAction.getSelectedIndex());
      }
    });
  }

  /**
   * Dependent on the selected action, modify the enable state of some UI-elements in the success
   * section
   * 
   * @param selectedIndex index of the selected action
   */
  private void adjustViewStateSuccess( int selectedIndex) {

    // selectedIndex must lie in 0..3; any other value makes this array access throw
    // ArrayIndexOutOfBoundsException.
    final FtpCommandType command = cmdTypes[selectedIndex];
    // The suffix is used by the two extension-changing actions and the archive directory by the
    // two moving ones: index 0 (CHANGE_EXT_UNIQUE) enables only the suffix, 1 (MOVE) only the
    // archive, 2 (REMOVE) neither, and 3 (MOVE_CHANGE_EXT) both.
    successSuffix.setEnabled( command == FtpCommandType.CHANGE_EXT_UNIQUE ||
                              command == FtpCommandType.MOVE_CHANGE_EXT);
    successArchive.setEnabled( command == FtpCommandType.MOVE ||
                               command == FtpCommandType.MOVE_CHANGE_EXT);
  }

  /**
   * Dependent on the selected action, modify the enable state of some UI-elements in the failure
   * section
   * 
   * @param selectedIndex index of the selected action
   */
  private void adjustViewStateFailure( int selectedIndex) {

    // Same index-to-enable mapping as adjustViewStateSuccess, applied to the error suffix and
    // error archive fields.
    final FtpCommandType command = cmdTypes[selectedIndex];
    errorSuffix.setEnabled( command == FtpCommandType.CHANGE_EXT_UNIQUE ||
                            command == FtpCommandType.MOVE_CHANGE_EXT);
    errorArchive.setEnabled( command == FtpCommandType.MOVE ||
                             command == FtpCommandType.MOVE_CHANGE_EXT);
  }

  protected void layoutComponents() {

    super.layoutComponents();

    // The inbound fields come first, followed by one separator each for the success and failure
    // actions; the pattern field and the simple-pattern check box share one row through a
    // horizontal Box.
    appendSeparator( LocalizedStringRepository.get("description.inbound_processing"));
    final Box patternBox = Box.createHorizontalBox();
    patternBox.add( namePattern);
    patternBox.add( simplePatternCheckBox);

    appendComponent( LocalizedStringRepository.get("description.name_pattern"), patternBox);
    appendComponent( LocalizedStringRepository.get("description.polling_period"), timingPanel);
    appendComponent( LocalizedStringRepository.get("description.max._simult._events"), maxEventCount);
    appendComponent( LocalizedStringRepository.get("description.work_suffix"), workSuffix);
    appendComponent( LocalizedStringRepository.get("description.deserializer"),

                     serializerConfigComponent);

    appendSeparator( LocalizedStringRepository.get("description.success_action"));

    appendComponent( LocalizedStringRepository.get("description.complete_action"), successAction);
    appendComponent( LocalizedStringRepository.get("description.success_suffix"), successSuffix);
    appendComponent( LocalizedStringRepository.get("description.archive_directory"), successArchive);

    appendSeparator( LocalizedStringRepository.get("description.failure_action"));

    appendComponent( LocalizedStringRepository.get("description.error_action"), errorAction);
    appendComponent( LocalizedStringRepository.get("description.error_suffix"), errorSuffix);
    appendComponent( LocalizedStringRepository.get("description.archive_directory"), errorArchive);
  }

  /**
   * Narrows the base channel to FtpListenerConfig; any other channel type makes this cast throw
   * ClassCastException.
   */
  protected FtpListenerConfig getChannel() {
    return (FtpListenerConfig) super.getChannel();
  }

  /**
   * Finds the position in cmdTypes of the type that FtpCommandType.lookup returns for actionName,
   * so a name resolving to MOVE returns 1. If the looked-up type matches no slot, the loop runs to
   * the end and returns cmdTypes.length, which is 4.
   */
  private final static int getCommandIndex( String actionName) {

    final FtpCommandType actionType = FtpCommandType.lookup( actionName);
    int commandIndex = 0;
    for( FtpCommandType cmdType : cmdTypes) {
      if( cmdType == actionType) {
        break;
      }
      ++commandIndex;
    }
    return commandIndex;
  }

  protected void readChannelState( boolean onInit) {

    super.readChannelState( onInit);
    // The component is initialized with the current scenario before its config is set further
    // down.
    serializerConfigComponent.initialize( scenario);

    final FtpListenerConfig ftpConfig = (FtpListenerConfig) channel;

    // ---- Inbound section -----
    timingPanel.setPeriodicallyTiming( ftpConfig.getTiming());
    namePattern.setText( ftpConfig.getPattern());
    simplePatternCheckBox.setSelected( ftpConfig.isSimplePattern());
    workSuffix.setText( ftpConfig.getWorkSuffix());

    maxEventCount.setValue( ftpConfig.getMaxEventCount());
    MessageSerializationConfig deserializerConfig = ftpConfig.getDeserializer();
    // Only on the first read is a missing deserializer replaced by a new in.binary serializer from
    // the model; later reads pass a null deserializer on unchanged.
    if( onInit && deserializerConfig == null) {
      deserializerConfig = OrchestraModelImpl.getInstance().newSerializer( "in.binary");
    }
    List<StreamStepConfig> streamSteps = ftpConfig.getInboundSteps();
    serializerConfigComponent.setConfig( deserializerConfig, streamSteps);

    // ---- Success section -----
    int commandIndex = getCommandIndex( ftpConfig.getSuccessActionName());
    // The adjustViewStateSuccess call at the end of this block sets the enable state of the suffix
    // and archive fields to match the stored action.
    successAction.setSelectedIndex( commandIndex);
    successSuffix.setText( ftpConfig.getSuccessSuffix());
    successArchive.setText( ftpConfig.getSuccessTargetdir());
    adjustViewStateSuccess( commandIndex);

    // ---- Failure section -----
    commandIndex = getCommandIndex( ftpConfig.getErrorActionName());
    // Same order as the success section: select the stored action, fill its fields, then set their
    // enable state.
    errorAction.setSelectedIndex( commandIndex);
    errorSuffix.setText( ftpConfig.getErrorSuffix());
    errorArchive.setText( ftpConfig.getErrorTargetdir());
    adjustViewStateFailure( commandIndex);
  }

  protected void writeChannelState()
    throws EpiBaseException {

    super.writeChannelState();
    // Writes into the same channel object that readChannelState read from, after the base editor
    // has stored its own fields.
    final FtpListenerConfig ftpConfig = (FtpListenerConfig) channel;

    // ---- Inbound section
    ftpConfig.setTiming( timingPanel.getPeriodicallyTiming());
    ftpConfig.setPattern( namePattern.getText());
    ftpConfig.setSimplePattern( simplePatternCheckBox.isSelected());
    ftpConfig.setWorkSuffix( workSuffix.getText());
    // The formatted field can hold null when nothing was entered, and that case stores 10; any
    // other Number is cut to an int.
    final Number eventCountObj = (Number) maxEventCount.getValue();
    ftpConfig.setMaxEventCount( eventCountObj == null
                                           ? 10 : eventCountObj.intValue());
    final MessageSerializationConfig deserializerConfig = serializerConfigComponent.getConfig();
    final List<StreamStepConfig> steps = serializerConfigComponent.getFilterSteps();
    ftpConfig.setDeserializer( deserializerConfig);
    ftpConfig.setInboundSteps( steps);

    // The selected index is turned into a type through cmdTypes, and the type's name is stored;
    // getCommandIndex reverses this on the next read through FtpCommandType.lookup.
    FtpCommandType commandType = cmdTypes[successAction.getSelectedIndex()];
    ftpConfig.setSuccessActionName( commandType.getName());
    ftpConfig.setSuccessSuffix( successSuffix.getText());
    ftpConfig.setSuccessTargetdir( successArchive.getText());

    commandType = cmdTypes[errorAction.getSelectedIndex()];
    ftpConfig.setErrorActionName( commandType.getName());
    ftpConfig.setErrorSuffix( errorSuffix.getText());
    ftpConfig.setErrorTargetdir( errorArchive.getText());
  }
}
