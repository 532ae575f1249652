package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.bean.Model;

/**
 * An item showing the action of its ID.
 */
public class DefaultItem extends Model implements Item {

    private static final long serialVersionUID = 1L;

    private final String id;

    private boolean visible;

    private DisplayProperties displayProperties;

    private ItemGroup parent;

    public DefaultItem(String id) {
        this(id, new DisplayProperties());
    }

    DefaultItem(String id, DisplayProperties displayProperties) {
        this.id = id;
        this.visible = true;
        this.displayProperties = displayProperties;
    }

    public String getID() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        boolean oldValue = this.visible;
        this.visible = visible;
        firePropertyChange("visible", oldValue, visible);
    }

    public boolean isSeparator() {
        return false;
    }

    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    public ItemGroup getParent() {
        return parent;
    }

    void setParent(ItemGroup parent) {
        this.parent = parent;
    }

    /**
     * The copy has its own display properties and no parent.
     */
    public Object clone() {
        DefaultItem result = (DefaultItem) super.clone();
        if (displayProperties != null) {
            result.displayProperties = (DisplayProperties) displayProperties.clone();
        }
        result.parent = null;
        return result;
    }

    public String toString() {
        String name = (displayProperties != null) ? displayProperties.getDisplayName() : null;
        return (name != null) ? name : String.valueOf(id);
    }
}
