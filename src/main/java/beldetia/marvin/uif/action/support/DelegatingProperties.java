/*
 * Layers per-instance overrides over another ActionProperties. Each getter returns the local map
 * entry for its bean property name and falls back to the delegate when that entry is null; each
 * setter stores into the map through setNewValue and fires a change. A handler registered on the
 * delegate in the constructor routes the delegate's events to propertyChange, which passes on only
 * the ones not hidden by a local value. Local keys are the bean property names, so the delegate
 * must fire events under those same names for the hiding to line up.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.Expression;
import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action properties whose locally set values take precedence over the
 * values of a delegate.
 */
public class DelegatingProperties extends Model implements ActionProperties {
    
    private Map localProperties;
    
    private ActionProperties delegate;
    
    /**
     * Creates a new instance of {@link DelegatingProperties}
     */
    public DelegatingProperties(final ActionProperties delegate) {
        // Holds only overridden properties, keyed by bean property name such as "smallIcon"; a
        // null value means no override.
        localProperties = new HashMap(3);
        this.delegate = delegate;
        // The delegate must be non-null; the handler is the only link that carries its changes to
        // this object's listeners.
        delegate.addPropertyChangeListener(new PropertyChangeHandler(this, delegate));
    }
    
    public KeyStroke getAccelerator() {
        KeyStroke result = (KeyStroke)localProperties.get("accelerator");
        // Null counts as absent in this and every other getter, so an override cannot force a
        // property to null while the delegate has a value.
        if (result == null) {
            result = delegate.getAccelerator();
        }
        return result;
    }
    
    public void setAccelerator(final KeyStroke keyStroke) {
        setNewValue("accelerator", getAccelerator(), keyStroke);
    }
    
    public Integer getDisplayedMnemonicIndex() {
        Integer result = (Integer)localProperties.get("displayedMnemonicIndex");
        if (result == null) {
            result = delegate.getDisplayedMnemonicIndex();
        }
        return result;
    }
    
    public void setDisplayedMnemonicIndex(final Integer mnemonicIndex) {
        setNewValue("displayedMnemonicIndex", getDisplayedMnemonicIndex(), mnemonicIndex);
    }
    
    public Icon getLargeIcon() {
        Icon result = (Icon)localProperties.get("largeIcon");
        if (result == null) {
            result = delegate.getLargeIcon();
        }
        return result;
    }
    
    public void setLargeIcon(final Icon largeIcon) {
        setNewValue("largeIcon", getLargeIcon(), largeIcon);
    }
    
    public String getLongDescription() {
        String result = (String)localProperties.get("longDescription");
        if (result == null) {
            result = delegate.getLongDescription();
        }
        return result;
    }
    
    public void setLongDescription(final String longDescription) {
        setNewValue("longDescription", getLongDescription(), longDescription);
    }
    
    public Integer getMnemonicKey() {
        Integer result = (Integer)localProperties.get("mnemonicKey");
        if (result == null) {
            result = delegate.getMnemonicKey();
        }
        return result;
    }
    
    public void setMnemonicKey(final Integer mnemonicKey) {
        setNewValue("mnemonicKey", getMnemonicKey(), mnemonicKey);
    }
    
    public String getName() {
        String result = (String)localProperties.get("name");
        if (result == null) {
            result = delegate.getName();
        }
        return result;
    }
    
    public void setName(final String name) {
        setNewValue("name", getName(), name);
    }
    
    public String getNamePattern() {
        String result = (String)localProperties.get("namePattern");
        if (result == null) {
            result = delegate.getNamePattern();
        }
        return result;
    }
    
    public void setNamePattern(final String name) {
        setNewValue("namePattern", getNamePattern(), name);
    }
    
    public String getShortDescription() {
        String result = (String)localProperties.get("shortDescription");
        if (result == null) {
            result = delegate.getShortDescription();
        }
        return result;
    }
    
    public void setShortDescription(final String shortDescription) {
        setNewValue("shortDescription", getShortDescription(), shortDescription);
    }
    
    public Icon getSmallIcon() {
        Icon result = (Icon)localProperties.get("smallIcon");
        if (result == null) {
            result = delegate.getSmallIcon();
        }
        return result;
    }
    
    public void setSmallIcon(final Icon smallIcon) {
        setNewValue("smallIcon", getSmallIcon(), smallIcon);
    }
    
    public String getHelpID() {
        String result = (String)localProperties.get("helpID");
        if (result == null) {
            result = delegate.getHelpID();
        }
        return result;
    }
    
    public void setHelpID(final String helpID) {
        setNewValue("helpID", getHelpID(), helpID);
    }
    
    private void setNewValue(final String propertyName, final Object oldValue, final Object newValue) {
        // Storing null clears the override in effect, since every getter then falls through to the
        // delegate.
        localProperties.put(propertyName, newValue);
        // With a null argument the event reports the delegate's value, which is now effective.
        // Example: with delegate name "Open", setName("Save") fires Open to Save, and
        // setName(null) then fires Save to Open.
        firePropertyChange(propertyName, oldValue, newValue != null ? newValue : getEffectiveValue(propertyName));
    }
    
    private Object getEffectiveValue(final String propertyName) {
        try {
            // Builds the getter name from the property name, for example "helpID" becomes
            // getHelpID, and calls it on this object through java.beans.Expression.
            return new Expression(this, "get" + Character.toUpperCase(propertyName.charAt(0))
                + propertyName.substring(1), new Object[0]).getValue();
        } catch (Exception e) {
            // Any failure, such as a property name with no matching getter, reports null instead
            // of throwing.
            return null;
        }
    }
    
    private void propertyChange(final PropertyChangeEvent evt) {
        // Delegate changes are re-fired only when no local value hides them.
        if (localProperties.get(evt.getPropertyName()) != null) {
            return;
        }
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }
    
    private static class PropertyChangeHandler extends WeakPropertyChangeListener {
        public PropertyChangeHandler(final DelegatingProperties target, final ActionProperties source) {
            super(target, source);
        }
        
        /**
         * Casts the target back to the instance that registered the handler and forwards the
         * event.
         */
        protected void propertyChanged(final Object target, final Object source, final PropertyChangeEvent evt) {
            ((DelegatingProperties)target).propertyChange(evt);
        }
    }
}
