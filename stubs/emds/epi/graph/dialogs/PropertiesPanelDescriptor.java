// Stand-in for the host platform's API: a panel that edits a list of variables (name, type and usage).
package emds.epi.graph.dialogs;

import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** The table model has a hidden fourth column with the row's original Parameter, for what is not shown. */
public class PropertiesPanelDescriptor {
    private final DefaultTableModel model;
    private final JTable table;
    private final JPanel panel = new JPanel(new BorderLayout());

    /**
     * @param types the types a variable may have
     * @param editable whether variables may be added, removed and changed
     */
    public PropertiesPanelDescriptor(Object owner, BaseType[] types, Object context, boolean editable) {
        model = new DefaultTableModel(new Object[] { "Name", "Type", "Usage", "" }, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return editable;
            }
        };
        table = new JTable(model);
        table.removeColumn(table.getColumnModel().getColumn(3));
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<>(types)));
        table.getColumnModel().getColumn(2)
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(UsagePattern.values())));
        table.setPreferredScrollableViewportSize(new Dimension(360, 80));
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        if (editable) {
            JButton add = new JButton("+");
            add.addActionListener(e -> model.addRow(new Object[] { "var" + model.getRowCount(), types[0],
                    UsagePattern.INPUT, null }));
            JButton remove = new JButton("-");
            remove.addActionListener(e -> {
                int[] rows = table.getSelectedRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.removeRow(table.convertRowIndexToModel(rows[i]));
                }
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            buttons.add(add);
            buttons.add(remove);
            panel.add(buttons, BorderLayout.SOUTH);
        }
    }

    /** @return new parameters from the rows with a name, in row order */
    public List<Parameter> getProperties() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        List<Parameter> result = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            String name = String.valueOf(model.getValueAt(row, 0)).trim();
            Parameter original = (Parameter) model.getValueAt(row, 3);
            if (!name.isEmpty()) {
                result.add(new Parameter(name, (BaseType) model.getValueAt(row, 1),
                        (UsagePattern) model.getValueAt(row, 2), original == null || original.isRequired(),
                        original == null ? null : original.getDescription()));
            }
        }
        return result;
    }

    public void setProperties(List<Parameter> properties) {
        model.setRowCount(0);
        for (Parameter p : properties) {
            model.addRow(new Object[] { p.getName(), p.getType(), p.getUsagePattern(), p });
        }
    }

    public Component getPanelComponent() {
        return panel;
    }
}
