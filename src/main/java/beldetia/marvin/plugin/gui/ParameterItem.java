package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Base of the GUI items of a parameter panel. An item shows its components in one row (label and
 * editor) and gives its value as a string under its key. An item may depend on other items: it is
 * enabled only while each of those holds a value in the given range.
 */
public abstract class ParameterItem {

    String key = null;
    Component[] components = null;
    int indentation = 0;
    boolean enabled = true;

    /** Keys and ranges set by dependency elements, resolved to items by the panel. */
    ArrayList depKeys = new ArrayList();
    ArrayList depRanges = new ArrayList();
    ArrayList depItems = new ArrayList();
    /** Items that depend on this one. */
    private ArrayList listeners = new ArrayList();

    ParameterItem(String key) {
        this.key = key;
    }

    public abstract String getValue();

    public void save() {
    }

    public void reload() {
    }

    public void restoreDefault() {
    }

    /**
     * Returns the error message if the current value is not acceptable, or null.
     */
    String verify() {
        return null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                components[i].setEnabled(enabled);
            }
        }
    }

    /**
     * Tells whether the current value is one of the comma separated values of the range.
     */
    public boolean isValueInRange(String range) {
        char delim = ',';
        range = delim + range + delim;
        return range.indexOf(delim + getValue() + delim) != -1;
    }

    void setIndentation(int indentation) {
        this.indentation = indentation;
    }

    void setDependency(String key, String range) {
        depKeys.add(key);
        depRanges.add(range);
    }

    void addListener(ParameterItem item) {
        listeners.add(item);
    }

    protected void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            ((ParameterItem) listeners.get(i)).checkDependencies();
        }
    }

    /**
     * Enables this item if every item it depends on is enabled and holds a value in range.
     */
    void checkDependencies() {
        if (depItems.isEmpty()) {
            return;
        }
        boolean en = true;
        for (int i = 0; i < depItems.size(); i++) {
            ParameterItem item = (ParameterItem) depItems.get(i);
            if (!item.enabled || !item.isValueInRange((String) depRanges.get(i))) {
                en = false;
                break;
            }
        }
        if (en != enabled) {
            setEnabled(en);
            notifyListeners();
        }
    }
}
