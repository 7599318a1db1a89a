package emds.epi.impl.adapter.ftp;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * The CommandSelectListComponent is in instance of a panel that renders a list of {@link FtpCommandType} values.
 * This components is used by the SelectCommandDescriptor{@link SelectCommandDescriptor} of the dialog for editing the
 * configuration entry of this adapter.
 *
 */
public class CommandSelectListComponent extends JPanel {
	static final long serialVersionUID = 1L;

    private JLabel infoLabel;

    private JList infoList;
    
    /**
     * This holds the same sorted array that the list shows, so a list index is also an index into
     * values. The selection methods rely on this.
     */
    private FtpCommandType[] values;

	/**
     * Create a new instance of a CommandSelectListComponent.
     */
    public CommandSelectListComponent() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        createComponents();
        layoutComponents();

    }


    /**
     * Create all the internal components of the panel.
     */
    protected void createComponents() {
        infoLabel = new JLabel();
        infoLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0),
                                                               BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
        // The list shows the description of the command under the mouse as its tooltip.
        infoList = new JList() {
            public String getToolTipText(final MouseEvent evt) {
                int index = infoList.locationToIndex(evt.getPoint());
                if (index < 0) {
                    return null;
                }
                FtpCommandType item = (FtpCommandType)infoList.getModel().getElementAt(index);
                return item.getDescription();
            }
        };
        infoList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Layout all the internal components of this panel.
     */
    protected void layoutComponents() {
        JScrollPane scrollPane = new JScrollPane(infoList);
        add(infoLabel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }


    /**
     * Specify the settable properties of this panel. 
     * The panel renders all these properties in a sorted order.
     * 
     * @param values
     *            the list of values that could be selected in this panel.
     *            This set has to be values of the type {@link FtpCommandType}.
     */
    public void setValues(FtpCommandType[] values) {
        // Sorts the caller's array in place, by command name.
        Arrays.sort(values);
        this.values=values;
        infoList.setListData(values);
        // An empty array leaves nothing selected.
        if (values.length > 0) {
            infoList.setSelectedIndex(0);
        }
    }

    /**
     * Specify the description for a selectable item.
     * 
     * @param evt
     *            the mouse event on the tooltip.
     * @return the description to the property.
     */
    public String getToolTipText(final MouseEvent evt) {
        // locationToIndex maps the point to the nearest row, not only the row exactly under it.
        int index = infoList.locationToIndex(evt.getPoint());
        if (index < 0) {
            return null;
        }
        FtpCommandType item = (FtpCommandType)infoList.getModel().getElementAt(index);
        return item.getDescription();
    }

    /**
     * Specify the settable properties of this panel. 
     * The panel renders all these properties in a sorted order.
     * 
     * @param vlist
     *            the list of properties that could be selected in this panel.
     */
    public void setValues(List<FtpCommandType> vlist) {
        // Sorting applies to the new array only, so vlist keeps its order.
        FtpCommandType[] comps = new FtpCommandType[vlist.size()];
        setValues(vlist.toArray(comps));
    }

    /**
     * @param text 
     *            set the label of the panel to the specified string
     */
    public void setInfoText(String text) {
        infoLabel.setText(text);
    }

    /**
     * Register a new listener for any event in the property selection list.
     * 
     * @param listener
     *            the new listener of selection events.
     */
    public void addListSelectionListener(ListSelectionListener listener) {
        infoList.addListSelectionListener(listener);
    }

    /**
     * Specify multiselection mode for this panel.
     * When this method is called, the panel changes to multi selection mode.
     * In this mode several properties can be selected in the list.
     */
    public void setMultiSelection() {
        infoList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); 
    }

    /**
     * Select the specified item; if no item is specified, the first item in the list gets selected.
     * 
     * @param selectObject
     *            the item to select.
     */
    public void setSelection(FtpCommandType selectObject) {
        // Null selects the first row.
        if (selectObject==null) {
            infoList.setSelectedIndex(0);
        } else {
            // true scrolls the selected item into view.
            infoList.setSelectedValue(selectObject, true);
        }
    }
    
    /**
     * get a single property that is selected in this panel.
     * This method is only used in the single selection mode.
     * 
     * @return the single selected property
     */
    public FtpCommandType getSelection() {
        // In multi selection mode this returns only the first selected value.
        return (FtpCommandType)infoList.getSelectedValue();
    }
    
    /**
     * Select all properties in this panel that are enclosed in the specified list.
     * 
     * @param selectObjects
     *            the property selection list
     */
    public void setSelectedElements(List<FtpCommandType> selectObjects) {
        ListSelectionModel selectionModel = infoList.getSelectionModel();
        // The previous selection is always cleared, so a null or empty list ends with nothing
        // selected.
        selectionModel.clearSelection();
        if (selectObjects == null || selectObjects.isEmpty()) {
            return;
        } else {
            // Tracks the lowest matched index for scrolling. The start value is above any real
            // index.
            int firstIndex = 9999;

            // Additions are flagged as adjusting, so listeners can ignore the intermediate events
            // and act on the final one.
            selectionModel.setValueIsAdjusting(true);
            for (FtpCommandType selectObject : selectObjects) {
                // Items not found in values are skipped. A duplicate selects the same row again
                // without effect.
                for (int idx = 0; idx<values.length; idx++) {
                    if (selectObject.equals(values[idx])) {
                        selectionModel.addSelectionInterval(idx, idx);
                        if (idx<firstIndex) {
                            firstIndex=idx;
                        }
                        break;
                    }
                }
            }
            selectionModel.setValueIsAdjusting(false);
            
            // ensure the first item is shown in the GUI
            Rectangle selectedRectangle = infoList.getCellBounds(firstIndex, firstIndex+1);
            if (selectedRectangle!=null) {
                infoList.scrollRectToVisible(selectedRectangle);
            }
        }
    }


    /**
     * @return get all properties that are selected in this panel as a list.
     */
    public List<FtpCommandType> getSelectedElements() {
        ListSelectionModel selectionModel = infoList.getSelectionModel();
        ArrayList<FtpCommandType> result = new ArrayList<>(values.length);
        
        if (selectionModel.isSelectionEmpty()) {
            return result;
        }
        // In single selection mode the scan stops at the first selected row.
        boolean singleSelection = selectionModel.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION;
        // Results follow the list order, not the order in which items were selected.
        for (int idx = 0; idx<values.length; idx++) {
            if (selectionModel.isSelectedIndex(idx)) {
              result.add(values[idx]);
              if (singleSelection) {
                  break;
              }
            }
        }
        return result;
    }
}
