package emds.epi.impl.adapter.ftp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Class hold some components (i.e. check box, text and combo box) of parameter set to keep it
 * synchronized.
 * 
 */
class FtpParameterComponents
    extends KeyAdapter
    implements ItemListener, ActionListener {

  /** If true then the combo box with the var names id active otherwise the text field */
  boolean isVariable;

  /** when true then it refers to a message */
  boolean isMessage;

  /**
   * If isVariable is false then this is the value used as literal
   */
  private String text = "";

  /**
   * If isVariable is true then this is the name of the variable used as argument
   */
  private String varname = "MSG";

  final JCheckBox checkBox;

  final JTextField textField;

  final JComboBox comboBox;

  /**
   * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
   */
  public void actionPerformed( ActionEvent event) {
    // Toggling the checkbox switches between variable mode (combo box) and literal mode (text
    // field).
    isVariable = checkBox.isSelected();
    comboBox.setVisible( isVariable);
    textField.setVisible( !isVariable);
  }

  /**
   * @see java.awt.event.KeyAdapter#keyReleased(KeyEvent)
   */
  public void keyReleased( KeyEvent e) {
    // The literal is captured on key release. Text set in code is captured only through init.
    text = textField.getText();
  }

  /**
   * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
   */
  public void itemStateChanged( ItemEvent itemEvent) {
    final int stateChange = itemEvent.getStateChange();
    // Deselection events are ignored, so varname keeps the last selected name.
    if( stateChange == ItemEvent.SELECTED) {
      varname = (String) itemEvent.getItem();
    }
  }

  public FtpParameterComponents(boolean isMsg,
                                boolean isVar,
                                JCheckBox checkBox,
                                Box box,
                                JTextField textField,
                                JComboBox comboBox) {

    this.isVariable = isVar;
    this.isMessage = isMsg;

    // Defaults to the first listed variable. "MSG" stays only when the combo box is empty.
    if( comboBox.getItemCount() > 0) {
      this.varname = (String) comboBox.getItemAt( 0);
    }
    this.checkBox = checkBox;
    this.textField = textField;
    this.comboBox = comboBox;
    // ---- Build up
    box.add( textField);
    box.add( comboBox);

    this.comboBox.setVisible( isVariable);
    this.textField.setVisible( !isVariable);

    checkBox.addActionListener( this);
    textField.addKeyListener( this);
    comboBox.addItemListener( this);
  }

  public void init( FtpArgument arg) {

    this.isMessage = arg.isMessage();
    this.isVariable = !arg.isLiteral();
    if( isVariable) {
      this.varname = arg.getStr();
      // Reading back keeps varname equal to what the combo box shows. A name not in the list
      // leaves the previous selection in place.
      comboBox.setSelectedItem( varname);
      varname = (String) comboBox.getSelectedItem();
    } else {
      this.text = arg.getStr();
      textField.setText( text);
    }
    comboBox.setVisible( isVariable);
    textField.setVisible( !isVariable);
    // The checkbox is set last, so it reflects the mode of the loaded argument.
    checkBox.setSelected( isVariable);
  }

  public FtpArgument getArgument() {

    // In variable mode, the argument references varname either as a message or as a string.
    // Otherwise it is the literal text.
    if( isVariable) {
      if( isMessage) {
        return FtpArgument.makeMessageReference( varname);
      }
      return FtpArgument.makeStringReference( varname);
    }
    return FtpArgument.makeStringLiteral( text);
  }
}
