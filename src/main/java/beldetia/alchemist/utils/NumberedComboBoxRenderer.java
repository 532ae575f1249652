/*
 * Prefixes each combo box entry with its one-based position and a period, then passes that string
 * to a wrapped renderer that builds the actual component.
 */
package beldetia.alchemist.utils;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class NumberedComboBoxRenderer implements ListCellRenderer {

	private ListCellRenderer wrappedRenderer;
	private JComboBox combobox;
	
	public NumberedComboBoxRenderer(ListCellRenderer wrappedRenderer, JComboBox combo) {
		this.combobox = combo;
		this.wrappedRenderer = wrappedRenderer;
	}
	
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		String val;
		
		// A null value renders empty; index -1 is the closed combo's selected-value display, so
		// its number comes from the combo's selected index (selected index 2 gives "3. ").
		if (value == null)
			val = "";
		else
			if (index == -1)
				val = combobox.getSelectedIndex()+1 + ". " + value.toString();
			else
				val = index+1+". "+value.toString();

		return wrappedRenderer.getListCellRendererComponent(list, val, index, isSelected, cellHasFocus);
	}


}
