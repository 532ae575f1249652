/*
 * Tool for drawing rectangles by clicking or dragging. startPoint holds the first corner and
 * clickPoint the position of the last press. buttonDown and buttonUp finish a rectangle once a
 * second point differs from startPoint: setCorners writes four corners into the template
 * rectangle, and a copy of the template is added to the document. The tool then records history
 * and returns 2. While startPoint is set, paintTemporaryObject draws a preview, and custom
 * serialization stores only the two points.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class implements drawing rectangle shapes on the screen.
 * The first click defines the initial corner. The
 * second click defines the opposite corner.
 * A double click cancels the action.
 * The action is also finished if the pointer button was released and the pointer was moved;
 * the current pointer position will determine the opposite corner.
 */

public class RectangleSM extends MObjectSM {
   
    private static final long serialVersionUID = 7651042804024754357L;
    
    /**
     * A null startPoint means no rectangle is in progress. This decides the results of pointerMove
     * and pointerDrag and whether the preview is painted.
     */
    protected transient MPoint startPoint = null;
    /**
     * Pointer position at the last button press; buttonUp compares it with the release position to
     * detect a drag.
     */
    protected transient MPoint clickPoint = null;

    /**
     * Template rectangle held by the superclass; setCorners overwrites its points, and
     * newRectangle adds clones of it.
     */
    private transient MRectangle rectangle;

    public RectangleSM() {
        this(new MRectangle());
    }

    public RectangleSM(RectangleSM so) {
        super(so);
        startPoint = so.startPoint != null ? (MPoint)so.startPoint.clone() : null;
        clickPoint = so.clickPoint != null ? (MPoint)so.clickPoint.clone() : null;
        // The rectangle is read back from the object the superclass copy holds, not taken from so.
        rectangle = (MRectangle)getMObject();
    }
        
    protected RectangleSM(MRectangle r) {
        super(null, r);
        rectangle = r;
    }
        
    public void initMObject(MObject o) {
        // The field is re-synced whenever the superclass object changes; an object that is not an
        // MRectangle fails the cast.
        super.initMObject(o);
        rectangle = (MRectangle)o;
    }
    
    public void reset() {
        super.reset();
        startPoint = clickPoint = null;
    }

    public MRectangle getRectangle() { 
        return rectangle; 
    }
    
    public Object clone() {
        return new RectangleSM(this);
    }

    /**
     * A double click cancels, the first click sets the start corner, and a later click finishes
     * the rectangle. The result is 2 only when a rectangle was added, otherwise 0.
     */
    public int buttonDown(boolean dblClick, int modifiers) {
        int ret = 0;
        MolEditor med = getEditor();
        med.getDocument();
        MPoint p = med.getMPointerPos(false);
        clickPoint = p; 
        if (dblClick) {
            startPoint = null;
        } else if (startPoint == null) {            
            startPoint = p;             
        } else {
            p = getEndPoint();
            // A second point equal to the start adds nothing and keeps startPoint, so the tool
            // goes on waiting for another point.
            if (!p.equals(startPoint)) {
                setCorners(startPoint, p); 
                addObject(newRectangle());
                startPoint = null;
                med.historize();
                
                ret = 2;
            }
        }        
        return ret;
    }
    
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor med = getEditor();
        med.getDocument();
        MPoint p = med.getMPointerPos(false);
        // A rectangle is finished on release only if the pointer moved since the press. For
        // example, pressing at A sets both points to A, and releasing at B adds the rectangle A–B.
        // Releasing at A returns 0 and leaves the tool waiting for a second click.
        if (startPoint != null && clickPoint != null && !p.equals(clickPoint)) {
            p = getEndPoint();
            if (!p.equals(startPoint)) {
                setCorners(startPoint, p); 
                addObject(newRectangle());
                startPoint = null;
                med.historize();

                return 2;
            }
        }        
        return 0;
    }
    
    protected void addObject(MObject o) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();        
        doc.addObject(o);
    }
    
    protected MRectangle newRectangle() {
        // A clone is added, so the next setCorners call rewrites the template rather than a
        // rectangle already in the document; bit 1 of the T option converts the clone to 2D.
        MRectangle r = (MRectangle)rectangle.clone();
        if ((r.getTOption() & 1) != 0) {
            r.transformTo2D();
        }        
        return r;
    }

    protected void setCorners(MPoint p1, MPoint p2) {
        MolPainter painter = getEditor().getPainter();
        CTransform3D trot = painter.getRTransform();
        DPoint3 pp1 = p1.getLocation();
        DPoint3 pp2 = p2.getLocation();
        // Both points are mapped through the painter's rotation so that sorting the coordinates
        // gives a rectangle aligned with that frame.
        trot.transform(pp1);
        trot.transform(pp2);
        // p1 and p2 in normal 2D coord. system
        double x1 = pp1.x;
        double y1 = pp1.y;
        double x2 = pp2.x;
        double y2 = pp2.y;
        double z = (pp1.z + pp2.z) / 2.;
        double xmin, xmax, ymin, ymax;
        if (x1 < x2) {
            xmin = x1;
            xmax = x2;
        } else {
            xmin = x2;
            xmax = x1;
        }
        if (y1 < y2) {
            ymin = y1;
            ymax = y2;
        } else {
            ymin = y2;
            ymax = y1;
        }        
        pp1.x = xmin;
        pp1.y = ymax;
        // The corners run (xmin,ymax), (xmax,ymax), (xmax,ymin), (xmin,ymin) at the mean z. For
        // example, (3,1,0) and (1,4,2) give (1,4,1), (3,4,1), (3,1,1) and (1,1,1).
        pp1.z = z;
        pp2.x = xmax;
        pp2.y = ymax;
        pp2.z = z;
        DPoint3 pp3 = new DPoint3(xmax, ymin, z);
        DPoint3 pp4 = new DPoint3(xmin, ymin, z);
        
        MPoint[] points = new MPoint[4];
        points[0] = new MPoint(pp1);
        points[1] = new MPoint(pp2);
        points[2] = new MPoint(pp3);
        points[3] = new MPoint(pp4);

        // trot is passed to getInvRTransform and then used to map the four corners back from the
        // rotated frame.
        painter.getInvRTransform(trot);
        
        for (int i = 0; i < points.length; i++) {
            points[i].transform(trot, 0, painter.getRTransformRef());
        }
        
        rectangle.setPoints(points);
    }
        
    public boolean pointerMove(int modifiers) {
        return startPoint != null;
    }
    
    public boolean pointerDrag(int modifiers) {
        return startPoint != null;
    }

    /**
     * Copy-drags are always reported as handled, whether or not a rectangle is in progress.
     */
    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }

    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }
    
    /**
     * Called only while isTemporaryObjectPaintingNeeded holds, so startPoint is non-null here. The
     * corners are projected to screen coordinates and rounded, and the four edges are drawn as
     * screen-aligned lines in the foreground colour.
     */
    public void paintTemporaryObject(Graphics2D g) {
        MolEditor med = getEditor();
        MolPainter painter = med.getPainter();
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        painter.calcGP(p1);
        painter.calcGP(p2);
        int x1 = (int)Math.round(p1.x);
        int y1 = (int)Math.round(p1.y);
        int x2 = (int)Math.round(p2.x);
        int y2 = (int)Math.round(p2.y);  
        g.setColor(painter.getColors().getForeground());
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x2, y2, x1, y2);
        g.drawLine(x1, y2, x1, y1);
    }
    
    protected MPoint getEndPoint() {
        MolEditor med = getEditor();
        // If the pointer is over an MPoint, that point is used so the corner snaps to it;
        // otherwise the raw pointer position is used.
        Object o = med.getObjectAtPointer();
        MObject mo = o != null && o instanceof MObject ? (MObject)o : null;
        if (mo != null && mo instanceof MPoint) {
            return (MPoint) mo;
        }
        return med.getMPointerPos(false);
    }
    
    /**
     * Format: a version byte of 0, an int of flags (0x2 for startPoint, 0x4 for clickPoint), then
     * x, y and z doubles for each point present, in that order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        int f = 0;
        if (startPoint != null) f |= 0x2;
        if (clickPoint != null) f |= 0x4;
        oos.writeInt(f);
        if ((f & 0x2) != 0) {
            DPoint3 p = startPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
        if ((f & 0x4) != 0) {
            DPoint3 p = clickPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
    }
    
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Versions above 0 are refused; the points come back with their location only, and the
        // rectangle is re-fetched from the superclass object.
        if (version > 0) throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        int f = ois.readInt();
        if ((f & 0x2) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            startPoint = new MPoint(x,y,z);
        } else {
            startPoint = null;
        }
        if ((f & 0x4) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            clickPoint = new MPoint(x,y,z);
        } else {
            clickPoint = null;
        }
        rectangle = (MRectangle)getMObject();
    }
}
