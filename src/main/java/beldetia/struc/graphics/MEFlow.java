package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
  MEFlow objects describe electron flow among electron sets 
  (atoms, bonds or lone pairs).
 */
public class MEFlow extends MPolyline
{
	private static final long serialVersionUID = 891769518407563834L;

	/** Type id of a source, or "donor" sets of MEFlow objects */
    public static final int E_SOURCE=0;
    /** Type id of a sink, or "acceptor" sets of MEFlow objects */
    public static final int E_SINK=1;
    
    // ------------  CONSTRUCTORS -----------------

    /**
	  Constructor.
	 */

	public MEFlow() {
		this(null,null,2);
	}
	
	/**
	  Constructor.
     @param ne the number of electrons, 2 (default) or 1.
	 */

	public MEFlow(int ne) {
		this(null,null,ne);
	}
		
	
	/**
	  Constructor.
	 */

	public MEFlow(MPoint p1,MPoint p2,int ne) {
		super(p1,p2,null,null);
		// ARROW_HALF_LEFT is set for half-headed arrow (unpaired e)
		setArrowFlags(HEAD, (ne==1 ? ARROW_HALF_LEFT : 0));
		setArrowLength(HEAD,0.6);
		setArrowWidth(HEAD,0.5);
		setArcAngle(150);
	}
    
    /**
	  Returns the number of moved electrons (1 or 2)
	 */
    public int getNumElectrons() {
    	// Either half-head flag counts as one electron, so a half-head set later through
    	// setArrowFlags changes the result.
    	int f = getArrowFlags(HEAD) & ARROW_HALF_MASK;
		return (f==ARROW_HALF_LEFT || f==ARROW_HALF_RIGHT ? 1 : 2);
    }

    protected MEFlow(MEFlow l) {
	super(l);
    }
	
    public Object clone() {
	return new MEFlow(this);
    }

	/**
	  Returns the molecule object referenced by the i-th
	  reference point. If the point references a single atom,
	  the atom is returned. Otherwise this method tries to find a
	  bond between the first two atoms, and if so, returns the bond
	  object. If this fails, it returns the array of
	  the referenced atoms.
	  <p>
     If the point is not an MAtomSetPoint,
     null is returned.
	  */
	public Object getMolObject(int i) {
    	// Indices at or beyond 2 give null without querying the point reference.
    	MPoint p = (i<getPointRefCount() ? getPointRef(i,null) : null);
    	if(p!=null && p instanceof MAtomSetPoint) {
     		MAtomSetPoint ap = (MAtomSetPoint)p;
     		MolAtom[] atoms = ap.getAtoms();
     		// When there is more than one atom, only the first two are tried as a bond, and an
     		// empty atom set throws here.
     		if(atoms.length==1) return atoms[0];
     		Object e = atoms[0].getEdgeTo(atoms[1]);
     		return (e!=null ? e : atoms);
     }
     return null;
	}
	
	/**
	  Always returns 2.
	 */

	public int getPointRefCount() {
		return 2;
	}
   

	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
		// Only a version byte is written, since this class adds no serialized fields of its own.
		oos.writeByte(0); // version
	}

	private void readObject(ObjectInputStream ois)
						throws ClassNotFoundException,IOException 
	{
		int version = ois.readByte();
		if(version>0) throw new IOException("Cannot deserialize EFlow object "+
								"with future version ("+version+")");
	}
	
}
