/*
 * A named set of configuration entries plus an optional display name and large-icons flag.
 * configure() pushes the non-null name and flag into a GUIRegistry, then applies each entry in
 * insertion order. add() merges another configuration into this one by taking its non-null name
 * and flag and appending its entries. The parent id and include path are only stored here.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.util.PublicCloneable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Configuration implements PublicCloneable {

    private String id;
    private String displayName;
    private String parentID;
    private String includePath;
    /**
     * Null means "not set", so configure() and add() skip it. This is why a Boolean is used and
     * not a boolean.
     */
    private Boolean largeIcons;
    private List<ConfigurationEntry> entries;
    
    public Configuration(String id) {
        this(id, null, null);
    }

    public Configuration(String id, String parent,  String displayName) {
        this(id, parent, displayName, null);
    }
    
    public Configuration(String id, String parent,  String displayName, String includePath) {
        this.id = id;
        this.displayName = displayName;
        this.parentID = parent;
        this.includePath = includePath;
        this.entries = new ArrayList<ConfigurationEntry>(5);
    }

    /**
     * The id, parent and include path of this configuration are kept. Appended entries run after
     * this configuration's own entries during configure().
     */
    public void add(Configuration config) {
        if (config.displayName != null) {
            displayName  = config.displayName;
        }
        if (config.largeIcons != null) {
            largeIcons = config.largeIcons;
        }
        entries.addAll(config.entries);
    }

    public void addEntry(ConfigurationEntry entry) {
        entries.add(entry);
    }

    public List<ConfigurationEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }
    
    public void configure(GUIRegistry registry) {
        if (displayName != null) {
            registry.setDisplayName(displayName);
        }
        if (largeIcons != null) {
            registry.setUseLargeIcons(largeIcons);
        }
        // Order matters: an entry can depend on items that an earlier entry added or removed, as
        // with an order entry that follows adds in the same group.
        Iterator<ConfigurationEntry> it = entries.iterator();
        while (it.hasNext()) {
            ConfigurationEntry entry = it.next();
            entry.apply(registry);
        }
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getParent() {
        return parentID;
    }

    public void setParent(String parent) {
        this.parentID = parent;
    }

    public Boolean isLargeIcons() {
        return largeIcons;
    }

    public void setLargeIcons( Boolean largeIcons) {
        this.largeIcons = largeIcons;
    }

    public String getIncludePath() {
        return includePath;
    }

    public void setIncludePath(String includePath) {
        this.includePath = includePath;
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    @Override
    public Object clone() {
        try {
            Configuration result = (Configuration) super.clone();
            // Only the entry list is copied, so adding entries to the clone leaves the original's
            // list alone. The entry objects themselves are shared.
            result.entries = (List<ConfigurationEntry>) ((ArrayList<ConfigurationEntry>) entries).clone();
            return result;
        } catch (CloneNotSupportedException ignored) {
        }
        return null;
    }
}
