package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JSeparator;

/**
 * A horizontal separator line without value.
 */
public class SeparatorItem extends ParameterItem {

    SeparatorItem() {
        super(null);
        components = new Component[] { new JSeparator(), null };
    }

    public String getValue() {
        return null;
    }
}
