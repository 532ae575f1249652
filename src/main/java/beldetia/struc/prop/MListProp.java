/*
 * Holds an ordered list of child properties, which may contain nulls, with index-based access,
 * nested replacement, deep copying, and serialization as a count followed by each element. getList
 * and getPropValue return the backing list itself, so edits through them change this property.
 */
package beldetia.struc.prop;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MListProp extends MCollectionProp {
	private static final long serialVersionUID = 5360371881677476960L;

	private transient ArrayList propList;

	public MListProp() {
		propList = new ArrayList();
	}

	/**
	 * Deep copy: null entries stay null, entries in xprops are shared, nested collections are
	 * copied with the same xprops, and other values go through cloneProp.
	 */
	protected MListProp(MListProp obj, Set xprops) {
		int n = obj.propList.size();
		propList = new ArrayList();
		for (int i = 0; i < n; i++) {
			MProp p = (MProp)obj.propList.get(i);
			if (p != null && (xprops == null || !xprops.contains(p))) {
				if (p instanceof MCollectionProp)
					p = ((MCollectionProp)p).cloneCollectionProp(xprops);
				else
					p = p.cloneProp();
			}
			propList.add(p);
		}
	}

	public int getPropArraySize() {
		return propList.size();
	}

	/**
	 * Each element becomes [text], separated by ", "; a null element prints as [], so a property
	 * followed by a null gives "[a], []".
	 */
	public String convertToString(String fmt, int km) throws MolExportException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < propList.size(); i++) {
			MProp p = (MProp)propList.get(i);
			if (i > 0)
				sb.append(", ");
			sb.append("[");
			if (p != null)
				sb.append(p.convertToString(fmt, km));
			sb.append("]");
		}
		return sb.toString();
	}

	public Object getPropValue() {
		return propList;
	}

	public final List getList() {
		return propList;
	}

	public final int size() {
		return propList.size();
	}

	public final MProp get(int i) {
		return (MProp)propList.get(i);
	}

	public final void set(int i, MProp p) {
		propList.set(i, p);
	}

	public final void remove(int i) {
		propList.remove(i);
	}

	public final void add(MProp p) {
		propList.add(p);
	}

	public Iterator unorderedIterator() {
		return propList.iterator();
	}

	/**
	 * Compares by identity; after a removal i steps back so the element now at i is not skipped,
	 * and a newly placed replacement is not searched further.
	 */
	public void replace(MProp oldp, MProp newp) {
		for (int i = 0; i < size(); i++) {
			MProp p = get(i);
			if (p == oldp)
				if (newp != null)
					propList.set(i, newp);
				else {
					propList.remove(i);
					--i;
				}
			else if (p instanceof MCollectionProp)
				((MCollectionProp)p).replace(oldp, newp);
		}
	}

	public String getPropType() {
		return "MListProp";
	}

	public MCollectionProp cloneCollectionProp(Set xprops) {
		return new MListProp(this, xprops);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		ArrayList x = new ArrayList(n);
		for (int i = 0; i < n; i++) {
			MProp p = (MProp)in.readObject();
			x.add(p);
		}
		propList = x;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ArrayList x = propList;
		out.writeInt(x.size());
		for (int i = 0; i < x.size(); i++) {
			MProp p = (MProp)x.get(i);
			out.writeObject(p);
		}
	}
}
