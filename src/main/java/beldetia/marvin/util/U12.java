/*
 * Turns string-named drawing requests into Graphics calls: callback reads the method name, unpacks
 * the argument (mostly an Object[]) and either draws or swaps a piece of Graphics2D state. The
 * state-swapping cases (setStroke, setAffineTransform) return the previous value so the caller can
 * restore it later. The private drawing helpers use double-precision shapes when the target is a
 * Graphics2D, bracketing each draw with beginPureStrokeControl and endPureStrokeControl. On a
 * plain Graphics they round coordinates to ints instead. Drawing cases and unrecognised names both
 * end at the final return null.
 */
package beldetia.marvin.util;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.net.URL;

/**
 * Graphics related callbacks (lines, polygons, strokes, transforms, cursors).
 */
public class U12 implements CallbackIface {

    
    /**
     * drawLineDouble
     * <pre>
     *		arg : {Graphics, double[4] = {x1,y1,x2,y2}}
     * </pre>
     */  
    public Object callback(String method, Object arg) {
	// Argument is {Graphics, double[4]}; drawing cases do not return from inside their branch, so
	// they reach the final return null.
	if (method.equals("drawLineDouble")) {
	    Object[] args = (Object[]) arg;
	    drawLineDouble((Graphics) args[0], (double[]) args[1]);
	}
	else if (method.equals("setStroke")) {
	    // setStroke with the given width and end cap, or the given Stroke
	    Object[] args = (Object[]) arg;
	    Stroke s = null;
	    // A Double in args[1] builds a BasicStroke of that width with the int cap from args[2] and
	    // a miter join; anything else in args[1] is used as the Stroke itself.
	    if (args[1] != null && args[1] instanceof Double) {
		double w = ((Double) args[1]).doubleValue();
		int cap = ((Integer) args[2]).intValue();
		s = new BasicStroke((float) w,
		    cap, BasicStroke.JOIN_MITER);
	    }
	    else {
		s = (Stroke) args[1];
	    }

	    Graphics2D g2 = (Graphics2D) args[0];
	    // The old stroke is returned so that passing it back as args[1] takes the Stroke branch
	    // above and restores it.
	    Stroke old = g2.getStroke();
	    g2.setStroke(s);
	    return old;	
	}
	else if (method.equals("draw2ParallelLines")) {
	    Object[] args = (Object[]) arg;
	    draw2ParallelLines((Graphics) args[0], (double[]) args[1]);
	}
	else if (method.equals("draw3ParallelLines")) {
	    Object[] args = (Object[]) arg;
	    draw3ParallelLines((Graphics) args[0], (double[]) args[1]);
	}
	else if (method.equals("drawEllipseDouble")) {
	    Object[] args = (Object[]) arg;
	    drawEllipseDouble((Graphics) args[0], (double[]) args[1]);
	}
	else if (method.equals("drawString")) {
	    // Argument order differs from the other cases: the string is args[0], the Graphics args[1]
	    // and {x, y} args[2].
	    Object[] args = (Object[]) arg;
	    String s = (String) args[0];
	    if (!(args[1] instanceof Graphics2D)) {
	    	throw new IllegalArgumentException(
		    args[1].getClass().getName() +
		    " is not a Graphics2D," + 
		    " drawString(s, float, float) cannot be used");
	    }		
	    Graphics2D g2 = (Graphics2D) args[1];
	    double[] pars = (double[]) args[2];
	    double x = pars[0];
	    double y = pars[1];
	    g2.drawString(s, (float) x, (float) y);
	}
	else if (method.equals("drawPolygon")) {
	    Object[] args = (Object[]) arg;
	    // flags is the first element of an int[]; only the plain-Graphics path uses it, as the
	    // point count, while the Graphics2D path always takes four points.
	    int flags = ((int[]) args[3])[0];
	    drawPolygon((Graphics) args[0], (double[]) args[1], (double[]) args[2],
		flags);	
	}
	else if (method.equals("fillPolygon")) {
	    Object[] args = (Object[]) arg;
	    int flags = ((int[]) args[3])[0];
	    fillPolygon((Graphics) args[0], (double[]) args[1], (double[]) args[2],
		flags);	
	}
	else if (method.equals("setTransform")) {
	    Object[] args = (Object[]) arg;
	    if (!(args[1] instanceof Graphics2D)) {
	    	throw new IllegalArgumentException(
		    args[1].getClass().getName() +
		    " is not a Graphics2D," + 
		    " affine transforms are not supported");
	    }		
	    Graphics2D g2 = (Graphics2D) args[1];
	    // Unlike setAffineTransform, this replaces the whole transform and returns nothing for
	    // later restoring.
	    AffineTransform t = (AffineTransform) args[0];
	    g2.setTransform(t);
	}
	else if (method.equals("setAffineTransform")) {
	    Object[] args = (Object[]) arg;
	    // pars is {x, y, ex, ey, fx, fy}.
	    double[] pars = (double[]) args[0];
	    if (args[1] instanceof Graphics2D) {
	    	Graphics2D g2 = (Graphics2D) args[1];
		double x = pars[0];
		double y = pars[1];
	    	double ex = pars[2];
		double ey = pars[3];
		double fx = pars[4];
		double fy = pars[5];
		// The translation keeps (x, y) fixed: with x=10, y=20, ex=fy=2 and ey=fx=0 it is (-10,
		// -20), so (10,20) maps to itself and (11,20) maps to (12,20).
		AffineTransform t = new AffineTransform(
		    ex, ey, fx, fy, x - ex*x - fx*y, y - ey*x - fy*y);
    		AffineTransform old = g2.getTransform();
		// preConcatenate makes the result old times t, so t acts on user coordinates before the
		// existing transform.
		t.preConcatenate(old);
		g2.setTransform(t);
		return old;
	    }
	    throw new IllegalArgumentException(
		args[1].getClass().getName() +
		" is not a Graphics2D," + 
		" affine transforms are not supported");
	}
	else if (method.equals("antialias")) {
	    Object[] args = (Object[]) arg;
	    if (!(args[1] instanceof Graphics2D)) {
		throw new IllegalArgumentException(
		    args[1].getClass().getName() +
		    " is not a Graphics2D," + 
		    " antialiasing is not supported");
	    }
	    // One flag switches both shape and text antialiasing.
	    boolean antialias = ((Boolean) args[0]).
		    booleanValue();
	    Graphics2D g2 = (Graphics2D) args[1];
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		antialias ? RenderingHints.VALUE_ANTIALIAS_ON :
		    RenderingHints.VALUE_ANTIALIAS_OFF);
	    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
		    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}
	else if (method.equals("unminimizeFrame")) {
	    
	    // The argument is the Frame itself, not an array.
	    Frame frame = (Frame) arg;
	    frame.setState(Frame.NORMAL);
	}
	else if (method.equals("createCursor")) {
	    Object[] args = (Object[]) arg;
            URL u = (URL) args[0];
     	    Component c = (Component) args[1];
	    // The MediaTracker wait lets getWidth and getHeight report the loaded size, putting the
	    // hotspot at the centre: a 32x32 image gives (16,16); a failure is printed and null
	    // returned.
	    Toolkit tk = c.getToolkit();
            Image im = tk.getImage(u);
    	    MediaTracker mt = new MediaTracker(c);
	    mt.addImage(im, 0);
       	    try {
      		mt.waitForAll();
		return tk.createCustomCursor(im, new 
	    	    Point(im.getWidth(null)/2, im.getHeight(null)/2), 
	    	    "custom");			
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
		return null;
	    }	
	}	    
	return null;
    }
    

    /**
     * Graphics2D path: four points from moveTo plus three lineTo calls, and fill closes the shape
     * by itself; plain path rounds, outlines, then fills, printing any Throwable instead of
     * propagating it.
     */
    private static void fillPolygon(Graphics gg, double[] pxs, double[] pys,
	    int flags) {
	if (gg instanceof Graphics2D) {
	    Graphics2D g = (Graphics2D) gg;
	    Object oldsc = beginPureStrokeControl(g);

	    GeneralPath gp = new GeneralPath();
	    gp.moveTo((float) pxs[0], (float) pys[0]);
	    for (int i = 1; i < 4; i++) {
		gp.lineTo((float) pxs[i], (float) pys[i]);
	    }    	
	    g.fill(gp);
	    endPureStrokeControl(g, oldsc);	
	}
	else {
	    int[] pxints = new int[4];
	    int[] pyints = new int[4];
	    for (int i = 0; i < 4; i++) {
		pxints[i] = (int) Math.round(pxs[i]);
	    	pyints[i] = (int) Math.round(pys[i]);
	    }
	    try {
		gg.drawPolygon(pxints, pyints, flags);
	    	gg.fillPolygon(pxints, pyints, flags);
	    }
	    catch (Throwable ex) {
		System.err.println("Graphics.fillPolygon bug  " + 
		    ex.getMessage());
	    }
	}
    }
    
    private static void drawPolygon(Graphics gg, double[] pxs, double[] pys,
	    int flags) {
    	if (gg instanceof Graphics2D) {
	    Graphics2D g = (Graphics2D) gg;
	    Object oldsc = beginPureStrokeControl(g);

	    GeneralPath gp = new GeneralPath();
	    gp.moveTo((float) pxs[0], (float) pys[0]);
	    for (int i = 1; i < 4; i++) {
		gp.lineTo((float) pxs[i], (float) pys[i]);
	    }    	
	    // draw, unlike fill, needs closePath to render the fourth edge back to the first point.
	    gp.closePath();
	    g.draw(gp);
	    endPureStrokeControl(g, oldsc);	
    	}
    	else {
	    int[] pxints = new int[4];
	    int[] pyints = new int[4];
	    for (int i = 0; i < 4; i++) {
		pxints[i] = (int) Math.round(pxs[i]);
	    	pyints[i] = (int) Math.round(pys[i]);
	    }
	    try {
		gg.drawPolygon(pxints, pyints, flags);
	    }
	    catch (Throwable ex) {
		System.err.println("Graphics.drawPolygon bug  " + 
		    ex.getMessage());
	    }
    	}
    }
    
    /**
     * A NaN in any of the four coordinates draws nothing.
     */
    private static void drawLineDouble(Graphics gg, double[] x) {
	if (Double.isNaN(x[0]) || Double.isNaN(x[1]) ||
	    Double.isNaN(x[2]) || Double.isNaN(x[3])) {
	    return;
	}

    	if (gg instanceof Graphics2D) {
	    Graphics2D g = (Graphics2D) gg;
	    Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
	    Object oldsc = beginPureStrokeControl(g);

	    // The line counts as short when both ends share a pixel by truncation or by rounding:
	    // (3.2,5.9)-(3.8,5.1) truncates to (3,5) twice; (2.9,1)-(3.1,1) rounds to (3,1) twice.
	    boolean shortline = ((int) x[0] == (int) x[2] && (int) x[1] == (int) x[3]) ||
		(Math.round(x[0]) == Math.round(x[2]) && Math.round(x[1]) == Math.round(x[3]));
	    Stroke oldstroke = g.getStroke();
	    Stroke stroke = oldstroke;
	    // short lines drawn without antialiasing get a slightly
	    // thicker copy of the current stroke
	    if (aa == RenderingHints.VALUE_ANTIALIAS_OFF && shortline && 
		    stroke != null && stroke instanceof BasicStroke) {	
		BasicStroke bstroke = (BasicStroke) stroke;
		float thickness = bstroke.getLineWidth();
		// for the 1 pixel wide lines only! 
		if (thickness <= 1.0f) {
		    int cap = bstroke.getEndCap();
		    int join = bstroke.getLineJoin();
		    float miterlimit = bstroke.getMiterLimit();
		    float[] dash = bstroke.getDashArray();
		    float phase = bstroke.getDashPhase();
		    // Width just above 1.0, with cap, join, miter limit and dashes copied from the current
		    // stroke.
		    thickness = 1.000001f;
		    stroke = new BasicStroke(thickness, cap, 
			join, miterlimit, dash, phase);
		    g.setStroke(stroke);
		}
	    }
	    // When Environment.MACOS is set, a short line is filled as the outline shape of the stroke
	    // instead of drawn.
	    if (shortline && Environment.MACOS) {
		// on Mac, short lines are filled as stroked shapes
		g.fill(stroke.createStrokedShape(
    		    new Line2D.Double(x[0], x[1], x[2], x[3])));
	    }
	    else {
    		g.draw(new Line2D.Double(x[0], x[1], x[2], x[3]));
	    }
	    // The stroke is reset only when it was replaced above.
	    if (stroke != oldstroke) {
	    	g.setStroke(oldstroke);
	    }
	    endPureStrokeControl(g, oldsc);	
    	}
    	else {
	    // Non-2D targets get the rounded integer segment.
	    drawLines1(gg, x);
    	}
    }
    
    /**
     * x holds eight values, two segments of four; drawLines1 walks the same array in steps of
     * four.
     */
    private static void draw2ParallelLines(Graphics g, double[] x) {
    	if (g instanceof Graphics2D) {
	    Graphics2D g2 = (Graphics2D) g;
	    draw2ParallelLines(g2, x[0], x[1], x[2], x[3], x[4], x[5], x[6], x[7]);
        }	
        else {
	    drawLines1(g, x);
        }
    }
    
    private static void draw2ParallelLines(Graphics2D g, 
	    double x1a, double y1a, double x2a, double y2a,
	    double x1b, double y1b, double x2b, double y2b) {
	// A NaN anywhere skips both lines.
	if (Double.isNaN(x1a) || Double.isNaN(y1a) ||
	    Double.isNaN(x2a) || Double.isNaN(y2a) ||
	    Double.isNaN(x1b) || Double.isNaN(y1b) ||
	    Double.isNaN(x2b) || Double.isNaN(y2b)) {
	    return;
	}
	Object oldsc = beginPureStrokeControl(g);

	g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
	g.draw(new Line2D.Double(x1b, y1b, x2b, y2b));
	
	endPureStrokeControl(g, oldsc);	
    }	

    /**
     * x holds twelve values, three segments of four.
     */
    private static void draw3ParallelLines(Graphics g, double[] x) {
        if (g instanceof Graphics2D) {
	    Graphics2D g2 = (Graphics2D) g;
	    draw3ParallelLines(g2, x[0], x[1], x[2], x[3], x[4], x[5], x[6], x[7],
		x[8], x[9], x[10], x[11]);
        }	
        else {
	    drawLines1(g, x);
        }  
    }
    
    private static void draw3ParallelLines(Graphics2D g, 
	    double x1a, double y1a, double x2a, double y2a,
	    double x1b, double y1b, double x2b, double y2b,
	    double x1c, double y1c, double x2c, double y2c) {
	if (Double.isNaN(x1a) || Double.isNaN(y1a) ||
	    Double.isNaN(x2a) || Double.isNaN(y2a) ||
	    Double.isNaN(x1b) || Double.isNaN(y1b) ||
	    Double.isNaN(x2b) || Double.isNaN(y2b) ||
	    Double.isNaN(x1c) || Double.isNaN(y1c) ||
	    Double.isNaN(x2c) || Double.isNaN(y2c)) {
	    return;
	}
	Object oldsc = beginPureStrokeControl(g);

	g.draw(new Line2D.Double(x1a, y1a, x2a, y2a));
	g.draw(new Line2D.Double(x1b, y1b, x2b, y2b));
	g.draw(new Line2D.Double(x1c, y1c, x2c, y2c));
	
	endPureStrokeControl(g, oldsc);	
    }	
    
    private static void drawEllipseDouble(Graphics gg, double[] x) {
	double x0 = x[0];
	double y0 = x[1];
	double rx = x[2];
	double ry = x[3];
    	if (gg instanceof Graphics2D) {
	    Graphics2D g = (Graphics2D) gg;
	    Object oldsc = beginPureStrokeControl(g);
    	    g.draw(new Ellipse2D.Double(x0 - rx,
		  			y0 - ry,
			      			2.0 * rx,
			      			2.0 * ry));
    	    endPureStrokeControl(g, oldsc);	
    	}
    	else {
	    // Edges are rounded rather than the radii: x0=10.4, rx=2.3 gives x1=8, x2=13, width 5.
	    int x1 = (int) Math.round(x0 - rx);
	    int y1 = (int) Math.round(y0 - ry);
	    int x2 = (int) Math.round(x0 + rx);
	    int y2 = (int) Math.round(y0 + ry);
	    gg.drawOval(x1, y1, x2 - x1, y2 - y1);
    	}
    }

    /**
     * Returns the value endPureStrokeControl should put back; when the key is absent the value
     * returned is the one just set, so the matching end call leaves pure stroke control in place.
     */
    private static Object beginPureStrokeControl(Graphics2D g) {
	RenderingHints rh = g.getRenderingHints();
	if (rh.containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
	    Object oldsc = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);    
	    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
		RenderingHints.VALUE_STROKE_PURE);
	    return oldsc;	
	}
	else {
	    g.addRenderingHints
            (new RenderingHints(RenderingHints.KEY_STROKE_CONTROL,
		RenderingHints.VALUE_STROKE_PURE));
	    return g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
    	}
    }

    private static void endPureStrokeControl(Graphics2D g, Object oldsc) {
	g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, 
	    oldsc);
    }
    
    /**
     * Each group of four values is one segment; a Throwable from one segment is printed and the
     * loop goes on with the next.
     */
    private static void drawLines1(Graphics g, double[] x) {
	int x1, x2, y1, y2;
	for (int i = 0; i < x.length; i += 4) {
	    x1 = (int) Math.round(x[i]);     
    	    y1 = (int) Math.round(x[i+1]);
	    x2 = (int) Math.round(x[i+2]);
	    y2 = (int) Math.round(x[i+3]);	
	    try {
	    	g.drawLine(x1, y1, x2, y2);
	    }
	    catch (Throwable ex) {
		System.err.println("Graphics.drawLine1 bug " + 
		    x1 + " " + y1 + " " + x2 + " " + y2 + " " + ex.getMessage());
	    }
	}
    }
    
    /**
     * In general it is not possible to know that Graphics g allows 
     * Double arguments for Graphics transform methods.
     * For simplicity let's assume that only Graphics2D can perform it.
     * Batik's SVGGraphics2D is excluded.
     */
    public static boolean isGraphics2D(Graphics g) {
	// The Batik class is matched by exact name, so only that class, not a subclass of it, is
	// excluded.
	return g instanceof Graphics2D &&
	    !g.getClass().getName().equals("org.apache.batik.svggen.SVGGraphics2D");
    }


}
