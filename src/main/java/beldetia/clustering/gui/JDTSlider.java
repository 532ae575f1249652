/*
 * Paints a two-thumb range slider by hand and switches the mouse cursor when the pointer is over
 * either end button. Each paint fills the background and draws a sunken groove. It then draws a
 * gradient bar over the selected range with grip stripes, and a button at each end of the bar.
 * Painting stores the pixel edges of the buttons in shared fields that the mouse-motion listener
 * reads, so the cursor hit test reflects only the last paint. Orientation is fixed at
 * construction; it picks the listener and the axis used for all later geometry.
 */
package beldetia.clustering.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JSlider;

import org.gnf.jext.swing.JDualThumbSlider;

/**
 * Customized <em>JDualThumbSlider</em>.
 */
public
class JDTSlider extends JDualThumbSlider {
    private static Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static Cursor eastCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static Cursor westCursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    private static Cursor northCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static Cursor southCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

    /**
     * Inset of the bar and buttons from the cross-axis edges. It stays -1 until the first paint
     * sets it once, to a fifth of the height (horizontal) or width (vertical), so later resizes do
     * not change it.
     */
    private int sh = -1;
    /**
     * Pixels reserved at each end of the track for the end buttons; the value range maps onto the
     * remaining length.
     */
    private int bw = 15;
    private int width;
    private int height;
    /**
     * Button edges in pixels, written by paintHButtons or paintVButtons and read by the mouse
     * listeners.
     */
    private int left;
    private int right;
    private int top;
    private int bottom;
    private boolean horizontal = true;
    /**
     * Shades derived from the background in init: 0 for outlines and groove, 1 and 2 for the
     * gradient ends, 3 and 2 for each stripe pair.
     */
    private Color[] colors = new Color[4];
    private GradientPaint hGradient;
    private GradientPaint vGradient;
    private Cursor cursor = defaultCursor;

    /**
     * Constructs a JDTSlider.
     */
    public
    JDTSlider(int orientation) {
	super(orientation);
	init(orientation);
    }

    /**
     * Constructs a JDTSlider.
     */
    public
    JDTSlider(int orientation, int minvalue, int maxvalue, int minimum, int maximum) {
	super(orientation, minvalue, maxvalue, minimum, maximum);
	init(orientation);
    }

    private void
    init(int orientation) {
	horizontal = orientation == JSlider.HORIZONTAL ? true : false;
	if (horizontal)
	    addHMouseListener();
	else
	    addVMouseListener();
	// With a background of (238,238,238), colors 2, 1, 0 and 3 become 248, 218, 158 and 208 on
	// every channel, since each later shade subtracts from colors[2] with clamping.
	Color b = getBackground();
	colors[2] = getModifiedColor(b, -10);
	colors[1] = getModifiedColor(colors[2], 30);
	colors[0] = getModifiedColor(colors[2], 90);
	colors[3] = getModifiedColor(colors[2], 40);
	// Cyclic gradients repeating every 9 pixels across the bar's thickness: along y for
	// horizontal, along x for vertical.
	hGradient = new GradientPaint(0, 0, colors[1], 0, 9, colors[2], true);
	vGradient = new GradientPaint(0, 0, colors[1], 9, 0, colors[2], true);
    }

    private Color
    getModifiedColor(Color c, int mod) {
	// Subtracts mod from each channel and clamps to 0..255, so a negative mod lightens; any alpha
	// of the input is dropped.
	int r = c.getRed() - mod;
	int g = c.getGreen() - mod;
	int b = c.getBlue() - mod;
	r = r < 0 ? 0 : (r > 255 ? 255 : r);
	g = g < 0 ? 0 : (g > 255 ? 255 : g);
	b = b < 0 ? 0 : (b > 255 ? 255 : b);
	return new Color(r, g, b);
    }

    /**
     * Sets slider parameters.
     * @param min the minimum value of the slider
     * @param minv low value of the slider
     * @param maxv high value of the slider
     * @param max the maximum value of the slider
     */
    public void
    set(int min, int minv, int maxv, int max) {
	setMinimum(min);
	setMaximum(max);
	setValues(minv, maxv);
    }

    private int
    getMinCoord(int width, int height) {
	// Pixel position of the bar's leading edge: bw plus the share of the track before it.
	// Horizontal measures from minimum up to the low value; vertical measures from maximum down to
	// the high value, so larger values sit higher. Example: width 230, range 0..100, low value 25
	// gives 15 + 200*25/100 = 65.
	int w = getMinValue() - getMinimum();
	int s = getMaximum() - getMinimum();
	if (horizontal)
	    return bw + (int)(getAreaWidth(width)*(float)w/s);
	else {
	    w = getMaximum() - getMaxValue();
	    return bw + (int)(getAreaWidth(height)*(float)w/s);
	}
    }

    private int
    getAreaWidth(int width) {
	return width - 2*bw;
    }

    private int
    getSliderWidth(int width, int height) {
	// Bar length is the selected span's share of the track; range 0..100, values 25..75 and a
	// 200-pixel track give 100.
	int w = getMaxValue() - getMinValue();
	int s = getMaximum() - getMinimum();
	if (horizontal)
	    return (int)(getAreaWidth(width)*(float)w/s);
	else
	    return (int)(getAreaWidth(height)*(float)w/s);
    }

    protected void
    paintComponent(Graphics g) {
	if (sh == -1)
	    sh = (horizontal) ? Math.round(getHeight()/5f) : Math.round(getWidth()/5f);
	Insets ins = getInsets();
	height = getHeight() - ins.top - ins.bottom;
	width = getWidth() - ins.left - ins.right;
	g.setColor(getBackground());
	g.fillRect(ins.left, ins.top, width, height);
	if (horizontal) {
	    // The groove is inset by half the height at each end and drawn two pixels thick through
	    // the vertical centre.
	    int y = height/2;
	    g.setColor(colors[0]);
	    g.fill3DRect(y, y - 1, width - 2*y, 2, false);
	} else {
	    int x = width/2;
	    g.setColor(colors[0]);
	    g.fill3DRect(x - 1, x, 2, height - 2*x, false);
	}
	int min = getMinCoord(width, height);
	int swidth = getSliderWidth(width, height);
	// Bar and buttons are drawn only on a Graphics2D, since they use GradientPaint.
	if (g instanceof Graphics2D) {
	    Graphics2D g2 = (Graphics2D)g;
	    if (horizontal) {
		paintHSlider(min, swidth, g2);
		paintHButtons(min, min + swidth, g2);
	    } else {
		paintVSlider(min, swidth, g2);
		paintVButtons(min, min + swidth, g2);
	    }
	}
    }

    private void
    paintHSlider(int min, int swidth, Graphics2D g) {
	g.setPaint(hGradient);
	g.fillRect(min, sh, swidth, height - 2*sh);
	g.setPaint(colors[0]);
	g.drawRect(min, sh, swidth, height - 2*sh);
	int c = min + swidth/2;
	// Five vertical grip lines centred on the bar, each 4 pixels shorter at both ends than the
	// bar's thickness.
	paintStripes(false, 5, height - 2*(sh + 4), c, height/2, g);
    }

    private void
    paintVSlider(int min, int swidth, Graphics2D g) {
	g.setPaint(vGradient);
	g.fillRect(sh, min, width - 2*sh, swidth);
	g.setPaint(colors[0]);
	g.drawRect(sh, min, width - 2*sh, swidth);
	int c = min + swidth/2;
	paintStripes(true, 5, width - 2*(sh + 4), width/2, c, g);
    }

    private void
    paintStripes(boolean horizontal, int num, int l, int cx, int cy, Graphics g) {
	if (horizontal) {
	    int t1 = cx - l/2;
	    int t2 = cx + l/2;
	    g.setColor(colors[3]);
	    int j = -3*num/2;
	    int i = 0;
	    for ( ; i < num; i++) {
		g.drawLine(t1, cy - j - 1, t2, cy - j - 1);
		j += 3;
	    }
	    g.setColor(colors[2]);
	    j = -3*num/2;
	    for (i = 0; i < num; i++) {
		g.drawLine(t1, cy - j, t2, cy - j);
		j += 3;
	    }
	} else {
	    int t1 = cy - l/2;
	    int t2 = cy + l/2;
	    g.setColor(colors[3]);
	    int j = -3*num/2;
	    int i = 0;
	    for ( ; i < num; i++) {
		g.drawLine(cx - j - 1, t1, cx - j - 1, t2);
		j += 3;
	    }
	    g.setColor(colors[2]);
	    j = -3*num/2;
	    for (i = 0; i < num; i++) {
		g.drawLine(cx - j, t1, cx - j, t2);
		j += 3;
	    }
	}
    }

    private void
    paintHButtons(int min, int max, Graphics2D g) {
	// The left button spans left..min and the right one max..right, each bw - sh wide; the
	// listener tests these same spans.
	left = min - bw + sh;
	right = max + bw - sh;
	int w = bw - sh;
	int h = height - 2*sh;
	g.setPaint(hGradient);
	paintButton(left, sh, w, h, g);
	g.setPaint(hGradient);
	paintButton(max, sh, w, h, g);
	paintStripes(true, 3, 2, left + w/2, height/2, g);
	paintStripes(true, 3, 2, max + w/2, height/2, g);
    }

    private void
    paintVButtons(int min, int max, Graphics2D g) {
	// The top button ends at the bar's top edge and the bottom button starts at the bar's bottom
	// edge.
	top = min - bw + sh;
	bottom = max;
	int h = bw - sh;
	int w = width - 2*sh;
	g.setPaint(vGradient);
	paintButton(sh, bottom, w, h, g);
	g.setPaint(vGradient);
	paintButton(sh, top, w, h, g);
	paintStripes(false, 3, 2, width/2, bottom + h/2, g);
	paintStripes(false, 3, 2, width/2, top + h/2, g);
    }

    private void
    paintButton(int left, int bottom, int w, int h, Graphics2D g) {
	g.fillRect(left, bottom, w, h);
	g.setPaint(colors[0]);
	g.drawRect(left, bottom, w, h);
    }

    private void
    addHMouseListener() {
	addMouseMotionListener(new MouseMotionListener() {
	    // Only hover changes the cursor; drag events are ignored here.
	    public void
            mouseDragged(MouseEvent e) {}

	    public void
            mouseMoved(MouseEvent e) {
		int x = e.getX();
		if (x >= left && x <= left + bw - sh)
		    setCursor(westCursor);
		else if (x >= right - bw + sh && x <= right)
		    setCursor(eastCursor);
		else
		    setCursor(defaultCursor);
	    }
	});
    }

    private void
    addVMouseListener() {
	addMouseMotionListener(new MouseMotionListener() {
	    public void
            mouseDragged(MouseEvent e) {}

	    public void
            mouseMoved(MouseEvent e) {
		int y = e.getY();
		if (y >= top && y <= top + bw - sh)
		    setCursor(northCursor);
		else if (y >= bottom && y <= bottom + bw - sh)
		    setCursor(southCursor);
		else
		    setCursor(defaultCursor);
	    }
	});
    }

    public void
    setCursor(Cursor c) {
	// Forwards to the component only when the cursor object changes, so the repeated calls from
	// each mouse move do nothing while the pointer stays in one zone.
	if (cursor != c) {
	    cursor = c;
	    super.setCursor(cursor);
	}
    }

    public String
    toString() {
	// Produces, for example, "H: [ 0 : 25 -- 75 : 100 ]" for minimum, low value, high value and
	// maximum.
	String s = "";
	s += horizontal ? "H:" : "V:";
	s += " ";
	s += "[ ";
	s += getMinimum() + " : " + getMinValue() + " -- " + getMaxValue() + " : " + getMaximum();
	s += " ]";
	return s;
    }
}
