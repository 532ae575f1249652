package beldetia.alchemist.reactor.reactioneditor;

import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.DefaultTableModel;

/**
 * Table of the custom properties of a reaction and its examples: one row a
 * property key, the columns the key, the reaction's value and each example's
 * value. Values are edited in place and written back with
 * {@link #setReactionProperties(Molecule)} and
 * {@link #setExampleProperties(Molecule[])}. A change of the row selection
 * fires "ReactorPropertyEditorPanel_SelectionChanged".
 */
public class ReactorPropertyEditorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);

    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Reaction"}, 0) {
        private static final long serialVersionUID = 1L;

        public boolean isCellEditable(int row, int col) {
            return col > 0;
        }
    };

    private final JTable table = new JTable(model);

    public ReactorPropertyEditorPanel() {
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    notifier.firePropertyChange("ReactorPropertyEditorPanel_SelectionChanged", null,
                            Boolean.valueOf(isPropertySelected()));
                }
            }
        });
    }

    /** Sets the property keys as rows, with empty values. */
    public void setPropertyKeys(Vector<String> keys) {
        stopEditing();
        model.setColumnIdentifiers(new Object[] {"Property", "Reaction"});
        model.setRowCount(0);
        for (String key : keys) {
            model.addRow(new Object[] {key, null});
        }
    }

    /** Shows the values of the reaction and of its examples for each key. */
    public void refreshInformations(Molecule reaction, Molecule[] examples) {
        stopEditing();
        Vector<Object> columns = new Vector<Object>();
        columns.add("Property");
        columns.add("Reaction");
        for (int i = 0; i < examples.length; i++) {
            columns.add("Example " + (i + 1));
        }
        Vector<String> keys = getKeys();
        model.setColumnIdentifiers(columns);
        model.setRowCount(0);
        for (String key : keys) {
            Object[] row = new Object[columns.size()];
            row[0] = key;
            row[1] = reaction == null ? null : reaction.getProperty(key);
            for (int i = 0; i < examples.length; i++) {
                row[i + 2] = examples[i].getProperty(key);
            }
            model.addRow(row);
        }
    }

    /** Empties the values, keeping the keys. */
    public void clearTable() {
        setPropertyKeys(getKeys());
    }

    /** Writes the reaction column to the molecule in row order; an empty value removes the key. */
    public void setReactionProperties(Molecule reaction) {
        writeColumn(1, reaction);
    }

    /** Writes each example column to the example molecule of the same index. */
    public void setExampleProperties(Molecule[] examples) {
        for (int i = 0; i < examples.length && i + 2 < model.getColumnCount(); i++) {
            writeColumn(i + 2, examples[i]);
        }
    }

    private void writeColumn(int col, Molecule mol) {
        stopEditing();
        for (int r = 0; r < model.getRowCount(); r++) {
            Object value = model.getValueAt(r, col);
            String s = value == null ? null : value.toString().trim();
            mol.setProperty((String) model.getValueAt(r, 0), s == null || s.length() == 0 ? null : s);
        }
    }

    /** Asks for a property name and adds it. */
    public void addProperty() {
        String name = JOptionPane.showInputDialog(this, "Property name:", "Add Property",
                JOptionPane.QUESTION_MESSAGE);
        if (name != null && name.trim().length() > 0) {
            addProperty(name.trim(), null);
        }
    }

    /** Adds the key if it is new and sets its reaction value. */
    public void addProperty(String name, String value) {
        stopEditing();
        int row = getKeys().indexOf(name);
        if (row == -1) {
            model.addRow(new Object[] {name});
            row = model.getRowCount() - 1;
        }
        model.setValueAt(value, row, 1);
    }

    /** Removes the selected property rows. */
    public void removeProperty() {
        stopEditing();
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            model.removeRow(rows[i]);
        }
    }

    public boolean isPropertySelected() {
        return table.getSelectedRow() != -1;
    }

    private Vector<String> getKeys() {
        Vector<String> keys = new Vector<String>();
        for (int r = 0; r < model.getRowCount(); r++) {
            keys.add((String) model.getValueAt(r, 0));
        }
        return keys;
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }
}
