package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

/**
 * Resolves the item paths of the configuration entries. A path is a list of item IDs joined by
 * '/': "toolbar/ID/..." starts at a toolbar, "popup/ID/..." at a popup, "menubar/..." (or
 * any other first ID) at the menu bar.
 */
final class MenuPathHelper {

    private static final String TOOLBAR = "toolbar";

    private static final String POPUP = "popup";

    private static final String MENUBAR = "menubar";

    private MenuPathHelper() {
    }

    /**
     * @return the item of the path, or null if there is none
     */
    static Item findItem(GUIRegistry registry, String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        String[] ids = path.split("/");
        Item current;
        int next;
        if (TOOLBAR.equals(ids[0]) || POPUP.equals(ids[0])) {
            if (ids.length < 2) {
                return null;
            }
            current = TOOLBAR.equals(ids[0]) ? (Item) registry.getToolBar(ids[1])
                    : registry.getPopup(ids[1]);
            next = 2;
        } else {
            current = registry.getMenuBar();
            next = MENUBAR.equals(ids[0]) ? 1 : 0;
        }
        for (int i = next; i < ids.length && current != null; i++) {
            current = (current instanceof ItemGroup) ? ((ItemGroup) current).getItem(ids[i]) : null;
        }
        return current;
    }

    /**
     * @return the group of the path, or null if the path names no group
     */
    static ItemGroup findGroup(GUIRegistry registry, String path) {
        Item item = findItem(registry, path);
        return (item instanceof ItemGroup) ? (ItemGroup) item : null;
    }

    /**
     * @return true if the path names a toolbar itself ("toolbar/ID")
     */
    static boolean isToolBar(String path) {
        return isTopLevel(path, TOOLBAR);
    }

    /**
     * @return true if the path names a popup itself ("popup/ID")
     */
    static boolean isPopup(String path) {
        return isTopLevel(path, POPUP);
    }

    private static boolean isTopLevel(String path, String root) {
        if (path == null) {
            return false;
        }
        String[] ids = path.split("/");
        return ids.length == 2 && root.equals(ids[0]);
    }
}
