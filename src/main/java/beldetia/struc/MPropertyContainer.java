package beldetia.struc;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered set of named properties ({@link MProp}) of a molecule or a document. Keys are
 * compared ignoring case; their order of addition is kept.
 * <p>
 * Coordinate dependent properties are valid only while the molecule is in the state (graph
 * invariant change counter) for which they were made or revalidated.
 * </p>
 */
public class MPropertyContainer implements Serializable {
    private static final long serialVersionUID = -5017302566045728316L;

    /**
     * The molecule owning the container, or null.
     */
    transient MoleculeGraph molecule;

    private transient List keys = new ArrayList();
    private transient Map props = new HashMap();

    public MPropertyContainer() {
    }

    private static String lc(String key) {
        return key.toLowerCase();
    }

    /**
     * Returns the number of properties.
     */
    public int size() {
        return keys.size();
    }

    /**
     * Returns the key of the i-th property.
     */
    public String getKey(int i) {
        return (String) keys.get(i);
    }

    public String[] getKeys() {
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    public Enumeration getKeyEnumeration() {
        return Collections.enumeration(new ArrayList(keys));
    }

    /**
     * Returns the property of the key, or null.
     */
    public MProp get(String key) {
        return (MProp) props.get(lc(key));
    }

    /**
     * Returns a copy of the list of the properties.
     */
    public List getPropList() {
        List v = new ArrayList(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            v.add(props.get(lc((String) keys.get(i))));
        }
        return v;
    }

    /**
     * Sets the property of the key; null removes it.
     */
    public void set(String key, MProp p) {
        String k = lc(key);
        if (p == null) {
            if (props.remove(k) != null) {
                for (int i = keys.size() - 1; i >= 0; i--) {
                    if (lc((String) keys.get(i)).equals(k)) {
                        keys.remove(i);
                    }
                }
            }
            return;
        }
        if (props.put(k, p) == null) {
            keys.add(key);
        }
    }

    /**
     * Removes the property object (under whatever key it is).
     */
    public void remove(MProp p) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            String key = (String) keys.get(i);
            if (props.get(lc(key)) == p) {
                set(key, null);
            }
        }
    }

    /**
     * Puts the new property in the place of the old one.
     */
    public void replace(MProp oldp, MProp newp) {
        for (int i = 0; i < keys.size(); i++) {
            String k = lc((String) keys.get(i));
            MProp p = (MProp) props.get(k);
            if (p == oldp) {
                props.put(k, newp);
            } else if (p instanceof MCollectionProp) {
                ((MCollectionProp) p).replace(oldp, newp);
            }
        }
    }

    /**
     * Removes all properties.
     */
    public void clear() {
        keys.clear();
        props.clear();
    }

    /**
     * Returns the string value of the property, or null if there is no such property.
     */
    public String getString(String key) {
        MProp p = get(key);
        if (p == null) {
            return null;
        }
        if (p instanceof MStringProp) {
            return ((MStringProp) p).stringValue();
        }
        try {
            return p.convertToString(null, 0);
        } catch (MolExportException ex) {
            return null;
        }
    }

    /**
     * Sets a string property; null removes it.
     */
    public void setString(String key, String value) {
        set(key, value == null ? null : new MStringProp(value));
    }

    /**
     * Returns the value object of the property, or null.
     */
    public Object getObject(String key) {
        MProp p = get(key);
        return p == null ? null : p.getPropValue();
    }

    /**
     * Sets a property from an object: an MProp is set itself, a string and a molecule get their
     * own property kinds, anything else is wrapped in an object property; null removes it.
     */
    public void setObject(String key, Object value) {
        MProp p;
        if (value == null || value instanceof MProp) {
            p = (MProp) value;
        } else if (value instanceof String) {
            p = new MStringProp((String) value);
        } else if (value instanceof Molecule) {
            p = new MMoleculeProp((Molecule) value);
        } else {
            p = new MObjectProp(value);
        }
        set(key, p);
    }

    /**
     * True if the value of the property is the owner molecule.
     */
    public boolean isSelfReference(MProp p) {
        return molecule != null && p != null && p.getPropValue() == molecule;
    }

    /**
     * A coordinate dependent property is valid while the molecule is in the state for which the
     * property was made or revalidated; other properties are always valid.
     */
    public boolean isValid(MProp p) {
        return !p.isCoordDependent() || molecule == null || p.getGrinvCC() == molecule.getGrinvCC();
    }

    /**
     * Makes the coordinate dependent properties valid for the current state of the molecule.
     */
    public void revalidateCoordDependents() {
        if (molecule == null) {
            return;
        }
        for (Iterator it = props.values().iterator(); it.hasNext();) {
            MProp p = (MProp) it.next();
            if (p != null) {
                p.revalidate(molecule.getGrinvCC());
            }
        }
    }

    /**
     * Transforms the coordinate dependent properties.
     */
    public void transform(CTransform3D t) {
        for (int i = 0; i < keys.size(); i++) {
            Object p = props.get(lc((String) keys.get(i)));
            if (p instanceof MTransformable) {
                ((MTransformable) p).transform(t);
            }
        }
    }

    /**
     * True if a property holds further named properties.
     */
    public boolean isHierarchic() {
        for (Iterator it = props.values().iterator(); it.hasNext();) {
            if (it.next() instanceof MHashProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each property holding named properties by its members, the key of a member being
     * the two keys joined by a dot.
     */
    public void flatten() {
        List oldKeys = new ArrayList(keys);
        Map oldProps = new HashMap(props);
        clear();
        for (int i = 0; i < oldKeys.size(); i++) {
            String key = (String) oldKeys.get(i);
            flatten(key, (MProp) oldProps.get(lc(key)));
        }
    }

    private void flatten(String key, MProp p) {
        if (p instanceof MHashProp) {
            MHashProp h = (MHashProp) p;
            for (int i = 0; i < h.size(); i++) {
                flatten(key + "." + h.getKey(i), h.get(i));
            }
        } else {
            set(key, p);
        }
    }

    /**
     * The inverse of {@link #flatten}: properties with dotted keys are gathered into properties
     * holding named properties.
     */
    public void hierarchize() {
        List oldKeys = new ArrayList(keys);
        Map oldProps = new HashMap(props);
        clear();
        for (int i = 0; i < oldKeys.size(); i++) {
            String key = (String) oldKeys.get(i);
            MProp p = (MProp) oldProps.get(lc(key));
            int dot = key.indexOf('.');
            if (dot <= 0 || dot == key.length() - 1) {
                set(key, p);
                continue;
            }
            String head = key.substring(0, dot);
            MProp h = get(head);
            if (!(h instanceof MHashProp)) {
                h = new MHashProp();
                set(head, h);
            }
            String rest = key.substring(dot + 1);
            // deeper levels
            MHashProp hp = (MHashProp) h;
            for (int d = rest.indexOf('.'); d > 0 && d < rest.length() - 1; d = rest.indexOf('.')) {
                String sub = rest.substring(0, d);
                MProp q = hp.get(sub);
                if (!(q instanceof MHashProp)) {
                    q = new MHashProp();
                    hp.put(sub, q);
                }
                hp = (MHashProp) q;
                rest = rest.substring(d + 1);
            }
            hp.put(rest, p);
        }
    }

    /**
     * Makes a copy of the container; the properties in xprops are shared, the others are copied.
     */
    public MPropertyContainer clonePropertyContainer(Set xprops) {
        MPropertyContainer c = new MPropertyContainer();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            MProp p = (MProp) props.get(lc(key));
            if (p != null && (xprops == null || !xprops.contains(p))) {
                p = p instanceof MCollectionProp ? ((MCollectionProp) p).cloneCollectionProp(xprops) : p.cloneProp();
            }
            c.keys.add(key);
            c.props.put(lc(key), p);
        }
        return c;
    }

    /**
     * Writes the properties: their number, then each key and property.
     */
    public void writeExternal(ObjectOutputStream oos) throws IOException {
        oos.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            oos.writeUTF(key);
            oos.writeObject(props.get(lc(key)));
        }
    }

    /**
     * Reads the properties written by {@link #writeExternal}.
     */
    public void readExternal(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        clear();
        int n = ois.readInt();
        for (int i = 0; i < n; i++) {
            String key = ois.readUTF();
            set(key, (MProp) ois.readObject());
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        writeExternal(oos);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        keys = new ArrayList();
        props = new HashMap();
        readExternal(ois);
    }
}
