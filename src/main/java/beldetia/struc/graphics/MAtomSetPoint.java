package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;

/** 
 *  MAtomSetPoint objects store references to one or more
 *  MolAtom objects in a molecule. This object can be used
 *  to define "virtual atom" positions which correspond to
 *  the center point of the references atoms, normally, but
 *  can be modified to define any point derived from the atom
 *  positions (e.g. with atom weights).
 *
 *  <p>If this object references two atoms, it is painted
 *  as a bond center.
 *
 *  The MAtomSetPoint also implements the support for 
 *  multiple-face virtual atoms: a virtual atom
 *  can be composed of multiple atoms out of which only 
 *  one is actually present in the current molecule. 
 *  For an atom of a SuperAtom group, the faces are the atom
 *  itself and either the attachment atom (contracted group)
 *  or the superatom (expanded group).
 */

public class MAtomSetPoint extends MPoint
{
    private static final long serialVersionUID = 5932389976054063500L;

    /**
     * Holds the alternative atoms that can stand for one referenced position; at most one of them
     * is expected to belong to a molecule at a time, and that one is the visible face.
     */
    static class MultiFaceAtom implements Externalizable
    {
	private  transient MolAtom[] faces;

	/**
	 * Used by deserialization; the faces are set by readExternal.
	 */
	public MultiFaceAtom() {
	}

	/**
	 * An atom inside a superatom S-group gets two faces, so the reference survives contracting or
	 * expanding the group; any other atom gets a single face.
	 */
	public MultiFaceAtom(MolAtom a) {
	    if (getSgroupOf(a) != null) {
		initSgroupAtom(a);
	    } else {
		faces = new MolAtom[1];
		faces[0] = a;
	    }
	}

	/**
	 * The array is copied, so later changes to the caller's array do not alter the faces.
	 */
	public MultiFaceAtom(MolAtom[] a) {
	    faces = new MolAtom[a.length];
	    System.arraycopy(a, 0, faces, 0, a.length);
	}
	
	/**
	 * A face counts as visible when it has a parent graph. The first such face in array order
	 * wins, and a reference with no attached face throws instead of returning null.
	 */
	public MolAtom getVisible() {
	    for (int i = 0; i < faces.length; i++) {
		if (faces[i].getParent() != null) {
		    return faces[i];
		}
	    }
	    throw new RuntimeException("MultiFaceAtom does not have any visible face");
	}

	public boolean contains(MolAtom a) {
	    for (int i = 0; i < faces.length; i++) {
		if (faces[i] == a) {
		    return true;
		}
	    }
	    return false;
	}
	
	/**
	 * Every slot that holds orig is replaced, not just the first one. Atoms are compared by
	 * identity.
	 */
	public void replace(MolAtom orig, MolAtom a) {
	    for (int i = 0; i < faces.length; i++) {
		if (faces[i] == orig) {
		    faces[i] = a;
		}
	    }
	}
	
	/**
	 * Order-insensitive comparison by identity with equal lengths. Duplicates are not counted, so
	 * {a,a} equals {a,b} when b also matches a.
	 */
	public boolean equals(MultiFaceAtom a) {
	    int n = faces.length;
	    if (n != a.faces.length) {
		return false;
	    }
	    for (int i = 0; i < n; i++) {
		boolean found = false;
		for (int j = 0; j < n; j++) {
		    if (a.faces[j] == faces[i]) {
			found = true;
			break;
		    }
		}
		if (!found) {
		    return false;
		}
	    }
	    return true;
	}
	
	public boolean equals(Object o) {
	    return (o == this) || (o != null && o instanceof MultiFaceAtom && equals((MultiFaceAtom)o));
	}

	private void initSgroupAtom(MolAtom a) {
	    SuperatomSgroup ssg = getSgroupOf(a);
	    faces = new MolAtom[2];
	    faces[0] = a;
	    // A contracted group shows its attachment atom, and an expanded group shows the superatom
	    // as the second face.
	    if (ssg.isContracted()) {
		faces[1] = ssg.findAttachAtom();
	    } else {
		faces[1] = ssg.getSuperAtom();
	    }
	}
    
	private static SuperatomSgroup getSgroupOf(MolAtom a) {
	    CGraph g = a.getParent();
	    if (g instanceof Molecule) {
		Molecule m = (Molecule) g;
		Sgroup sg = m.findSgroupOf(a);
		if (sg instanceof SuperatomSgroup) {
		    return (SuperatomSgroup) sg;
		}
	    }
	    return null;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
	    // The leading zero byte is the format version that readExternal checks.
	    out.writeByte(0);
	    // The count is written as a single byte, so more than 127 faces would be read back as a
	    // negative length.
	    out.writeByte((byte) faces.length);
	    for (int i = 0; i < faces.length; i++) {
		out.writeObject(faces[i]);
	    }
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    int version = in.readByte();
	    // Only version 0 is understood, and newer streams are rejected.
	    if (version > 0) {
		throw new IOException("Cannot deserialize MultiFacePoint object with future version (" + version + ")");
	    }
	    byte n = in.readByte();
	    faces = new MolAtom[n];
	    for (int i = 0; i < faces.length; i++) {
		faces[i] = (MolAtom) in.readObject();
	    }
	}
    }	

    /**
     * The referenced atoms
     */
    private transient MultiFaceAtom atoms[];
    /**
     * Optional atom weights
     */
    private transient double weights[] = null;
    /**
     * Sum of weights, or zero if weights==null
     */
    private transient double sumWeights = 0.0;

    // ------------  Constructors ----------
  
    public MAtomSetPoint() {
	super(0, 0, 0);
	atoms = new MultiFaceAtom[0];
    }

    public MAtomSetPoint(MolAtom a[]) {
	super(0, 0, 0);
	setAtoms(a);
    }

    public MAtomSetPoint(MAtomSetPoint p) {
	super(p);
	// Each MultiFaceAtom is rebuilt from its faces, so the copy does not share face arrays with
	// the original. The atoms themselves are shared.
	atoms = new MultiFaceAtom[p.atoms.length];
	for (int i = 0; i < atoms.length; i++) {
		atoms[i] = new MultiFaceAtom(p.atoms[i].faces);
	}
	setWeights(p.weights);
    }

	// ------------- Document object methods ----------------

    /**
      Draws the object on a graphics context.
      @param g the Graphics context
      @param t transformation matrix (molecule to screen) to be applied 
         on molecule coordinates.
      @param f Drawing mode flags.
      @param normalc default point color
      @param selc point color for selected atoms
      @param focusc if not null, point color for atoms to be highlighted
     */
    public void paint(Graphics2D g,CTransform3D t,int f,
        Color normalc,Color selc,Color focusc)
	{
	    // Exactly two referenced atoms are drawn as a bond-center band; any other count is painted
	    // as a plain point.
	    if(atoms.length==2) {
		// Paint as a bond center
		double d=0.2*t.getScale(); // bond width
		// bit 1 of the flags enables antialiasing
		if((f & 1)!=0) GraphicsUtil.setAntialias(g,true);
		DPoint3 p1=atoms[0].getVisible().getLocation();
		DPoint3 p2=atoms[1].getVisible().getLocation();
		t.transform(p1);t.transform(p2);

		double x12=p2.x-p1.x;double y12=p2.y-p1.y;
		// r12 is zero when both atoms land on the same screen point, and then ex, ey and the path
		// become NaN.
		double r12=Math.sqrt(x12*x12+y12*y12);
		double ex=x12/r12;double ey=y12/r12;
		// (nx, ny) is the unit normal of the bond direction, and d offsets the band to either side
		// of it.
		double nx=ey;double ny=-ex;

		GeneralPath gp=new GeneralPath();
		gp.moveTo((float)(p1.x-nx*d),(float)(p1.y-ny*d));
		gp.lineTo((float)(p2.x-nx*d),(float)(p2.y-ny*d));
		gp.lineTo((float)(p2.x+nx*d),(float)(p2.y+ny*d));
		gp.lineTo((float)(p1.x+nx*d),(float)(p1.y+ny*d));
		gp.lineTo((float)(p1.x-nx*d),(float)(p1.y-ny*d));

		Color old=g.getColor();
		Stroke oldstroke=g.getStroke();
		// A 2-pixel white outline is drawn first, then a 1-pixel colored one on top, giving the
		// band a light halo.
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(2,
				BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER));
		g.draw(gp);
		
		// The color is chosen in order: the selection color, then the default point color, then
		// the color the context already had.
		g.setColor(isSelected()?selc:normalc!=null?normalc:old);
		g.setStroke(new BasicStroke(1,
				BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER));
		g.draw(gp);
		g.setColor(old);g.setStroke(oldstroke);
		
		if((f & 1)!=0) GraphicsUtil.setAntialias(g,false);
		
	    } else {
		super.paint(g,t,f,normalc,selc,focusc);
	    }
	}

    public boolean equals(MAtomSetPoint o) {
	if(atoms.length!=o.atoms.length) return false;
	for(int i=0;i<atoms.length;i++) {
	    if(!atoms[i].equals(o.atoms[i])) return false;
	}
	// Atom sets are compared position by position, so the same sets in a different order are not
	// equal.
	return super.equals(o);
    }

    public boolean equals(MPoint o) {
	return (o instanceof MAtomSetPoint && equals((MAtomSetPoint)o));
    }

    public boolean equals(Object o) {
	return (o instanceof MAtomSetPoint && equals((MAtomSetPoint)o));
    }


    public Object clone() {
	return new MAtomSetPoint(this);
    }

	// ------------ Special methods ------------------

	/**
	  Sets the referenced atoms, replacing the previous ones.
	 */
    public void setAtoms(MolAtom[] a) {
	// A new array replaces the old one entirely, and each atom is wrapped so superatom faces are
	// set up at this point.
	atoms = new MultiFaceAtom[a.length];
	for (int i = 0; i < a.length; i++) {
		atoms[i] = new MultiFaceAtom(a[i]);
	}
    }

	/**
	  Returns the reference to the atoms referenced by this
     virtual atom. The returned atom array is a new array
     so it is safe to modify it.
     */
    public MolAtom[] getAtoms() {
	MolAtom[] a = new MolAtom[atoms.length];
	for (int i = 0; i < a.length; i++) {
	    // Each entry is the currently visible face, so the result can change when superatom groups
	    // are contracted or expanded.
	    a[i] = atoms[i].getVisible();
	}
	return a;
    }

	/**
	  Returns true if the specified atom is among
      the referenced atoms.
      */
     public boolean containsAtom(MolAtom a) {
	for(int i=0;i<atoms.length;i++) {
           if(atoms[i].contains(a)) return true;
        }
        return false;
     }
		
	/**
	  Replaces the specified atom among the referenced
      atoms.
      */
    public void replaceAtom(MolAtom orig,MolAtom a) {
	for(int i=0;i<atoms.length;i++) atoms[i].replace(orig,a);
    }

    /**
     * Stores the coordinates of the point in 'q'. If the 'trot' is 
     * not null, it is also applied to the result.
     *
     * <p>The point is the weighted average of the referenced atom
     * positions if weights are attached, otherwise their center.
     */
    public void getLocation(DPoint3 q,CTransform3D trot) {
	double x=0;double y=0;double z=0;
	double[] ww = weights;
	if(ww!=null) {
	   for(int i=0;i<atoms.length;i++) {
		// Weights are normalized by their sum. Atoms beyond the weight array get weight 0. For
		// weights {1,3} at x=0 and x=4, x = 0.25*0 + 0.75*4 = 3. A zero sum divides by zero.
		MolAtom a = atoms[i].getVisible();double w = (i<ww.length?ww[i]/sumWeights:0);
		x+=w*a.getX();y+=w*a.getY();z+=w*a.getZ();
	   }
	} else {
	   for(int i=0;i<atoms.length;i++) {
	      MolAtom a = atoms[i].getVisible();
	      x+=a.getX();y+=a.getY();z+=a.getZ();
	   }
	   // With no atoms this divides by zero and gives NaN coordinates.
	   x/=atoms.length;y/=atoms.length;z/=atoms.length;
	}
	q.x=x;q.y=y;q.z=z;
	if(trot!=null) trot.transform(q);
    }

    /**
     * Sets the position of this point (and so, moves all atoms
     * around), by applying the inverse of the specified transformation
     * to the supplied coordinates.
     */
    public void setLocation(DPoint3 p,CTransform3D trot) {
	// The current location is taken before any inverse transform, so the shift is measured in
	// molecule coordinates.
	DPoint3 myloc=getLocation(null);
	if (trot != null) {
		CTransform3D tinvrot = new CTransform3D(trot);
		tinvrot.invert();
		// p is copied before the inverse transform so the caller's point is not changed.
		p = new DPoint3(p);
		tinvrot.transform(p);
	}
	// Every visible atom is moved by the same offset, which keeps the weighted or plain center at
	// the target position.
	double dx=p.x-myloc.x;double dy=p.y-myloc.y;double dz=p.z-myloc.z;
	for(int i=0;i<atoms.length;i++) {
		MolAtom a = atoms[i].getVisible();
		a.setXYZ(a.getX()+dx,a.getY()+dy,a.getZ()+dz);
	}
    }

	/**
	  * Returns a copy of this point.
	  */
	public MPoint getPoint(int i) {
		return new MAtomSetPoint(this);
	}

	/**
	 * Returns a copy of the weight vector associated with this object, or
	 * null if there are no weights attached.
	 */
	public double[] getWeights() {
		double[] w = weights;
		if (w != null) {
			double[] w2 = new double[w.length];
			System.arraycopy(w, 0, w2, 0, w.length);
			return w2;
		}
		return null;
	}

	/**
	 * Associates a weight vector with this object. If 'w' is not null,
	 * it also copies it.
	 */
	public void setWeights(double[] w) {
		if (w != null) {
			double sum = 0;
			weights = new double[w.length];
			System.arraycopy(w, 0, weights, 0, w.length);
			for (int i = 0; i < w.length; i++) {
				sum += w[i];
			}
			sumWeights = sum;
		} else {
			weights = null;
			sumWeights = 0;
		}
	}

	  /**
      Does nothing: the referenced atoms are not transformed
     by this object.
     @param t the transformation matrix.
     @param opts transformation options.
     @param trot the optional rotation matrix.
      */
	 public void transform(CTransform3D t,int opts,CTransform3D trot)
	 {
	 }
	 
	/**
      Returns false: the object is not transformed
      or rotated as a document object directly.
     @see beldetia.struc.MObject#isTransformable
      */
	public boolean isTransformable() {
		return false;
	}																					


   /**
    Called during the document check procedure,
    and returns true if the object is valid, that is, every
    referenced atom is contained in an MChemicalStruct of the
    document. If it returns false, it can also fill the supplied
    collection with the atoms that were not found.
    @see beldetia.struc.MObject#checkValidity
    */
   public boolean checkValidity(MDocument doc,Collection invec)
   {
     boolean ret = true;
     for(int i=0;i<atoms.length;i++) {
        boolean found=false;
        MolAtom a = atoms[i].getVisible();
        // The search stops at the first MChemicalStruct that contains the visible face.
        for(int j=0;j<doc.getObjectCount() && !found;j++) {
           MObject mo = doc.getObject(j);
           if(mo instanceof MChemicalStruct) {
           	   found = mo.containsAtom(a);
           }
        }
        if(!found) {
           // Atoms already in the collection are not added again.
           if(invec!=null && !invec.contains(a)) invec.add(a);
           ret=false;
        }
     }
     return ret;
   }

	/**
	Called during cloning of a whole document, this method
   redirects the referenced atoms to the atoms at the same index
   of the corresponding MChemicalStruct in 'newdoc'.
    @param olddoc the old document from which the object was cloned.
    @param newdoc the new document in which the clone is being inserted.
	*/
   public void finishCloning(MDocument olddoc,MDocument newdoc)
   {
		for(int i=0;i<atoms.length;i++) {
		   // Document objects are matched by index: the struct at index j in newdoc is assumed to
		   // correspond to the one at index j in olddoc.
		   for(int j=0; j < olddoc.getObjectCount();j++) {
			   MObject mo = olddoc.getObject(j);
			   if(mo instanceof MChemicalStruct) {
				   MoleculeGraph m = ((MChemicalStruct)mo).getMoleculeGraph();
				   m= m.getGraphUnion();
				   int k = m.indexOf(atoms[i].getVisible());
				   if(k>=0) {
				   	MChemicalStruct mcs=(MChemicalStruct)newdoc.getObject(j);
				   	m=mcs.getMoleculeGraph().getGraphUnion();
				   	MolAtom a = m.getAtom(k);
				   	// The atom is rewrapped, so any superatom faces are rebuilt against the new
				   	// document.
				   	atoms[i] = new MultiFaceAtom(a);
				   	break;
				   }
			   }
		   }	
		}
   }

	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
		// Version 2 adds the flag byte, and bit 0 of that byte marks that weights follow.
		oos.writeByte(2); // version
		byte f = (weights!=null ? (byte)1 : 0);
		oos.writeByte(f);
		oos.writeInt(atoms.length);
		for(int i=0;i<atoms.length;i++) {
			oos.writeObject(atoms[i]);
		}
	   if((f & 1)!=0) {
		   int n = weights.length;
		   oos.writeInt(n);
		   for(int i=0;i<n;i++) {
			   oos.writeDouble(weights[i]);
		   }
	   }
	}

	private void readObject(ObjectInputStream ois)
						throws ClassNotFoundException,IOException
	{
		int version = ois.readByte();
		if(version>2) throw new IOException("Cannot deserialize point object "+
								"with future version ("+version+")");
		byte f=0;
		// Streams older than version 2 carry no flag byte and so have no weights.
		if(version>=2) f = ois.readByte();
		int n = ois.readInt();
		atoms = new MultiFaceAtom[n];
		for(int i=0;i<n;i++)
		{
			// Version 0 streams store bare atoms. Later versions store MultiFaceAtom objects.
			if (version == 0) {
				atoms[i] = new MultiFaceAtom((MolAtom)ois.readObject());
			} else {
				atoms[i] = (MultiFaceAtom)ois.readObject();
			}
		}
	   if((f & 1)!=0) {
		   n = ois.readInt();
		   double[] w = new double[n];
		   double sum = 0;
		   for(int i=0;i<n;i++) {
			   // The sum is recomputed here because sumWeights is transient.
			   sum += (w[i] = ois.readDouble());
		   }
		   weights = w;
		   sumWeights = sum;
	   } else {
		   weights = null;
		   sumWeights = 0;
	   }
	}
}
