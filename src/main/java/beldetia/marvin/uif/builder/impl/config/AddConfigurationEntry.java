/*
 * Adds items to a GUIRegistry at a path. Each call to apply() picks one of four cases: an empty
 * path sets the menu bar from the first item, "popup" registers every ItemGroup item as a popup,
 * "toolbar" registers every ToolBarGroup item, and any other path inserts all items into the group
 * that MenuPathHelper.findGroup resolves. The anchor chooses where that insertion happens. Items
 * can keep being added with addItem or addAll until apply() runs.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AddConfigurationEntry implements ConfigurationEntry {

    public static final String ANCHOR_START_VALUE = "start";
    public static final String ANCHOR_END_VALUE = "end";

    private final String path;
    private final List<Item> items;
    private final String anchor;


    public AddConfigurationEntry(String path, String anchor) {
        this(path, new ArrayList<Item>(), anchor);
    }

    public AddConfigurationEntry(String path, List<Item> items) {
        this(path, items, null);
    }
    
    public AddConfigurationEntry(String path, List<Item> items, String anchor) {
        this.path = path;
        // The list is copied into a new ArrayList, so addItem works even when the caller passed a
        // fixed list such as Collections.singletonList, which RegistryComparator does before it
        // appends siblings.
        this.items = new ArrayList<Item>(items);
        this.anchor = anchor;
    }
   
    @Override
    public void apply(GUIRegistry registry) {
        // With no items, nothing is applied, even for the menu bar path, where items.get(0) would
        // otherwise fail.
        if (items.isEmpty()) {
            System.err.println("Empty <add> configuration entry for.");
            return;
        }
        if (path.length() == 0) {
           setMenuBar(registry);
        } else if ("popup".equals(path)) {
           addPopups(registry);
        } else if ("toolbar".equals(path)) {
           addToolBars(registry);
        } else {
            MenuPathHelper.findItem(registry, path);
            addToGroup(MenuPathHelper.findGroup(registry, path));
        }
    }
    
    public String getPath() {
        return path;
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void addAll(Collection<Item> items) {
        this.items.addAll(items);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    
    public String getAnchor() {
        return anchor;
    }

    private void addToGroup(ItemGroup group) {
        if (group == null) {
            return;
        }
        // Inserting at pos + i keeps the items in list order. For example, with a group of 3 items
        // and two new ones, appending places them at 3 and 4. With anchor "start" they go to 0 and
        // 1, ahead of the existing items.
        int pos = isAppend()? group.getItemCount(): 0;
        for (int i = 0; i < items.size(); i++) {
            group.add(items.get(i), pos + i);
        }        
    }

    private void addPopups(GUIRegistry registry) {
        Iterator<Item> it = items.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (item instanceof ItemGroup) {
                registry.addPopup((ItemGroup) item);
            }
        }
    }

    private void addToolBars(GUIRegistry registry) {
        Iterator<Item> it = items.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (item instanceof ToolBarGroup) {
                registry.addToolBar((ToolBarGroup) item);
            }
        }
    }

    private void setMenuBar(GUIRegistry registry) {
        // Only the first item counts here, and a first item that is not an ItemGroup leaves the
        // menu bar unchanged.
        Item item = items.get(0);
        if (item instanceof ItemGroup) {
            registry.setMenuBar((ItemGroup) item);
        }
    }

    private boolean isAppend() {
        // Any anchor other than exactly "start", including null and "end", appends.
        return !ANCHOR_START_VALUE.equals(anchor);
    }
}
