package beldetia.clustering.backend;

import java.util.Iterator;
import java.util.Vector;

/**
 * The property descriptors of an entity store.
 */
public interface StoreProperties extends Iterable<EPropDesc> {
    public EPropDesc[] addProperties(PropertyTypes type, String[] names, int[] bsbits);
    public EPropDesc addProperty(PropertyTypes type, String name, int bsbits);
    /**
     * @return the property of the given name, or null
     */
    public EPropDesc getProperty(String name);
    public int getPropertyCount(PropertyTypes type);
    public EPropDesc getProperty(PropertyTypes type, int index);
    public Vector<EPropDesc> getProperties();
    public Vector<EPropDesc> getProperties(PropertyTypes type);
    public Iterator<EPropDesc> iterator(PropertyTypes type);
    public Iterator<EPropDesc> iterator();
    /**
     * @return the property of the given name, added first if the store does not have it
     */
    public EPropDesc getOrAddProperty(PropertyTypes type, String name, int bsbits);
}
