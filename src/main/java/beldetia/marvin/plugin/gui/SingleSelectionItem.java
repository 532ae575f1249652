package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/*
 * A single selection choice panel specifying a Plugin's parameters.
 */

public class SingleSelectionItem extends ParameterItem {

	/**
	 * The selected combo index is kept in index by save, and reload returns to it.
	 */
	JComboBox combo = null;
	Choice choices[] = null;
	int index = 0;
	int defval = 0;

	SingleSelectionItem(String key,String label) {
		super(key);
		components = new Component[] {new JLabel(label),null};
	}
	void setChoices(Choice[] choices) {
		this.choices = choices;
		String items[] = new String[choices.length];
		for (int i=0;i<choices.length;i++) {
			items[i] = choices[i].text;
			// With several choices flagged, the last flagged one wins; with none, index 0 is used.
			if (choices[i].selected) {
				this.index = i;
			}
			if (choices[i].defval) {
				defval = i;
			}
		}
		combo = new JComboBox(items);
		combo.setSelectedIndex(index);
		components[1] = combo;
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
	}
	public String getValue() {
		int i = combo.getSelectedIndex();
		return choices[i].value;
	}
	public void save() {
		index = combo.getSelectedIndex();
	}
	public void reload() {
		combo.setSelectedIndex(index);
	}
	public void restoreDefault() {
		combo.setSelectedIndex(defval);
	}
	/*
	 * Tells if the value falls into a range.
	 * The check is applied on the string representation of the value.
	 * The range consists of comma-separated values.
	 */
	public boolean isValueInRange(String range) {
		char delim = ',';
		// Wrapping both sides in commas makes only whole entries match: for range "a,b" the search
		// text is "a,b,a,b," and the value "a" matches ",a,", while "ab" does not.
		range = range+delim+range+delim;
		int k = range.indexOf(delim+getValue()+delim);
		return k!=-1;
	}
}
