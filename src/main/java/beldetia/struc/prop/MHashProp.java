/*
 * Stores named child properties with case-insensitive lookup that keeps each key's first spelling
 * and its insertion order. A list of keys fixes the index order used by size, getKey, get(int),
 * string export, replacement and serialization, while a map from lower-cased key to value serves
 * every lookup. put keeps the two in step by watching whether the map's size changes.
 */
package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MHashProp extends MCollectionProp {
	private static final long serialVersionUID = 5457649877894058447L;

	/**
	 * Keys in the spelling they were first added with; a position here is the index used by
	 * get(int) and getKey.
	 */
	private transient ArrayList propKeys;
	private transient HashMap propHash;

	public MHashProp() {
		propKeys = new ArrayList();
		propHash = new HashMap();
	}

	/**
	 * Deep copy: each non-null value not in xprops is cloned, and nested collections are copied
	 * with the same xprops; values found in xprops are shared rather than copied.
	 */
	protected MHashProp(MHashProp obj, Set xprops) {
		propKeys = (ArrayList)obj.propKeys.clone();
		propHash = new HashMap();
		for (int i = 0; i < obj.size(); i++) {
			String key = obj.getKey(i);
			MProp p = obj.get(i);
			if (p != null && (xprops == null || !xprops.contains(p))) {
				if (p instanceof MCollectionProp)
					p = ((MCollectionProp)p).cloneCollectionProp(xprops);
				else
					p = p.cloneProp();
			}
			propHash.put(key.toLowerCase(), p);
		}
	}

	public int getPropArraySize() {
		return propKeys.size();
	}

	public String convertToString(String fmt, int km) throws MolExportException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			String key = getKey(i);
			MProp p = get(i);
			if (i > 0)
				sb.append(", ");
			sb.append("[");
			sb.append(key);
			sb.append("=");
			sb.append(p.convertToString(fmt, km));
			sb.append("]");
		}
		return sb.toString();
	}

	public Object getPropValue() {
		return propHash;
	}

	public final Map getMap() {
		return propHash;
	}

	public final int size() {
		return propKeys.size();
	}

	public final String getKey(int i) {
		return (String)propKeys.get(i);
	}

	public final MProp get(int i) {
		String key = (String)propKeys.get(i);
		return get(key);
	}

	public final MProp get(String key) {
		return (MProp)propHash.get(key.toLowerCase());
	}

	/**
	 * A null value removes the key, otherwise the value is added or overwritten; for example
	 * put("Name", a) then put("NAME", b) leaves the map size unchanged, so the list still holds
	 * "Name" and get("name") returns b.
	 */
	public final void put(String key, MProp v) {
		int n = propHash.size();
		if (v == null) {
			propHash.remove(key.toLowerCase());
			if (propHash.size() != n)
				for (int i = 0; i < propKeys.size(); i++)
					if (((String)propKeys.get(i)).equalsIgnoreCase(key)) {
						propKeys.remove(i);
						break;
					}
		}
		else {
			propHash.put(key.toLowerCase(), v);
			if (propHash.size() != n)
				propKeys.add(key);
		}
	}

	public Iterator unorderedIterator() {
		return propHash.entrySet().iterator();
	}

	/**
	 * Matches by identity; when newp is null the entry is dropped from both structures and i steps
	 * back, so the element that shifted into slot i is checked too.
	 */
	public void replace(MProp oldp, MProp newp) {
		for (int i = 0; i < size(); i++) {
			String key = getKey(i);
			MProp p = get(i);
			if (p == oldp)
				if (newp != null)
					propHash.put(key.toLowerCase(), newp);
				else {
					propKeys.remove(i);
					propHash.remove(key.toLowerCase());
					--i;
				}
			else if (p instanceof MCollectionProp)
				((MCollectionProp)p).replace(oldp, newp);
		}
	}

	public String getPropType() {
		return "MHashProp";
	}

	public final MCollectionProp cloneCollectionProp(Set xprops) {
		return new MHashProp(this, xprops);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		propKeys = new ArrayList();
		propHash = new HashMap();
		for (int i = 0; i < n; i++) {
			String key = in.readUTF();
			MProp p = (MProp)in.readObject();
			propKeys.add(key);
			propHash.put(key.toLowerCase(), p);
		}
	}

	/**
	 * Writes the count, then each key with writeUTF and its value, in list order; readObject
	 * rebuilds both the list and the lower-cased map from this layout.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		int n = size();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			String key = getKey(i);
			MProp p = get(i);
			out.writeUTF(key);
			out.writeObject(p);
		}
	}
}
