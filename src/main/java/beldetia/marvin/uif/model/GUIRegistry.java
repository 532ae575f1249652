package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Observable;

/**
 * One configuration of a window's GUI: its menu bar, popups and toolbars.
 * Fires "useLargeIcons" when that setting changes.
 */
public interface GUIRegistry extends Observable, PublicCloneable {

    String getID();

    void setID(String id);

    String getParentID();

    void setParentID(String parentID);

    String getDisplayName();

    void setDisplayName(String name);

    ItemGroup getMenuBar();

    void setMenuBar(ItemGroup menuBar);

    ItemGroup getPopup(String id);

    void addPopup(ItemGroup popup);

    void removePopup(String id);

    String[] getPopupIDs();

    ToolBarGroup getToolBar(String id);

    void addToolBar(ToolBarGroup toolBar);

    void removeToolBar(String id);

    String[] getToolBarIDs();

    boolean getUseLargeIcons();

    void setUseLargeIcons(boolean useLargeIcons);

    void addRegistryListener(RegistryListener l);

    void removeRegistryListener(RegistryListener l);
}
