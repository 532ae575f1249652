package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Base class of the beans: keeps the property change listeners and fires the changes.
 * A clone starts without listeners.
 */
public class Model implements Observable, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private transient PropertyChangeSupport changeSupport;

    public Model() {
        super();
    }

    private synchronized PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        PropertyChangeSupport support = changeSupport;
        if (support == null) {
            return;
        }
        // A null name stands for "several properties changed", so equal nulls still fire.
        if (propertyName != null && oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        support.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        firePropertyChange(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    public Object clone() {
        try {
            Model result = (Model) super.clone();
            result.changeSupport = null;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
