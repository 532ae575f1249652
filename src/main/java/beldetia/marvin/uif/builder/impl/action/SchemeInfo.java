/*
 * Immutable record of one shortcut scheme, holding its id, optional parent id, display name and
 * deleted flag. ShortcutsInfo.installShortcuts removes deleted schemes, creates missing ones under
 * their parent, and renames existing ones.
 */
package beldetia.marvin.uif.builder.impl.action;

import java.io.Serializable;

public class SchemeInfo implements Serializable {

    private final String id;

    private final String parentID;

    private final String displayName;
    
    private final boolean deleted;


    public SchemeInfo(String id, String parentID, String displayName) {
        this(id, parentID, displayName, false);
    }

    /**
     * The three-argument constructor passes false here, so a scheme is marked deleted only through
     * this constructor.
     */
    public SchemeInfo(String id, String parentID, String displayName, boolean deleted) {
        this.id = id;
        this.parentID = parentID;
        this.displayName = displayName;
        this.deleted = deleted;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
