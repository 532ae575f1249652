/*
 * Holds the description of one action: the class name to instantiate, its id, an optional category
 * id, a shared flag, and ActionProperties keyed by a context string. ActionSet reads these
 * descriptors to build the stubs it registers. It also flattens each descriptor's per-context
 * properties into the properties configurer it hands to the registry.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActionDescriptor implements Serializable {

    private boolean shared; // marks global actions

    private String className;

    private String id;

    private String categoryID;

    /**
     * Maps a context name to its ActionProperties; a second addProperties call for the same
     * context replaces the earlier entry.
     */
    private Map propertyMap;


    public ActionDescriptor() {
        propertyMap = new HashMap();
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String name) {
        this.className = name;
    }

    public String getID() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }


    public ActionProperties getProperties(String context) {
        return (ActionProperties)propertyMap.get(context);
    }

    /**
     * Returns a read-only view, so callers see later additions but cannot change the map through
     * it.
     */
    public Map getProperties() {
        return Collections.unmodifiableMap(propertyMap);
    }

    public void addProperties(String context, ActionProperties properties) {
        propertyMap.put(context, properties);
    }
}
