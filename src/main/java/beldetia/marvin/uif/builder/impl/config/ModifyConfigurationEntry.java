/*
 * Finds one item by path and overwrites only the attributes whose fields are non-null. Name and
 * icon go into its display properties, visibility onto the item, button style onto a StyledItem,
 * and anchor, row and index onto a ToolBarGroup. RegistryComparator creates these entries with
 * only the attributes that differ filled in, so a null field leaves the item's current value in
 * place.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.StyledItem;
import beldetia.marvin.uif.model.ToolBarGroup;

public class ModifyConfigurationEntry implements ConfigurationEntry {
    private final Boolean visible;
    private final Integer style;
    private final String path;
    private final String name;
    private final String icon;
    private final String anchor;
    private final Integer row;
    private final Integer index;

    public ModifyConfigurationEntry(String path, String name, String icon, Boolean visible, Integer style,
                                    String anchor, Integer row, Integer index) {
        this.visible = visible;
        this.style = style;
        this.path = path;
        this.name = name;
        this.icon = icon;
        this.anchor = anchor;
        this.row = row;
        this.index = index;
    }

    public ModifyConfigurationEntry(String path, String name, String icon, Boolean visible, Integer style) {
        this(path, name, icon, visible, style, null, null, null);
    }
    
    public ModifyConfigurationEntry(String path, String name, String icon) {
        this(path, name, icon, null, null);
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Integer getStyle() {
        return style;
    }

    public Boolean getVisible() {
        return visible;
    }

    public String getAnchor() {
        return anchor;
    }

    public Integer getRow() {
        return row;
    }

    public Integer getIndex() {
        return index;
    }

    public void apply(GUIRegistry registry) {
        Item item = MenuPathHelper.findItem(registry, path);
        // A path that resolves to no item makes the whole entry do nothing.
        if (item == null) {
            return;
        }
        DisplayProperties properties = item.getDisplayProperties();
        // Without display properties, name and icon are dropped, while the other attributes still
        // apply.
        if (properties != null) {
            apply(properties);
        }
        if (visible != null) {
            item.setVisible(visible);
        }
        // A style on an item that is not a StyledItem is ignored.
        if (style != null && item instanceof StyledItem) {
            ((StyledItem) item).setButtonStyle(style);
        }
        // Anchor, row and index only mean something for toolbars and are ignored for any other
        // item type.
        if (item instanceof ToolBarGroup) {
            ToolBarGroup dockable = (ToolBarGroup) item;
            if (anchor != null) {
                dockable.setAnchor(anchor);
            }
            if (row != null) {
                dockable.setRow(row);
            }
            if (index != null) {
                dockable.setIndex(index);
            }
        }
    }

    private void apply(DisplayProperties properties) {
        if (getName() != null) {
            properties.setDisplayName(getName());
        }
        if (getIcon() != null) {
            properties.setIconPath(getIcon());
        }
    }

}
