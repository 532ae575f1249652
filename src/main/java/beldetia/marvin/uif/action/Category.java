package beldetia.marvin.uif.action;

import java.io.Serializable;

/**
 * A named group of actions, shown in the customization dialogs.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String displayName;

    public Category(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() {
        return id;
    }

    /**
     * @return the name, or the ID when the category has no name
     */
    public String getDisplayName() {
        return (displayName != null) ? displayName : id;
    }

    public String toString() {
        return getDisplayName();
    }
}
