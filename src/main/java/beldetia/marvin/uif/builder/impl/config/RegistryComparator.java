/*
 * Compares a default GUIRegistry with a current one and returns a Configuration whose entries
 * describe how the current one differs. compare() records a parent id, display name and
 * large-icons flag when these differ. It then walks the menu bar under root "", toolbars under
 * "toolbar" and popups under "popup". The recursive compare emits remove, add and modify entries
 * per item, and for groups it recurses into the children and adds an order entry. Each group's
 * child entries are gathered in a separate work unit and then appended to the caller's
 * configuration.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.StyledItem;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class RegistryComparator {
    private GUIRegistry defaultRegistry;
    private GUIRegistry registry;

    public RegistryComparator(GUIRegistry defaultRegistry, GUIRegistry registry) {
        this.defaultRegistry = defaultRegistry;
        this.registry = registry;
    }
    
    public Configuration compare() {
        Configuration result = new Configuration(registry.getID());
        // When the two registry ids differ, the default registry's id becomes the parent of the
        // result.
        if (!Utils.equals(registry.getID(), defaultRegistry.getID())) {
            result.setParent(defaultRegistry.getID());
        }
        if (!Utils.equals(registry.getDisplayName(), defaultRegistry.getDisplayName())) {
            result.setDisplayName(registry.getDisplayName());
        }
        if (registry.getUseLargeIcons() != defaultRegistry.getUseLargeIcons()) {
            result.setLargeIcons(registry.getUseLargeIcons());
        }
        compareMenuBars(result);
        compareToolBars(result);
        comparePopups(result);
        return result;
    }
    
    private void compareMenuBars(Configuration result) {
        compare("", defaultRegistry.getMenuBar(), 
                  registry.getMenuBar(), result);
    }

    private void compareToolBars(Configuration result) {
        // The LinkedHashSet gives each id once, with default ids first in their order and then ids
        // that exist only in the current registry. An id missing on one side yields null there,
        // which compare() turns into an add or a remove.
        Collection ids = new LinkedHashSet();
        ids.addAll(Arrays.asList(defaultRegistry.getToolBarIDs()));
        ids.addAll(Arrays.asList(registry.getToolBarIDs()));
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            compare("toolbar", defaultRegistry.getToolBar(id), 
                    registry.getToolBar(id), result);
        }
    }

    private void comparePopups(Configuration result) {
        Collection ids = new LinkedHashSet();
        ids.addAll(Arrays.asList(defaultRegistry.getPopupIDs()));
        ids.addAll(Arrays.asList(registry.getPopupIDs()));
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            compare("popup", defaultRegistry.getPopup(id), registry.getPopup(id), result);
        }
    }

    private void compare(String root, Item original, Item current, Configuration config) {
        // There are four cases: absent on both sides does nothing, new on the current side adds,
        // gone from the current side removes, and present on both sides compares properties and
        // then, for groups, children.
        if (original == null && current == null) {
            return;
        }
        if (original == null && current != null) {
            createAddEntry(config, root, current);
            return;
        }
        if (original != null && current == null) {
            config.addEntry(new RemoveConfigurationEntry(getPath(root, original.getID())));
            return;
        }
        // A changed class cannot be expressed as a modification, so the old item is removed and
        // the new one is added under the same root.
        if (original.getClass() != current.getClass()) {
            // type differs
            config.addEntry(new RemoveConfigurationEntry(getPath(root, original.getID())));
            createAddEntry(config, root, current);
            return;
        }
        compareProperties(root, original, current, config);
        if (original instanceof ItemGroup && current instanceof ItemGroup) {
            compareGroups(root, (ItemGroup) original, (ItemGroup) current, config);
        }
    }

    private void compareGroups(String root, ItemGroup original, ItemGroup current, Configuration config) {
        // Children are compared under the group's own path. For example, root "toolbar" and group
        // "edit" give "toolbar/edit", so a child "copy" yields entries for "toolbar/edit/copy".
        String path = getPath(root, current.getID());
        List originalIDs = collectIDs(original);
        List currentIDs = collectIDs(current);
        Collection ids = new LinkedHashSet();
        ids.addAll(originalIDs);
        ids.addAll(currentIDs);
        // The work unit starts with only an id, so config.add() copies just its entries. Its add
        // entries for this path are merged by findAddEntry within this group only, and the order
        // entry lands after this group's child entries.
        Configuration workUnit = new Configuration(config.getID());
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            compare(path, original.getItem(id), current.getItem(id), workUnit);
        }
        compareOrder(path, originalIDs, currentIDs, workUnit);
        config.add(workUnit);
    }
    
    private void compareOrder(String path, List originalIDs, List currentIDs, Configuration config) {
        // A group with fewer than two current children has no order to record.
        if (currentIDs.size() < 2) {
            return;
        }
        // The original ids are filtered down to those still present and compared with the current
        // list. For example, original [a,b,c] and current [a,c] give [a,c], which is equal, so
        // nothing is recorded. Current [c,a] gives [a,c], which differs, so the order "c/a" is
        // recorded.
        List originalOrder = RegistryComparator.retainAll(originalIDs, currentIDs);
        if (originalOrder.equals(currentIDs)) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < currentIDs.size(); i++) {
            if (i != 0) {
                buffer.append("/");
            }
            buffer.append((String) currentIDs.get(i));
        }
        config.addEntry(new OrderConfigurationEntry(path, buffer.toString()));
    }
    
    private void compareProperties(String path, Item original, Item current, Configuration config) {
        DisplayProperties defaultProperties = original.getDisplayProperties();
        DisplayProperties properties = current.getDisplayProperties();
        // Null in each of these means "no change", which matches how ModifyConfigurationEntry
        // skips null fields.
        Boolean visible = null;
        String name = null;
        Integer style = null;
        String iconPath = null; 
        String anchor = null;
        Integer row = null;
        Integer index = null;

        // If only one side has display properties, the other side counts as having no name or icon.
        if (defaultProperties != null || properties != null) {
            String currentName = (properties == null)? null: properties.getDisplayName();
            String currentIcon = (properties == null)? null: properties.getIconPath();
            String defaultName = (defaultProperties == null)? null: defaultProperties.getDisplayName();
            String defaultIcon = (defaultProperties == null)? null: defaultProperties.getIconPath();
            if (!Utils.equals(currentName, defaultName)) {
                name = currentName;
            }
            if (!Utils.equals(currentIcon, defaultIcon)) {
                iconPath = currentIcon;
            }
        }

        if (original.isVisible() != current.isVisible()) {
            // Only the current value is stored. The original value is not needed because the entry
            // overwrites.
            visible = new Boolean(current.isVisible());
        }

        if (original instanceof StyledItem && current instanceof StyledItem) {
            StyledItem originalStyled = (StyledItem) original;
            StyledItem currentStyled = (StyledItem) current;
            if (originalStyled.getButtonStyle() != currentStyled.getButtonStyle()) {
                style = new Integer(currentStyled.getButtonStyle());
            }
        }

        if (original instanceof ToolBarGroup && current instanceof ToolBarGroup) {
            ToolBarGroup originalToolBar = (ToolBarGroup) original;
            ToolBarGroup currentToolBar = (ToolBarGroup) current;

            if (!Utils.equals(originalToolBar.getAnchor(), currentToolBar.getAnchor())) {
                anchor = currentToolBar.getAnchor(); 
            }
            if (originalToolBar.getIndex() != currentToolBar.getIndex()) {
                index = new Integer(currentToolBar.getIndex());
            }
            if (originalToolBar.getRow() != currentToolBar.getRow()) {
                row = new Integer(currentToolBar.getRow());
            }
        }

        // A modify entry is emitted only if at least one attribute differs, so unchanged items
        // produce no entries.
        if (name != null || iconPath != null || visible != null || style != null ||
            anchor != null || row != null || index != null) {
            config.addEntry(new ModifyConfigurationEntry(getPath(path, current.getID()), 
                    name, iconPath, visible, style, anchor, row, index));
       }
    }

    private static String getPath(String root, String child) {
        // For example, getPath("", "file") is "file" and getPath("file", "open") is "file/open".
        return (root.length() == 0)? child: root + "/" + child;
    }

    private static List collectIDs(ItemGroup group) {
        List result = new ArrayList(group.getItemCount());
        for (int i = 0; i < group.getItemCount(); i++) {
            result.add(group.getItem(i).getID());
        }
        return result;
    }
   
    private static List retainAll(List first, List second) {
        List result = new ArrayList(first);
        result.retainAll(second);
        return result;
    }

    /**
     * Items under "toolbar", "" and "popup" get their own entry each. Items under any other path
     * are merged into an existing AddConfigurationEntry for the same path in this configuration,
     * so several new siblings become one entry and are added in the order they were found.
     */
    private static void createAddEntry(Configuration config, String path, Item item) {
        ConfigurationEntry entry = createAddEntry(path, item);
        if (!(entry instanceof AddConfigurationEntry)) {
            config.addEntry(entry);
            return;
        }
        AddConfigurationEntry addEntry = findAddEntry(config, path);
        if (addEntry != null) {
            addEntry.addItem(item);
        } else {
            config.addEntry(entry);
        }
    }
    
    private static AddConfigurationEntry findAddEntry(Configuration config, String path) {
        List items = config.getEntries();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ConfigurationEntry c = (ConfigurationEntry) it.next();
            if (c instanceof AddConfigurationEntry && ((AddConfigurationEntry) c).getPath().equals(path)) {
                return (AddConfigurationEntry) c;
            }
        }
        return null;
    }
    
    /**
     * The casts assume the item's type fits its root: a ToolBarGroup under "toolbar" and an
     * ItemGroup under "" or "popup". A mismatch throws ClassCastException.
     */
    private static ConfigurationEntry createAddEntry(String path, Item item) {
        if ("toolbar".equals(path)) {
            return new ToolBarEntry((ToolBarGroup) item);
        }
        if ("".equals(path)) {
            return new MenuBarEntry((ItemGroup) item);
        }
        if ("popup".equals(path)) {
            return new PopupConfigurationEntry((ItemGroup) item);
        }
        return new AddConfigurationEntry(path, Collections.singletonList(item));
    }
}
