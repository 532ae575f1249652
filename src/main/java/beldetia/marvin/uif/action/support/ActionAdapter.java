/*
 * Exposes a Swing Action's value map as bean properties: every getter and setter reads or writes
 * the matching key on the delegate, so the action stays the only store. The constructor registers
 * a ChangeDelagator on the delegate, and each change it reports goes to propertyChanged. That
 * method renames the action key to a bean property name through nameMap and fires it from this
 * adapter. Keys missing from the map, such as "Selected", are not passed on. Call dispose when the
 * adapter is no longer needed to remove that listener from the action.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public final class ActionAdapter extends Model implements ActionProperties {
    
    /** Maps action value keys to the bean property names fired by this adapter. */
    private static final Map nameMap;
    
    static {
        // Only these ten keys are forwarded; adding a property needs an entry here or its changes
        // stay silent.
        final Map result = new HashMap();
        result.put(Action.NAME, "name");
        result.put("NamePattern", "namePattern");
        result.put(Action.ACCELERATOR_KEY, "accelerator");
        result.put("DisplayedMnemonicIndex", "displayedMnemonicIndex");
        result.put("LargeIcon", "largeIcon");
        result.put(Action.LONG_DESCRIPTION, "longDescription");
        result.put(Action.MNEMONIC_KEY, "mnemonicKey");
        result.put(Action.SHORT_DESCRIPTION, "shortDescription");
        result.put(Action.SMALL_ICON, "smallIcon");
        result.put("HelpID", "helpID");
        // Read-only so the shared static table cannot change after class initialisation.
        nameMap = Collections.unmodifiableMap(result);
    }
    
    private Action delegate;
    
    private PropertyChangeListener listener;
    
    public ActionAdapter(final Action delegate) {
        super();
        // Fails before setDelegate runs, so no listener object is built for a missing action.
        if (delegate == null) {
            throw new NullPointerException();
        }
        setDelegate(delegate);
    }
    
    public void dispose() {
        // Removes the same listener instance stored by setDelegate; without this call the action
        // keeps that listener registered.
        delegate.removePropertyChangeListener(listener);
    }
    
    private void setDelegate(final Action action) {
        delegate = action;
        listener = new ChangeDelagator(this, delegate);
        delegate.addPropertyChangeListener(listener);
    }
    
    public KeyStroke getAccelerator() {
        // The cast throws ClassCastException if the action holds a value of another type under
        // this key; the other getters behave the same.
        return (KeyStroke)delegate.getValue(Action.ACCELERATOR_KEY);
    }
    
    public void setAccelerator(final KeyStroke keyStroke) {
        delegate.putValue(Action.ACCELERATOR_KEY, keyStroke);
    }
    
    public Integer getDisplayedMnemonicIndex() {
        return (Integer)delegate.getValue("DisplayedMnemonicIndex");
    }
    
    public void setDisplayedMnemonicIndex(final Integer mnemonicIndex) {
        delegate.putValue("DisplayedMnemonicIndex", mnemonicIndex);
    }
    
    public Icon getLargeIcon() {
        return (Icon)delegate.getValue("LargeIcon");
    }
    
    public void setLargeIcon(final Icon largeIcon) {
        delegate.putValue("LargeIcon", largeIcon);
    }
    
    public String getLongDescription() {
        return (String)delegate.getValue(Action.LONG_DESCRIPTION);
    }
    
    public void setLongDescription(final String longDescription) {
        delegate.putValue(Action.LONG_DESCRIPTION, longDescription);
    }
    
    public Integer getMnemonicKey() {
        return (Integer)delegate.getValue(Action.MNEMONIC_KEY);
    }
    
    public void setMnemonicKey(final Integer mnemonicKey) {
        delegate.putValue(Action.MNEMONIC_KEY, mnemonicKey);
    }
    
    public String getName() {
        return (String)delegate.getValue(Action.NAME);
    }
    
    public void setName(final String name) {
        delegate.putValue(Action.NAME,name);
    }
    
    public String getShortDescription() {
        return (String)delegate.getValue(Action.SHORT_DESCRIPTION);
    }
    
    public void setShortDescription(final String shortDescription) {
        delegate.putValue(Action.SHORT_DESCRIPTION,shortDescription);
    }
    
    public Icon getSmallIcon() {
        return (Icon)delegate.getValue(Action.SMALL_ICON);
    }
    
    public void setSmallIcon(final Icon smallIcon) {
        delegate.putValue(Action.SMALL_ICON,smallIcon);
    }
    
    public String getNamePattern() {
        return (String)delegate.getValue("NamePattern");
    }
    
    public void setNamePattern(final String name) {
        delegate.putValue("NamePattern",name);
    }
    
    private void propertyChanged(final PropertyChangeEvent e) {
        // A null property name is passed on as null, which by bean convention tells listeners that
        // any property may have changed.
        if (e.getPropertyName() == null) {
            firePropertyChange(null, null, null);
        } else {
            // Example: a change of Action.SHORT_DESCRIPTION is refired as "shortDescription" with
            // the same old and new values.
            if (nameMap.containsKey(e.getPropertyName())) {
                firePropertyChange((String)nameMap.get(e.getPropertyName()), e.getOldValue(), e.getNewValue());
            }
        }
    }
    
    public String getHelpID() {
        return (String)delegate.getValue("HelpID");
    }
    
    public void setHelpID(final String helpID) {
        delegate.putValue("HelpID", helpID);
    }
    
    private static class ChangeDelagator extends ActionPropertyChangeListener {
        
        public ChangeDelagator(final ActionAdapter target, final Action action) {
            super(target, action);
        }
        
        /**
         * Casts the target back to the adapter it was built with and hands the event to its
         * private propertyChanged.
         */
        protected void actionPropertyChanged(final Object taregt, final Action source, final PropertyChangeEvent e) {
            ((ActionAdapter)taregt).propertyChanged(e);
        }
        
    }    
}
