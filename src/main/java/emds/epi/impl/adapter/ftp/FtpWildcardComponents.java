package emds.epi.impl.adapter.ftp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Verwalte die GUI-Komponenten fuer die Erzeugung von Wildcards.
 * 
 */
class FtpWildcardComponents implements ItemListener, ActionListener {

  public void actionPerformed(ActionEvent e)
  {
    checkBox.isSelected();
  }

  public void itemStateChanged(ItemEvent e) 
  {
    if (e.getStateChange() == ItemEvent.SELECTED) 
    {
    	checkBox.isSelected();
    }
  }

  final JCheckBox checkBox;
  
  /**
   * Creates a new object of the class 'FtpWildcardComponents'.
   * @param isSimplePattern
   * @param checkBox
   */
  public FtpWildcardComponents(boolean isSimplePattern, JCheckBox checkBox) {

    this.checkBox = checkBox;
    checkBox.setSelected(isSimplePattern);
    checkBox.addActionListener(this);
  }
  
  /**
   * Initialisierung der GUI-Komponenten entsprechend der übergebenen Kommandodaten.
   * @param command
   */
  public void initComponent(FtpCommand command) 
  {
    checkBox.setSelected(command.isSimplePattern());
  }

  public boolean isSimplePattern()
  {
	 return checkBox.isSelected(); 
  }
  public void setIsSimplePattern(boolean isSimplePattern)
  {
	  checkBox.setSelected(isSimplePattern);
  }
}
