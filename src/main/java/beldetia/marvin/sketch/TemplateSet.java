/*
 * Stores a keyed, named group of structures kept as plain objects in the order they were added,
 * together with a path and a callback reference to a frame. Equality depends only on name and
 * path.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class TemplateSet implements Serializable {
    
    private static final long serialVersionUID = 7959504138951090889L;
    
    private String key;
    private String name;
    private String path;
    /**
     * Holds structures in insertion order. getStructure and removeStructure index into this list,
     * so removing index 0 shifts every later structure down by one.
     */
    private ArrayList structures;

    private CallbackIface frame;
    
    public TemplateSet(String key, String name, String path) {
        this.key = key;
        this.name = name;
        this.path = path;
        structures = new ArrayList();
    }
    
    public Object getStructure(int i) {
        return structures.get(i);
    }
    
    public Iterator getStructureIterator() {
        return structures.iterator();
    }
    
    public void addStructure(Object structure) {
        structures.add(structure);
    }
    
    public void removeStructure(int i) {
        structures.remove(i);
    }
    
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    
    public CallbackIface getFrameCBI() {
        return frame;
    }
    
    public void setFrameCBI(CallbackIface f) {
        frame = f;
    }

    /**
     * Two sets are equal when both name and path match. Key, structures and frame callback are not
     * compared, so sets with different keys can still be equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof TemplateSet))
            return false;
    
        TemplateSet other = (TemplateSet)obj;
        return other.name.equals(name)&&other.path.equals(path);
    }
}
