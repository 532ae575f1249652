package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * A table model used in the File Import dialog.
 * 
 */
public class FieldConnectTableModel extends AbstractTableModel {
	TableInfo tableInfo;
	
	/** 
     * A mapping of the fields. The row displayed at index i displays the field in the
     * database at position order[i]. 
     */
	private int[] order;
	
	public FieldConnectTableModel(TableInfo tableInfo) {
		this.tableInfo = tableInfo;
		// Every row starts mapped to its own field, so until setOrder runs the display order is
		// the table's field order.
		order = new int[tableInfo.size()];
		for (int i=0; i < order.length; i++) {
			order[i] = i;
		}
	}
	
	/**
	 * Changes the order of the fields so that fields beginning with 'cd_' are
	 * placed at the end of the list.
	 *
	 */
	public void setOrder() {
		ArrayList normal = new ArrayList();
		ArrayList cdFields = new ArrayList();
		// Columns 0 and 2 read through order[r], so this pass assumes order is still the identity;
		// on a second call the indices collected here are display rows, not field positions.
		for (int r=0; r < order.length; r++) {
			String name = ((String)getValueAt(r, 0)).toLowerCase();
			if (!name.startsWith("cd_")) {
				normal.add(new Integer(r));
			} else {
				cdFields.add(new Integer(r));
			}
		}
		
		// Non-cd_ fields keep their relative order ahead of cd_ ones, e.g. fields a, cd_id, b
		// become a, b, cd_id.
		normal.addAll(cdFields);
		for (int i=0; i<normal.size(); i++) {
			order[i] = ((Integer) normal.get(i)).intValue();
		}
	}
	
	public Class getColumnClass(int c) {
		// Row 0 is read for the class, so an empty table, or a null value in row 0 of a column,
		// throws here.
		return getValueAt(0, c).getClass();
	}
	
	public int getColumnCount() {
		return 3;
	}
	
	public String getColumnName(int col) {
		switch (col) {
			case 0:
				return "Field in table";
			case 1:
				return "Field type";
			case 2:
				return "Field in file";
		}
		return null;
	}

	public TableInfo getTableInfo() {
		return tableInfo;
	}
	
	public int getRowCount() {
		return tableInfo.size();
	}
	
	public Object getValueAt(int row, int col) {
		row = order[row];
		switch (col) {
			case 0:
				return tableInfo.fieldAt(row).getName();
			case 1:
				return tableInfo.fieldAt(row).getTypeName();
			case 2:
				return tableInfo.fieldAt(row).getOtherName();
		}
		return null;
	}

	public boolean isCellEditable(int row, int col) {
		switch (col) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return isRowEnabled(row);
		}
		return false;
	}

	public void setValueAt(Object aValue, int row, int col) {
		// The view row is mapped to the field position before editing; only column 2 (the file
		// field name) is written back, other columns are ignored.
		row = order[row];
		FieldInfo field = tableInfo.fieldAt(row);
		switch(col) {
			case 2:
				field.setOtherName((String)aValue);
		}
	}

	/**
	 * Used for external disabling of a row.
	 * For example names cannot be connected from JTF to CD_.. fields.
	 * 
	 * @param row the index of the row
	 * @return <CODE>true</CODE> if editable
	 */
	protected boolean isRowEnabled(int row) {
		// Rows are disabled for field kinds whose values are computed, so the user cannot connect
		// a file field to them.
		row = order[row];
		FieldInfo field = tableInfo.fieldAt(row);
		return !(field.isStructure() || field.isFingerprint() || 
			field.isSmiles() || field.isFormula() || 
			field.isMolWeight() || field.isHash() || field.isFlags() || 
			field.isDate() || field.isChemTermBased());
	}
	
	/**
	 * @param row a row (index)
	 * @return the <CODE>FieldInfo</CODE> of that row
	 */
	public FieldInfo fieldAt(int row) {
		row = order[row];
		return tableInfo.fieldAt(row);
	}


}
