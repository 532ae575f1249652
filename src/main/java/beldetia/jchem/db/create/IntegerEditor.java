package beldetia.jchem.db.create;

import java.awt.Toolkit;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Table cell editor for whole numbers between a minimum and a maximum; editing does not stop
 * while the text is not such a number.
 */
public class IntegerEditor extends DefaultCellEditor {

    private final int min;
    private final int max;

    public IntegerEditor(int min, int max, JTable table, TableDescriptor descriptor) {
        super(new JTextField());
        this.min = min;
        this.max = max;
    }

    @Override
    public Object getCellEditorValue() {
        try {
            return Integer.valueOf(((String) super.getCellEditorValue()).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean stopCellEditing() {
        Object value = getCellEditorValue();
        if (value == null || ((Integer) value).intValue() < min
                || ((Integer) value).intValue() > max) {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
        return super.stopCellEditing();
    }
}
