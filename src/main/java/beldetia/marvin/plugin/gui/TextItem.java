/*
 * Wraps a labeled single-line text field as a plugin parameter; every document change notifies
 * listeners, save copies the field into text, reload writes text back, and restoreDefault writes
 * defval.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextItem extends ParameterItem {

	protected String label = null;
	protected JTextField textfield = null;
	protected String text = null;
	protected String defval = null;

	TextItem(String key,String label,String text,String defval) {
		super(key);
		this.label = label;
		this.text = text;
		this.defval = defval;
		// Must run before the components array is built, otherwise that array would hold a null
		// field.
		setTextField(text);
		components = new Component[] {new JLabel(label),textfield};
	}
	protected void setTextField(String text) {
		// A null text gives an empty field eight columns wide.
		textfield = (text!=null) ? new JTextField(text,8) : new JTextField(8);
		textfield.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { notifyListeners(); }
			public void insertUpdate(DocumentEvent e) { notifyListeners(); }
			public void removeUpdate(DocumentEvent e) { notifyListeners(); }
		});
	}
	public String getValue() {
		return textfield.getText();
	}
	public void save() {
		text = textfield.getText();
	}
	public void reload() {
		textfield.setText(text);
	}
	public void restoreDefault() {
		textfield.setText(defval);
	}
}
