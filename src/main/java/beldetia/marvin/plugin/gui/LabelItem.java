package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A text line without value.
 */
public class LabelItem extends ParameterItem {

    LabelItem(String text) {
        super(null);
        components = new Component[] { new JLabel(text), null };
    }

    public String getValue() {
        return null;
    }
}
