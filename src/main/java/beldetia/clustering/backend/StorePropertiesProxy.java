/*
 * Declares a StoreProperties proxy with a name prefix and a descriptor-to-descriptor map, but the
 * constructor throws UnsupportedOperationException, so no instance can ever be created. Every
 * interface method also throws UnsupportedOperationException, so no property can be added, looked
 * up, counted or iterated through this type.
 */
package beldetia.clustering.backend;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * StoreProperties proxy class. Not implemented: all methods throw
 * UnsupportedOperationException.
 */
public class StorePropertiesProxy implements StoreProperties {
    /**
     * Never assigned, because the constructor throws before any field is set.
     */
    private String addedNamePrefix = null;
    /**
     * Also never filled, for the same reason; no method reads it.
     */
    Map<EPropDesc, EPropDesc> map = null;

    public StorePropertiesProxy(EntityStore s, String addedNamePrefix) {
        // Throws before the store or prefix is stored.
        throw new UnsupportedOperationException();
    }

    public EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bsbits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EPropDesc addProperty(PropertyTypes type, String name, int bsbits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EPropDesc getProperty(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getPropertyCount(PropertyTypes type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EPropDesc getProperty(PropertyTypes type, int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Vector<EPropDesc> getProperties() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Vector<EPropDesc> getProperties(PropertyTypes type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Iterator<EPropDesc> iterator(PropertyTypes type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Iterator<EPropDesc> iterator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Like the other methods, this throws without looking up or creating any descriptor.
     */
    public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
