package beldetia.marvin.paint.internal;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Static geometry helpers for polymer and Sgroup brackets, script placement and bond outlines;
 * coordinates are in molecule space unless a method takes pixel-sized bounds.
 */
public class DrawingUtil {
    private static final float SMALL_NUM = 0.00000001F;

    /**
     * Calculate "flipped S" looping polymer bracket,
     * between two head/tail crossing bonds of the polymer
     * repeating unit
     *
     * @param p1i inner atom location of the first crossing bond
     * @param p1f outer atom location of the first crossing bond
     * @param p2i inner atom location of the second crossing bond
     * @param p2f outer atom location of the second crossing bond
     * @return The 4 points coordinates of the loop
     */
    public static DPoint3[] calcLadderTypePolymerBracket(DPoint3 p1i, DPoint3 p1f, DPoint3 p2i, DPoint3 p2f) {
        DPoint3[] q = new DPoint3[4];
        DPoint3 np1 = calcDividingPoint(p1i, p1f, 0.7);
        DPoint3 np2 = calcDividingPoint(p2i, p2f, 0.7);
        // A negative weight puts the point outside the segment: with k = -0.25 the result is (np1
        // - 0.25*np2)/0.75, a third of the np1-np2 distance beyond np1.
        q[0] = calcDividingPoint(np1, np2, -0.25);
        q[1] = calcDividingPoint(np2, np1, -0.25);
        DPoint3 pic = new DPoint3((p1f.x + p2f.x) / 2.0, (p1f.y + p2f.y) / 2.0, (p1f.z + p2f.z) / 2.0);
        // The midpoint of the two inner atoms is the reference, so the bracket hooks bend toward
        // the inside of the repeating unit.
        DPoint3 p1f1 = new DPoint3((p1i.x + p2i.x) / 2.0, (p1i.y + p2i.y) / 2.0, (p1i.z + p2i.z) / 2.0);
        DPoint3[] qs = calcBracketEndPoints(q, p1f1);
        q[2] = qs[0];
        q[3] = qs[1];
        return q;
    }

    /**
     * Calculate coordinates for devision point on line piece
     *
     * @param p1 The starting point
     * @param p2 The ending point
     * @param k  The weight of the dividing point
     * @return DPoint3: dividing point.
     */
    public static DPoint3 calcDividingPoint(DPoint3 p1, DPoint3 p2, double k) {
        DPoint3 p = new DPoint3();
        // Weighted point (p1 + k*p2)/(1 + k): k = 1 gives the midpoint, k = 0.7 gives a point
        // 0.7/1.7 of the way from p1 to p2. k = -1 divides by zero.
        p.x = (p1.x + k * p2.x) / (1 + k);
        p.y = (p1.y + k * p2.y) / (1 + k);
        p.z = (p1.z + k * p2.z) / (1 + k);

        return p;
    }

    /**
     * Builds a straight bracket across the bond p1-p2 at the dividing point for ratio; q[0] and
     * q[1] are the bracket ends, q[2] and q[3] the hook tips bent toward p1. Coincident p1 and p2
     * give r = 0 and NaN coordinates.
     */
    public static DPoint3[] calcSimplePolymerBracket(DPoint3 p1, DPoint3 p2, double ratio) {
        DPoint3[] q = new DPoint3[4];
        double r, c, ex, ey, ez, fx, fy, fz;
        r = p1.distance(p2);
        //  0.77 = 0.22 * 3.5
        c = 0.77;
        ex = (p1.x - p2.x) / r;
        ey = (p1.y - p2.y) / r;
        ez = (p1.z - p2.z) / r;
        DPoint3 pd = calcDividingPoint(p1, p2, ratio);
        // (-ey, ex) is the in-plane normal of the bond, so the bracket is drawn perpendicular to
        // it with half-length c = 0.77 on each side.
        fx = -ey;
        fy = ex;
        // The z component of this vector is not used; both bracket ends keep pd.z.
        fz = ez;
        double dx = fx * c;
        double dy = fy * c;
        double x1 = pd.x - dx;
        double y1 = pd.y - dy;
        double x2 = pd.x + dx;
        double y2 = pd.y + dy;
        q[0] = new DPoint3(x1, y1, pd.z);
        q[1] = new DPoint3(x2, y2, pd.z);
        DPoint3[] qs = calcBracketEndPoints(q, p1);
        q[2] = qs[0];
        q[3] = qs[1];
        return q;
    }

    /**
     * Calculate coordinates of two points that are on the line
     * between <b>q<sub>0</sub></b> and <b>q<sub>1</sub></b> ,
     * and the line from the specified reference point is perpendicular to
     * this line and passes though <b>q<sub>0</sub></b> or <b>q<sub>1</sub></b>
     *
     * @param q   array of 4 points
     * @param ref reference point location
     */
    private static DPoint3[] calcBracketEndPoints(DPoint3[] q, DPoint3 ref) {
        DPoint3[] qs = new DPoint3[2];
        double r, c, ex, ey, ez, pkd, pk;
        r = q[0].distance(q[1]);
        double r0h = q[0].distance(ref);
        double r1h = q[1].distance(ref);
        // Length along q0->q1 from q0 to the foot of the perpendicular from ref, from the law of
        // cosines. If ref lies on the line there is no perpendicular direction, pk becomes 0 and
        // the hook direction is NaN.
        pkd = (r0h * r0h - r1h * r1h + r * r) / (2 * r);
        // Turns that length into a weight for the (q0 + k*q1)/(1 + k) formula; pkd equal to r
        // makes k infinite.
        double k = pkd / (r - pkd);
        DPoint3 pk1 = new DPoint3((q[0].x + k * q[1].x) / (1 + k), (q[0].y + k * q[1].y) / (1 + k),
                (q[0].z + k * q[1].z) / (1 + k));
        pk = ref.distance(pk1);
        // The hooks are 0.1925 long, a quarter of the 0.77 half-length used in
        // calcSimplePolymerBracket.
        c = 0.1925;
        ex = (ref.x - pk1.x) / pk;
        ey = (ref.y - pk1.y) / pk;
        ez = (ref.z - pk1.z) / pk;
        double x1 = q[0].x + ex * c;
        double y1 = q[0].y + ey * c;
        double z1 = q[0].z + ez * c;
        qs[0] = new DPoint3(x1, y1, z1);
        x1 = q[1].x + ex * c;
        y1 = q[1].y + ey * c;
        z1 = q[1].z + ez * c;
        qs[1] = new DPoint3(x1, y1, z1);
        return qs;
    }

    /**
     * Return angle (in radian) of start-vertex-end, 0 if either point
     * coincides with the vertex
     *
     * @param start  first end point
     * @param end    second end point
     * @param vertex the vertex of the angle
     */
    public static double calculateAngle(DPoint3 start, DPoint3 end, DPoint3 vertex) {
        double p, d0, d1;

        d0 = start.distance(vertex);
        d1 = end.distance(vertex);
        // Guards the division below; a zero-length arm has no direction.
        if (d0 == 0 || d1 == 0)
            return 0;
        p = ((start.x - vertex.x) * (end.x - vertex.x) + (start.y - vertex.y) * (end.y - vertex.y) + (start.z - vertex.z) *
                (end.z - vertex.z)) / (d0 * d1);
        // Rounding can push the cosine slightly outside [-1, 1], where acos returns NaN.
        p = Math.acos(p);
        return p;
    }


    /**
     * Caluclate bounds coordinates of the specified
     * Sgroup Bracket object
     *
     * @return The coordinates array
     */
    public static double[][] getBracketCoords(Sgroup sg) {
        // to calculate the box there is no differnce from the drawing point of view if the sg is
        // simple SgroupData or a Sdetail of a Nest
        MolAtom[] atoms = sg.getAtomArray();
        double xmin = Double.MAX_VALUE;
        double xmax = (-Double.MAX_VALUE);
        double ymin = Double.MAX_VALUE;
        double ymax = (-Double.MAX_VALUE);
        double x, y;
        int i;

        for (i = 0; i < atoms.length; i++) {
            x = atoms[i].getX();
            if (x > xmax)
                xmax = x;
            if (x < xmin)
                xmin = x;
            y = atoms[i].getY();
            if (y > ymax)
                ymax = y;
            if (y < ymin)
                ymin = y;
        }
        double[][] coords = new double[2][9];
        double d = 0.7840000000000001;
        coords[1][0] = xmin - d;
        coords[1][1] = ymin - d;
        coords[1][2] = 0;
        coords[1][3] = xmin - d;
        coords[1][4] = ymax + d;
        coords[1][5] = 0;
        coords[0][0] = xmax + d;
        coords[0][1] = ymax + d;
        coords[0][2] = 0;
        coords[0][3] = xmax + d;
        coords[0][4] = ymin - d;
        coords[0][5] = 0;

        return coords;
    }

    /**
     * @param sg s group
     * @return The bracket coordinates array of the root s group, enlarged by those of its children
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sg) {
        double[][] coords = null;

        if (sg.getChildSgroupCount() == 0) {
            coords = getBracketCoords(sg);
        }

        coords = getBracketCoords(sg);
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            double[][] childCoords = getBracketCoordsfromChildren(sg.getChildSgroup(i));

            //calculate sub.superscript length
            int subscriptLength = (sg.getSubscript() == null) ? 0 : sg.getSubscript().length();
            int superscriptLength = (sg.getSuperscript() == null) ? 0 : sg.getSuperscript().length();
            double d1 = 0.5133333333333333;
            // The right-side margin grows with the longer of the parent's subscript and
            // superscript, for example 3 characters gives 0.513*3 + 2 = 3.54.
            double d2 = d1 * Math.max(subscriptLength, superscriptLength) + 2;

            childCoords[1][1] -= d1;
            childCoords[0][4] -= d1;
            childCoords[1][0] -= d1;
            childCoords[1][3] -= d1;
            childCoords[1][4] += d1;
            childCoords[0][1] += d1;
            childCoords[0][3] += d2;
            childCoords[0][0] += d2;
            if (coords == null) {
                coords = childCoords;
            } else {

                // Only the bracket-end coordinates are merged; min for left and bottom values, max
                // for right and top values.
                coords[1][0] = Math.min(coords[1][0], childCoords[1][0]);
                coords[1][1] = Math.min(coords[1][1], childCoords[1][1]);
                coords[1][3] = Math.min(coords[1][3], childCoords[1][3]);
                coords[0][4] = Math.min(coords[0][4], childCoords[0][4]);
                coords[1][4] = Math.max(coords[1][4], childCoords[1][4]);
                coords[0][1] = Math.max(coords[0][1], childCoords[0][1]);
                coords[0][3] = Math.max(coords[0][3], childCoords[0][3]);
                coords[0][0] = Math.max(coords[0][0], childCoords[0][0]);

            }
        }
        return coords;
    }


    /**
     * Calculate the coordinates of the simple head/tail polymer brackets,
     * one for each crossing bond
     */
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup sru) {
        MolBond[] b = sru.findCrossingBonds();
        MolAtom a1;
        DPoint3[] q;

        if (b.length == 0)
            // will look into the children
            return getBracketCoordsfromChildren(sru);

        double[][] coords = new double[b.length][9];

        for (int i = 0; i < b.length; i++) {
            // The end of the crossing bond that belongs to the Sgroup is the inner atom; the
            // bracket is placed 0.7/1.7 of the way from it toward the outer atom.
            a1 = (sru.indexOf(b[i].getAtom1()) >= 0 ? b[i].getAtom1() : b[i].getAtom2());
            q = calcSimplePolymerBracket(a1.getLocation(), b[i].getOtherAtom(a1).getLocation(), 0.7);
            // Orders the two ends by which side the hooks face, so q[0] is the lower end when the
            // hooks point toward larger x and the upper end otherwise.
            if (q[0].x < q[2].x) {
                if (q[0].y > q[1].y) {
                    DPoint3 tmp = q[0];
                    q[0] = q[1];
                    q[1] = tmp;
                }
            } else {
                // swap p0 and p1 if necessary
                if (q[0].y < q[1].y) {
                    DPoint3 tmp = q[0];
                    q[0] = q[1];
                    q[1] = tmp;
                }
            }
            coords[i][0] = q[0].x;
            coords[i][1] = q[0].y;
            coords[i][2] = q[0].z;
            coords[i][3] = q[1].x;
            coords[i][4] = q[1].y;
            coords[i][5] = q[1].z;
            coords[i][6] = 0.0;
            coords[i][7] = 0.0;
            coords[i][8] = 0.0;
        }
        return coords;
    }

    /**
     * Calculate the coordinates of two ladder -type polymer brackets
     *
     * @param sru polymer repeating unit unit
     * @return The coordinates of the two brackets:
     * <b>coords[0]</b> is the tail bracket,
     * <b>coords[1]</b> is the head bracket
     */
    public static double[][] getBracketCoords(RepeatingUnitSgroup sru) {
        double[][] coords = new double[2][];
        MolBond[] b = sru.getTailCrossingBonds();

        coords[0] = getBracketCoords(b, sru);
        b = sru.getHeadCrossingBonds();
        coords[1] = getBracketCoords(b, sru);
        return coords;
    }

    /**
     * Expects at least two bonds in b; only b[0] and b[1] are used, and fewer than two throws.
     */
    public static double[] getBracketCoords(MolBond[] b, RepeatingUnitSgroup sru) {
        double[] coords = new double[9];
        MolAtom inSgroup0;
        MolAtom inSgroup1;
        DPoint3[] q;

        // find the inside SG atom
        inSgroup0 = (sru.indexOf(b[0].getAtom1()) > -1 ? b[0].getAtom1() : b[0].getAtom2());
        inSgroup1 = (sru.indexOf(b[1].getAtom1()) > -1 ? b[1].getAtom1() : b[1].getAtom2());

        q = calcLadderTypePolymerBracket(inSgroup0.getLocation(), b[0].getOtherAtom(inSgroup0).getLocation(), inSgroup1.getLocation(),
                b[1].getOtherAtom(inSgroup1).getLocation());

        if (q[0].x < q[2].x) {
            if (q[0].y > q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        } else {
            // swap p0 and p1 if necessary
            if (q[0].y < q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        }

        coords[0] = q[0].x;
        coords[1] = q[0].y;
        coords[2] = q[0].z;
        coords[3] = q[1].x;
        coords[4] = q[1].y;
        coords[5] = q[1].z;
        coords[6] = 0.0;
        coords[7] = 0.0;
        coords[8] = 0.0;
        return coords;
    }


    /**
     * Return Distance of two 3D segments.
     */
    private static double dist3DSegmentToSegment(DPoint3 line1Start, DPoint3 line1End, DPoint3 line2Start, DPoint3 line2End) {
        int u = GeomCalc.newVector((float) (line1End.x - line1Start.x), (float) (line1End.y - line1Start.y),
                (float) (line1End.z - line1Start.z));
        int v = GeomCalc.newVector((float) (line2End.x - line2Start.x), (float) (line2End.y - line2Start.y),
                (float) (line2End.z - line2Start.z));
        int w = GeomCalc.newVector((float) (line1Start.x - line2Start.x), (float) (line1Start.y - line2Start.y),
                (float) (line1Start.z - line2Start.z));
        float a = GeomCalc.dot(u, u);        // always >= 0
        float b = GeomCalc.dot(u, v);
        float c = GeomCalc.dot(v, v);        // always >= 0
        float d = GeomCalc.dot(u, w);
        float e = GeomCalc.dot(v, w);
        float sc, tc, sN, sD = 0, tD, tN;
        float D = a * c - b * b;       // always >= 0

        // sD and tD start as D so that sN/sD and tN/tD are the unclamped parameters on the
        // infinite lines.
        tN = tD = sD = D;              // tc = tN / tD, sc = sN / sD

        // compute the line parameters of the two closest points
        if (D < SMALL_NUM) {           // the lines are almost parallel
            sN = 0.0f;         // force using point P0 on segment S1
            sD = 1.0f;         // to prevent possible division by 0.0 later
            tN = e;
            tD = c;
        } else {                       // get the closest points on the infinite lines
            sN = (b * e - c * d);
            tN = (a * e - b * d);
            if (sN < 0.0) {            // sc < 0 => the s=0 edge is visible
                sN = 0.0f;
                tN = e;
                tD = c;
            } else if (sN > sD) {      // sc > 1 => the s=1 edge is visible
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // Clamping t to an end changes the best s on the first segment, so s is recomputed and
        // clamped again.
        if (tN < 0.0) {            // tc < 0 => the t=0 edge is visible
            tN = 0.0f;
            // recompute sc for this edge
            if (-d < 0.0)
                sN = 0.0f;
            else if (-d > a)
                sN = sD;
            else {
                sN = -d;
                sD = a;
            }
        } else if (tN > tD) {      // tc > 1  => the t=1 edge is visible
            tN = tD;
            // recompute sc for this edge
            if ((-d + b) < 0.0)
                sN = 0;
            else if ((-d + b) > a)
                sN = sD;
            else {
                sN = (-d + b);
                sD = a;
            }
        }
        // finally do the division to get *sc* and *tc*
        sc = (Math.abs(sN) < SMALL_NUM ? 0.0f : sN / sD);
        tc = (Math.abs(tN) < SMALL_NUM ? 0.0f : tN / tD);

        // get the difference of the two closest points
        GeomCalc.scale(u, sc);
        GeomCalc.scale(v, tc);
        int dP = GeomCalc.sub(u, v);  // =  S1(sc) - S2(tc)
        GeomCalc.increase(dP, w);
        return GeomCalc.length(dP);
    }

    /*        Return sub array of original array b --- containing those bonds whose distance to the
  *        specified end points (e1,e2) is less then some epsilon  eps
  *        @param  b     Array of MolBond object
  *        @param  e1,e2 The coordinates of start and end points of the crossing bond
  *        @return       Sub-array of b[].
  *
  *
  */

    public static MolBond[] getCrossingBonds(MolBond[] b, DPoint3 e1, DPoint3 e2) {
        java.util.List<MolBond> list = new ArrayList<MolBond>();
        // Iterating backward returns the matches in reverse array order.
        for (int i = b.length - 1; i >= 0; i--) {
            DPoint3 b1 = b[i].getAtom1().getLocation();
            DPoint3 b2 = b[i].getAtom2().getLocation();
            // A bond counts as crossing when it passes within 0.1 of the segment e1-e2.
            double eps = 0.1;
            double d = dist3DSegmentToSegment(b1, b2, e1, e2);

            if (d < eps)
                list.add(b[i]);
        }

        final MolBond[] crossingBonds = new MolBond[list.size()];
        list.toArray(crossingBonds);

        return crossingBonds;

    }

    /**
     * Return the dividing point for a given segment
     *
     * @param q0 The starting point
     * @param q1 The ending point
     * @param d  The distance of the dividing point from q0
     * @return DPoint: dividing point.
     */
    private static DPoint3 divideSegment(DPoint3 q0, DPoint3 q1, int d) {
        DPoint3 position = new DPoint3();
        // d is an int, so the result must be taken as double before dividing. When d equals the
        // segment length, r is infinite. Only x and y are set; z stays at its default.
        double r = d / (q0.distance(q1) - d);
        position.x = (r * q1.x + q0.x) / (1 + r);
        position.y = (r * q1.y + q0.y) / (1 + r);
        return position;
    }

    /**
     * Return the position of sub.superscripts for a given bracket
     *
     * @param subScriptBounds   The bounds of the subscript
     * @param superScriptBounds The bounds of the superscript
     * @param q                 The 4 points of the bracket
     * @return DPoint[] : position of subscript and superscript. (the first 0 index contains the subscript),
     * or null if the bracket has zero length
     */
    public static DPoint3[] calcScriptPosition(Rectangle subScriptBounds, Rectangle superScriptBounds, DPoint3[] q) {
        DPoint3 tmp0, tmp2;
        DPoint3[] sc = new DPoint3[2];
        double phi = 0;
        // The caller's array q is reordered in place so that q[0] is the end with the larger y.
        if (q[0].distance(q[1]) == 0)
            return null;

        if (q[0].y < q[1].y) {
            tmp0 = q[0];
            q[0] = q[1];
            q[1] = tmp0;
            tmp2 = q[2];
            q[2] = q[3];
            q[3] = tmp2;
        }

        // The four branches choose the quadrant from the hook tip q[2] relative to q[0]; the angle
        // against the horizontal then decides whether the bracket is placed as steep (over 45
        // degrees) or shallow. The fixed 2 offsets are gaps in the same units as the Rectangle
        // bounds.
        if ((q[0].x <= q[2].x) && (q[0].y > q[2].y)) {
            phi = calculateAngle(new DPoint3(q[0].x, q[1].y, 0.), q[0], q[1]);
            if (phi > Math.PI / 4) {
                sc[1] = new DPoint3(q[1].x - superScriptBounds.width - 2, q[1].y + 2, 0.);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.height);
                sc[0].x -= subScriptBounds.width + 2;
                sc[0].y += 2;
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.width);
                sc[1].x -= superScriptBounds.width + 2;
                sc[1].y += 2;
                sc[0] = new DPoint3(q[0].x - subScriptBounds.width - 2, q[0].y + 2, 0.);
            }
        } else if ((q[0].x > q[2].x) && (q[0].y > q[2].y)) {
            phi = calculateAngle(new DPoint3(q[0].x, q[1].y, 0.), q[0], q[1]);
            if (phi > Math.PI / 4) {
                sc[1] = new DPoint3(q[1].x + 2, q[1].y + 2, 0.);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.height);
                sc[0].x += 2;
                sc[0].y += 2;
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.width);
                sc[1].x += 2;
                sc[1].y += 2;
                sc[0] = new DPoint3(q[0].x + 2, q[0].y + 2, 0.);
            }
        } else if ((q[0].x > q[2].x) && (q[0].y <= q[2].y)) {
            phi = calculateAngle(new DPoint3(q[0].x, q[1].y, 0.), q[0], q[1]);
            if (phi < Math.PI / 4 && phi != 0) {
                sc[1] = new DPoint3(q[1].x + 2, q[1].y - 2 - superScriptBounds.height, 0.);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.width);
                sc[0].x += 2;
                sc[0].y -= subScriptBounds.height + 2;
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.height);
                sc[1].x += 2;
                sc[1].y -= superScriptBounds.height + 2;
                sc[0] = new DPoint3(q[0].x + 2, q[0].y - subScriptBounds.height - 2, 0.);
            }
        } else {
            phi = calculateAngle(new DPoint3(q[0].x, q[1].y, 0.), q[0], q[1]);
            if (!(phi > Math.PI / 4) && phi != 0) {
                sc[1] = new DPoint3(q[1].x - superScriptBounds.width, q[1].y - superScriptBounds.height, 0.);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.width);
                sc[0].x -= subScriptBounds.width;
                sc[0].y -= subScriptBounds.height;
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.height);
                sc[1].x -= superScriptBounds.width;
                sc[1].y -= superScriptBounds.height;
                sc[0] = new DPoint3(q[0].x - subScriptBounds.width, q[0].y - subScriptBounds.height, 0.);
            }
        }
        return sc;
    }

    /**
     * Returns a closed outline of 7 points around the bond, each offset w in 2D: the sides and end
     * caps at p1 and p2, with np[6] repeating np[0] to close the polygon. p1 and p2 coinciding
     * divide by zero.
     */
    public static DPoint3[] getBondBounds(int w, DPoint3 p1, DPoint3 p2) {
        DPoint3[] np = new DPoint3[7];

        double d = p1.distance2D(p2);
        DPoint3 dp1 = calcDividingPoint(p1, p2, w / d);
        DPoint3 dp2 = calcDividingPoint(p2, p1, w / d);
        // Rotates (dp1 - p1) by 90 degrees about p1; np[2] uses the opposite rotation.
        np[0] = new DPoint3(p1.y - dp1.y + p1.x, dp1.x - p1.x + p1.y, 0.);
        np[1] = new DPoint3(-dp1.x + 2 * p1.x, -dp1.y + 2 * p1.y, 0.);
        np[2] = new DPoint3(dp1.y - p1.y + p1.x, p1.x - dp1.x + p1.y, 0.);
        np[3] = new DPoint3(p2.y - dp2.y + p2.x, dp2.x - p2.x + p2.y, 0.);
        np[4] = new DPoint3(-dp2.x + 2 * p2.x, -dp2.y + 2 * p2.y, 0.);
        np[5] = new DPoint3(dp2.y - p2.y + p2.x, p2.x - dp2.x + p2.y, 0.);
        np[6] = new DPoint3(p1.y - dp1.y + p1.x, dp1.x - p1.x + p1.y, 0.);

        return np;
    }

    public static boolean containsPoint(Line2D.Double line, Point2D point) {
        // The point lies on the segment when the two distances from it to the ends add up to the
        // segment length, within 1 unit.
        double distanceDiff = line.getP2().distance(line.getP1()) - point.distance(line.getP1()) - point.distance(line.getP2());
        return Math.abs(distanceDiff) < 1;
    }

    /**
     * Cyrus-Beck clipping of the segment against polygon V. V must be closed (last point equal to
     * the first), since edges run only from V[i] to V[i+1]. Returns the clipped part, or null when
     * none is inside.
     */
    static public Line2D.Double intersect2DSegPoly(double x0, double y0, double x1, double y1, DPoint3[] V) {
        double tE = 0; // the maximum entering segment parameter
        double tL = 1; // the minimum leaving segment parameter
        // segment direction vector
        Vector2D sp1 = new Vector2D(x1, y1);
        Vector2D sp0 = new Vector2D(x0, y0);
        Vector2D dS = new Vector2D(0, 0);
        Vector2D.subtract(dS, sp1, sp0);
        Vector2D e = new Vector2D(0, 0);
        Vector2D[] vects = new Vector2D[V.length];
        for (int i = 0; i < vects.length; i++) {
            vects[i] = new Vector2D(V[i].x, V[i].y);
        }

        // edge direction vector
        for (int i = 0; i < vects.length - 1; i++) {
            e.set(V[i + 1].x - V[i].x, V[i + 1].y - V[i].y);
            double N = Vector2D.perp(e, sp0.subtract(vects[i]));   // = -perp(e, P(t) - V0)
            double D = -1 * Vector2D.perp(e, dS);                    // = -perp(e, S)
            double t;

            if (Math.abs(D) < SMALL_NUM)          // segment is parallel to this edge
            {
                if (N < 0) {
                    return null;      // P(t) cannot intersect
                }
            } else {
                t = N / D;
                if (D < 0)          // segment is entering clip region
                {
                    if (t > tE) {   // new max tE
                        tE = t;
                        if (tE > tL) {   // trivial reject
                            return null;
                        }
                    }
                } else {                // segment is leaving clip region
                    if (t < tL) {   // new min tL
                        tL = t;
                        if (tL < tE) {   // trivial reject
                            return null;
                        }
                    }
                }
            }
        }
        Vector2D E0 = sp0.add(dS.scalar(tE));  // intersect point entering
        Vector2D E1 = sp0.add(dS.scalar(tL));  // intersect point leaving
        // write out intersection
        return new Line2D.Double(E0.toPoint2D(), E1.toPoint2D());
    }


}
