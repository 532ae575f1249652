/*
 * Draws a polyline segment between two points as a straight line or an arc with arrowheads, in one
 * of the styles 0 to 3 chosen by an integer type. setType turns the type into arrowhead sizes for
 * both ends; types 1 to 3 also set the back flag on the tail. connect gets the head geometry from
 * calcArrowHeads. It then either draws each head through LinePainter or, for types 2 and 3, only
 * collects the head points and builds the shaft from them. The type is kept out of default
 * serialization and written by hand behind a version byte.
 */
package beldetia.struc.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MRArrow extends MPolyline {

    private static final long serialVersionUID = 8638690394107448092L;

    /**
     * Assigned directly, without recomputing any sizes, by the copy constructor, copyProperties
     * and readObject.
     */
    private transient int arrow_type = 0;
    
    /**
     * Constructs a new MRArrow object.
     * 
     * @param p1 the 1st end point of the arrow
     * @param p2 the 2nd end point of the arrow
     */
    public MRArrow(MPoint p1, MPoint p2) {
        super(p1, p2);
        this.setType(0);
    }

    /**
     * Constructs a new MRArrow object without points.
     */ 
    public MRArrow() {
        this.setType(0);
    }

    public MRArrow(MRArrow r) {
        super(r);
        this.arrow_type = r.arrow_type;
    }
    
    public Object clone() {
        return new MRArrow(this);
    }

    public int getType() {
        return this.arrow_type;
    }
    
    /**
     * arrow_type goes from this object into l, not from l into this.
     */
    public void copyProperties(MRArrow l) {
        super.copyProperties(l);
        l.arrow_type = this.arrow_type;
    }
    
    /**
     * Width and length per end: type 0 gives head 0.3/0.5 and no tail; type 1 gives 0.3/0.5 at
     * both ends; type 2 gives 0.2/0.14; type 3 gives 0.2/0.15. Any other value changes no size but
     * is still stored, and connect then draws no straight shaft because no switch case matches.
     */
    public void setType(int type) {
        if (type == 1
                || type == 3
                || type == 2) {
            // connect reads this flag to swap the tail's front and back points and use mirrored
            // flags; type 0 does not call setArrowFlags.
            setArrowFlags(TAIL, ARROW_BACK_FLAG);
        }
        if (type == 3) {
            setArrowWidth(HEAD, 0.2);
            setArrowLength(HEAD, 0.15);
            setArrowWidth(TAIL, 0.2);
            setArrowLength(TAIL, 0.15);
        } else if (type == 2) {
            setArrowWidth(HEAD, 0.2);
            setArrowLength(HEAD, 0.14);
            setArrowWidth(TAIL, 0.2);
            setArrowLength(TAIL, 0.14);
        } else if (type == 1) {
            setArrowWidth(HEAD, 0.3);
            setArrowLength(HEAD, 0.5);
            setArrowWidth(TAIL, 0.3);
            setArrowLength(TAIL, 0.5);
        } else if (type == 0) {
            setArrowWidth(HEAD, 0.3);
            setArrowLength(HEAD, 0.5);
            setArrowWidth(TAIL, 0.0);
            setArrowLength(TAIL, 0.0);
        }
        this.arrow_type = type;
    }

    /**
     * Both point locations are mapped through t into p1 and p2, which are then replaced by the
     * endpoints calcArrowHeads returns; p1orig and p2orig keep the mapped positions for
     * shiftEndPoint. Heads use arrowstroke, the shaft a butt-capped stroke of width strokew, and
     * the caller's stroke is restored at the end.
     */
    protected void connect(Graphics2D g, CTransform3D t, int idx1, int idx2, 
            DPoint3 p1, DPoint3 p2, Stroke arrowstroke, double strokew) {
        MPoint mp1 = getPoint(idx1); 
        mp1.getLocation(p1, t);
        MPoint mp2 = getPoint(idx2); 
        mp2.getLocation(p2, t);
        
        double[] arw = new double[2];
        double scale = Math.abs(t.getScale());
        double[] skips = null;
        
        // skips stays null, and the shift step below is skipped, unless at least one end has a
        // skip; each skip is multiplied by the absolute scale, so a skip of 3 at scale 2 becomes
        // 6.
        if (getSkip(0) != 0 || getSkip(1) != 0) {
            skips = new double[2];
            for (int i = 0; i < 2; i++) {
                skips[i] = getSkip(i) * scale;
            }
        }
        
        double[] ct = null;
        DPoint3[] q1 = null, q2 = null;
        double angle;

        DPoint3 p1orig = p1, p2orig = p2;
                    
        // A positive 2D determinant flips the sign, so a stored arc angle of 0.5 reaches
        // calcArrowHeads as -0.5.
        double sign = (t.determinant2D() > 0 ? -1 : 1); 
        angle = sign * getArcAngle();
        q1 = new DPoint3[2];
        q2 = new DPoint3[2];
        double[] angle1 = new double[1];
        ct = new double[2];

        // The output arrays are filled here: q1 and q2 give the per-end head points, arw is tested
        // below for whether an end gets a head, ct gives per-end values passed to LinePainter, and
        // angle1[0] gives the arc angle to use.
        DPoint3[] p12new = calcArrowHeads(
                p1orig, p2orig, scale, angle, q1, q2, arw, angle1, ct);
        angle = angle1[0];
        p1 = p12new[0];
        p2 = p12new[1];

        Stroke oldstroke = null;
        double[][] tmpx = new double[2][];
        double[][] tmpy = new double[2][];
        
        oldstroke = g.getStroke(); 
        g.setStroke(arrowstroke);
                    
        for (int i = 0; i < 2; i++) { 
            // Four coordinates per end are filled by LinePainter, and types 2 and 3 read indices 1
            // to 3 of them below; an end without a head keeps zeros.
            tmpx[i] = new double[4];
            tmpy[i] = new double[4];

            DPoint3 pback = (q1 != null ? q1[i] : null);
            DPoint3 pfront = (q2 != null ? q2[i] : null);
            
            // The returned correction is subtracted from the running angle, which decides below
            // between a straight shaft and drawArc.
            if (skips != null) {
                double d = shiftEndPoint(skips[i], p1orig, p2orig, p1, p2, i,
                        pfront, pback, sign);
                angle -= d;
            }                                                        
            if (arw[i] != 0) {
                int arf;
                // Swapping the points and using getMirroredArrowFlags reverses the head at this
                // end.
                if ((arrowFlags[i] & ARROW_BACK_FLAG) != 0) {
                    DPoint3 tmp = pfront;
                    pfront = pback;
                    pback = tmp;
                    arf = getMirroredArrowFlags(i);
                } else {
                    arf = getArrowFlags(i);
                }
                // types 2 and 3 only compute the head points; the lines are drawn below
                if (arrow_type == 3 
                    || arrow_type == 2) {
                    LinePainter.calculateArrowHead(g, pback, pfront, ct[i],
                            tmpx[i], tmpy[i], arf);
                } else {
                    LinePainter.drawArrowHead(g, pback, pfront, ct[i],
                        tmpx[i], tmpy[i], arf);
                }
            }
        }
        
        Stroke stroke = new BasicStroke((float)strokew, 
                BasicStroke.CAP_BUTT, 
                BasicStroke.JOIN_MITER
        );    
        g.setStroke(stroke);
        // A straight shaft is drawn only when the final angle is exactly zero; any other angle
        // draws an arc for every type.
        if (angle == 0) {                            
            switch (this.arrow_type) {
            case 0:
            case 1:
                GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
                break;
            // Two lines cross-connect head points 1 and 2 of end 0 with points 2 and 1 of end 1.
            // Two more lines end at point 3 of end 1, each starting three offsets beyond point 2
            // or 1: point 2 at (10,0) and point 3 at (12,0) give a line from (4,0) to (12,0).
            case 2:
                GraphicsUtil.drawLine(g, tmpx[0][1], tmpy[0][1], tmpx[1][2], tmpy[1][2]);
                GraphicsUtil.drawLine(g, tmpx[0][2], tmpy[0][2], tmpx[1][1], tmpy[1][1]);
                GraphicsUtil.drawLine(g, 
                        tmpx[1][2]+3*(tmpx[1][2]-tmpx[1][3]), tmpy[1][2]+3*(tmpy[1][2]-tmpy[1][3]),
                        tmpx[1][3], tmpy[1][3]);            
                GraphicsUtil.drawLine(g, 
                        tmpx[1][1]+3*(tmpx[1][1]-tmpx[1][3]), tmpy[1][1]+3*(tmpy[1][1]-tmpy[1][3]),
                        tmpx[1][3], tmpy[1][3]);
                break;
            // The same cross lines are drawn, then at each end a line runs from point 1 pushed
            // four offsets away from point 3 back to point 1; point 1 at (10,0) and point 3 at
            // (12,0) give (2,0) to (10,0).
            case 3:
                GraphicsUtil.drawLine(g, tmpx[0][1], tmpy[0][1], tmpx[1][2], tmpy[1][2]);
                GraphicsUtil.drawLine(g, tmpx[0][2], tmpy[0][2], tmpx[1][1], tmpy[1][1]);
                GraphicsUtil.drawLine(g, 
                        tmpx[1][1]+4*(tmpx[1][1]-tmpx[1][3]), tmpy[1][1]+4*(tmpy[1][1]-tmpy[1][3]),
                        tmpx[1][1], tmpy[1][1]);
                GraphicsUtil.drawLine(g, 
                        tmpx[0][1]+4*(tmpx[0][1]-tmpx[0][3]), tmpy[0][1]+4*(tmpy[0][1]-tmpy[0][3]),
                        tmpx[0][1], tmpy[0][1]);
                break;
            }
        } else {
            drawArc(g, p1, p2, angle);
        }
        g.setStroke(oldstroke);
    }
    

    /**
     * The format is a version byte (0) followed by arrow_type as an int, and readObject reads them
     * in that order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);

        oos.writeInt(this.arrow_type);
    }

    private void readObject(ObjectInputStream ois) 
            throws ClassNotFoundException, IOException 
    {
        // Streams with a version above 0 are rejected.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize MRArrow object with future version (" 
                    + version + ")");
        }
        this.arrow_type = ois.readInt();
    }
}
