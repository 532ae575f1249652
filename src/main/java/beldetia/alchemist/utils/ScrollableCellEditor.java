/*
 * Edits table cells as text in a word-wrapping text area inside a scroll pane. The constructor
 * swaps the inherited editor component and delegate so values pass through the text area, and each
 * edit start resizes the pane and sets the row height to 100.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Scrollable cell editor using a wrapping text area. Its action map contains
 * a "stopEditing" action that stops the cell editing.
 */
public class ScrollableCellEditor extends DefaultCellEditor{

    private static final long serialVersionUID = -6001312178682303639L;

    private static Font VALUE_FONT = new Font("MS Sans Serif",Font.PLAIN,12);


    private JTextArea  textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);



    public ScrollableCellEditor() {
        super(new JTextField());
        
        textArea.setFont(VALUE_FONT);
        
        // Bound only in the action map, so it runs once an input map maps a key stroke to
        // "stopEditing"; it then commits the text through stopCellEditing.
        textArea.getActionMap().put("stopEditing", new AbstractAction("stopEditing") {

            private static final long serialVersionUID = 955799096918931771L;

            public void actionPerformed(ActionEvent e) {
                ScrollableCellEditor.this.stopCellEditing();
            }});
        
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        
        editorComponent = scrollPane;
        
        // The replacement delegate sends values to the text area, so a null cell shows as empty
        // and the edited value comes back as a String.
        delegate = new DefaultCellEditor.EditorDelegate() {
            
            private static final long serialVersionUID = -5393029065355998792L;

            @Override
            public void setValue(Object value) {
                textArea.setText((value != null) ? value.toString() : "");
            }

            @Override
            public Object getCellEditorValue() {
                return textArea.getText();
            }
        };
    }
    
    @Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
    	// The width comes from the edited column; the 100-pixel height matches the row height set
    	// next.
    	scrollPane.setSize(table.getColumn(table.getColumnName(column)).getWidth(),100);
    	table.setRowHeight(row,100);
		return super.getTableCellEditorComponent(table, value, isSelected, row,
				column);
	}
}
