/*
 * Sketch module that draws bracket graphics by reusing the rectangle module's drag handling,
 * keeping the MBracket it works on in a field. Each constructor, initMObject and deserialization
 * re-derive that field from the module's MObject, so it always points at the object the superclass
 * holds. The bracket type is stored as the "type" attribute of that template. newRectangle clones
 * the template for each new shape, and paintTemporaryObject draws a preview between the drag's
 * start and end points.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
* SketchModule for bracket graphics. Bracket types are in MBracket.
* @jmmisc
* 
*/
public class BracketSM extends RectangleSM {

	
	private static final long serialVersionUID = -9218518807593387331L;

	private MBracket bracket;


	public BracketSM(String type) {
		this(new MBracket());
		// Read back from getMObject so the field refers to the same object the superclass stored.
		bracket = (MBracket) getMObject();
		bracket.setAttribute("type", type);
	}

	public BracketSM(BracketSM sm) {
		super(sm);
		bracket = (MBracket) getMObject();
	}

	protected BracketSM(MBracket r) {
		super(r);
		bracket = r;
	}

	public void initMObject(MObject o) {
		super.initMObject(o);
		bracket = (MBracket) o;
	}


	public MBracket getBracket() {
		return bracket;
	}


	public Object clone() {
		return new BracketSM(this);
	}


	/**
	 * Works on a clone, so the module's template bracket is never changed by the shapes it
	 * creates.
	 */
	protected MRectangle newRectangle() {
		MBracket r = (MBracket) bracket.clone();
		// bit 1 of the transformation option marks a 3D object
		if ((r.getTOption() & 1) != 0)
			r.transformTo2D();
		return r;
	}

	public void paintTemporaryObject(Graphics2D g) {
		MolEditor medit = getEditor();
		MolPainter painter = medit.getPainter();
		DPoint3 p1 = startPoint.getLocation();
		DPoint3 p2 = getEndPoint().getLocation();
		// Orders the corners so p1 holds the smaller x and larger y; a drag from (3,1) to (1,4)
		// yields p1 (1,4) and p2 (3,1).
		if (p2.x < p1.x) {
			double x = p1.x;
			p1.x = p2.x;
			p2.x = x;
		}
		if (p2.y > p1.y) {
			double y = p1.y;
			p1.y = p2.y;
			p2.y = y;
		}
		CTransform3D t = painter.getTransformMatrix();
		MBracket p = new MBracket(new MPoint(p1), new MPoint(p2));
		// Gives the preview the template's properties, such as its type, so it looks like the
		// bracket that will be created.
		if (bracket != null) {
			bracket.copyProperties(p);
		}
		p.paint(g, t, 0, painter.getColors().getForeground(), null, null);
	}


	/**
	 * Only a version byte is written; readObject rejects any version above 0 and re-links the
	 * field to the restored MObject.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(0);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
			IOException {
		int version = ois.readByte();
		if (version > 0) {
			throw new IOException(
					"Cannot deserialize sketcher object with future version ("
							+ version + ")");
		}
		bracket = (MBracket) getMObject();
	}
}
