/*
 * Removes what a path names from the registry. "menubar" clears the menu bar, and toolbar and
 * popup paths, as classified by MenuPathHelper, unregister the matching item by its id. Any other
 * path detaches the item from its parent group. An unresolved path, or an item without a parent,
 * leaves the registry unchanged.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;

public class RemoveConfigurationEntry implements ConfigurationEntry {

    private final String path;

    
    public RemoveConfigurationEntry(String path) {
        this.path = path;
    }

    
    @Override
    public void apply(GUIRegistry registry) {
        // The lookup runs before the branch, so it happens even for "menubar", where its result is
        // not used.
        Item item = MenuPathHelper.findItem(registry, path);
        if ("menubar".equals(path)) {
            registry.setMenuBar(null);
        } else if (MenuPathHelper.isToolBar(path)) {
            // Here a toolbar path that matches no item leaves nothing to remove.
            if (item != null) {
                registry.removeToolBar(item.getID());
            }
        } else if (MenuPathHelper.isPopup(path)) {
            if (item != null) {
                registry.removePopup(item.getID());
            }
        } else if (item != null && item.getParent() != null) {
            // Top-level items have no parent, so outside the toolbar and popup cases they cannot
            // be removed here.
            item.getParent().remove(item);
        }
    }
    
    public String getPath() {
        return path;
    }
}
