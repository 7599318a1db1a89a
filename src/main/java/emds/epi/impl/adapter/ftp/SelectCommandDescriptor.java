/*
 * Wizard panel descriptor that lets the user pick an FTP command type from a list and then moves
 * on to an editing panel for it. onActivate fills the list with every FtpCommandType and restores
 * the earlier selection, and onDeactivate reads the selection back. getNext uses the first
 * selected type to return an EditCommandDescriptor, caching one per type so edits survive going
 * back and forth. getCommand reads from the descriptor last returned by getNext, so getNext must
 * first have run with a selection.
 */
package emds.epi.impl.adapter.ftp;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.graph.dialogs.PanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCommandDescriptor extends LinkedPanelDescriptor {
  private ProcessScenario scenario;
  private List<Parameter> parameters;
  private String title = LocalizedStringRepository.get("description.ftp_command");
  private List<FtpCommandType> values;
  protected CommandSelectListComponent page;
  private List<FtpCommandType> selectedElements = new ArrayList<FtpCommandType>();
  /**
   * One edit descriptor per command type, created on first selection and reused afterwards.
   */
  private HashMap<FtpCommandType, EditCommandDescriptor> descMap;
  private EditCommandDescriptor currentCommandDescr;

  public SelectCommandDescriptor(ProcessScenario scenario, List<Parameter> parameters) {
    super("selectCommand", null);
    setValues(FtpCommandType.values());
    descMap = new HashMap<FtpCommandType, EditCommandDescriptor>();
    this.scenario = scenario;
    this.parameters = parameters;
    setPage(new CommandSelectListComponent());
  }

  public void setPage(CommandSelectListComponent page) {
    this.page = page;
  }

  public void setValues(FtpCommandType[] vals) {
    values = new ArrayList<FtpCommandType>();
    for (FtpCommandType val : vals) {
      values.add(val);
    }
  }

  public FtpCommand getCommand() {
    return currentCommandDescr.getCommand();
  }

  /**
   * True even with nothing selected; getNext then returns null.
   */
  public boolean hasNext() {
    return true;
  }

  public PanelDescriptor getNext() {
    FtpCommandType selectedType = getSelectedElement();
    if (selectedType == null) {
      return null;
    }
    currentCommandDescr = descMap.get(selectedType);
    if (currentCommandDescr == null) {
      currentCommandDescr = new EditCommandDescriptor(scenario, selectedType.getName(), this, parameters);
      descMap.put(selectedType, currentCommandDescr);
    }
    return currentCommandDescr;
  }

  public void onActivate() {
    String messageText = "select " + getTitle();
    page.setInfoText(messageText);
    page.setValues(values);
    if (!selectedElements.isEmpty()) {
      page.setSelectedElements(selectedElements);
    }
  }

  @Override
  public CommandSelectListComponent getPanelComponent() {
    return page;
  }

  public void onDeactivate() {
    selectedElements = page.getSelectedElements();
  }

  public String getTitle() {
    return title;
  }

  /**
   * Only the first selected element counts, and an empty selection yields null.
   */
  public FtpCommandType getSelectedElement() {
    if (selectedElements.isEmpty()) {
      return null;
    }
    return selectedElements.get(0);
  }

  public String getTaskDescription() {
    return null;
  }
}
