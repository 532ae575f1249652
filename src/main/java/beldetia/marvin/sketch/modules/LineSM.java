/*
 * A mouse-driven sketcher module that draws straight lines, or polylines when the POLYLINE flag is
 * set, into the editor's document. buttonDown sets the start point on the first click and adds a
 * line on a later click. buttonUp also finishes a line when the button is released away from the
 * start, so both click-click and press-drag-release work. With no start point, dragging moves the
 * pointed graphic object instead. Subclasses customise createLine, initLine and the isValid*Point
 * checks, while startPoint, cursorMoved and clickPoint carry state between the event methods.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LineSM extends MObjectSM {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = -3027378722557760362L;

    /**
     * Bit flags: POLYLINE chains segments into one polyline, and RECT8_START and RECT8_END
     * restrict start or end points to MRectanglePoint.
     */
    public static final int POLYLINE = 0x0001;
    public static final int RECT8_START = 0x0002;
    public static final int RECT8_END = 0x0004;

    // flags
    private transient int flags;

    protected transient MPoint startPoint = null;
    /**
     * True once the first segment of the current polyline is in the document; later clicks then
     * replace the document's last object with an extended copy.
     */
    private transient boolean polylineAdded = false;
    /**
     * Pointer position at the last buttonDown, compared in buttonUp to detect a drag that returned
     * to its origin.
     */
    private transient MPoint clickPoint = null;
    
    /**
     * Prototype line whose properties initLine and paintTemporaryObject copy into new lines.
     */
    protected transient MPolyline polyline = null;

    /**
     * Set by pointer motion and cleared whenever the start point changes.
     */
    protected transient boolean cursorMoved = false;

    /**
     * Graphic object being moved by a drag that began without a start point; while it is set, the
     * canPointTo* methods return false.
     */
    protected transient MObject draggedObject = null;

    public LineSM() {
	this(new MPolyline(), 0);
    }

    /**
     * The option string RECT8_ONLY turns on both rectangle-point restrictions; any other value
     * leaves flags at 0.
     */
    public LineSM(final String opt) {
	this(new MPolyline(), 0);

	if (opt.equals("RECT8_ONLY"))
	    setFlags(RECT8_START | RECT8_END, RECT8_START | RECT8_END);
    }

    public LineSM(final int f) {
	this(new MPolyline(), f);
    }

    /**
     * Both points are cloned and the flags and progress booleans are copied, but draggedObject is
     * not.
     */
    public LineSM(final LineSM so) {
	super(so);
	flags = so.flags;

	startPoint = (so.startPoint != null) ?
	    ((MPoint)so.startPoint.clone()) : null;
    	clickPoint = (so.clickPoint != null) ?
	    ((MPoint)so.clickPoint.clone()) : null;
    
	cursorMoved = so.cursorMoved;
	polylineAdded = so.polylineAdded;

	polyline = (MPolyline)getMObject();
    }

    protected LineSM(final MPolyline line, final int f) {
	super(null, line);

	polyline = line;
	flags = f;
    }

    public void initMObject(final MObject o) {
	super.initMObject(o);

	polyline = (MPolyline)o;
    }

    public void setFlag(final int f) {
	flags |= f;
    }

    /**
     * Replaces only the masked bits: with flags 0x0001, f = 0x0006 and mask = 0x0006, the result
     * is 0x0007.
     */
    public void setFlags(final int f, final int mask) {
	flags = flags & ~mask | f & mask;
    }

    public void reset() {
	super.reset();

	// Goes through setStartPoint so subclasses can drop their own start-related state.
	setStartPoint(null);
	clickPoint = null;

	polylineAdded = false;
	cursorMoved = false;

	draggedObject = null;
    }

    public MPolyline getPolyline() {
	return polyline;
    }

    public Object clone() {
	return new LineSM(this);
    }

    public boolean canPointToAtom() {
	return draggedObject == null;
    }

    public boolean canPointToBond() {
	return draggedObject == null;
    }

    public boolean canPointToMObject() {
	return draggedObject == null;
    }

    /**
     * Returns 2 when a line was added and history recorded, otherwise 0. A double click abandons
     * the current line or polyline.
     */
    public int buttonDown(final boolean dblClick, final int modifiers) {
	int ret = 0;

	MolEditor medit = getEditor();
	MDocument doc = medit.getDocument();

	MPoint p = medit.getMPointerPos(false);
	clickPoint = p;

	if (dblClick) {
	    setStartPoint(null);
	    polylineAdded = false;
	} else {
	    if (startPoint == null) {
		if (isValidStartPoint(p))
		    setStartPoint(p);
	    } else {
		p = getEndPoint();

		// A zero-length segment or an invalid end is ignored and the start stays.
		if (!p.equals(startPoint) && isValidEndPoint(p)) {
		    if ((flags & POLYLINE) != 0) {
			if (polylineAdded) {
			    // Relies on the polyline added earlier still being the last document object, and
			    // swaps it for a copy with p appended.
			    int i = doc.getObjectCount() - 1;
			    MPolyline l = (MPolyline)doc.getObject(i);
			    doc.setObject(createPolyline(l, p), i);
			}
			else {
			    MPolyline l = createLine(startPoint, p);
			    addObject(l);

			    polylineAdded = true;
			}

			// The new end becomes the next start when valid; otherwise the old start remains.
			if (isValidStartPoint(p))
			    setStartPoint(p);
		    }
		    else {
			MPolyline l = createLine(startPoint, p);
			addObject(l);
			setStartPoint(null);
		    }

		    medit.historize();
		    ret = 2;
		}
	    }
	}

	return ret;
    }

    /**
     * After the cursor has moved, releasing where the button was pressed cancels everything
     * through reset. In single-line mode, a release away from the start completes the line, but an
     * MRArrow is not added even though the start is still cleared. A release that ends an object
     * drag records history.
     */
    public int buttonUp(final int modifiers, final boolean doHist) {
	MolEditor medit = getEditor();
	MDocument doc = medit.getDocument();

	MPoint p = medit.getMPointerPos(false);

	if ((startPoint != null) && (clickPoint != null)) {
	    if (cursorMoved && p.equals(clickPoint)) {
		reset();
		return 0;
	    }
	    
	    if ((flags & POLYLINE) == 0) {
		p = getEndPoint();

		if (!p.equals(startPoint) && isValidEndPoint(p)) {
		    MPolyline l = createLine(startPoint, p);

		    if ((l != null) && !(l instanceof MRArrow))
			addObject(l);

		    setStartPoint(null);
		    medit.historize();

		    return 2;
		}
	    }
	}
	else if (draggedObject != null) {
	    draggedObject = null;
	    medit.historize();

	    return 2;
	}

	return 0;
    }

    /**
     * Before the line is added, the editor's ungroupSgroupOf is called for every atom of each
     * MAtomSetPoint endpoint.
     */
    private void addObject(final MPolyline l) {
	final MolEditor medit = getEditor();

	if (l == null)
	    return;
	
	for (int i = 0; i < l.getPointCount(); i++) {
	    final MPoint p = l.getPoint(i);
	    
	    if (p instanceof MAtomSetPoint) {
		final MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();

		for (int j = 0; j < atoms.length; j++)
		    medit.ungroupSgroupOf(atoms[j], true);
	    }
	}

	final MDocument doc = medit.getDocument();
	doc.addObject(l);
    }

    protected MPoint getStartPoint() {
	return startPoint;
    }

    protected void setStartPoint(final MPoint p) {
	cursorMoved = false;

	this.startPoint = p;
    }

    public boolean pointerMove(final int modifiers) {
	cursorMoved = true;

	return startPoint != null;
    }

    /**
     * With no start point, the first drag step latches the pointed MObject, and each step
     * translates it by the editor's pointer position difference.
     */
    public boolean pointerDrag(final int modifiers) {
	cursorMoved = true;

	if (startPoint != null)
	    return true;

	MolEditor ed = getEditor();

	if (draggedObject == null) {
	    PointedObject po = ed.getPointedObject();

	    if ((po != null) && (po instanceof MObjectPO))
		draggedObject = ((MObjectPO)po).getMObject();
	}

	if (draggedObject != null) {
	    DPoint3 dpos = ed.getPointerPosDiff();

	    CTransform3D T = new CTransform3D();
	    T.setTranslation(dpos);

	    draggedObject.transform(T, 1, 
				    ed.getPainter().getRTransformRef());

	    return true;
	}

	return false;
    }

    public boolean pointerCopyDrag(final int modifiers) {
	return true;
    }

    public boolean isTemporaryObjectPaintingNeeded() {
	return startPoint != null;
    }

    /**
     * Runs only while a start exists (see isTemporaryObjectPaintingNeeded), and draws a throwaway
     * two-point line from the start to the pointer in the prototype's style.
     */
    public void paintTemporaryObject(final Graphics2D g) {
	MolEditor medit = getEditor();
	MolPainter painter = medit.getPainter();

	DPoint3 p1 = startPoint.getLocation();
	DPoint3 p2 = getEndPoint().getLocation();

	CTransform3D t = painter.getTransformMatrix();
	MPolyline l = new MPolyline(new MPoint(p1), new MPoint(p2));

	if (polyline != null)
	    polyline.copyProperties(l);

	l.paint(g, t, 0, painter.getColors().getForeground(), null, null);
    }

    protected MPoint getEndPoint() {
	MolEditor medit = getEditor();
	MPoint mp = medit.getMPointerPos(false);

	return mp;
    }

    protected MPolyline createPolyline(final MPolyline l, final MPoint p) {
	return new MPolyline(l, p);
    }

    protected MPolyline createLine(final MPoint p1, final MPoint p2) {
	MPolyline l = new MPolyline(p1, p2);

	initLine(l);
	    
	return l;
    }

    protected void initLine(final MPolyline l) {
	if (polyline != null)
	    polyline.copyProperties(l);
    }

    protected boolean isValidStartPoint(final MPoint p) {
	if ((flags & RECT8_START) != 0)
	    return p instanceof MRectanglePoint;
	else
	    return isValidStartOrEndPoint(p);
    }

    protected boolean isValidEndPoint(final MPoint p) {
	if ((flags & RECT8_END) != 0)
	    return p instanceof MRectanglePoint;
	else
	    return isValidStartOrEndPoint(p);
    }

    /**
     * Without the rectangle flags, any point is accepted.
     */
    private static boolean isValidStartOrEndPoint(final MPoint p) {
	return true;
    }

    /**
     * Writes a version byte 0 followed by the flags.
     */
    private void writeObject(final ObjectOutputStream oos)
	throws IOException {
	oos.writeByte((byte)0);
	oos.writeInt(flags);
    }

    private void readObject(final ObjectInputStream ois)
	throws ClassNotFoundException, IOException {
	int version = (int)ois.readByte();

	// Streams from a newer format version are rejected.
	if (version > 0)
	    throw new IOException("Cannot deserialize sketcher object " + 
				  "with future version (" + version + ")");

	flags = ois.readInt();

	// Rebinds the prototype to the module object, since the transient field is not restored by
	// deserialization.
	polyline = (MPolyline)getMObject();
    }
}
