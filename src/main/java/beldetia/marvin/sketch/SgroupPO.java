/*
 * Wraps an Sgroup as a pointed object; it adds no highlight and gives no pointer position, so only
 * the Sgroup and isDataLabelPointed carry information.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;

public class SgroupPO implements PointedObject {
	
	private Sgroup sgroup;
	/**
	 * Public flag set from outside; nothing in this class reads it.
	 */
	public boolean isDataLabelPointed = false;
	
	public SgroupPO(Sgroup sg) {
		super();
		this.sgroup = sg;
	}

	public Sgroup getSgroup() {
		return this.sgroup;
	}
	
	@Override
	public MolJoin highlightMe(Graphics2D g0, SketchMode so, MolJoin j, MoleculeGraph piece, MolEditor med) {
		return j; // no sgroup highlight (join on point) defined
	}

	@Override
	public Object getContainedObject() {
		return this.sgroup;
	}

	@Override
	public MPoint getContainedObjectMPointerPos() {
		return null; // no pointer location
	}
	
}
