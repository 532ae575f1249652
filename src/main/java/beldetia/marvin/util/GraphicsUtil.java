package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;

/**
 * Utility functions for Graphics supporting multiple Java versions.
 */
public class GraphicsUtil {

    // LINE TYPE AND WIDTH
    /** Line end caps are butt. */
    public static final int CAP_BUTT = 0;
    /** Line end caps are round. */
    public static final int CAP_ROUND = 1;
    /** Line end caps are squares hanging over the end coordinate. */
    public static final int CAP_SQUARE = 2;

    /** Provides support for Java 1.1 */
    private static CallbackIface JAVA11UTIL = null;
    /** Provides support for Java 1.2 */
    private static CallbackIface JAVA12UTIL = null;

	/**
	 * Loads the Java 1.1 and Java 1.2 helper implementations if the running
	 * Java version supports them. Java 1.0, and Netscape's Java 1.1.2 and
	 * Java 1.1.5 on Mac OS are handled as Java 1.0.
	 */

	static {
		// Helpers are looked up by class name, so this class loads even where they are absent. Any
		// failure leaves a helper null, and then every method below falls back to plain Graphics
		// calls.
		String jver = System.getProperty("java.version");
		String os = System.getProperty("os.name");
		String vendor = System.getProperty("java.vendor");
		boolean netscape = vendor.equals("Netscape Communications Corporation");

		// java10 test
		boolean java10 =
			jver.startsWith("1.0") ||
			(
				netscape &&
				(
					jver.equals("1.1.2") ||
					jver.equals("1.1.5") && os.equals("Mac OS")
				)
			);

		CallbackIface j11u;
		if (!java10) {
			j11u = null;
			try {
				// Any exception here, including a ClassCastException, leaves JAVA11UTIL null.
				Class cl = Class.forName("beldetia.marvin.util.U11");
				j11u = (CallbackIface) cl.newInstance();
			} catch(Exception ex) {
			}
		} else {
			j11u = null;
		}
		JAVA11UTIL = j11u;

		CallbackIface j12u;
		// The Java 1.2 helper is tried for every version not starting with "1.0" or "1.1",
		// independent of the Netscape check above.
		if (!jver.startsWith("1.0") && !jver.startsWith("1.1")) {
			j12u = null;
			try {
				Class cl = Class.forName("beldetia.marvin.util.U12");
				j12u = (CallbackIface) cl.newInstance();
			} catch(Exception ex) {
			}
		} else {
			j12u = null;
		}
		JAVA12UTIL = j12u;
	}


  //////////////// FONTS ////////////////

    /**
     * Creates a <code>new Font</code> with the specified name, style,
	 * and point size. If the size is not an integer, the font is derived
	 * with the fractional size where the Java version supports it.
     *
     * @param	name the font name.
     *
     * @param	style the style constant for the <code>Font</code>
     *					The style argument is an integer bitmask that
     *					may be
     *					<code>PLAIN</code>, or
     *					a bitwise union of
     *					<code>BOLD</code> and/or
     *					<code>ITALIC</code>.
     *
     * @param	size the point size of the <code>Font</code>.
     *
     * @see java.awt.Font
     */
	public static Font newFont(String name, int style, float size) {
		// Math.round returns an int, kept as float to test for a whole size. 12.0 returns the
		// integer font as is; 12.5 builds a size 13 font, then derives 12.5 from it.
		float intsize = Math.round(size);
		Font ft = new Font(name, style, (int) intsize);
		if (intsize == size) {
			return ft;
		}

		return deriveFont(ft, size);
	}

    /**
     * Creates a <code>new Font</code> derived from the specified font
	 * with its point size scaled.
	 *
     * @param	ft the base font.
     *
     * @param	scale the scale factor of the point size.
     *			The effective precision of point size depends on Java version.
     *
     * @see java.awt.Font#deriveFont
     */
	public static Font scaleFont(Font ft, double scale) {
		// A scale of exactly 1 returns the same instance, not a copy.
		if (scale == 1) {
			return ft;
		}
		float size = getSizeFloat(ft);
		return deriveFont(ft, (float) (size * scale));
	}

    /**
     * Creates a <code>new Font</code> derived from the specified font with the specified point size.
     *
     * @param	ft the base font.
     *
     * @param	size the point size of the derived <code>Font</code>.
     *			The effective precision of point size depends on Java version.
     *
     * @see java.awt.Font#deriveFont
     */
	public static Font deriveFont(Font ft, float size) {
		// NOP? for efficiency
		float ftsize = getSizeFloat(ft);
		// Callers may get the argument itself back when the size already matches.
		if (ftsize == size) {
			return ft;
		}

		Object o;
		try {
			// Java 2
			Method m = Font.class.getMethod("deriveFont", new Class[]{ float.class });
			o = m.invoke(ft, new Object[]{ new Float(size) });
		} catch(Exception ex) {
			// Fractional sizes are lost here: 12.4 becomes 12, and then ft itself is returned.
			int intsize = Math.round(size);
			if (ft.getSize() == intsize) {
				o = ft;
			} else {
				o = new Font(ft.getName(), ft.getStyle(), intsize);
			}
		}
		return (Font) o;
	}

	public static String getFontFamily(Font ft) {
		try {
			// Java 2
			Method m = Font.class.getMethod("getFamily", (Class[]) null);
			Object o = m.invoke(ft, (Object[]) null);
			return (String) o;
		} catch(Exception ex) {
			return ft.getName();
		}
	}

    /**
     * Return the point size of the <code>Font</code>.
     *
     * @return A <code>float</code> value which is the point size
     *              of this <code>Font</code>.
     *
     * @see java.awt.Font#getSize2D()
     */
	public static float getSizeFloat(Font ft) {
		try {
			// Java 2
			Method m = Font.class.getMethod("getSize2D", (Class[]) null);
			Object o = m.invoke(ft, (Object[]) null);
			return ((Float) o).floatValue();
		} catch(Exception ex) {
			return (float)ft.getSize();
		}
	}

    //////////////// METRICS ////////////////

	/**
	 * Returns the string's advance width.
	 * In Java 1.0 only pixel precision, but after Java 1.2 the implementation
	 * returns the desired double float point value.
	 *
	 * @param fm  is the <code>FontMetrics</code> object which provides
	 * 		      information about the font which will be used to calculate
	 *		      the string's width.
	 * @param s   is the String whose width will be calculated.
	 * @return 	  the string's advance width.
	 */
	public static double doubleStringWidth(FontMetrics fm, String s, Graphics g) {
		try {
			// Java 2
			Method m = FontMetrics.class.getMethod("getStringBounds", new Class[]{ String.class, Graphics.class});
			Object o = m.invoke(fm, new Object[]{ s, g });
			return ((Rectangle2D) o).getWidth();
		} catch(Exception ex) {
			return (double)fm.stringWidth(s);
		}
	}

	//////////////// java.awt.Graphics ////////////////

	/**
	 * Shrinks rendering context so as to draw only inside clip.
	 *
	 * @return Object the clip originally bound to the rendering context.
	 */
	public static Object setClip(Graphics g, Object clip) {
		// Without the Java 1.1 helper, no clip is applied and null is returned.
		if (JAVA11UTIL != null) {
			Object[] args = new Object[2];
			args[0] = g;
			args[1] = clip;
			return JAVA11UTIL.callback("setClip", args);
		}
		return null;
	}

	/**
	 * Turns anti-aliasing on or off.
	 *
	 * @param v indicates whether to use anti-aliasing methods.
	 */
	public static void setAntialias(Graphics g, boolean v) {
		if (JAVA12UTIL != null) {
			Object[] args = new Object[2];
			// This helper takes the flag first and the graphics second, unlike setStroke, which
			// passes g first.
			args[0] = v ? Boolean.TRUE : Boolean.FALSE;
			args[1] = g;
			JAVA12UTIL.callback("antialias", args);
		}
	}

	/**
	 * Sets the value of the stroke attribute.
	 *
     * @param s the <code>java.awt.BasicStroke</code> object used to stroke a
	 *			shape during the rendering.
	 *
	 * @return <code>Object</code> the <code>java.awt.BasicStroke</code> object used to stroke a
	 *			shape during the rendering.
	 */
	public static Object setStroke(Graphics g, Object s) {
		if (JAVA12UTIL != null) {
			Object[] args = new Object[2];
			args[0] = g;
			args[1] = s;
			return JAVA12UTIL.callback("setStroke", args);
		}

		return null;
	}

	/**
	 * Create a CAP_SQUARE java.awt.BasicStroke and set the value of the stroke attribute.
	 *
	 * @param w the width of the stroke.
	 *
	 * @return <code>Object</code> the <code>java.awt.BasicStroke</code> object used to stroke a
	 *			shape during the rendering.
	 */
	public static Object setStroke(Graphics g, double w) {
		// The default end cap is CAP_SQUARE.
		return setStroke(g, w, GraphicsUtil.CAP_SQUARE);
	}

	/**
	 * Create a java.awt.BasicStroke and set the value of the stroke attribute.
	 *
     * @param w the width of the <code>java.awt.BasicStroke</code> object used to stroke a
	 *			shape during the rendering.
	 *
     * @param cap the end cap of the <code>java.awt.BasicStroke</code> object used to stroke a
	 *			shape during the rendering.
	 *
	 * @return <code>Object</code> the <code>java.awt.BasicStroke</code> object used to stroke a
	 *			shape during the rendering.
	 */
	public static Object setStroke(Graphics g, double w, int cap) {
		if (JAVA12UTIL != null) {
			Object[] args = new Object[3];
			args[0] = g;
			// Width and cap are boxed because the callback takes an Object array.
			args[1] = new Double(w);
			args[2] = new Integer(cap);
			return JAVA12UTIL.callback("setStroke", args);
		}
		return null;
	}

    /**
     * Overwrites the <code>Transform</code> in the <code>Graphics2D</code>
     * context.
	 *
     * @param Tx the <code>java.awt.geom.AffineTransform</code> used the rendering.
     */
	public static void setTransform(Graphics g, Object Tx) {
		if (JAVA12UTIL != null) {
			Object[] args = new Object[2];
			// The transform goes first and the graphics second.
			args[0] = Tx;
			args[1] = g;
			JAVA12UTIL.callback("setTransform", args);
		}
	}

	/**
	 * Sets an affine transform given by the origin (x, y) and the
	 * vectors (ex1, ey1) and (ex2, ey2).
	 *
	 * @return the result of the Java 1.2 helper, or null if it is not available.
	 */
	public static Object setAffineTransform(Graphics g, double x, double y, double ex1, double ey1, double ex2, double ey2) {
		if (JAVA12UTIL != null) {
			Object[] args = new Object[2];
			// Six values are packed: the origin, then the two basis vectors.
			double[] pars = new double[6];
			pars[0] = x;
			pars[1] = y;
			pars[2] = ex1;
			pars[3] = ey1;
			pars[4] = ex2;
			pars[5] = ey2;
			args[0] = pars;
			args[1] = g;
			return JAVA12UTIL.callback("setAffineTransform", args);
		}
		return null;
	}

	/**
	 * Draws the text given by the specified string, using this
	 * graphics context's current font and color. The baseline of the
	 * leftmost character is at position (x, y) in this graphics
	 * context's coordinate system.
	 *
     * @param g  java.awt.Graphics
     * @param bg Background color; a null bg means no background.
     * @param x the x coordinate.
     * @param y the y coordinate.
	 */
	public static void drawString(Graphics g, Color bg, String s, double x, double y) {
		// The box starts at the baseline minus ascent and is ascent + descent high, using integer
		// metrics. With ascent 10, descent 3 and y = 20.4, the top is round(10.4) = 10 and the
		// height 13.
		if (bg != null) {
			Color c = g.getColor();
			FontMetrics fm = g.getFontMetrics();
			int ascent = fm.getAscent();
			int descent = fm.getDescent();
			int w = fm.stringWidth(s);
			g.setColor(bg);
			g.fillRect((int) Math.round(x), (int) Math.round(y - ascent), w, ascent + descent);
			g.setColor(c);
		}

		// The background is filled and the color restored first, so the text is drawn over the box
		// in the caller's color.
		if (JAVA12UTIL != null) {
			Object[] args = new Object[3];
			args[0] = s;
			double[] pars = new double[2];
			pars[0] = x;
			pars[1] = y;
			args[1] = g;
			args[2] = pars;
			JAVA12UTIL.callback("drawString", args);
		} else {
			g.drawString(s, (int) Math.round(x), (int) Math.round(y));
		}
	}

    /**
     * Draws the outline of a polygon defined by the specified arrays of <i>x</i>
     * and <i>y</i> coordinates. Each pair of (<i>x</i>, <i>y</i>) coordinates
     * defines a point.
	 *
     * @param g  java.awt.Graphics
     * @param pxtmp  polygon's vertex x coordinates.
     * @param pytmp  polygon's vertex y coordinates.
     * @param npoints  number of vertices.
	 */
	public static void drawPolygon(Graphics g, double[] pxtmp, double[] pytmp, int npoints) {
		if (JAVA12UTIL != null) {
			// npoints is wrapped in an int array to travel through the Object array.
			int[] flObj = new int[1];
			flObj[0] = npoints;
			JAVA12UTIL.callback("drawPolygon", new Object[] { g, pxtmp, pytmp, flObj });
		} else {
			int[] pxint = new int[npoints];
			int[] pyint = new int[npoints];
			for (int i = 0; i < npoints; i++) {
				pxint[i] = (int) Math.round(pxtmp[i]);
				pyint[i] = (int) Math.round(pytmp[i]);
			}
			g.drawPolygon(pxint, pyint, npoints);
		}
	}

	/**
	 * Fills a polygon with the current drawing color.
	 *
	 * @see #drawPolygon
	 */
	public static void fillPolygon(Graphics g, double[] pxtmp, double[] pytmp, int npoints) {
		if (JAVA12UTIL != null) {
			int[] flObj = new int[1];
			flObj[0] = npoints;
			JAVA12UTIL.callback("fillPolygon", new Object[] { g, pxtmp, pytmp, flObj });
		} else {
			int[] pxint = new int[npoints];
			int[] pyint = new int[npoints];
			for (int i = 0; i < npoints; i++) {
				pxint[i] = (int) Math.round(pxtmp[i]);
				pyint[i] = (int) Math.round(pytmp[i]);
			}
			g.fillPolygon(pxint, pyint, npoints);
		}
	}

	/**
	 * In Java 1.0 only pixel precision, but after Java 1.2 the implementation
	 * supports line end coords are actually double point.
	 *
     * @param g  java.awt.Graphics
     * @param x1 the first point's <i>x</i> coordinate.
     * @param y1 the first point's <i>y</i> coordinate.
     * @param x2 the second point's <i>x</i> coordinate.
     * @param y2 the second point's <i>y</i> coordinate.
	 */
	public static void drawLine(Graphics g, double x1, double y1, double x2, double y2) {
		if (JAVA12UTIL != null) {
			double[] x = new double[4];
			x[0] = x1;
			x[1] = y1;
			x[2] = x2;
			x[3] = y2;
			JAVA12UTIL.callback("drawLineDouble", new Object[] { g, x });
		} else {
			g.drawLine((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
		}
	}

    /**
     * In Java 1.0 only pixel precision, but after Java 1.2 the implementation
	 * supports double precision coordinates.
     * Draws the outline of an ellipse.
	 *
     * @param g   java.awt.Graphics
     * @param x0  the ellipse's center's <i>x</i> coordinate.
     * @param y0  the ellipse's center's <i>y</i> coordinate.
     * @param rx  the ellipse radius in the x direction.
     * @param ry  the ellipse radius in the y direction.
	 */
	public static void drawEllipse(Graphics g, double x0, double y0, double rx, double ry) {
		if (JAVA12UTIL != null) {
			double[] x = new double[4];
			x[0] = x0;
			x[1] = y0;
			x[2] = rx;
			x[3] = ry;
			JAVA12UTIL.callback("drawEllipseDouble", new Object[] { g, x });
		} else {
			// The corners are rounded rather than the radii, so the edges land on rounded
			// positions. x0 = 10.4, rx = 3.3 gives x1 = 7, x2 = 14, width 7.
			int x1 = (int) Math.round(x0 - rx);
			int y1 = (int) Math.round(y0 - ry);
			int x2 = (int) Math.round(x0 + rx);
			int y2 = (int) Math.round(y0 + ry);
			g.drawOval(x1, y1, x2 - x1, y2 - y1);
		}
	}

	/**
	 * Draw 2 parallel line ends. Parallelism preserved, int rounding applied.
	 * In Java 1.0 only pixel precision, but after Java 1.2 the implementation
	 * supports that line end coords are double precision.
	 *
     * @param g   java.awt.Graphics
	 */
	public static void drawParallelLines(Graphics g,
		double x1a, double y1a, double x2a, double y2a,
		double x1b, double y1b, double x2b, double y2b) {
		// Each line takes four values (x1, y1, x2, y2). The first line is the reference for
		// paralleline.
		double[] x = new double[8];
		x[0] = x1a;
		x[1] = y1a;
		x[2] = x2a;
		x[3] = y2a;
		x[4] = x1b;
		x[5] = y1b;
		x[6] = x2b;
		x[7] = y2b;
		if (JAVA12UTIL != null) {
			JAVA12UTIL.callback("draw2ParallelLines", new Object[] { g, x });
		} else {
											// patch to round and preserve parallelism...
			paralleline(x);

			g.drawLine((int) x[0], (int) x[1], (int) x[2], (int) x[3]);
			g.drawLine((int) x[4], (int) x[5], (int) x[6], (int) x[7]);
		}
	}

	public static void drawParallelLines(Graphics g,
		double x1a, double y1a, double x2a, double y2a,
		double x1b, double y1b, double x2b, double y2b,
		double x1c, double y1c, double x2c, double y2c) {
		double[] x = new double[12];
		x[0] = x1a;
		x[1] = y1a;
		x[2] = x2a;
		x[3] = y2a;
		x[4] = x1b;
		x[5] = y1b;
		x[6] = x2b;
		x[7] = y2b;
		x[8] = x1c;
		x[9] = y1c;
		x[10] = x2c;
		x[11] = y2c;
		if (JAVA12UTIL != null) {
			JAVA12UTIL.callback("draw3ParallelLines", new Object[] { g, x });
		} else {
			paralleline(x);

			g.drawLine((int) x[0], (int) x[1], (int) x[2], (int) x[3]);
			g.drawLine((int) x[4], (int) x[5], (int) x[6], (int) x[7]);
			g.drawLine((int) x[8], (int) x[9], (int) x[10], (int) x[11]);
		}
	}


	/**
	 * Rounds the first line (x[0..3]) to whole pixels. Each further group of four is measured in
	 * the reference line's frame and rebuilt in the rounded line's frame, so offsets follow the
	 * rounded direction. The array length must be a multiple of 4.
	 */
	private static void paralleline(double[] x) {
		double x1a = x[0];
		double y1a = x[1];
		double x2a = x[2];
		double y2a = x[3];

		// prepare for parallel lines (emulation)
		double x12a = x2a - x1a;
		double y12a = y2a - y1a;
		double r12a = Math.sqrt(x12a * x12a + y12a * y12a);

		x[0] = Math.round(x1a);
		x[1] = Math.round(y1a);
		x[2] = Math.round(x2a);
		x[3] = Math.round(y2a);

		double newx12a = x[2] - x[0];
		double newy12a = x[3] - x[1];
		double newr12a = Math.sqrt(newx12a * newx12a + newy12a * newy12a);

		// If either the original or the rounded reference has zero length, the other lines keep
		// fractional values. The callers' int casts then truncate them instead of rounding.
		if (r12a != 0 && newr12a != 0) {
			double ex12 = x12a / r12a;
			double ey12 = y12a / r12a;

			double newex12 = newx12a / newr12a;
			double newey12 = newy12a / newr12a;

			for (int i = 4; i < x.length; i += 4) {
				double x1b = x[i + 0];
				double y1b = x[i + 1];
				double x2b = x[i + 2];
				double y2b = x[i + 3];

				// calculate pos/dist from start of the line with orthonormal base vectors (ex12, ey12).
				double d1b = ((x1b - x1a) * ex12 + (y1b - y1a) * ey12);
				// The end point is measured from the reference's second end, not its first.
				double d2b = ((x2b - x2a) * ex12 + (y2b - y2a) * ey12);

				// calculate pos/dist from line with orthonormal base (ey12, -ex12)
				double n1b = ((x1b - x1a) * ey12 - (y1b - y1a) * ex12);
				double n2b = ((x2b - x2a) * ey12 - (y2b - y2a) * ex12);

				// set coordinates at start of the line with orthonormal base vectors (newex12, newey12).
				x[i + 0] = Math.round(x[0] + newex12 * d1b + newey12 * n1b);
				x[i + 1] = Math.round(x[1] + newey12 * d1b - newex12 * n1b);
				x[i + 2] = Math.round(x[2] + newex12 * d2b + newey12 * n2b);
				x[i + 3] = Math.round(x[3] + newey12 * d2b - newex12 * n2b);
			}
		}
	}

}
