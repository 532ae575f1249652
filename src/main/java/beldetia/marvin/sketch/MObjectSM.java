/*
 * Sketch mode that carries one graphics object to insert: it hands out copies of that object,
 * compares modes by object identity, ignores pointer input, and serializes the transient object by
 * hand behind a version byte.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MObjectSM extends SketchMode {
	
	private static final long serialVersionUID = 8408081115999010988L;
	
	private transient MObject object;
	
	protected MObjectSM() { }
	
	/** Creates a sketcher object with an object to be inserted. 
	 *  @param o the object to insert
	 */
	public MObjectSM(MolEditor e, MObject o) {
		super(e);
		if (o == null) 
			throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
		object = o;
	}

	protected MObjectSM(MolEditor e) {
		super(e);
	}
	
	/**
	 * so must already hold an object, since it is cloned here.
	 */
	protected MObjectSM(MObjectSM so) {
		super(so);
		object = (MObject)so.object.clone();
	}
	

	public void initMObject(MObject o) {
		if (o == null) 
			throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
		object = o;
	}

	/**
	 * The clone is added to a fresh document built around the new molecule, and only the molecule
	 * is returned.
	 */
	public Molecule getMol() {
		Molecule m = new Molecule();
		MDocument doc = new MDocument(m);
		doc.addObject((MObject)object.clone());
		return m;
	}
	
	public boolean canPointToMObject() {
		return true;
	}
	

	/**
	 * Two modes match only when they hold the very same object instance.
	 */
	public boolean containedObjectEquals(SketchMode o) {
		if ((o == null) || !(o instanceof MObjectSM)) 
			return false;
		MObjectSM mso = (MObjectSM)o;
		return (mso.object == object);		
	}		

	public Object clone() {
		return new MObjectSM(this);
	}
	
	public MObject getMObject() {
		return object;
	}
	
    /**
     * The button and move handlers do nothing; only pointerCopyDrag returns true.
     */
    public int buttonDown(boolean dblClick, int modifiers) {
        return 0;
    }

    public int buttonUp(int modifiers, boolean doHist) {
        return 0;
    }
  
    public boolean pointerMove(int modifiers) {
        return false;
    }
        
    public boolean pointerDrag(int modifiers) {
        return false;
    }        
    
    public boolean pointerCopyDrag(int modifiers) {
    	return true;
    }

	/**
	 * The object field is transient, so it is written after a version byte of 0, and readObject
	 * rejects a larger version before reading it back.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(0);
		oos.writeObject(object);
	}
	
	private void readObject(ObjectInputStream ois) 
				throws ClassNotFoundException, IOException {
		int version = ois.readByte();
		if (version > 0)
			throw new IOException("Cannot deserialize sketcher object with future version ("+
																version+")");
		object = (MObject)ois.readObject();
	}
	
}
