/*
 * Wraps another list cell renderer and prefixes each value with its one-based index, so index 0
 * with "Aspirin" shows "1. Aspirin".
 */
package beldetia.alchemist.utils;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class NumberedRenderer implements ListCellRenderer {

	private ListCellRenderer wrappedRenderer;
	
	public NumberedRenderer(ListCellRenderer wrappedRenderer) {
		this.wrappedRenderer = wrappedRenderer;
	}
	
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		String val;
		
		// A null value renders as an empty string, with no number.
		if (value != null) {
			 val = index+1+". "+value.toString();
		} else {
            val = "";
        }
		
		return wrappedRenderer.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
	}

}
