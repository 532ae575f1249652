package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A check box item; its value is "true" or "false".
 */
public class BooleanItem extends ParameterItem {

    JCheckBox checkbox = null;
    boolean selected = false;
    boolean defval = false;

    BooleanItem(String key, String label, boolean selected, boolean defval) {
        super(key);
        this.selected = selected;
        this.defval = defval;
        checkbox = new JCheckBox(label, selected);
        checkbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                notifyListeners();
            }
        });
        components = new Component[] { checkbox, null };
    }

    public String getValue() {
        return String.valueOf(checkbox.isSelected());
    }

    public void save() {
        selected = checkbox.isSelected();
    }

    public void reload() {
        checkbox.setSelected(selected);
        notifyListeners();
    }

    public void restoreDefault() {
        checkbox.setSelected(defval);
        notifyListeners();
    }
}
