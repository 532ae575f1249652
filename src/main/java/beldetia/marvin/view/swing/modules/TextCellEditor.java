package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.MDocStorage;

import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * The editor of a text (data field) cell of the spreadsheet: a text area,
 * editable only if the field of the record can be changed.
 */
class TextCellEditor extends AbstractCellEditor implements TableCellEditor {
    private static final long serialVersionUID = 1L;

    /**
     * Tells whether the field in a cell can be edited.
     */
    interface InfoProvider {
        /**
         * @param row the row (record)
         * @param col the column within the table part
         * @return {@code true} if editable
         */
        boolean isFieldEditableIn(int row, int col);
    }

    private final MDocStorage storage;
    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);
    private InfoProvider infoProvider;

    /**
     * Creates an editor.
     * @param ds the storage of the records; a record not in memory is not edited
     */
    TextCellEditor(MDocStorage ds) {
        storage = ds;
        textArea.setWrapStyleWord(true);
    }

    void setLineWrap(boolean v) {
        textArea.setLineWrap(v);
    }

    boolean getLineWrap() {
        return textArea.getLineWrap();
    }

    void setFont(Font f) {
        textArea.setFont(f);
    }

    void setInfoProvider(InfoProvider p) {
        infoProvider = p;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int col) {
        textArea.setText(value != null ? value.toString() : "");
        textArea.setCaretPosition(0);
        boolean editable = storage.getCachedDoc(row, null) != null
            && (infoProvider == null || infoProvider.isFieldEditableIn(row, col));
        textArea.setEditable(editable);
        return scrollPane;
    }

    public Object getCellEditorValue() {
        return textArea.getText();
    }
}
