package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Observable;

/**
 * An entry of a menu, popup or toolbar; its ID is the ID of the action it shows.
 * Fires "visible" when shown or hidden.
 */
public interface Item extends Observable, PublicCloneable {

    String getID();

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isSeparator();

    /**
     * @return the name, icon and help ID overriding the action's, or null for a separator
     */
    DisplayProperties getDisplayProperties();

    /**
     * @return the group holding the item, or null
     */
    ItemGroup getParent();
}
