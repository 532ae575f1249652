package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MTransformable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <tt>MProp</tt> subclass which holds hydrogen coordinates.
 * <i>Note: you are expected to supply the heavy atom coordinates
 * by yourself.</i>
 */
public class MHCoords3DProp extends MProp implements MTransformable {

    private static final long serialVersionUID = 6646271128663088908L;


    /*************************************************************************
    *  Fields
    *************************************************************************/

    /**
     * The hash containing the H coordinates, keys are Integer objects.
     */
    transient private HashMap coordMap = new HashMap();


   /*************************************************************************
    * C'Tors
    *************************************************************************/


    /**
     *Creates a property holding H- coordinates.
     */
    public MHCoords3DProp(Map map, MoleculeGraph m) {
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			MolAtom key = (MolAtom) it.next();
			DPoint3[] val = (DPoint3[]) map.get(key);
			// The atom is stored by its index in m; an atom not in m is stored under whatever
			// index indexOf returns for it.
			coordMap.put(new Integer(m.indexOf(key)), val);
		}
	// The coordinates are tied to the graph invariant of m, so they can be recognized as stale
	// later.
	setCoordDependent(m.getGrinvCC());
    }


    /**
     *Creates a property holding H- coordinates.
     */
    MHCoords3DProp(Map map, long grinvCC) {
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			Integer key = (Integer) it.next();
			DPoint3[] val = (DPoint3[]) map.get(key);
			// The point arrays are shared, not copied; cloneProp passes copies of them.
			coordMap.put(key, val);
		}
	setCoordDependent(grinvCC);
    }


    /**
     *Parses H- coordinate list.
     *
     * @param sval String representation of the hydrogen coordinates
     * @throws MolFormatException if parsing is unsuccessful
     **/
    public MHCoords3DProp(String sval) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(sval, " \t\r\n");
	try {
	    while (st.hasMoreTokens()) {
		// The format is an atom index, a count n, then n x y z triples, repeated.
		int k = Integer.parseInt(st.nextToken());
		int n = Integer.parseInt(st.nextToken());
		DPoint3[] points = new DPoint3[n];
		for (int i = 0; i < n; i++) {
		    double x = Double.parseDouble(st.nextToken());
		    double y = Double.parseDouble(st.nextToken());
		    double z = Double.parseDouble(st.nextToken());
		    points[i] = new DPoint3(x, y, z);
		}
		coordMap.put(new Integer(k), points);
	    }
	} catch (NumberFormatException ex) {
            throw new MolFormatException(ex);
       } catch (NoSuchElementException ex) {
            throw new MolFormatException(ex);
       }
       // Parsed coordinates are not tied to any molecule, so the invariant is 0.
       setCoordDependent(0L);
    }


   /************************************************************************
    *  Methods
    ************************************************************************/

   	/**
	 * Returns the String associated with this <tt> MHCoords3DProp</tt>.
	 */
    public String convertToString(String fmt, int flags) {
		StringBuffer sb = new StringBuffer();
		Iterator it = coordMap.keySet().iterator();
		boolean first = true;
		while (it.hasNext()) {
            Integer k = (Integer) it.next();
			DPoint3[] points = (DPoint3[]) coordMap.get(k);
			// Since first is never cleared, a newline comes before every entry, and the text
			// therefore begins with one.
			if (first) {
				sb.append('\n');
			}
			sb.append(k);
			sb.append(' ');
			sb.append(points.length);
			for (int i = 0; i < points.length; i++) {
				sb.append(' ');
				sb.append(points[i].x);
				sb.append(' ');
				sb.append(points[i].y);
				sb.append(' ');
				sb.append(points[i].z);
			}
			first = true;
		}
		return sb.toString();
    }


	/**
	 * Returns the <tt> hashMap</tt> of coordinates associated with this <tt>MHCoords3DProp</tt> instance.
	 */
	 public Object getPropValue() {
	 	// This is a shallow copy of the map; the point arrays themselves are shared.
	 	return coordMap.clone();
	 }


    /**
     *Returns a map from the atoms of <tt>m</tt> to their
     * H- coordinates.
     */
    public final Map getMap(MoleculeGraph m) {
        Iterator it = coordMap.keySet().iterator();
        HashMap map = new HashMap();
        while (it.hasNext()) {
	    Object o = it.next();
            Integer k = (Integer) o;
            // Indexes are resolved against m, so m must list its atoms in the same order as when
            // the property was made.
            MolAtom a = m.getAtom(k.intValue());
	    map.put(a, coordMap.get(k));
        }
        return map;
    }


    /**
     *Returns the H- coordinates belonging to the atom
     * with index <tt>k</tt>.
     */
    public final DPoint3[] getPoints(int k) {
        return (DPoint3[]) coordMap.get(new Integer(k));
    }

    /**
     * Returns "MHCoords3D".
     */
    public String getPropType() {
		return "MHCoords3D";
    }
    
    /**
     * Returns "ENTITY".
     */
    public String getPropXSDType() {
		return "ENTITY";
    }
    
    /**
     * Deep clone
     */
    public beldetia.struc.MProp cloneProp() {
    	// This copies the map and the point arrays, so a transform on the clone leaves the
    	// original's points alone.
    	HashMap copy = new HashMap();
    	Iterator it = coordMap.keySet().iterator();
    	while (it.hasNext()) {
    		Integer k = (Integer) it.next();
    		DPoint3[] p = (DPoint3[]) coordMap.get(k);
    		DPoint3[] q = new DPoint3[p.length];
    		for (int i = 0; i < p.length; i++) {
    			q[i] = new DPoint3(p[i]);
    		}
    		copy.put(k, q);
    	}
    	return new MHCoords3DProp(copy, getGrinvCC());
    }
    
    /**
     * @return {@link #cloneProp()}
     */
    public Object clone() {
        return cloneProp();
    }

    /**
     * Transforms the H- coordinates of this property.
     */
    public void transform(CTransform3D t) {
        Iterator it = coordMap.values().iterator();
        while (it.hasNext()) {
        	DPoint3[] points = (DPoint3[]) it.next();
			for (int i = 0; i < points.length; i++) {
				// The points are transformed in place.
				t.transform(points[i]);
			}
        }
    }


   /**************************************************************************
    *   Serialization
    **************************************************************************/

    /**
     *Recreates the property.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The field is transient, so its initializer does not run on deserialization, and the map
		// must be built here.
		coordMap = new HashMap();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
		    int k = in.readInt();
		    int nhcoords = in.readInt();
		    DPoint3[] p = new DPoint3[nhcoords];
		    for (int j = 0; j < nhcoords; j++) {
				double x = in.readDouble();
				double y = in.readDouble();
				double z = in.readDouble();
				p[j] = new DPoint3(x, y, z);
		    }
		    coordMap.put(new Integer(k), p);
		}
    }

    /**
     *Saves <tt>MHCoords3DProp</tt>
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
		Set keySet = coordMap.keySet();
		Iterator it = keySet.iterator();
		// The format is the entry count, then for each entry an index, a point count and x y z
		// doubles; the invariant is not written.
		out.writeInt(keySet.size());
		while (it.hasNext()) {
			Integer k = (Integer) it.next();
			DPoint3[] p = (DPoint3[]) coordMap.get(k);
			out.writeInt(k.intValue());
			out.writeInt(p.length);
			for (int i = 0; i < p.length; i++) {
				out.writeDouble(p[i].x);
				out.writeDouble(p[i].y);
				out.writeDouble(p[i].z);
			}
		}
    }


}
