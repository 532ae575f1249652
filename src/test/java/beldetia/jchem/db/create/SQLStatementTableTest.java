package beldetia.jchem.db.create;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

public class SQLStatementTableTest {

    /** Delete rows removes the selected rows only, not the unselected ones between them. */
    @Test
    public void deletesOnlyTheSelectedRows() throws Exception {
        DataType type = new DataType();
        type.setName("VARCHAR");
        TableDescriptor td = new TableDescriptor();
        td.getDataTypes().add(type);
        for (String name : new String[] {"a", "b", "c", "d"}) {
            FieldDescriptor field = new FieldDescriptor();
            field.setFixField(false);
            field.setName(name);
            field.setType(type);
            td.addField(field);
        }
        SQLStatementTable panel = new SQLStatementTable(td);
        JTable table = (JTable) find(panel, JTable.class, null);
        table.setRowSelectionInterval(0, 0);
        table.addRowSelectionInterval(2, 2);
        ((JButton) find(panel, JButton.class, "Delete rows")).doClick();
        assertEquals(2, td.fieldCount());
        assertEquals("b", ((FieldDescriptor) td.getFields().get(0)).getName());
        assertEquals("d", ((FieldDescriptor) td.getFields().get(1)).getName());
    }

    /** Opening the type editor of a row and leaving it without a change keeps its size and scale. */
    @Test
    public void unchangedTypeKeepsSizeAndScale() throws Exception {
        TableDescriptor td = new TableDescriptor();
        for (String name : new String[] {"NUMBER", "VARCHAR"}) {
            DataType type = new DataType();
            type.setName(name);
            type.setDefaultSize(10);
            type.setIndexable(true);
            td.getDataTypes().add(type);
        }
        for (String name : new String[] {"a", "b"}) {
            FieldDescriptor field = new FieldDescriptor();
            field.setFixField(false);
            field.setName(name);
            field.addAllowedTypes(td.getDataTypes());
            field.setType((DataType) td.getDataTypes().get(1));
            field.setSize(50);
            field.setScale(3);
            td.addField(field);
        }
        SQLStatementTable panel = new SQLStatementTable(td);
        JTable table = (JTable) find(panel, JTable.class, null);
        table.setRowSelectionInterval(1, 1);
        table.editCellAt(1, SQLStatementTable.TYPE);
        table.getCellEditor().stopCellEditing();
        FieldDescriptor b = (FieldDescriptor) td.getFields().get(1);
        assertEquals("VARCHAR", b.getType().getName());
        assertEquals(50, b.getSize());
        assertEquals(3, b.getScale());
    }

    /** After the user drags the Null Allowed column to the front, every cell still renders its own value. */
    @Test
    public void movedColumnsRenderTheirOwnValues() throws Exception {
        DataType type = new DataType();
        type.setName("VARCHAR");
        TableDescriptor td = new TableDescriptor();
        td.getDataTypes().add(type);
        FieldDescriptor field = new FieldDescriptor();
        field.setName("a");
        field.setType(type);
        td.addField(field);
        JTable table = (JTable) find(new SQLStatementTable(td), JTable.class, null);
        table.moveColumn(SQLStatementTable.NULL_ALLOWED, 0);
        for (int c = 0; c < table.getColumnCount(); c++) {
            table.prepareRenderer(table.getCellRenderer(0, c), 0, c);
        }
        Component typeCell = table.prepareRenderer(table.getCellRenderer(0, 2), 0, 2);
        assertEquals("VARCHAR", ((JLabel) typeCell).getText());
    }

    private static Component find(Container c, Class type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
