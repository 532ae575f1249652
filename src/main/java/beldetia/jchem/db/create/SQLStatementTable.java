/*
 * Shows the fields of a TableDescriptor as an editable Swing table, one row per FieldDescriptor
 * and seven fixed columns, with buttons and the Insert and Delete keys to add or remove rows.
 * MyTableModel reads and writes the descriptor's field list directly, so each edit goes straight
 * into a FieldDescriptor and each field's editable flags decide which cells change and which are
 * drawn grey. The Data Type column uses a combo-box editor filled from the row's allowed types;
 * picking a type resets Size and Scale to that type's defaults and locks Indexed when the type
 * cannot be indexed.
 */
package beldetia.jchem.db.create;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Realize a rdbms table for creating a data table in the database 
 */

public class SQLStatementTable extends JPanel {
    /**
     * Model column indexes, in the same order as columnNames in MyTableModel; the model's switches
     * map each index to one FieldDescriptor property.
     */
    public static final int NAME = 0;
    public static final int TYPE = 1;
    public static final int NULL_ALLOWED = 2;
    public static final int INDEXED = 3;
    public static final int SIZE = 4;
    public static final int SCALE = 5;
    public static final int DEFAULT_VALUE = 6;
    private static final int COLUMN_COUNT = 7;
    
    /**
     * Every row read, insert and delete goes through this descriptor, so the rows shown follow its
     * current field list.
     */
    private TableDescriptor descriptor;
    private JTable table;
    private MyTableModel model;
    
    public SQLStatementTable(TableDescriptor td) throws IOException {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        descriptor = td;
        
        // Overridden so each cell is drawn black when its field allows editing and light grey
        // otherwise; checkbox cells are also enabled or disabled to match.
        table = new JTable() {
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                // Flags are looked up by model column, so a column dragged to another view
                // position still gets its own rule.
                column = convertColumnIndexToModel(column);

                // In the Indexed column the stored value must also be true for the cell to look
                // active, so an editable but unchecked Indexed box is greyed too.
                boolean indexable = true;
                if (column == 3)
                    indexable = ((Boolean)model.getTableValueAt(row, column)).booleanValue();
                
                if (model.isEditableValue(row, column) && indexable) {
                    c.setForeground(Color.BLACK);
                    // Only Null Allowed and Indexed render as checkboxes, because their column
                    // class is Boolean, so the JCheckBox cast is limited to them.
                    if (model.isBooleanColumn(column))
                        ((JCheckBox)c).setEnabled(true);
                } else {
                    c.setForeground(Color.LIGHT_GRAY);
                    if (model.isBooleanColumn(column))
                        ((JCheckBox)c).setEnabled(false);
                }

                return c;
            }
        };

        // The renderer above refers to model only when painting, which happens after this
        // assignment.
        model = new MyTableModel();
        table.setModel(model);
        table.addKeyListener(new MyKeyListener());
        table.sizeColumnsToFit(0);
        // The Data Type renderer is installed before packing so column widths are measured from
        // the label text it draws.
        checkForComboBoxColumns();
        // Size and Scale get integer editors bounded by the model's limits, which start at 0 to 10
        // for both.
        table.getColumnModel().getColumn(SIZE).setCellEditor(new IntegerEditor(model.getSizeMin(), model.getSizeMax(), table, descriptor));
        table.getColumnModel().getColumn(SCALE).setCellEditor(new IntegerEditor(model.getScaleMin(), model.getScaleMax(), table, descriptor));
        // Widens each column to fit its header and widest cell, plus 2 pixels on each side.
        packColumns(2);
        // Viewport height is row height times the row count at construction; 16 px rows and 5
        // fields give 80 px, so the first rows all show with no blank area, and rows added later
        // scroll.
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, table.getRowHeight()*table.getRowCount()));
        JScrollPane scrollPane = new JScrollPane(table);
        
        // The scroll pane fills grid row 0 across three columns and takes most of the spare space
        // through weight 0.9.
        c.fill = c.BOTH;
        c.weightx = 0.9;
        c.weighty = 0.9;
        c.gridwidth = 3; 
        c.gridx = 0;
        c.gridy = 0;
        add(scrollPane, c);
        
        JButton insertRowButton = new JButton();
        insertRowButton.setText("Insert row");
        insertRowButton.setToolTipText("Insert row above the selected rows");
        insertRowButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertRowButtonActionPerformed(evt);
            }
        });
        // Buttons keep their natural size in row 1, columns 0 and 1, with a 10 px margin on every
        // side.
        c.fill = c.NONE;
        c.gridwidth = 1;
        c.ipady = 0;
        c.insets = new Insets(10,10,10,10);
        c.weightx = 0.1;
        c.weighty = 0.1;
        c.gridx = 0;
        c.gridy = 1;
        add(insertRowButton, c);

        JButton deleteRowButton = new JButton();
        deleteRowButton.setText("Delete rows");
        deleteRowButton.setToolTipText("Delete the selected rows");
        deleteRowButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteRowButtonActionPerformed(evt);
            }
        });
        c.gridx = 1;
        c.gridy = 1;
        add(deleteRowButton, c);
    }
    
    private void insertRowButtonActionPerformed(ActionEvent evt) {
        insertAfterSelectedRows();
    }
    
    private void deleteRowButtonActionPerformed(java.awt.event.ActionEvent evt) {
        deleteSelectedRows();
    }
    
    /**
     * Passes the index just after the last selected row; with rows 1 and 3 selected, 4 is passed.
     * Nothing happens when no row is selected.
     */
    private void insertAfterSelectedRows() {
        int count = table.getSelectedRowCount();
        if (count > 0) {
            int[] rows = table.getSelectedRows();
            ((MyTableModel)table.getModel()).insertRow(rows[count-1]+1);
        }
    }

    /**
     * Removes each selected row, the last first so that the indexes of the others stay valid.
     * Fixed rows are kept.
     */
    private void deleteSelectedRows() {
        int count = table.getSelectedRowCount();
        if (count > 0) {
            int[] rows = table.getSelectedRows();
            for (int i = count - 1; i >= 0; i--)
                ((MyTableModel)table.getModel()).removeRowSelectionInterval(rows[i], rows[i]);
        }
    }
    
    /**
     * Only Data Type gets a custom renderer; the other columns use JTable defaults chosen by
     * getColumnClass, and Size and Scale get their editors in the constructor.
     */
    private void checkForComboBoxColumns() {
        TableColumn col = table.getColumnModel().getColumn(TYPE); 
        col.setCellRenderer(new MyComboBoxRenderer(descriptor.getDataTypes()));
        col.setCellEditor(new MyTableCellEditor());
    }

    /**
     * Draws the Data Type cell as a plain label holding the type name read from the model, not as
     * a combo box.
     */
    private class MyComboBoxRenderer extends JLabel implements TableCellRenderer {
        public MyComboBoxRenderer(ArrayList items) {
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          setBackground(Color.WHITE);
          super.setText((String)model.getTableValueAt(row, table.convertColumnIndexToModel(column)));
          return this;
        }
    }

    /**
     * Edits the Data Type cell with one combo box shared by all rows and refilled each time
     * editing starts.
     */
    private class MyTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        JComboBox editorComboBox;
        /**
         * True while the combo box is refilled, so ComboBoxAction ignores the events that
         * removeAllItems, addItem and setSelectedItem fire.
         */
        boolean filling = false;
        
        public MyTableCellEditor() {
            editorComboBox = new JComboBox();
            editorComboBox.addActionListener(new ComboBoxAction());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Choices come from the descriptor for each row, so different fields can offer
            // different types.
            ArrayList allowedTypes = descriptor.getAllowedDataTypes(row);
            column = table.convertColumnIndexToModel(column);
            
            if (model.isEditableValue(row, column)) {
                filling = true;
                editorComboBox.removeAllItems();
                for (int i = 0; i < allowedTypes.size(); i++)
                    editorComboBox.addItem(((DataType)allowedTypes.get(i)).getName());
                
                // Preselects the current type name, so ending the edit without a new choice writes
                // back the same name.
                editorComboBox.setSelectedItem(model.getTableValueAt(row, column));
                filling = false;
            }
            
            return editorComboBox;
        }

        /**
         * The selected name, a String, is what setTableValueAt receives for the TYPE column.
         */
        public Object getCellEditorValue() {
            return editorComboBox.getSelectedItem();
        }
        
        /**
         * Fires on every combo change; it ignores the removeAllItems and addItem calls made when
         * the editor opens. It acts only for rows after the first.
         */
        private class ComboBoxAction implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                int row = table.getSelectedRow();
                if (row > 0 && !filling) {
                    FieldDescriptor fieldDescriptor = (FieldDescriptor)descriptor.getFields().get(row);

                    // Clears Indexed and makes it read-only when the field's current type cannot
                    // be indexed, otherwise makes it editable again; firing the cell update
                    // repaints it at once.
                    if (!fieldDescriptor.getType().isIndexable()) {
                        fieldDescriptor.setIndexed(false);
                        model.fireTableCellUpdated(row, INDEXED);
                        fieldDescriptor.setIndexedEditable(false);
                    } else
                        fieldDescriptor.setIndexedEditable(true);

                    // Size and Scale take the defaults of the type chosen in the combo box, looked
                    // up by name among all descriptor types; with no match both stay as they were.
                    DataType dataType = findTypeByName(descriptor.getDataTypes(), (String)editorComboBox.getSelectedItem());
                    if (dataType != null) {
                        fieldDescriptor.setScale(dataType.getDefaultScale());
                        model.fireTableCellUpdated(row, SCALE);
                        
                        fieldDescriptor.setSize(dataType.getDefaultSize());
                        model.fireTableCellUpdated(row, SIZE);
                    }
                }
            }
        }
    }



    /**
     * Returns the first type in list whose name is == to the given one, or null when none is or
     * the list is empty.
     */
    private DataType findTypeByName(ArrayList list, String name) {
        for (int i = 0; i < list.size(); i++)
            if (((DataType)list.get(i)).getName() == name)
                return (DataType)list.get(i);
        
        return null;
    }
    
    /**
     * Adapts the descriptor's field list to JTable: row i is the FieldDescriptor at index i and
     * each column is one of its properties; nothing is cached, so each call reads the current
     * field.
     */
    private class MyTableModel extends AbstractTableModel {
        public String columnNames[] = {
                "Field Name",
                "Data Type",
                "Null Allowed",
                "Indexed",
                "Size",
                "Scale",
                "Default Value"};
        /**
         * Bounds handed by value to the Size and Scale editors when the panel is built; changing
         * them afterwards does not reach those editors.
         */
        private int sizeMin     = 0;
        private int sizeMax     = 10;
        private int scaleMin    = 0;
        private int scaleMax    = 10;      

        
        public int getColumnCount() { return COLUMN_COUNT; }
        public int getRowCount() { return descriptor.fieldCount(); }
        
        /**
         * Returns null instead of throwing for a row or column past the end.
         */
        public Object getValueAt(int row, int col) {
            if (row < descriptor.fieldCount() && col < columnCount()) {
                return getTableValueAt(row, col);
            } else {
                return null;
            }
        }
        
        /**
         * The class comes from row 0, so JTable picks checkboxes for Boolean and number cells for
         * Integer; with no rows getValueAt returns null and every column is treated as String.
         */
        public Class getColumnClass(int c) {
            if (getValueAt(0, c) == null)
                return "".getClass();
            else
                return getValueAt(0, c).getClass();
        }
        
        public boolean isCellEditable(int row, int col) {
            return isEditableValue(row, col);
        }
        
        /**
         * Writes through setTableValueAt, then repaints the whole table, because a type change can
         * also reset Indexed, Size and Scale in the same row.
         */
        public void setValueAt(Object value, int row, int col) {
            if (row < descriptor.fieldCount() && col < columnCount()) {
                setTableValueAt(value, row, col);
                fireTableDataChanged();
            }
        }

        /**
         * Builds a removable field that offers every descriptor type and selects the first, with
         * that type's default size and scale; when the descriptor has no types the field's type
         * stays null. The field goes to addField, and index is only the position reported to
         * listeners.
         */
        public void insertRow(int index) {
            FieldDescriptor emptyRow = new FieldDescriptor();
            emptyRow.setFixField(false);
            emptyRow.addAllowedTypes(descriptor.getDataTypes());
            
            if (descriptor.getDataTypes().size() > 0) {
                emptyRow.setType((DataType)descriptor.getDataTypes().get(0));
                emptyRow.setScale(emptyRow.getType().getDefaultScale());
                emptyRow.setSize(emptyRow.getType().getDefaultSize());
            }
            descriptor.addField(emptyRow);
            fireTableRowsInserted(index, index);
        }
        
        /**
         * Walks from toIndex down to fromIndex so that removing a row does not shift the indexes
         * still to visit; fixed fields are skipped and stay.
         */
        public void removeRowSelectionInterval(int fromIndex, int toIndex) {
            for (int i = toIndex; i >= fromIndex; i--) {
                ArrayList field = descriptor.getFields();
                if (!((FieldDescriptor)field.get(i)).isFixField()) {
                    descriptor.removeField(i);
                    fireTableRowsDeleted(i, i);
                }
            }
        }
        
        /**
         * Maps a column to the field's matching editable flag; an index outside the seven columns
         * gives false.
         */
        public boolean isEditableValue(int row, int col) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor)descriptor.getFields().get(row);
            switch (col) {
                case NAME:
                    return fieldDescriptor.isNameEditable();
                case TYPE:
                    return fieldDescriptor.isTypeEditable();
                case NULL_ALLOWED:
                    return fieldDescriptor.isNullAllowedEditable();
                case INDEXED:
                    return fieldDescriptor.isIndexedEditable();
                case SIZE:
                    return fieldDescriptor.isSizeEditable();
                case SCALE:
                    return fieldDescriptor.isScaleEditable();
                case DEFAULT_VALUE:
                    return fieldDescriptor.isDefaultValueEditable();
            }
            return false;
        }
        
        /**
         * Booleans and Integers are boxed so that the column classes come out as Boolean and
         * Integer; TYPE needs the field's type to be set, and any other column gives null.
         */
        public Object getTableValueAt(int row, int col) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor)descriptor.getFields().get(row);
            switch (col) {
                case NAME:
                    return fieldDescriptor.getName();
                case TYPE:
                    return fieldDescriptor.getType().getName();
                case NULL_ALLOWED:
                    return new Boolean(fieldDescriptor.getNullAllowed());
                case INDEXED:
                    return new Boolean(fieldDescriptor.getIndexed());
                case SIZE:
                    return new Integer(fieldDescriptor.getSize());
                case SCALE:
                    return new Integer(fieldDescriptor.getScale());
                case DEFAULT_VALUE:
                    return fieldDescriptor.getDefaultValue();
                default:
                    return null;
            }
        }
       
        public String getColumnName(int col) { return columnNames[col]; }
        
        public int columnCount() { return COLUMN_COUNT; }

        /**
         * value must match the column: String for Name, Data Type and Default Value, Boolean for
         * Null Allowed and Indexed, Integer for Size and Scale; any other class throws
         * ClassCastException.
         */
        public void setTableValueAt(Object value, int row, int col) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor)descriptor.getFields().get(row);
            
            switch (col) {
                case NAME:
                {
                    String newName = new String((String)value);
                    fieldDescriptor.setName(newName);
                    break;
                }
                case TYPE:
                {
                    ArrayList allowedTypes = fieldDescriptor.getAllowedTypes();
                    DataType oldType = fieldDescriptor.getType();
                    // Type names are matched by reference. If nothing matches, the type stays the
                    // same, and the Size and Scale values are reset only when the type changes.
                    for (int i = 0; i < allowedTypes.size(); i++)
                        if (((DataType)allowedTypes.get(i)).getName() == value)
                            fieldDescriptor.setType((DataType)allowedTypes.get(i));
                    
                    // Checked after every Data Type edit, even when no name matched, so the
                    // Indexed flag follows the field's present type.
                    if (!fieldDescriptor.getType().isIndexable()) {
                        fieldDescriptor.setIndexed(false);
                        fieldDescriptor.setIndexedEditable(false);
                    } else
                        fieldDescriptor.setIndexedEditable(true);
                    
                    if (fieldDescriptor.getType() != oldType) {
                        fieldDescriptor.setScale(fieldDescriptor.getType().getDefaultScale());
                        fieldDescriptor.setSize(fieldDescriptor.getType().getDefaultSize());
                    }
                    
                    break;
                }                    
                case NULL_ALLOWED:
                    fieldDescriptor.setNullAllowed(((Boolean)value).booleanValue());
                    break;
                case INDEXED:
                    fieldDescriptor.setIndexed(((Boolean)value).booleanValue());
                    break;
                case SIZE:
                    fieldDescriptor.setSize(((Integer)value).intValue());
                    break;
                case SCALE:
                    fieldDescriptor.setScale(((Integer)value).intValue());
                    break;
                case DEFAULT_VALUE:
                {
                    String newDefaultValue = new String((String)value);
                    fieldDescriptor.setDefaultValue(newDefaultValue);
                    break;
                }
            }        
        }

        public int getScaleMax() {
            return scaleMax;
        }
        public void setScaleMax(int scaleMax) {
            this.scaleMax = scaleMax;
        }
        
        public int getScaleMin() {
            return scaleMin;
        }
        public void setScaleMin(int scaleMin) {
            this.scaleMin = scaleMin;
        }
        
        public int getSizeMax() {
            return sizeMax;
        }
        public void setSizeMax(int sizeMax) {
            this.sizeMax = sizeMax;
        }
        
        public int getSizeMin() {
            return sizeMin;
        }
        public void setSizeMin(int sizeMin) {
            this.sizeMin = sizeMin;
        }
        
        
        /**
         * Columns 2 and 3 are NULL_ALLOWED and INDEXED, the two Boolean columns.
         */
        public boolean isBooleanColumn(int column) {
            return (column == 3) || (column == 2);
        }


        public String[] getColumnNames() {
            return columnNames;
        }
        public void setColumnNames(String[] columnNames) {
            this.columnNames = columnNames;
        }
    }
    
    /**
     * Delete removes rows and Insert adds one, just as the two buttons do.
     */
    private class MyKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent evt) {
            if (evt.getKeyCode() == KeyEvent.VK_DELETE)
                deleteSelectedRows();
            if (evt.getKeyCode() == KeyEvent.VK_INSERT)
                insertAfterSelectedRows();
        }
    }
    
    private void packColumns(int margin) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            packColumn(i, margin);
        }
    }

    /**
     * Sets the preferred width to the widest of the header and all cells as rendered, plus margin
     * on each side; a widest cell of 60 px with margin 2 gives 64.
     */
    private void packColumn(int vColIndex, int margin) {
        DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();
        TableColumn col = colModel.getColumn(vColIndex);
        int width = 0;

        TableCellRenderer renderer = col.getHeaderRenderer();
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        Component comp = renderer.getTableCellRendererComponent(
        table, col.getHeaderValue(), false, false, 0, 0);
        width = comp.getPreferredSize().width;

        for (int r = 0; r < table.getRowCount(); r++) {
            renderer = table.getCellRenderer(r, vColIndex);
            comp = renderer.getTableCellRendererComponent(
            table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);
            width = Math.max(width, comp.getPreferredSize().width);
        }

        width += 2 * margin;

        col.setPreferredWidth(width);
    }
    
    public void printData() {
        descriptor.print();
    }
}
