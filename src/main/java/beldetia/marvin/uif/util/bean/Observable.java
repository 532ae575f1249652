package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;

/**
 * An object that reports changes of its bound properties.
 */
public interface Observable {

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
