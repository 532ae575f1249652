package beldetia.marvin.uif.model;

import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Model;

import javax.swing.Icon;

/**
 * The name, icon and help ID an item shows instead of its action's; null values keep the
 * action's. The name may mark its mnemonic with '&amp;'.
 */
public class DisplayProperties extends Model implements PublicCloneable {

    private static final long serialVersionUID = 1L;

    private String displayName;

    private String iconPath;

    private String helpID;

    private transient Icon icon;

    public DisplayProperties() {
        super();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        String oldValue = this.displayName;
        this.displayName = displayName;
        firePropertyChange("displayName", oldValue, displayName);
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        String oldValue = this.iconPath;
        this.iconPath = iconPath;
        icon = null;
        firePropertyChange("iconPath", oldValue, iconPath);
    }

    /**
     * @return the icon of the icon path, or null without a path
     */
    public Icon getIcon() {
        if (icon == null && iconPath != null) {
            icon = LazyIcon.createIcon(iconPath);
        }
        return icon;
    }

    public String getHelpID() {
        return helpID;
    }

    public void setHelpID(String helpID) {
        String oldValue = this.helpID;
        this.helpID = helpID;
        firePropertyChange("helpID", oldValue, helpID);
    }
}
