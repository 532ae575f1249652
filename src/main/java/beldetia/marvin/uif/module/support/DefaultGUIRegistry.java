/*
 * Holds one GUI layout: at most one menu bar, plus popup and toolbar groups keyed by their own
 * IDs. It notifies RegistryListeners whenever a group is added or removed. Each group change
 * updates the field or map before firing the matching event, so listeners that query the registry
 * see the new state. The useLargeIcons flag is reported through the inherited property-change
 * mechanism instead. Cloning deep-copies every group but gives the copy an empty listener list,
 * and the canReset queries consult a second registry held in defaults.
 */
package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.event.EventListenerList;

public class DefaultGUIRegistry extends Model implements PublicCloneable,
        GUIRegistry {

    /**
     * Left null by the no-argument constructor; nothing here requires it to be set.
     */
    private String id; 
    private String parentID;

    private String name;

    private ItemGroup menuBar;

    /**
     * Maps each popup's own getID value to its ItemGroup, so there is at most one popup per ID.
     */
    private Map popups;

    /**
     * Maps each toolbar's getID value to its ToolBarGroup, so there is at most one toolbar per ID.
     */
    private Map toolBars;

    /**
     * Holds only RegistryListeners. A clone gets a fresh empty list, so listeners of the original
     * are not told about changes made to the copy.
     */
    private EventListenerList listenerList; 

    /**
     * Second registry that the canReset methods look into; while it is null, all three of them
     * return false.
     */
    private GUIRegistry defaults;

    /**
     * Starts as true for every new instance.
     */
    private boolean useLargeIcons;

    public DefaultGUIRegistry() {
        this(null);
    }

    public DefaultGUIRegistry(String id) {
        this.id = id;
        parentID = null;
        popups = new HashMap();
        toolBars = new HashMap();
        listenerList = new EventListenerList();
        useLargeIcons = true;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getDisplayName() {
        return name;
    }

    public void setDisplayName(String name) {
        this.name = name;
    }

    public ItemGroup getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(ItemGroup menuBar) {
        // If Utils.equals reports the old and new menu bar as equal, the method returns early:
        // nothing is replaced and no event fires.
        if (Utils.equals(this.menuBar, menuBar)) {
            return;
        }
        
        // The field is cleared before menuBarRemoved fires, so a listener calling getMenuBar
        // during removal sees null rather than the outgoing bar.
        if (this.menuBar != null) {
            ItemGroup oldMenuBar = this.menuBar;
            this.menuBar = null;
            fireMenuBarRemoved(oldMenuBar);
        }
        
        this.menuBar = menuBar;
        
        // Passing null only removes the current bar: listeners get menuBarRemoved and no
        // menuBarAdded.
        if (menuBar != null) {
            fireMenuBarAdded(this.menuBar);
        }
    }    

    public ItemGroup getPopup(String id) {
        return (ItemGroup)popups.get(id);
    }
    
    public void addPopup(ItemGroup popup) {
        // Duplicate IDs are rejected rather than replaced, so replacing a popup means calling
        // removePopup first.
        if (getPopup(popup.getID()) != null) {
            throw new IllegalArgumentException("Popup with " + popup.getID() + " id already registered!");
        }        
        popups.put(popup.getID(), popup);
        firePopupAdded(popup);
    }
    
    public void removePopup(String id) {
        // An unknown ID is a silent no-op and fires no event.
        ItemGroup group = getPopup(id);
        if (group != null) {
            popups.remove(id);
            firePopupRemoved(group);
        }
    }
    
    public ToolBarGroup getToolBar(String id) {
        return (ToolBarGroup)toolBars.get(id);
    }
    
    public void removeToolBar(String id) {
        ItemGroup group = getToolBar(id);
        if (group != null) {
            toolBars.remove(id);
            fireToolBarRemoved(group);
        }
    }
    
    public void addToolBar(ToolBarGroup toolBar) {
        // As with popups, a toolbar whose ID is already registered causes an
        // IllegalArgumentException instead of overwriting.
        if (getToolBar(toolBar.getID()) != null) {
            throw new IllegalArgumentException("ToolBar with " + toolBar.getID() + " id already registered!");
        }
        toolBars.put(toolBar.getID(), toolBar);
        fireToolBarAdded(toolBar);
    }

    
    /**
     * Copies each ItemGroup by its own clone, so group edits on the copy do not touch this
     * registry. Fields not replaced here keep whatever super.clone gave them, so the copy's
     * defaults refers to the same registry object.
     */
    public Object clone() {
        DefaultGUIRegistry result;
        
        try {
            result = (DefaultGUIRegistry)super.clone();
            if (menuBar != null) {
                result.menuBar = (ItemGroup)menuBar.clone();
            }
            
            result.popups = cloneMap(popups);
            result.toolBars = cloneMap(toolBars);
            
            // Without a new list, the copy would share listener storage with the original, and
            // events from either registry would reach both sets of listeners.
            result.listenerList = new EventListenerList();
            
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
    
    /**
     * Builds a new HashMap with the same keys and a clone of each group. Keys must be Strings and
     * values ItemGroups, otherwise the cast fails and the exception is rethrown.
     */
    private static Map cloneMap(Map map) {
        Map result;
        
        try {
            result = new HashMap();
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                String key = (String)it.next();
                ItemGroup group = (ItemGroup)map.get(key);
                result.put(key, group.clone());
            }
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
    
    public String[] getPopupIDs() {
        // The order follows HashMap iteration and is unspecified; with no popups the result is an
        // empty array.
        return (String[])popups.keySet().toArray(new String[popups.size()]);
    }

    public String[] getToolBarIDs() {
        return (String[])toolBars.keySet().toArray(new String[toolBars.size()]);
    }    

    private boolean hasDefaults() {
        return defaults != null;
    }
    
    public boolean canResetMenuBar() {
        // True only when a defaults registry exists and has a menu bar, e.g. false when defaults
        // is null even if this registry has one.
        return hasDefaults() && defaults.getMenuBar() != null;
    }
    
    public boolean canResetToolBar(String id) {
        return hasDefaults() && defaults.getToolBar(id) != null;
    }
    
    public boolean canResetPopup(String id) {
        return hasDefaults() && defaults.getPopup(id) != null;
    }

    //--------------------------------------------------------------------------
    // Event notification routines
    
    protected void fireToolBarAdded(ItemGroup group) {
        RegistryListener[] listeners;
        RegistryEvent e;
        
        // getListeners returns a new array, so a listener that adds or removes listeners during
        // dispatch does not disturb this loop. All listeners receive the same event object; the
        // other fire methods follow the same pattern.
        listeners = listenerList.getListeners(RegistryListener.class);
        e = new RegistryEvent(this, group);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].toolBarAdded(e);
        }
    }
    
    protected void fireToolBarRemoved(ItemGroup group) {
        RegistryListener[] listeners;
        RegistryEvent e;
        
        listeners = listenerList.getListeners(RegistryListener.class);
        e = new RegistryEvent(this, group);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].toolBarRemoved(e);
        }
    }
    
    protected void fireMenuBarRemoved(ItemGroup group) {
        RegistryListener[] listeners;
        RegistryEvent e;
        
        listeners = listenerList.getListeners(RegistryListener.class);
        e = new RegistryEvent(this, group);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].menuBarRemoved(e);
        }
    }
    
    protected void fireMenuBarAdded(ItemGroup group) {
        RegistryListener[] listeners;
        RegistryEvent e;
        
        listeners = listenerList.getListeners(RegistryListener.class);
        e = new RegistryEvent(this, group);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].menuBarAdded(e);
        }
    }
    
    protected void firePopupAdded(ItemGroup group) {
        RegistryListener[] listeners;
        RegistryEvent e;
        
        listeners = listenerList.getListeners(RegistryListener.class);
        e = new RegistryEvent(this, group);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].popupAdded(e);
        }
    }
    
    protected void firePopupRemoved(ItemGroup group) {
        RegistryListener[] listeners;
        RegistryEvent e;
        
        listeners = listenerList.getListeners(RegistryListener.class);
        e = new RegistryEvent(this, group);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].popupRemoved(e);
        }
    }
    
    //--------------------------------------------------------------------------
    // Listener registration

    public void addRegistryListener(RegistryListener l) {
        listenerList.add(RegistryListener.class, l);
    }
    
    public void removeRegistryListener(RegistryListener l) {
        listenerList.remove(RegistryListener.class, l);
    }

    public RegistryListener[] getRegistryListeners() {
        return listenerList.getListeners(RegistryListener.class);
    }
    
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }
    
    public void setUseLargeIcons(boolean useLargeIcons) {
        // The old value is read before assignment, so the property-change event carries both the
        // previous and the new flag.
        boolean oldValue = getUseLargeIcons();
        
        this.useLargeIcons = useLargeIcons;
        firePropertyChange("useLargeIcons", oldValue, getUseLargeIcons());
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
