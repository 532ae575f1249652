/*
 * Paints bond-style lines, arrows and bond marks onto an AWT Graphics, either as plain strokes or
 * as shaded 3D cylinders built from strips, with z values steering shading and end caps. Most
 * painters (dashedLine, draw2or3Line, drawArrow, the paintBond methods except paintBondUp,
 * drawReactingCenter) turn their shape into calls of drawLine, the stroked parallel-line helpers
 * or the arrow-head routines. Instance state is shared by every call: a non-null endColors[0]
 * makes lines split into two colours at their midpoint until it is reset to null, and
 * lineThickness chooses between the stroked and the shaded path. The scratch arrays linePolyX/Y
 * and tmpPolyX/Y are reused between calls, so painting from one instance on two threads at once
 * would mix their contents. When clip polygons (cpoints) are given, stroked lines leave out the
 * pieces that intersect2DSegPoly reports for those polygons.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LinePainter {
    /**
     * Bit field read from the flags of the arrow-head methods: masked value 0 keeps both sides of
     * the head, ARROW_HALF_LEFT keeps only the side at index 1, ARROW_HALF_RIGHT only the side at
     * index 2, and a dropped side collapses onto the base point.
     */
    public static final int ARROW_HALF_MASK = 6;
    public static final int ARROW_HALF_LEFT = 2;
    public static final int ARROW_HALF_RIGHT = 4;

    /**
     * True only when the runtime vendor, OS name and Java version all match one fixed combination;
     * drawLine then always takes the plain stroked path.
     */
    private static final boolean MACJAVA115;
    static {
        String jver = System.getProperty("java.version");
        String vendor = System.getProperty("java.vendor"); 
        String os = System.getProperty("os.name");
        MACJAVA115 = vendor.equals("Netscape Communications Corporation") && os.equals("Mac OS") && jver.equals("1.1.5");
    }

    /**
     * Orders segments by the distance of their start point from a fixed reference point; the
     * difference is rounded up with Math.ceil before the int cast, so 2.3 gives 3 and -0.3 gives
     * 0.
     */
    private static class SegmentComparator implements Comparator {

	Point2D.Double point = null;

	public SegmentComparator(double x, double y) {
	    this.point = new Point2D.Double(x, y);
	}

	public int compare(Object o1, Object o2) {
	    Line2D segment1 = (Line2D) o1;
	    Line2D segment2 = (Line2D) o2;
	    return (int) Math.ceil(point.distance(segment1.getX1(), segment1.getY1()) - point.distance(segment2.getX1(), segment2.getY1()));
	}
    }

    private MolPainterCommon common;
    private ColorCollection colorCollection;

    /**
     * lineThickness drives the stroked/shaded choice and the arrow and hash sizes;
     * lineThicknessAsInt is set only by the constructor and scales dashes in dashedLine, so
     * setLineThickness does not change dash lengths.
     */
    private double lineThickness;
    private int lineThicknessAsInt;

    /**
     * endColors[0] being null selects single-colour drawing in drawLine, draw2Lines, draw3Lines
     * and paintBondUp.
     */
    private Color[] endColors = new Color[2];

    /**
     * Scratch quad for one cylinder strip in drawLine0, also lent to the arrow-head routines by
     * drawArrow; both use exactly four slots.
     */
    private double[] linePolyX = new double[4];
    private double[] linePolyY = new double[4];
    
    /**
     * Outline of the front end cap: drawLine0 writes strip i at index i and its reflection at w+i;
     * drawLine grows it to 2*w and never shrinks it.
     */
    private double[] tmpPolyX = new double[1];
    private double[] tmpPolyY = new double[1];

    public LinePainter(MolPainterCommon c, ColorCollection colors, double fthickness, int ithickness) {
        common = c;
        colorCollection = colors;
        lineThickness= fthickness;
        lineThicknessAsInt = ithickness;
    }
    public void setEndColors(Color c0, Color c1){
	endColors[0] = c0;
	endColors[1] = c1;
    }
    public void setLineThickness(double t){
	lineThickness = t;
    }

    public void drawLine(Graphics g, double x1, double y1, double z1,
                         double x2, double y2, double z2,
                         Shades shades, boolean front) {

	drawLine(g, x1, y1, z1, x2, y2, z2, shades, front, (DPoint3[][]) null);
    }

    /**
     * Draws the parts of the segment that lie outside the pieces returned for each polygon.
     * Example: for (0,0)-(10,0) with one returned piece (4,0)-(6,0), the sorted list is start
     * marker, piece, end marker, and the lines drawn are (0,0)-(4,0) and (6,0)-(10,0).
     */
    private static void drawSegmentedLine(Graphics g, double x1, double y1, double x2, double y2, DPoint3[][] cpoints) {

	if (cpoints == null || cpoints.length == 0) {

	    GraphicsUtil.drawLine(g, x1, y1, x2, y2);

	} else {

	    double d = 0.0;
	    ArrayList<Line2D.Double> segments = new ArrayList<Line2D.Double>();

	    for (int j = 0; j < cpoints.length; j++) {
		Line2D.Double intersection = DrawingUtil.intersect2DSegPoly(x1, y1, x2, y2, cpoints[j]);

		if (intersection != null) {
		    segments.add(intersection);
		}
	    }

	    // Zero-length markers at both ends, so the first drawn gap starts at (x1,y1) and the last
	    // one ends at (x2,y2).
	    segments.add(new Line2D.Double(x1, y1, x1, y1));
	    segments.add(new Line2D.Double(x2, y2, x2, y2));

	    // Sorting by start distance from (x1,y1) puts the pieces in order along the line, which
	    // the merge and the gap drawing below rely on.
	    Collections.sort(segments, new SegmentComparator(x1, y1));

	    Line2D.Double actualSegment = null;

	    // Merges overlaps: a piece whose start lies in the current piece extends that piece's end
	    // when needed and is removed, with s stepped back so the following element is not skipped.
	    for (int s = 0; s < segments.size(); s++) {
		Line2D.Double segment = segments.get(s);
		if (actualSegment != null && DrawingUtil.containsPoint(actualSegment, segment.getP1())) {

		    if (DrawingUtil.containsPoint(actualSegment, segment.getP1())) {

			if (!DrawingUtil.containsPoint(actualSegment, segment.getP2())) {

			    actualSegment.x2 = segment.x2;
			    actualSegment.y2 = segment.y2;
			}

			segments.remove(s);
			s--;
		    }

		} else {
		    actualSegment = segment;
		}
	    }

	    // Draws each gap from one piece's end to the next piece's start.
	    for (int i = 0; i < segments.size() - 1; i++) {
		Point2D p1 = segments.get(i).getP2();
		Point2D p2 = segments.get(i + 1).getP1();
		GraphicsUtil.drawLine(g, p1.getX(), p1.getY(), p2.getX(), p2.getY());
	    }
	}
    }

    /**
     * Draws one line as a plain stroke or as a shaded cylinder; cpoints only has an effect on the
     * stroked path.
     */
    public void drawLine(Graphics g, double x1, double y1, double z1,
                         double x2, double y2, double z2,
                         Shades shades, boolean front, DPoint3[][] cpoints) {
        // A NaN end coordinate is taken from the other end; a NaN y1 is left as it is.
        if (isNaN(y2)) {
            y2 = y1;
        }
        if (isNaN(x2) && !isNaN(x1)) {
            x2 = x1;
        } else if (isNaN(x1) && !isNaN(x2)) {
            x1 = x2;
        }

        double fw = lineThickness;
	int style = common.getRenderingStyle();

        // Thin lines, rendering styles up to WIREKNOBS, missing shades or the flagged runtime use
        // the stroked path, and the previous stroke is put back afterwards.
        if (fw < 1.5 || 
	    style <= DispOptConsts.WIREKNOBS || 
	    shades == null || MACJAVA115) {

            Object old = GraphicsUtil.setStroke(g, fw);

	    if (endColors[0] == null) {

		drawSegmentedLine(g, x1, y1, x2, y2, cpoints);

	    } else {

		// Two-colour form: first half in endColors[0], then from the midpoint to 2*mid - start,
		// which is (x2,y2), in endColors[1].
		double x = (x1 + x2) / 2.0;
		double y = (y1 + y2) / 2.0;

		g.setColor(endColors[0]);
		drawSegmentedLine(g, x1, y1, x, y, cpoints);

		g.setColor(endColors[1]);
		drawSegmentedLine(g, x, y, 2.0 * x - x1, 2.0 * y - y1, cpoints);
	    }

            GraphicsUtil.setStroke(g, old);

        } else {

            // Without end colours the lower-z end becomes the start, so lz below is not negative
            // and the front cap lands on the higher-z end.
            if (z1 > z2 && endColors[0] == null) {
                double t = x1;
                x1 = x2;
                x2 = t;
                t = y1;
                y1 = y2;
                y2 = t;
                t = z1;
                z1 = z2;
                z2 = t;
            }

            // With end colours set, only the half from (x1,y1) to the midpoint is covered here.
            double deltax = (endColors[0] != null) ? (x2 - x1) / 2 : (x2 - x1);
            double deltay = (endColors[0] != null) ? (y2 - y1) / 2 : (y2 - y1);
            double deltaxy = Math.sqrt(deltax * deltax + deltay * deltay);
 
            // A line with no extent in x and y draws nothing, which also keeps lxy below non-zero.
            if (deltaxy != 0) {
                // One strip per pixel of the rounded width, at least one.
                int w = (int)(fw + 0.5);
                if (w == 0) {
                    w = 1;
                }

                double lz = z2 - z1;
                double lr = Math.sqrt(deltaxy * deltaxy + lz * lz);
 
                // (lx,ly,lz) is the unit 3D direction, (tx,ty) the unit perpendicular in the
                // screen plane, and (ex,ey) the screen direction scaled by lz, which tilts the
                // strip starts into an elliptical cap on slanted lines.
                double lx = deltax / lr;
                double ly = deltay / lr;
                lz = lz / lr;
                double lxy = Math.sqrt(lx * lx + ly * ly);
                double tx = ly / lxy;
                double ty = -lx / lxy;
                double ex = lz * lx / lxy;
                double ey = lz * ly / lxy;

                Color prevColor = g.getColor();
 
                if (front && tmpPolyX.length < 2*w) {
                    tmpPolyX = new double[2 * w];
                    tmpPolyY = new double[2 * w];
                }
                // Inner strips first, then the middle one, then both edges with antialiasing, so
                // later strips paint over the outlines of earlier ones where they touch; for w = 5
                // the order is 1, 3, 2, 0, 4.
                for (int i = 1; i < w - 1; i++) {
                    if (i != w / 2) {
                        drawLine0(i, w, x1, y1, deltax, deltay, lz,
                                  tx, ty, ex, ey, shades, g, false, front);
                    }
                }

                if (w > 2) {
                    drawLine0(w / 2, w, x1, y1, deltax, deltay, lz,
                              tx, ty, ex, ey, shades, g, false, front);
                }

                drawLine0(0, w, x1, y1, deltax, deltay, lz,
                          tx, ty, ex, ey, shades, g, true, front);
                if (w > 1) {
                    drawLine0(w - 1, w, x1, y1, deltax, deltay, lz,
                              tx, ty, ex, ey, shades, g, true, front);
                }

                // Fills the cap from the corners drawLine0 collected, shaded by the z part of the
                // direction: lz = 0 gives 0.2, lz = 1 gives 1.0.
                if (front) {
                    double f = lz;
                    f = 0.2 + 0.8 * f;
                    if (f < 0) {
                        f = 0;
                    }
                    Color color = shades.getColor(f);
                    g.setColor(color);
                    GraphicsUtil.fillPolygon(g,tmpPolyX, tmpPolyY, 2 * w);
                }

                // Puts back the caller's colour, which the strips and the cap changed.
                g.setColor(prevColor);
            }
        }
    }

    /**
     * Offsets copies of the segment at right angles to it: lines == 3 gives the centre line plus
     * lines at d on either side, any other value two lines at d/2 on either side. Example:
     * (0,0)-(10,0), d = 4, two lines: offset (0,-2), so the lines run at y = -2 and y = 2.
     */
    public void draw2or3Line(Graphics g, double x1, double y1, double x2, double y2,
                             double d, double w, int lines, DPoint3[][] cpoints) {
        double x12 = x2 - x1;
        double y12 = y2 - y1;
        double r12 = Math.sqrt(x12 * x12 + y12 * y12);
 
        double ex = x12 / r12;
        double ey = y12 / r12;

        if ( lines == 2 ){
            d /= 2;
        }
        double dx1 = d * ey;
        double dy1 = - d * ex;

        double x1p = x1 + dx1;
        double y1p = y1 + dy1;
        double dx2 = x2 - x1;
        double dy2 = y2 - y1;

        if ( lines == 3 ){
            draw3Lines(g,
                       x1, y1, x2, y2,
                       x1p, y1p, x1p + dx2, y1p + dy2,
                       x1 + (x1 - x1p), y1 + (y1 - y1p),
                       x1 + (x1 - x1p) + dx2, y1 + (y1 - y1p) + dy2, w, cpoints);
        } else {

            draw2Lines(g,
                       x1p, y1p, x1p + dx2, y1p + dy2,
                       x1 + (x1 - x1p), y1 + (y1 - y1p),
                       x1 + (x1 - x1p) + dx2, y1 + (y1 - y1p) + dy2, w, cpoints);
        }
    }

    /**
     * With clip polygons each line is cut on its own; otherwise both go to one GraphicsUtil call.
     */
    private void drawParallelLines(Graphics g, 
				   double x1a, double y1a, double x2a, double y2a,
				   double x1b, double y1b, double x2b, double y2b,
				   DPoint3[][] cpoints) {

	if (cpoints == null || cpoints.length == 0) {

	    GraphicsUtil.drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b);

	} else {

	    drawSegmentedLine(g, x1a, y1a, x2a, y2a, cpoints);
	    drawSegmentedLine(g, x1b, y1b, x2b, y2b, cpoints);
	}
    }

    private void drawParallelLines(Graphics g, 
				   double x1a, double y1a, double x2a, double y2a,
				   double x1b, double y1b, double x2b, double y2b,
				   double x1c, double y1c, double x2c, double y2c,
				   DPoint3[][] cpoints) {

	if (cpoints == null || cpoints.length == 0) {

	    GraphicsUtil.drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, x1c, y1c, x2c, y2c);

	} else {

	    drawSegmentedLine(g, x1a, y1a, x2a, y2a, cpoints);
	    drawSegmentedLine(g, x1b, y1b, x2b, y2b, cpoints);
	    drawSegmentedLine(g, x1c, y1c, x2c, y2c, cpoints);
	}
    }


    /**
     * Strokes with width w; with end colours each line is split at its own midpoint, first halves
     * in endColors[0], second halves in endColors[1], and g is left in the second colour.
     */
    public void draw2Lines(Graphics g, double x1a, double y1a, double x2a, double y2a,
                           double x1b, double y1b, double x2b, double y2b, double w, DPoint3[][] cpoints){

        Object old = GraphicsUtil.setStroke(g, w);

	if (endColors[0] == null) {

	    drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, cpoints);

	} else {

	    double xca = (x1a+x2a) / 2.0;
	    double yca = (y1a+y2a) / 2.0;
	    double xcb = (x1b+x2b) / 2.0;
	    double ycb = (y1b+y2b) / 2.0;

	    g.setColor(endColors[0]);
	    drawParallelLines(g,x1a, y1a, xca, yca, x1b, y1b, xcb, ycb, cpoints);

	    g.setColor(endColors[1]);
	    drawParallelLines(g,xca, yca, x2a, y2a, xcb, ycb, x2b, y2b, cpoints);
	}
	GraphicsUtil.setStroke(g, old);
    }

    /**
     * Three-line counterpart of draw2Lines, with the same stroke handling and midpoint colour
     * split.
     */
    private void draw3Lines(Graphics g, 
			    double x1a, double y1a, double x2a, double y2a,
			    double x1b, double y1b, double x2b, double y2b,
			    double x1c, double y1c, double x2c, double y2c,
			    double w, DPoint3[][] cpoints) {
	Object old = GraphicsUtil.setStroke(g, w);

	if (endColors[0] == null) {

	    drawParallelLines(g, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b, x1c, y1c, x2c, y2c, cpoints);

	} else {

	    double xca = (x1a + x2a) / 2.0;
	    double yca = (y1a + y2a) / 2.0;
	    double xcb = (x1b + x2b) / 2.0;
	    double ycb = (y1b + y2b) / 2.0;
	    double xcc = (x1c + x2c) / 2.0;
	    double ycc = (y1c + y2c) / 2.0;
	    g.setColor(this.endColors[0]);
	    drawParallelLines(g, x1a, y1a, xca, yca, x1b, y1b, xcb, ycb, x1c, y1c, xcc, ycc, cpoints);

	    g.setColor(this.endColors[1]);
	    drawParallelLines(g, xca, yca, x2a, y2a, xcb, ycb, x2b, y2b, xcc, ycc, x2c, y2c, cpoints);
	}
	GraphicsUtil.setStroke(g, old);
    }
 
    /**
     * Lays dashes along the line as shaded drawLine calls with front set; lp is the period and ld
     * the dash length, both scaled by the constructor's integer thickness.
     */
    public void dashedLine(double x1, double y1, double z1, double x2, double y2, double z2,
                           int lp, int ld, Graphics g, Shades shades) {
        // Dashes are laid out starting from the lower-z end.
        if(z1 > z2) {
            double t = x1;
            x1 = x2;
            x2 = t;
            t = y1;
            y1 = y2;
            y2 = t;
            t = z1;
            z1 = z2;
            z2 = t;
        }
 
        // Integer.MAX_VALUE as the dash length means one solid line.
        if (ld == Integer.MAX_VALUE) {
            drawLine(g, x1, y1, z1, x2, y2, z2, shades, true);
            return;
        }
 
        // Example: integer thickness 2, lp = 3, ld = 1 give a period of 6 and a dash of (1+1)*2-1
        // = 3.
        lp *= this.lineThicknessAsInt;
        ld = (ld + 1) * this.lineThicknessAsInt - 1;

        double deltax = x2 - x1;
        double deltay = y2 - y1;
        double deltaz = z2 - z1;
        double rxy2 = deltax * deltax + deltay * deltay;
        // Nothing is drawn when the ends coincide in x and y, even if z differs.
        if (rxy2 == 0) {
            return;
        }
        double r = Math.sqrt(rxy2 + deltaz * deltaz);
 
        double qx = deltax / r;
        double qy = deltay / r;
        double qz = deltaz / r;
 
        double px = lp * qx;
        double py = lp * qy;
        double pz = lp * qz;
        double dx = ld * qx;
        double dy = ld * qy;
        double dz = ld * qz;

        // n whole periods fit into the 3D length r and m is the rest. Example: r = 20, period 6
        // gives n = 3, m = 2, so with dash 3 the last dash starts at 18 and is cut to length 2.
        int n = (int)(r / lp);
        double m = r - n * lp;
 
        double x, y, z;
        for (int i = 0; i < n; i++) {
            x = x1 + px * i;
            y = y1 + py * i;
            z = z1 + pz * i;
            drawLine(g, x, y, z, x + dx, y + dy, z + dz, shades, true);
        }
 
        x = x1 + px * n;
        y = y1 + py * n;
        z = z1 + pz * n;
        if (m >= ld) {
            drawLine(g, x, y, z, x + dx, y + dy, z + dz, shades, true);
        } else {
            // The short last dash is cut in x and y only; its z end still moves by the full dz.
            drawLine(g, x, y, z, x + m * qx, y + m * qy, z + dz, shades, true);
        }
    }
 
    /**
     * Paints strip i of w across the cylinder as a quad from the start edge to the far end, shaded
     * by its place across the width.
     */
    private void drawLine0(int i, int w, double x1, double y1, double deltax, double deltay, double lz,
                           double tx, double ty, double ex, double ey,
                           Shades shades, Graphics g, boolean antialias, boolean front) {
        // uw is the strip's centre offset from the axis and uwl, uwr its edges; vwl and vwr are
        // the circle heights at those edges for radius w/2, pushing the strip start along (ex,ey).
        // Example w = 4, i = 0: uw = -1.5, edges -2 and -1, heights 0 and sqrt(3).
        double uw = (i + 0.5 - 0.5 * w);
        double uwl = uw - 0.5;
        double uwr = uw + 0.5;
        double vwl = 0.25 * w * w - uwl * uwl;
        double vwr = 0.25 * w * w - uwr * uwr;
        vwl = (vwl > 0) ? Math.sqrt(vwl) : 0;
        vwr = (vwr > 0) ? Math.sqrt(vwr) : 0;
        double xl = x1 - uwl * tx - vwl * ex;
        double yl = y1 - uwl * ty - vwl * ey;
        double xr = x1 - uwr * tx - vwr * ex;
        double yr = y1 - uwr * ty - vwr * ey;
 
        // Brightness is f = 0.2 + 0.8*sqrt(1-u*u)*(1-lz*lz), falling off towards the edges and as
        // the line turns along z. Example w = 4, lz = 0: strip 1 gets about 0.97, strip 0 about
        // 0.73.
        double u = 2 * uw / w;
        double u1 = Math.sqrt(1 - u * u);
        double nz = -u1 * (1 - lz * lz);
 
        // shade this part of the cylinder
        double f = -nz;
        f = 0.2 + 0.8 * f;
        if (f < 0) {
            f = 0;
        }
        Color color = shades.getColor(f);
        g.setColor(color);

        double[] px = linePolyX;
        double[] py = linePolyY;
        px[0] = xl;
        py[0] = yl;
        px[1] = xl + deltax;
        py[1] = yl + deltay;
        px[2] = xr + deltax;
        py[2] = yr + deltay;
        px[3] = xr;
        py[3] = yr;
 
        // The fill is done without antialiasing; the outline gets antialiasing only when antialias
        // is true.
        common.setAntialiasing(g, false);
        GraphicsUtil.fillPolygon(g,px, py, 4);
 
        if (antialias) {
            common.setAntialiasing(g, antialias);
        }
        GraphicsUtil.drawPolygon(g,px, py, 4);
 
        // Records the strip's far corner at i and its reflection through the far end's centre at
        // w+i, giving the cap outline that drawLine fills.
        if (front) {
            tmpPolyX[i] = px[1];
            tmpPolyY[i] = py[1];
            tmpPolyX[w+i] = x1 + deltax + (x1 - xl);
            tmpPolyY[w+i] = y1 + deltay + (y1 - yl);
        }
     }

    /**
     * NaN is the only double that is not equal to itself.
     */
    private static boolean isNaN(double v){
        return v != v;
    }


    /**
     * Draws by type: 0 one head at p2, 1 heads at both ends, 2 and 3 two offset shafts with half
     * heads; other types draw nothing. Sizes are multiples of the thickness, since moving k*r
     * along (lx,ly,lz) covers k*lineThickness.
     */
    public void drawArrow(Graphics g, DPoint3 p1, DPoint3 p2, boolean front, int type, DPoint3[][] cpoints) {
        double lx = p2.x - p1.x;
        double ly = p2.y - p1.y;
        double lz = p2.z - p1.z;
        double l = Math.sqrt(lx * lx + ly * ly + lz * lz);
	double r = lineThickness / l;
        if (l == 0) {
            return;
        }
        common.setAntialiasing(g, true);
 
        Shades shades = common.getShades((MolAtom) null, null, colorCollection);
 
        switch (type) {
        case 0:
        case 1:
            {
                double ct;
                double cl;
                // The shaft stops 9 thicknesses before each head tip; with ct = 8/36 the head's
                // half-width is 9*8/36 = 2 thicknesses.
                ct = 8.0 / 36.0;
                cl = 9.0 * r;
 
                DPoint3 q2 = new DPoint3(p2.x - lx * cl, p2.y - ly * cl, p2.z - lz * cl);
                DPoint3 q1 = p1;
                if (type == 1) {
                    q1 = new DPoint3(p1.x + lx * cl, p1.y + ly * cl, p1.z + lz * cl);
                }
                drawLine(g, q1.x, q1.y, q1.z, q2.x, q2.y, q2.z, shades, front, cpoints);
                drawArrowHead(g, q2, p2, ct, linePolyX, linePolyY, 0);
 
                if (type == 1) {
                    drawArrowHead(g, q1, p1, ct, linePolyX, linePolyY, 0);
                }
                break;
            }
 
        case 2:
        case 3:
            {
                double dw, ct, cl, cm;
                // dw is the shaft offset (1.6 thicknesses), cl and ct the barb's reach back along
                // the line and sideways (12 and 8), and cm = 2*dw*cl/ct = 4.8 thicknesses is how
                // far a type 2 shaft ends before the tip.
                dw = 1.6 * r;
                ct = 8.0 * r;
                cl = 12.0 * r;
                cm = 2.0 * dw * cl / ct;
 
                // The shafts are offset by dw along (ly,-lx) in x and y only; z is kept.
                DPoint3 pl1 = new DPoint3(p1.x + ly * dw, p1.y - lx * dw, p1.z);
                DPoint3 pl2 = new DPoint3(p2.x + ly * dw, p2.y - lx * dw, p2.z);
                DPoint3 pl;
                // Type 2: both barbs end at p2 on the centre line; type 3: the left barb ends at
                // the left shaft's end pointing forward, the right barb at the right shaft's start
                // pointing back.
                if (type == 2) {
                    pl = p2;
                } else {
                    pl = pl2;
                }
                DPoint3 plb = new DPoint3(pl.x - lx * cl + ly * ct, pl.y - ly * cl - lx * ct, pl.z - lz * cl);
                DPoint3 plm;
                if (type == 2) {
                    plm = new DPoint3(pl2.x - lx * cm, pl2.y - ly * cm, pl2.z - lz * cm);
                } else {
                    plm = pl2;
                }
                drawLine(g, pl1.x, pl1.y, pl1.z, plm.x, plm.y, plm.z, shades, front);
                drawLine(g, plb.x, plb.y, plb.z, pl.x, pl.y, pl.z, shades, front);
 
                DPoint3 pr1 = new DPoint3(p1.x - ly * dw, p1.y + lx * dw, p1.z);
                DPoint3 pr2 = new DPoint3(p2.x - ly * dw, p2.y + lx * dw, p2.z);
                DPoint3 pr;
                if (type == 2) {
                    pr = p2;
                } else {
                    pr = pr1;
                }
                DPoint3 prb;
                if (type == 2) {
                    prb = new DPoint3(pr.x - lx * cl - ly * ct, pr.y - ly * cl + lx * ct, pr.z - lz * cl);
                } else {
                    prb = new DPoint3(pr.x + lx * cl - ly * ct, pr.y + ly * cl + lx * ct, pr.z + lz * cl);
                }
                DPoint3 prm;
                if (type == 2) {
                    prm = new DPoint3(pr2.x - lx * cm, pr2.y - ly * cm, pr2.z - lz * cm);
                } else {
                    prm = pr2;
                }
                drawLine(g, pr1.x, pr1.y, pr1.z, prm.x, prm.y, prm.z, shades, front);
                drawLine(g, prb.x, prb.y, prb.z, pr.x, pr.y, pr.z, shades, front);
                break;
            }
 
        default:
        }
 
        common.setAntialiasing(g, false);
    }
 
    /**
     * Builds the head as calculateArrowHead does but only strokes its closed outline; the returned
     * array holds the same pxtmp and pytmp that were passed in.
     */
    public static double[][]drawArrowHead(Graphics g, DPoint3 p1, DPoint3 p2, double ct,
                                                double [] pxtmp, double [] pytmp, int flags, boolean full) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;
        double xm = p2.x;
        double ym = p2.y;
        double zm = p2.z;
        double x0 = p1.x;
        double y0 = p1.y;
        double z0 = p1.z;
 
        double drxy = Math.sqrt(dx * dx + dy * dy);
        if (drxy != 0) {
            ct *= Math.sqrt(dx * dx + dy * dy + dz * dz) / drxy;
        }
        double xa = x0 - dy * ct;
        double ya = y0 + dx * ct;
        double xb = x0 + dy * ct;
        double yb = y0 - dx * ct;
 
        int half = flags & ARROW_HALF_MASK;
 
        pxtmp[3]=pxtmp[0] = xm;
        pytmp[3]=pytmp[0] = ym;
        if (half == ARROW_HALF_LEFT || half == 0) {
            pxtmp[1] = xb;	pytmp[1] = yb;
        } else {
            pxtmp[1] = x0;	pytmp[1] = y0;
        }
 
        if (half == ARROW_HALF_RIGHT || half == 0) {
            pxtmp[2] = xa;      pytmp[2] = ya;
        } else {
            pxtmp[2] = x0;      pytmp[2] = y0;
        }
	GraphicsUtil.drawPolygon(g,pxtmp,pytmp, 4);
	double[][] p = new double[2][];
	p[0]=pxtmp;
	p[1]=pytmp;
	return p;
    }
    
    /**
     * Fills pxtmp/pytmp (four slots) with a closed head: tip p2 at 0 and 3, base corners at p1
     * offset sideways by ct times the length of p1-p2. ct is scaled by 3D length over screen
     * length, so for d = (3,0,4) it grows by 5/3 and the half-width becomes 5*ct.
     */
    public static void calculateArrowHead(Graphics g, DPoint3 p1, DPoint3 p2, double ct,
			   double [] pxtmp, double [] pytmp, int flags) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;
        double xm = p2.x;
        double ym = p2.y;
        double zm = p2.z;
        double x0 = p1.x;
        double y0 = p1.y;
        double z0 = p1.z;
 
        double drxy = Math.sqrt(dx * dx + dy * dy);
        if (drxy != 0) {
            ct *= Math.sqrt(dx * dx + dy * dy + dz * dz) / drxy;
        }
        double xa = x0 - dy * ct;
        double ya = y0 + dx * ct;
        double xb = x0 + dy * ct;
        double yb = y0 - dx * ct;
 
        int half = flags & ARROW_HALF_MASK;
 
	pxtmp[3]=pxtmp[0] = xm;
	pytmp[3]=pytmp[0] = ym;
        if (half == ARROW_HALF_LEFT || half == 0) {
            pxtmp[1] = xb;	pytmp[1] = yb;
        } else {
            pxtmp[1] = x0;	pytmp[1] = y0;
        }
 
        if (half == ARROW_HALF_RIGHT || half == 0) {
	    pxtmp[2] = xa;	pytmp[2] = ya;
        } else {
	    pxtmp[2] = x0;	pytmp[2] = y0;
        }

    }

    /**
     * Fills the triangle from the first three points, then strokes the closed four-point outline
     * over it.
     */
    public static void drawArrowHead(Graphics g, DPoint3 p1, DPoint3 p2, double ct,
			   double [] pxtmp, double [] pytmp, int flags) {
	calculateArrowHead(g, p1, p2, ct, pxtmp, pytmp, flags);
        GraphicsUtil.fillPolygon(g,  pxtmp, pytmp, 3);
	GraphicsUtil.drawPolygon(g,  pxtmp, pytmp, 4);
    }

    /**
     * Fills a triangle from p1 to the two far corners after rounding to ints, in endColors[0] when
     * set (then restoring g's colour), otherwise in g's current colour.
     */
    public void paintBondUp(Graphics2D g, DPoint3 p1, double x2p, double y2p, double x2m, double y2m) {
        int px[]= new int[3];
        int py[]= new int[3];

        px[0] = (int)Math.round(p1.x);
        py[0] = (int)Math.round(p1.y);
        px[1] = (int)Math.round(x2p);
        py[1] = (int)Math.round(y2p);
        px[2] = (int)Math.round(x2m);
        py[2] = (int)Math.round(y2m);

	Color c0 = endColors[0];
 	Color c1 = endColors[1];
	
	if (c0 != null) {
	    Color oldcolor = g.getColor();
	    g.setColor(c0);
	    g.fillPolygon(px, py, 3);
	    g.setColor(oldcolor);
	} else {
	    g.fillPolygon(px, py, 3);
	}
    }
    
    /**
     * Draws cross lines from the far end (i = rounded length) back towards p1 every di pixels,
     * through lpainter; the line at fraction ql has half-extent (dx,dy) times ql, or times 1-ql
     * when daylight is set. Example thickness 1: di = round(3.0) = 3, so length 10 gives lines at
     * i = 10, 7, 4, 1.
     */
    public void paintBondDown(Graphics2D g, LinePainter lpainter, Shades shades, 
			      boolean front, int halves, boolean daylight, 
			      DPoint3 p1, double x12, double y12, double r12, double dx, double dy) {
	    
        int iR = (int)Math.round(r12);
	int di = Math.max((int) Math.round(2.5 * lineThickness + 0.5), 2);
        for (int i = iR; i >= 0; i -= di) {
            double ql = ((double)i) / r12;
            double qt = daylight ? 1.0 - ql : ql;
            double x = p1.x + x12 * ql;
            double y = p1.y + y12 * ql;
            double dxq = dx * qt;
            double dyq = dy * qt;
            lpainter.drawLine(g,
                              x + dxq, y + dyq, 0, x - dxq, y - dyq, 0,
                              shades, front);
        }
    }

    /**
     * Draws equally long cross lines every di pixels from p2 back to p1, in endColors[1] while i
     * is above half the length and endColors[0] from there on; end colours are cleared meanwhile
     * so drawLine does not split each cross line, and g's colour only shows on drawLine's stroked
     * path.
     */
    public void paintBondDashedCoordinative(Graphics2D g, Shades shades, boolean front, double scale,
	DPoint3 p1, DPoint3 p2) {
        Color saved_endcolor0 = this.endColors[0];
        Color saved_endcolor1 = this.endColors[1];
        endColors[0] = null;
        endColors[1] = null;        
        Color oldColor = g.getColor();

	double x12 = p2.x - p1.x;
        double y12 = p2.y - p1.y;
        double r12 = Math.sqrt(x12 * x12 + y12 * y12);
			
	int iR = (int) Math.round(r12);
	int hiR = iR / 2;
        // Half-extent is scale times the unit perpendicular times (iR/5)/r12 with integer
        // division: length 30 gives 6/30 = 0.2 of scale, length 32 gives 6/32.
        double dxq = scale * (y12 / r12) * ((iR/5) / r12);
        double dyq = - scale * (x12 / r12) * ((iR/5) / r12);

	int di = Math.max((int) Math.round(2.5 * lineThickness + 0.5), 2);

        if (saved_endcolor1 != null) {
            g.setColor(saved_endcolor1);
        }
        for (int i = iR; i >= 0; i -= di) {
            double ql = ((double)i) / r12;
            double x = p1.x + x12 * ql;
            double y = p1.y + y12 * ql;
	    if (i <= hiR) {
		if (saved_endcolor0 != null) {
		    g.setColor(saved_endcolor0);
		}
	    }
            drawLine(g, x + dxq, y + dyq, 0, x - dxq, y - dyq, 0, shades, front);
        }
	// End colours and g's colour are restored for later calls.
	endColors[0] = saved_endcolor0;
	endColors[1] = saved_endcolor1;
	g.setColor(oldColor);
    }

    /**
     * Draws a zigzag between two lines from p1, one towards p2 plus (dx,dy) and one towards p2
     * minus (dx,dy), so it narrows to p1; steps of di = round(0.75*d), at least 1, run from the
     * far end while i >= di. Example d = 4, r12 = 12: di = 3, i = 12 and 6.
     */
    public void paintBondEither(Graphics2D g, LinePainter lpainter, Shades shades, 
			      boolean front, int halves,
			      DPoint3 p1, double d, double x12, double y12, double r12, double dx, double dy) {
	    
        int iR = (int)(r12 + 0.5);
        Point pc = null;

        int di = (int)(0.75 * d + 0.5);
	if (di < 1) {
	    di = 1;
	}
	double xc = 0d;
	double yc = 0d;

        for (int i = iR; i >= di; i -= 2 * di) {
            double qa = ((double)i) / r12;
            double qb = ((double)(i - di)) / r12;
            double xa = p1.x + (x12 + dx) * qa;
            double ya = p1.y + (y12 + dy) * qa;
            double xb = p1.x + (x12 - dx) * qb;
            double yb = p1.y + (y12 - dy) * qb;
            drawLine(g, xa, ya, 0, xb, yb, 0, shades, front);
	    // From the second step on, the previous b point is joined to the new a point, so the
	    // pieces form one zigzag.
	    if (i < iR) {
		drawLine(g, xc, yc, 0, xa, ya, 0, shades, front);
	    }
	    xc = xb;
	    yc = yb;
        }
    }    

    // -------- reaction 

    public void drawReactingCenter(Graphics g, double x1, double y1, double z1, 
				   double x2, double y2, double z2,
				   Shades shades, boolean front, int rcFlag) {

	// (srx,sry) is the bond vector divided by 4.5, so (sry,-srx) is a perpendicular of a 4.5th of
	// the bond length; a and b are its ends on either side of the midpoint.
	double ratio = 4.5;
	double srx = (x2 - x1) / ratio;
	double sry = (y2 - y1) / ratio;
	double mx = (x1 + x2) / 2.0;
	double my = (y1 + y2) / 2.0;
	double ax = mx + sry;
	double ay = my - srx;
	double bx = mx - sry;
	double by = my + srx;

	// Points along p1-p2 at weighted fractions from p1: l at 0.8/1.8 = 0.444, mcl at 0.7/1.7 =
	// 0.412 and r at (1/0.7)/(1+1/0.7) = 0.588.
	double mbShift = 0.8;
	double lx = (x1 + mbShift * x2) / (1 + mbShift);
	double ly = (y1 + mbShift * y2) / (1 + mbShift);

	double mcShift = 0.7;
	double mclx = (x1 + mcShift * x2) / (1 + mcShift);
	double mcly = (y1 + mcShift * y2) / (1 + mcShift);

	double rx = (x1 + 1.0 / mcShift * x2) / (1 + 1.0 / mcShift);
	double ry = (y1 + 1.0 / mcShift * y2) / (1 + 1.0 / mcShift);

	// MAKE_OR_BREAK draws ticks at l and r, CHANGE one at the midpoint, MAKE_AND_CHANGE three at
	// mcl, midpoint and r, NOT_CENTER an X between l and r, REACTING_CENTER two diagonals plus two
	// short lines along the bond; other flags draw nothing, and each mark takes z1 at its first
	// end and z2 at its second.
	if (rcFlag > 0) {
	    switch(rcFlag) {
	    case MolBond.RC_REACTING_CENTER:
	      	drawLine(g, ax, ay, z1, mclx - sry, mcly + srx, z2, shades, front);
		drawLine(g, rx + sry, ry - srx, z1, bx, by, z2, shades, front);
		
		drawLine(g, mclx + sry / 2, mcly - srx / 2, z1, rx + sry / 2, ry - srx / 2, z2, shades, front);
		drawLine(g, mclx - sry / 2, mcly + srx / 2, z1, rx - sry / 2, ry + srx / 2, z2, shades, front);
		break;
	    case MolBond.RC_MAKE_OR_BREAK:
		drawLine(g, lx + sry, ly - srx, z1, lx - sry, ly + srx, z2, shades, front);
		drawLine(g, rx + sry, ry - srx, z1, rx - sry, ry + srx, z2, shades, front);
		break;
	    case MolBond.RC_CHANGE:
		drawLine(g, ax, ay, z1, bx, by, z2, shades, front);
		break;
	    case MolBond.RC_MAKE_AND_CHANGE:
		drawLine(g, mclx + sry, mcly - srx, z1, mclx - sry, mcly + srx, z2, shades, front);		
		drawLine(g, rx + sry, ry - srx, z1, rx - sry, ry + srx, z2, shades, front);		
		drawLine(g, ax, ay, z1, bx, by, z2, shades, front);
		break;
 	    case MolBond.RC_NOT_CENTER:
		drawLine(g, lx + sry, ly - srx, z1, rx - sry, ry + srx, z2, shades, front);
		drawLine(g, rx + sry, ry - srx, z1, lx - sry, ly + srx, z2, shades, front);
		break;

	    default:
	    }
	}
    }
}
