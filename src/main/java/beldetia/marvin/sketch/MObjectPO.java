/*
 * Wraps an MObject as a pointed object, exposing it as the contained object, and as an MPoint when
 * it is one.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

public class MObjectPO implements PointedObject {

	private transient MObject object;

	public MObjectPO(MObject o) {
		if (o == null) 
			throw new NullPointerException("MObjectPO cannot be constructed with a null MObject");
		object = o;
	} 

	/**
	 * Highlighting is drawn only when the sketch mode can point to MObjects; the join is returned
	 * unchanged either way.
	 */
	public MolJoin highlightMe(Graphics2D g, SketchMode so, MolJoin j, MoleculeGraph piece, MolEditor med) {		
		if (so.canPointToMObject()) 
			med.getPainter().hilitObject(med.getDocument(), object, g); 
		return j;
	}  

	public Object getContainedObject() {
		return object;
	}

	public MPoint getContainedObjectMPointerPos() {
		return (object instanceof MPoint) ? (MPoint)object : null;
	}

	public MObject getMObject() {
		return object;
	}
}
