/*
 * Table cell editor whose combo box choices depend on the kind of database column in the edited
 * row. On each edit the combo is cleared and refilled. An id column offers an auto-increment
 * choice plus the file's field names. Structure, SMILES, fingerprint, hash, flags and date columns
 * each offer a single fixed label. Any other column offers a not-connected choice plus the file's
 * field names.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ConnectTableCellEditor extends DefaultCellEditor{

    Vector fileFields;
    FieldConnectTableModel model;

    public ConnectTableCellEditor(FieldConnectTableModel model, Vector fileFields){
        super(new JComboBox());
        this.model=model;
        this.fileFields=fileFields;
    }
	
	public Component getTableCellEditorComponent(JTable table,
								Object value,
								boolean isSelected,
								int row,
								int column){
        FieldInfo fieldInfo=model.fieldAt(row);

        JComboBox combo=(JComboBox)editorComponent;
        // One combo box serves every row, so stale choices from the previous row must be removed.
        combo.removeAllItems();
        // Checks run in this order and the first match wins, so a column flagged as both id and
        // structure is treated as id.
        if(fieldInfo.isId()){
            combo.addItem("[Auto incrementing]");
            for(int i=0;i<fileFields.size();i++){
                combo.addItem(fileFields.elementAt(i));
            }
        }else
        if(fieldInfo.isStructure()){
            combo.addItem("[Structure]");
        }else
        if(fieldInfo.isSmiles()){
			combo.addItem("[Smiles]");
		}else
        if(fieldInfo.isFingerprint()){
			combo.addItem("[Fingerprint]");
		}else
        if(fieldInfo.isHash()){
			combo.addItem("[Hash code]");
		}else
        if(fieldInfo.isFlags()){
            combo.addItem("[Flags]");
        }else
        if(fieldInfo.isDate()){
            combo.addItem("[Timestamp]");
        }else{
            combo.addItem("[Not connected]");
            for(int i=0;i<fileFields.size();i++){
                combo.addItem(fileFields.elementAt(i));
            }
        }
        // Called after filling, so the superclass can select the cell's current value among the
        // new items.
        super.getTableCellEditorComponent(table,value,isSelected,row,column);
        return editorComponent;
    }
}
