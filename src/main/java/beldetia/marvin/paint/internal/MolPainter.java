package beldetia.marvin.paint.internal;

import beldetia.marvin.io.formats.OleGraphics2DIface;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MEFlow;
import java.awt.Rectangle;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.struc.MPoint;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.awt.Dimension;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.util.Vector;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CNode;
import beldetia.struc.graphics.MNameTextBox;

/**
 * <code>MolPainter</code> paints a molecule or a document.
 * The main <code>paintDocument</code> method can paint also incipient bonds.
 */
public class MolPainter
	implements DispOptConsts, StereoConstants, Serializable
{
	private static final long serialVersionUID = 6671219186650256734L;

	/**
	 * Starting relative label size; calcBounds multiplies the atom size by 1.54 and divides by 12
	 * to get the size of one font point in molecule units.
	 */
	public static final double DEFAULT_ATOM_SIZE = 0.4;

	private static final int HALIGN_LEFT = 0;
	private static final int HALIGN_CENTER = 1;
	private static final int VALIGN_CENTER = 2;

	// NOI18N
	private static String os = System.getProperty("os.name");

	/**
	 * Text drawn at the top right of each absolute-stereo molecule that has at least one chiral
	 * atom.
	 */
	private static final String ABS_STEREO_LABEL = "Absolute";

	/*! Parameters shared by painters; also used as the lock object. */
	private MolPainterCommon common;

	/*! Current image size and transform scale. */
	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);

	/*! The x-axis shift. */
	private double trax = 0.0;
	/*! The y-axis shift. */
	private double tray = 0.0;
	/*! Whether to do recentering around the origin. */
	private boolean centralized = false;
	/*! True means the logical field painted in the screen area will not change. */
	private boolean fixbounds;
	/**
	 * Logical bounds as center x, center y, half width and half height in pre-transformed molecule
	 * units. updateTransform maps the bounds' upper-left corner to the shift origin, and
	 * setCentralized, getBounds and maxScale read the same four values. Zero radii make
	 * areBoundsSet return false.
	 */
	private double[] boundsXYRR = new double[4];

	/*+ scale is base/1.54. */
	//current drawing scale
	private double mag0;
	/**
	 * Relative label size; setAtomSize drops all fonts, so labels, bounds and text scale are
	 * recomputed at the new size on the next paint.
	 */
	private double atomSize = DEFAULT_ATOM_SIZE;

	// fonts for atom and bond labelling
	private transient Font normalFont = null;
	/**
	 * Every font and font metrics field is transient, is nulled by resetFonts0 whenever the scale
	 * or atom size changes, and is rebuilt only by initFonts. Code that reads them checks for null
	 * first or calls initFonts.
	 */
	private transient Font italicFont = null;
	private transient Font boldFont = null;
	private transient Font smallFont;
	/*! Used in bond label texts. */
	private transient Font labelFont = null;
	private transient Font bigBoldFont = null;
	private transient FontMetrics normalFontMetrics = null;
	private transient FontMetrics italicFontMetrics = null;
	/*! Used for stereo and R-group labels. */
	private transient FontMetrics boldFontMetrics = null;
	private transient FontMetrics smallFontMetrics;
	/*! Used for painting bond labels */
	private transient FontMetrics labelFontMetrics = null;
	private transient FontMetrics bigBoldFontMetrics = null;
	//screen coordinates
	private transient DPoint3[] screenCoords;

	/**
	 * Rounded rectangles of the label backgrounds cleared during the current pass, collected by
	 * TextGraphics.draw. In transparent mode setExtraClips removes them from the clip once the
	 * last atom is painted. They are emptied when the screen coordinate array is reallocated and
	 * by removeExtraClips.
	 */
	private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();

	/*! Molecule to screen transformation, contains translations and y inversion. */
	/**
	 * Matrix to convert atomic coords -> screen coords
	 */
	private CTransform3D transformMatrix = new CTransform3D();
	/**
	 * Inverse of transformMatrix, recomputed by each updateTransform and used by calcMolP to turn
	 * pixels back into molecule coordinates.
	 */
	private CTransform3D invTransform = new CTransform3D();

	/**
	 * User rotation applied to molecule coordinates before the zoom and shift; invPreTransform is
	 * kept equal to its inverse by setRTransform and setIdentityTransform.
	 */
	private CTransform3D preTransform = new CTransform3D();
	private CTransform3D invPreTransform = new CTransform3D();
	/**
	 * Screen offset subtracted from the translation in updateTransform, so painting is done
	 * relative to a scrolled viewport.
	 */
	private Point corner = new Point(0, 0);
    /**
     * Maps a ring center, rounded to whole pixels, to the color its aromatic circle was drawn
     * with. drawCircle uses it to draw each ring circle once per pass unless the color must
     * change. paintObjects clears it at both ends of a pass.
     */
    private Map<Point, Color> ringColors = new HashMap<Point, Color>(); 
    
	/**
	 * Smallest screen x and y reached by atom centers, ball images and labels in the last
	 * paintObjects pass; reset to Integer.MAX_VALUE at the start of each pass.
	 */
	private int atomMinx;
	private int atomMiny;
	/**
	 * Set by setBondOptions before bonds are drawn; when true, bonds of type 0 are drawn as single
	 * solid lines instead of dashed lines.
	 */
	private boolean anyBondIsSolidLine = false;
	/**
	 * Ball-image module loaded by spacefill; it stays null until a ball-and-stick or spacefill
	 * paint has loaded it, and getBallImage then returns null.
	 */
	private transient MarvinModule spacefiller = null;
	/**
	 * Colors for the current background, obtained from common. setBackground and finalize hand
	 * them back to common with freeColorCollection.
	 */
	private ColorCollection theColors;

	/**
	 * When true, atoms are placed before bonds in the object array, and label backgrounds are cut
	 * out of the clip instead of being filled with the background color.
	 */
	private boolean isTransparent = false;

	/**
	 * Recomputed at the start of every paintDocument from the Graphics2D class. When false,
	 * crossing bonds are hidden with covering polygons passed to LinePainter instead of with clip
	 * areas.
	 */
	private boolean isClipping = true;

	//------------------------------------------------------------------------------------------------------

	public MolPainter(MolPainterCommon common)
	{
		this.fixbounds = false;
		// The negative scale and mag0 mark "not yet set": any later setScale value differs from
		// them, so the first call always stores the new scale and rebuilds the transform and
		// fonts.
		imageSize.scale = -1.0;
		this.mag0 = -1.0;
		this.common = common;
		// A painter starts on a white background; setBackground swaps the collection later.
		theColors = common.reuseColorCollection(Color.white);
	}

	/**
	 * A painter built with explicit bounds sets fixbounds, so setBoundsFor(Molecule, ...) and
	 * setBoundsFor(Molecule[]) leave these bounds in place. setScale(24) stores mag0 = 24 / 1.54 ≈
	 * 15.58 and recentres; the explicit updateTransform then makes sure the matrix matches the new
	 * bounds.
	 */
	public MolPainter(MolPainterCommon common, double x, double y, double rx, double ry)
	{
		this(common);
		this.fixbounds = true;
		setBoundsXYRR(x, y, rx, ry);
	    setScale(24.0);
		updateTransform();
	}
	/**
	 * Restores scale 24 and an identity rotation. Bounds, corner and shift are left as they are.
	 */
	public void resetMolPainter()
	{
		setScale(24.0);
		setIdentityTransform();
	}

	/**
	 * Takes a copy of the point's coordinates, so later changes to p do not move the painter.
	 */
	public void setCorner(Point p)
	{
		synchronized (common) {
			corner.x = p.x;
			corner.y = p.y;
			updateTransform();
		}
	}
	/**
	 * Returns a copy; changing it does not affect the painter.
	 */
	public Point getCorner()
	{
		synchronized (common) {
			return new Point(corner.x, corner.y);
		}
	}
	public double getAtomSize()
	{
		synchronized (common) {
			return atomSize;
		}
	}
	/**
	 * Fonts are dropped instead of resized here; initFonts recreates them at the new size on the
	 * next paint.
	 */
	public void setAtomSize(double l)
	{
		synchronized (common) {
			this.atomSize = l;
			resetFonts0();
		}
	}

	/**
	 * imageSize.scale / 1.54 equals the absolute scale of transformMatrix, so the line width
	 * follows both mag0 and any scale left in the user rotation.
	 */
	public double getLineThickness()
	{
		synchronized (common) {
			return getLineThickness(imageSize.scale / 1.54,
					common.getWireThickness(), common.getStickThickness(), common.getDispopts());
		}
	}

	/** Line thickness rounded to an integer, at least 1. */
	public int getLineThicknessAsInt() {
		// Fractional widths are rounded, and anything below 1.5 becomes 1; a width of 0.4 still
		// gives a one-pixel line.
		int w = (int)Math.round(getLineThickness());
		return (w > 1) ? w : 1;
	}

	/*! Creates a painter for a single bond. */
	public static MolPainter createBondPainter()
	{
		MolPainterCommon common = new MolPainterCommon();
		MolPainter p = new MolPainter(common, 0.0, 0.0, 0.8470000000000001, 0.385);
		p.setScale(24.0);
		return p;
	}

	/**
	 * Wire-based styles (style values up to WIREKNOBS) scale the wire width, and other styles
	 * scale the stick width. When a quality bit is set, widths below one pixel are raised by the
	 * cubic (3.8 - 5.6w + 2.8w²)·w, which for a = 0.85 gives 0.25 → 0.64 and 0.5 → 0.85 and still
	 * reaches exactly 1 at w = 1, so thin lines thicken without a jump.
	 */
	private static double getLineThickness(double mag, double wirew, double stickw, int opts)
	{
		int style = opts&RENDERING_MASK;
		double w = (style <= WIREKNOBS) ? wirew*mag : stickw*mag;
		if (w < 1. && (opts&QUALITY_MASK) != 0) {
			// smooth correction of thin lines
			double a = 0.85;
			w = ((8*a-3)+(8-16*a)*w+(8*a-4)*w*w)*w;
		}
        return w;
	}

	/**
	 * The public scale is mag0 × 1.54 and setScale divides by the same factor, so setScale(24)
	 * followed by getScale() returns 24 again.
	 */
	public double getScale()
	{
        synchronized (common) {
            return mag0*1.54;
        }
	}
	/**
	 * Only an actual change is applied: the shift and transform are recomputed through
	 * setCentralized, and fonts are dropped so that labels follow the new zoom.
	 */
	public void setScale(double z)
	{
        synchronized (common) {
            z /= 1.54;
            if (mag0 != z) {
                this.mag0 = z;
                this.setCentralized(centralized);
                resetFonts0();
            }
        }
	}
	/**
	 * Unlike setScale, the value is stored as mag0 without dividing by 1.54, so getScale
	 * afterwards returns z × 1.54.
	 */
	public void setPrinterScale(double z)
	{
        synchronized (common) {
            if (mag0 != z) {
                this.mag0 = z;
                this.setCentralized(centralized);
                resetFonts0();
            }
        }
	}

	/**
	 * With JAVA12_TEXT_SCALING the fonts keep their base size and the text is scaled by atomSize ×
	 * scale / 12; atom size 0.4 at scale 30 gives exactly 1. Otherwise the fonts are already built
	 * at the right size and the factor is 1.
	 */
	private double getTextScale() {
		return TextGraphics.JAVA12_TEXT_SCALING ?
			atomSize*imageSize.scale/12.0 : 1;
	}

	public Color getBackground()
	{
		return theColors.getBackground();
	}
	/**
	 * A null background throws NullPointerException from equals. The old collection is released
	 * before a matching one is requested, so common never holds an extra reference to it.
	 */
	public void setBackground(Color bg)
	{
		if (!bg.equals(theColors.getBackground())) {
			getCommon().freeColorCollection(theColors);
			theColors = common.reuseColorCollection(bg);
		}
	}

	public Color getColor(MolAtom a, MDocument doc) {
		return common.getColor(a, doc, getColors());
	}

	public Shades getShades(MolAtom a, MDocument doc)
	{
		return common.getShades(a, doc, getColors());
	}
    
	public Shades getShades(MolBond b, MDocument doc) {
		return common.getShades(b, doc, getColors());
	}

	/**
	 * Light backgrounds get a light-gray shadow and dark backgrounds a dark-gray one; paintShadow
	 * and the multicenter band use this color.
	 */
	public Color getShadowColor()
	{
		ColorCollection colors = this.getColors();
		return (colors.isLight()) ?
			ColorCollection.LIGHT_GRAY : Color.darkGray;
	}

	public Color getMultipageColor()
	{
		ColorCollection colors = this.getColors();
		return (colors.isLight()) ? Color.black : Color.white;
	}

	public Color getMultipageSelectionColor()
	{
		ColorCollection colors = getColors();
		return (colors.isLight()) ? Color.black : Color.white;
	}

	/**
	 * Loads the "Spacefill" module anew on each call and hands it the background, the foreground,
	 * this painter and a radius factor. The factor is the ball radius times mag for
	 * ball-and-stick, and plain mag for spacefill.
	 */
	private void spacefill(double mag) {
		int style = common.getRenderingStyle();
		ColorCollection colors = getColors();
		spacefiller = (MarvinModule)MarvinModule.load("Spacefill", null);
		Object[] args = new Object[4];
		args[0] = colors.getBackground();
		args[1] = colors.getForeground();
		args[2] = this;
		args[3] = new Double(style == BALLSTICK ? common.getBallRadius() * mag : mag);
		spacefiller.modfunc(args);
	}

	/**
	 * On one specific Java runtime on Windows the module is reloaded for every atom; elsewhere the
	 * module loaded at the start of paintDocument is reused. Without a module the method returns
	 * null and paintAtom draws no ball.
	 */
	private Image getBallImage(MolAtom a, MoleculeGraph molg, double mag) {
		if (System.getProperty("java.version").equals("1.4.1_01") &&
				System.getProperty("os.name").indexOf("Windows") != -1) {
			spacefill(mag);
		}

        if (spacefiller != null) {
            Object[] args = new Object[2];
            args[0] = a;
            args[1] = molg;
            return (Image)spacefiller.getSomething(args);
        }
        return null;
    }

	//------------------------------------------------------------------------------------------------------
	// transformations

	/*! From screen to atom coordinates. */
	public DPoint3 calcMolP(int x, int y)
	{
		// The pixel is treated as lying at screen depth 0 before the inverse transform is applied.
		DPoint3 p = new DPoint3(x, y, 0.0);
        synchronized (common) {
            CTransform3D inv = invTransform;
            inv.transform(p);
        }
		return p;
	}

	/*! From atom to screen coordinates. */
	public void calcGP(DPoint3 p)
	{
		 // Converts p in place under the common lock, so the matrix cannot change halfway through
		 // the conversion.
		 synchronized (common) {
		 	CTransform3D t = transformMatrix;
		 	t.transform(p);
		 }
	}

	/*! From atom to screen coordinates. */
	public Point calcGP(double x, double y, double z)
	{
		DPoint3 p = new DPoint3(x, y, z);
		calcGP(p);
		// Rounded to the nearest pixel after the exact conversion.
		return new Point((int)Math.round(p.x), (int)Math.round(p.y));
	}

	public void transform(CTransform3D l, boolean rescale)
	{
		// The caller's matrix is overwritten with its product with the current rotation, and that
		// product then becomes the new rotation; with rescale its scale is moved into mag0.
		synchronized (common) {
			l.mul(preTransform);
			setRTransform(l, rescale);
		}
	}
	public CTransform3D getTransformMatrix()
	{
		// Returns the live matrix without copying; changes by the caller affect every later
		// conversion until updateTransform rebuilds it.
		return transformMatrix;
	}

	public CTransform3D getRTransform() {
		return getRTransform(null);
	}

	public CTransform3D getInvRTransform() {
		return getInvRTransform(null);
	}

	/** Caller should not modify result. */
	public CTransform3D getRTransformRef()
	{
		return preTransform;
	}

	/** Caller should not modify result. */
	public CTransform3D getInvRTransformRef()
	{
		return invPreTransform;
	}
	public CTransform3D getRTransform(CTransform3D t)
	{
		// Fills the caller's matrix when one is given, so repeated calls need not allocate;
		// passing null allocates a new one.
		if (t == null) t = new CTransform3D();
        synchronized (common) {
    		t.set(preTransform);
		}
		return t;
	}
	public CTransform3D getInvRTransform(CTransform3D t)
	{
		if (t == null) t = new CTransform3D();
        synchronized (common) {
    		t.set(invPreTransform);
        }
		return t;
	}

	public void setIdentityTransform()
	{
		synchronized (common) {
			preTransform.setIdentity();
			invPreTransform.setIdentity();
			updateTransform();
		}
	}

	public void setRTransform(CTransform3D t)
	{
		setRTransform(t, false);
	}
	/**
	 * With rescale, the scale c of t is stripped from the rotation and its translation is divided
	 * by c, and then mag0 is multiplied by c, so the rotation keeps unit scale and the zoom lives
	 * only in mag0. For example, a t with scale 2 and translation (4,0,0) leaves a rotation with
	 * translation (2,0,0) and doubles mag0.
	 */
	private void setRTransform(CTransform3D t, boolean rescale)
	{
		synchronized (common) {
			preTransform.set(t);
			double c = 1;
			if (rescale) {
				c = t.getScale();
				preTransform.setScale(1);
				preTransform.m03 /= c;
				preTransform.m13 /= c;
				preTransform.m23 /= c;
			}
			// The inverse is taken after the rescale step so that it matches the rotation actually
			// stored.
			invPreTransform.set(preTransform);
			invPreTransform.invert();
			if (rescale)
				mag0 *= c;
			updateTransform();
		}
	}

	public void setRTransformFromDocument(MDocument doc)
	{
		// Only a double-array property is used, and its first three values are taken as Euler
		// angles; any other property type leaves the rotation unchanged.
		MProp o = doc.properties().get("viewEulerAngles");
		if (o != null && o instanceof MDoubleArrayProp) {
			CTransform3D t = new CTransform3D();
			double[] x = ((MDoubleArrayProp)o).getDoubleArray();
			t.setEuler(x[0], x[1], x[2]);
			setRTransform(t);
		}
	}

	/**
	 * Only a 3D main molecule with a non-identity rotation (squared angle sum above 1e-18) stores
	 * its three Euler angles; in every other case null is passed to the property.
	 */
	public void storeRTransformInDocument(MDocument doc)
	{
		Object o = null;
		if (doc.getMainMoleculeGraph().getDim() == 3) {
			double[] x = getRTransform().getEuler();
			if (x[0]*x[0] + x[1]*x[1] + x[2]*x[2] > 1e-18) {
				o = x;
			}
		}
		doc.properties().setObject("viewEulerAngles", o);
	}

	/*! Sets the scale and translation components and the inverse transformation. */
	private void updateTransform()
	{
		CTransform3D t = transformMatrix;
		t.setIdentity();
        double c = mag0;
		t.m00 = c;
        t.m11 = -c;
		t.m22 = c;
		t.setTranslation((trax-(boundsXYRR[0]-boundsXYRR[2]))*c-corner.x,(tray+(boundsXYRR[1]+boundsXYRR[3]))*c-corner.y,0);
		t.mul(preTransform);
		double oldScale = imageSize.scale;
		// imageSize.scale includes any scale left in the user rotation; a change here drops the
		// fonts so that label sizes follow.
		imageSize.scale = 1.54*Math.abs(t.getScale());

		CTransform3D inv = invTransform;
		inv.set(t);
			inv.invert();
		if (oldScale != imageSize.scale) {
			resetFonts0();
		}
	}

	//------------------------------------------------------------------------------------------------------
	// painting

	public void paintDocument(Graphics2D g, MDocument doc, MDocument sel)
		throws SecurityException
	{
		paintDocument(g, doc, null, sel);
	}

	public void paintMolecule(Graphics2D g, MoleculeGraph molg)
		throws SecurityException
	{
		MDocument doc = molg.getDocument();
		if (doc != null) {
			paintDocument(g, doc, molg, null);
		} else {
			paintDocument(g, null, molg, null);
		}
	}

	/**
	 * Paint an entire document or a single molecule graph.
	 * @param doc the document, or <tt>null</tt>
	 * @param molg the molecule; if <tt>null</tt>, the main molecule of <tt>doc</tt> is used
	 * @param sel the selection, or <tt>null</tt>
	 */
	private void paintDocument(Graphics2D g, MDocument doc, MoleculeGraph molg, MDocument sel)
		throws SecurityException
	{
		// Clipping support depends on the graphics class, so it is decided again for every target
		// passed in.
		this.isClipping = isClippingSupported(g);

		Font originalFont = g.getFont();

		int dispopts = common.getDispopts();
		int style = (dispopts & RENDERING_MASK);

		int enableRgroups = dispopts & RGROUPS_FLAG;

		// Incipient bonds come from electron-flow objects whose sink is an atom pair; without a
		// document there are none.
		List<MolAtom[]> incipientBonds = (doc != null) ?
			findIncipientBonds(doc) : null;

		// The ball module must be loaded before paintObjects, because getBallImage only reads
		// spacefiller.
		if (style == BALLSTICK || style == SPACEFILL) {
			spacefill(imageSize.scale / 1.54);
		}

		// make various initialisations
		ColorCollection colors = this.getColors();
		// One LinePainter with the current line width serves the whole pass.
		LinePainter lpainter = new LinePainter(common,
			colors, getLineThickness(), getLineThicknessAsInt());

		// count objects to be painted
		int nobjs = (doc != null) ?
			countObjects(doc, incipientBonds) : countObjects(molg);
		Object[] objs = new Object[nobjs];

		// fill up array to be painted
		nobjs = (doc != null) ?
			fillObjectArray(objs, doc, incipientBonds) : fillObjectArray(objs, molg, null, 0);

		// When only a document is given, the last non-empty structure is used for stereo,
		// dimension and R-group decisions.
		if (molg == null) molg = getMainMoleculeGraph(doc);

		MoleculeGraph umol;
		MDocument pntdoc;
		// With R-groups hidden, only the root template is painted, and the document is taken from
		// the root's parent; otherwise the whole graph union is painted with the given document.
		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
			umol = ((RgMoleculeGraphIface)molg).getRootG();
			pntdoc = ((MoleculeGraph)umol.getParent()).getDocument();
		} else {
			umol = molg.getGraphUnion();
			pntdoc = doc;
		}

		// Multicenter shadows are painted first, so that bonds and labels drawn later cover them.
		if (molg instanceof Molecule) {
			Molecule mm = (Molecule)molg;
			if (mm.getSgroupCount() > 0) paintSgroupShadow(g, mm);
		}

		RgMoleculeGraphIface rgmol = null;
		if (molg instanceof RgMoleculeGraphIface) {
			rgmol = (RgMoleculeGraphIface)molg;
		}

		// calculate atom screen coordinates
		recalcScreenCoords(umol);

		if (normalFont == null) initFonts(g);

		// z-coordinate order atoms
		boolean is3d = (getDim(molg, dispopts) == 3);
		// In 3D the objects are reordered by depth before painting, so nearer objects are drawn
		// over farther ones.
		if (is3d) common.zsort(umol, screenCoords, nobjs, objs, transformMatrix);

		// Null when the molecule has no R-group interface; paintAtom reads it only through
		// checkShowRS.
		boolean [][] showChiral = createShowChiral(rgmol);

		/*
		 * Without a document, draw stereo and R-group labels, reactions,
		 * S-group brackets and bond labels here.
		 */
		if (doc == null) {
 			paintRgSgRxn(g, lpainter, molg, doc);
			paintBondLabels(molg, g);
		}

		// paints atoms and bond lines
		paintObjects(g, lpainter, nobjs, objs, umol, molg, rgmol, showChiral, is3d, pntdoc, null);

		// paint selected objects
		int n = (sel != null) ? sel.getObjectCount() : 0;
		Color c = colors.getSelectionColor();
		// Bit 1 asks for quality drawing; bit 2 marks the focused object and is cleared and set
		// again for each object.
		int flags = (common.getDispQuality() > 0) ? 1 : 0;
		for (int i = 0; i < n; i++) {
			MObject o = sel.getObject(i);
			if (o.isInternalSelectable()) {

				if (o instanceof MChemicalStruct ||
					o instanceof MMoleculeMovie) continue;

				// focus flag
				flags &= ~2;
				if (doc.getFocus() == o) flags |= 2;

				o.paint(g, transformMatrix, flags, c,
					colors.getSelectionColor(),
					(o instanceof MTextBox) ? colors.getTextBoxColor() :
						colors.getAtomHighlightColor());
			}
		}

		// The caller's font is restored, since label painting changes it many times.
		g.setFont(originalFont);
	}

	/**
	 * The last non-empty molecule of the document, or the first molecule if all are empty.
	 * @param doc document
	 * @return main molecule
	 */
	private static MoleculeGraph getMainMoleculeGraph(MDocument doc) {
		// A later non-empty structure replaces the current choice, while an empty one is taken
		// only when nothing was chosen yet: for [empty A, non-empty B, empty C] the result is B.
		// Documents without structures or movies give null.
		int n = doc.getObjectCount();
		MoleculeGraph main = null;
		for (int j = 0; j < n; j++) {
			MObject o = doc.getObject(j);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct)o;
				MoleculeGraph molg = mcs.getMoleculeGraph();
				if (main == null || !molg.isEmpty()) main = molg;
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mmm = (MMoleculeMovie)o;
				MoleculeGraph molg = mmm.getCurrentMolecule();
				if (main == null || !molg.isEmpty()) main = molg;
			}
		}
		return main;
	}

	/**
	 * Returns <code>true</code> if the presense of the specified graphics
	 * context assumes that clipping is supported.
	 * @param g graphics context
	 * @return <code>true</code> if clipping is supported
	 */
	public static boolean isClippingSupported(Graphics2D g)
	{
		// OLE graphics never clip, two named vector-export Graphics2D classes clip only when the
		// runtime is JAVA16_COMPATIBLE, and all other classes are assumed to clip.
		if (g instanceof OleGraphics2DIface) return false;
		String gname = g.getClass().getName();
		if (gname.equals("org.freehep.graphicsio.pdf.PDFGraphics2D") ||
			gname.equals("org.freehep.graphicsio.emf.EMFGraphics2D"))
			return Environment.JAVA16_COMPATIBLE;
		return true;
	}

	// reactions, R-groups, stereo labels, S-group brackets, registry numbers
	private void paintRgSgRxn(Graphics2D g, LinePainter lpainter, MoleculeGraph molg, MDocument doc)
		throws SecurityException
	{
		ColorCollection colors = this.getColors();

		// Everything below runs under the common lock, because it shares fonts, transform and
		// scratch state with other painters.
		synchronized (common) {

		int dispopts = common.getDispopts();
		int style = (dispopts & RENDERING_MASK);
		int enableRgroups = dispopts & RGROUPS_FLAG;

		RxnMolecule rxmol = null;
		RgMoleculeGraphIface rgmol = null;
		if (molg instanceof RxnMolecule) {
			rxmol = (RxnMolecule)molg;
		} else if (molg instanceof RgMoleculeGraphIface) {
			rgmol = (RgMoleculeGraphIface)molg;

			boolean[][] showChiral = createShowChiral(rgmol);

			// Stereo and R-group labels need the bold font; before initFonts has run they are
			// skipped.
			if (boldFont != null) {
				g.setFont(boldFont);
				g.setColor(colors.getForeground());
				FontMetrics fm = boldFontMetrics;
				int absWidth = fm.stringWidth(ABS_STEREO_LABEL);
				if (common.isAbsLabelVisible()) {
					showAbsStereoLabel(g, rgmol.getRootG(), fm);
					for (int i = 0; i < rgmol.getRgroupCount(); i++)
						for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
							MoleculeGraph m = rgmol.getRgroupMemberG(i, j);
							if (m.isAbsStereo() && isChiral(m))
								showAbsStereoLabel0(g, m, fm);
						}
				}
				if (enableRgroups != 0) showRgroupLabels(g, rgmol, showChiral, fm);
			}
			// The root of an R-group structure may itself be a reaction, whose plus signs and
			// stereo labels are then drawn below.
			MoleculeGraph m = rgmol.getRootG();
			if (m instanceof RxnMolecule) rxmol = (RxnMolecule)m;
		}

		// For a reaction every component is labelled separately; a plain molecule gets one label;
		// R-group structures were handled above.
		if (common.isAbsLabelVisible() && isChiral(molg) && boldFont != null) {
			g.setFont(boldFont);
			g.setColor(colors.getForeground());
			FontMetrics fm = boldFontMetrics;
			if (rxmol != null) {
				showAbsStereoLabelForReaction(g, rxmol, fm);
			} else if (rgmol == null && molg.isAbsStereo()) {
				showAbsStereoLabel0(g, molg, fm);
			}
		}

		// paint the reaction
		if (rxmol != null) paintReaction(g, lpainter, style, rxmol, doc);

		// paint S-groups
		if (molg instanceof Molecule) {
			Molecule mm = (Molecule)molg;
			if (mm.getSgroupCount() > 0) paintSgroupBrackets(g, mm);

			// Each R-group member keeps its own S-groups, so its brackets are drawn as well;
			// members are visited from last to first.
			if (mm instanceof RgMolecule) {
				RgMolecule rmm = (RgMolecule)mm;
				for (int i = rmm.getRgroupCount()-1; i >= 0; i--) {
					for (int j = rmm.getRgroupMemberCount(i)-1; j >= 0; j--) {
						MoleculeGraph mg = rmm.getRgroupMemberG(i, j);
						if (mg instanceof Molecule) {
							Molecule molecule = (Molecule)mg;
							if (molecule.getSgroupCount() >= 0) paintSgroupBrackets(g, molecule);
						}
					}
				}
			}

			// paints the registry number
			String[] s = decodeRegno(mm);
			if (s != null && normalFontMetrics != null) {
				int ascent = normalFontMetrics.getAscent();
				int fh = normalFontMetrics.getHeight();
				g.setColor(colors.getForeground());
				g.setFont(normalFont);
				for (int i = 0; i < s.length; i++) {
					TextGraphics.drawString(g,
						s[i], 0.0, ascent+i*fh, getTextScale());
				}
			}
		}

		} // synchronized
	}

	/**
	 * Returns true at the first atom with non-zero chirality; an empty molecule gives false.
	 */
	private static boolean isChiral(MoleculeGraph mol)
	{
		boolean isabs = false;
		int na = mol.getAtomCount();
		for (int j = 0; j < na; j++) {
			int ch =  mol.getChirality(j);
			if (ch != 0) return true;
		}
		return false;
	}

	private void showAbsStereoLabel(Graphics g, MoleculeGraph mol, FontMetrics fm)
	{
		// For a reaction each component is judged on its own; otherwise the molecule needs atoms,
		// absolute stereo and a chiral atom.
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		if (rxmol != null) {
			showAbsStereoLabelForReaction(g, rxmol, fm);
		} else if (!mol.isEmpty() && mol.isAbsStereo() && isChiral(mol)) {
			showAbsStereoLabel0(g, mol, fm);
		}
	}

    /**
     * Walks the reaction's three component groups and labels each non-empty, absolute-stereo
     * component that has a chiral atom.
     */
    private void showAbsStereoLabelForReaction(Graphics g, RxnMolecule rxmol,
            FontMetrics fm) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxmol.getComponentCount(i); ++j) {
                Molecule m = rxmol.getComponent(i, j);
                if (!m.isEmpty() && m.isAbsStereo() && isChiral(m)) {
                    showAbsStereoLabel0(g, m, fm);
                }
            }
        }
    }

    /**
     * The label is right-aligned to the molecule's screen bounds, with its baseline one font
     * height below the top edge.
     */
    private void showAbsStereoLabel0(Graphics g, MoleculeGraph mol,
            FontMetrics fm) {
        MoleculeGraph[] molarr = new MoleculeGraph[] { mol };
        int w = fm.stringWidth("Absolute");
        Rectangle r = getBoundsFor(molarr, imageSize.scale);
        TextGraphics.drawString(g, "Absolute", r.x + r.width - w,
                r.y + fm.getHeight(), getTextScale());
    }

    /**
     * For each R-group the members' screen rectangles are joined, and "Rn = " (or "R = " for id 0)
     * is drawn right-aligned to the left edge, with its baseline at the vertical middle plus the
     * descent. Members spanning y 100 to 160 with descent 4 put the baseline at 134. A group
     * without members leaves minx at its start value and gets no label.
     */
    private void showRgroupLabels(Graphics g, RgMoleculeGraphIface rgmol,
            boolean[][] showChiral, FontMetrics fm) {
        int abslabwidth = fm.stringWidth("Absolute");
        int ng = rgmol.getRgroupCount();
        MoleculeGraph[] molarr = new MoleculeGraph[1];
        for (int i = 0; i < ng; ++i) {
            int minx = Integer.MAX_VALUE;
            int miny = Integer.MAX_VALUE;
            int maxy = Integer.MIN_VALUE;
            int nmembers = rgmol.getRgroupMemberCount(i);
            for (int j = 0; j < nmembers; ++j) {
                MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                molarr[0] = rgroup;
                Rectangle r = getBoundsFor(molarr, imageSize.scale);
                if (r.x < minx) {
                    minx = r.x;
                }
                if (r.y < miny) {
                    miny = r.y;
                }
                if (r.y + r.height > maxy) {
                    maxy = r.y + r.height;
                }
                if (showChiral[i][j] && common.isAbsLabelVisible()) {
                    TextGraphics.drawString(g, "Absolute", r.x + r.width
                            - abslabwidth, r.y + fm.getHeight(),
                            getTextScale());
                }
            }
            if (minx != Integer.MAX_VALUE) {
                int rgid = rgmol.getRgroupId(i);
                String s = (rgid != 0) ? "R" + rgid + " = " : "R = ";
                int w = fm.stringWidth(s);
                TextGraphics.drawString(g, s, minx - w, (miny + maxy) / 2
                        + fm.getDescent(), getTextScale());
            }
        }
    }

    /**
     * Row i, column j is true when member j of R-group i has absolute stereo and at least one
     * chiral atom. With R-groups hidden the array has no rows; without an R-group structure the
     * result is null.
     */
    private boolean[][] createShowChiral(RgMoleculeGraphIface rgmol) {
        if (rgmol == null) {
            return (boolean[][]) null;
        }
        int dispopts = common.getDispopts();
        int enableRgroups = dispopts & RGROUPS_FLAG;
        int k = (enableRgroups == 0) ? 0 : rgmol.getRgroupCount();
        boolean[][] showChiral = new boolean[k][];
        for (int i = 0; i < k; ++i) {
            int nmembers = rgmol.getRgroupMemberCount(i);
            showChiral[i] = new boolean[nmembers];
            for (int j = 0; j < nmembers; ++j) {
                MoleculeGraph rgroup = rgmol.getRgroupMemberG(i, j);
                showChiral[i][j] = false;
                if (rgroup.isAbsStereo()) {
                    int atno = rgroup.getAtomCount();
                    for (int m = 0; m < atno; ++m) {
                        int ch = rgroup.getChirality(m);
                        if (ch != 0) {
                            showChiral[i][j] = true;
                        }
                    }
                }
            }
        }
        return showChiral;
    }

	/**
	 * Document objects are visited in connection order. A structure's graph entry is placed before
	 * its atoms and bonds in transparent mode and after them otherwise, which decides whether its
	 * brackets and labels are drawn under or over the atoms. Incipient bonds that no structure
	 * claimed are appended at the end.
	 */
	private int fillObjectArray(Object[] objs, MDocument doc, List<MolAtom[]> allIncipientBonds) {
		int n, j, i, nobjs;
		n = doc.getConnectedObjectCount();

		for (i = 0, j = 0; i < n; i++) {
			MObject o = doc.getConnectedObject(i);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				MoleculeGraph molg = mcs.getMoleculeGraph();

				// In transparent mode the graph entry comes first, so brackets and text are drawn
				// before the atom labels that are later cut out of the clip.
				if (isTransparent()) {
					objs[j++] = molg;
					j = fillObjectArray(objs, molg, allIncipientBonds, j);
				} else {
					j = fillObjectArray(objs, molg, allIncipientBonds, j);
					objs[j++] = molg;
				}
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mmm = (MMoleculeMovie) o;
				MoleculeGraph molg = mmm.getCurrentMolecule();

				if (isTransparent()) {
					objs[j++] = molg;
					j = fillObjectArray(objs, molg, allIncipientBonds, j);
				} else {
					j = fillObjectArray(objs, molg, allIncipientBonds, j);
					objs[j++] = molg;
				}
			} else {
				objs[j++] = o;
			}
		}
		nobjs = j;
		if (allIncipientBonds != null) {
			for (j = 0; j < allIncipientBonds.size(); ++j) {
				objs[nobjs++] = allIncipientBonds.get(j);
			}
		}
		return nobjs;
	}

	/**
	 * Only atoms whose set is visible are added; the return value is the next free index.
	 */
	private int fillAtoms(MoleculeGraph umol, Object[] objs, int nobjs) {
		MolAtom a;
		int na, i;
		na = umol.getNodeCount();
		for (i = 0; i < na; ++i) {
			a = umol.getAtom(i);
			if (common.isSetVisible(a.getSetSeq())) {
				objs[nobjs++] = a;
			}
		}
		return nobjs;
	}

	/**
	 * Entries go in the order (atoms if transparent), bonds, this molecule's incipient bonds in
	 * reverse, (atoms if opaque). Opaque labels therefore cover bond ends, while transparent ones
	 * are drawn first and then protected by the clip. Bonds and incipient bonds are added only
	 * when both end atoms' sets are visible.
	 */
	private int fillObjectArray(Object[] objs, MoleculeGraph molg,
			List<MolAtom[]> allIncipientBonds, int nobjs) {
		int nb, i, style, dispopts, enableRgroups, g1, g2, nincb;
		MolBond b;
		MolAtom[] atoms;
		MoleculeGraph umol;

		dispopts = common.getDispopts();
		style = dispopts & RENDERING_MASK;

		enableRgroups = dispopts & RGROUPS_FLAG;
		if ((molg instanceof RgMoleculeGraphIface) && enableRgroups == 0) {
			// If Rgroups are disabled, show only the root template
			// (which has Rgroup atoms alredy)
			umol = ((RgMoleculeGraphIface) molg).getRootG();
		} else {
			umol = molg.getGraphUnion();
		}

		if (isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		// Spacefill shows only balls, so no bonds are added.
		nb = (style == SPACEFILL) ? 0 : umol.getBondCount();

		for (i = 0; i < nb; ++i) {
			b = umol.getBond(i);
			g1 = b.getAtom1().getSetSeq();
			g2 = b.getAtom2().getSetSeq();

			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = umol.getEdge(i);
			}
		}

		// Matching pairs are taken out of the shared list, so the document-level fill does not
		// append them a second time.
		List<MolAtom[]> incb = findIncipientBondsInMol(allIncipientBonds,
				molg);
		nincb = (incb != null) ? incb.size() : 0;
		for (i = nincb - 1; i >= 0; --i) {
			atoms = incb.get(i);
			g1 = atoms[0].getSetSeq();
			g2 = atoms[1].getSetSeq();
			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = atoms;
			}
		}
		if (!isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		return nobjs;
	}

	/**
	 * Counts the incipient bonds, each structure's atoms and bonds plus one slot for its graph
	 * entry, and one slot for every other object. One structure with 6 atoms and 6 bonds, one text
	 * box and one incipient bond gives 1 + 13 + 1 = 15.
	 */
	private int countObjects(MDocument doc, List<MolAtom[]> allIncipientBonds) {
		int nobjs, n, i;
		nobjs = (allIncipientBonds == null) ? 0 : allIncipientBonds.size();
		n = doc.getConnectedObjectCount();
		for (i = 0; i < n; ++i) {
			MObject o = doc.getConnectedObject(i);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				nobjs += countObjects(mcs.getMoleculeGraph()) + 1;
			} else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie mm = (MMoleculeMovie) o;
				nobjs += countObjects(mm.getCurrentMolecule()) + 1;
			} else {
				++nobjs;
			}
		}
		return nobjs;
	}

	/**
	 * Counts every atom and bond without checking visibility, so the result is at least what
	 * fillObjectArray uses; spacefill counts no bonds.
	 */
	private int countObjects(MoleculeGraph molg) {
        int dispopts = common.getDispopts();
        int style = dispopts & RENDERING_MASK;
        int enableRgroups = dispopts & RGROUPS_FLAG;
        MoleculeGraph umol;
        if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
            // If Rgroups are disabled, show only the root template
            // (which has Rgroup atoms already)
            umol = ((RgMoleculeGraphIface) molg).getRootG();
        } else {
            umol = molg.getGraphUnion();
        }
        int na = umol.getNodeCount();
        int nb = (style == SPACEFILL) ? 0 : umol
        .getBondCount();
        return na + nb;
	}

	
    /**
     * Draws a grid of columnCount + 1 vertical and rowCount + 1 horizontal lines over the page
     * area; 2 columns and 3 rows give 3 vertical and 4 horizontal lines. The color is set even
     * when the method returns early.
     */
    public void paintMultipage(Graphics2D g, MDocument doc) {
        
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        g.setColor(getMultipageColor());

        if (doc == null) {
            return;
        }
        
        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }
        
        // paint columns
        for (int i=0; i<ps.getColumnCount()+1; i++) {

            // compute current line points in scraight frame
            p1.x = ps.getUpperLeftPoint().x + i*ps.getWidth();
            p1.y = ps.getUpperLeftPoint().y;
            p1.z = ps.getUpperLeftPoint().z;
            
            p2.x = ps.getUpperLeftPoint().x + i*ps.getWidth();
            p2.y = ps.getUpperLeftPoint().y + ps.getHeight()*ps.getRowCount();
            p2.z = ps.getUpperLeftPoint().z;

            calcGP(p1);
            calcGP(p2);
            
            // draw with ceil() at least 1 pixel is visible
            g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));

        }
        
        // paint rows
        for (int i=0; i<ps.getRowCount()+1; i++) {

            // compute current line points in scraight frame
            p1.x = ps.getUpperLeftPoint().x;
            p1.y = ps.getUpperLeftPoint().y + i*ps.getHeight();
            p1.z = ps.getUpperLeftPoint().z;
            
            p2.x = ps.getUpperLeftPoint().x + ps.getWidth()*ps.getColumnCount();
            p2.y = ps.getUpperLeftPoint().y + i*ps.getHeight();
            p2.z = ps.getUpperLeftPoint().z;

            calcGP(p1);
            calcGP(p2);
            

            // draw with ceil() at least 1 pixel is visible
            g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        }

        // Margins are drawn after the grid and the selected page last, so the selection border
        // stays visible.
        paintMargin(g, ps);
        paintSelectedPage(g, doc);
        
    }

    /**
     * For each page cell, draws the inner rectangle inset by the left, right, top and bottom
     * margins, as four separate lines in the margin color.
     */
    private void paintMargin(Graphics2D g, PageSettings ps) {
        
        DPoint3 p1, p2, p3, p4, upperLeft;
        
        upperLeft = (DPoint3)ps.getUpperLeftPoint().clone();
        calcGP(upperLeft);
        
        p1 = (DPoint3)ps.getUpperLeftPoint().clone();
        p2 = (DPoint3)ps.getUpperLeftPoint().clone();
        p3 = (DPoint3)ps.getUpperLeftPoint().clone();
        p4 = (DPoint3)ps.getUpperLeftPoint().clone();

        for (int column = 0; column < ps.getColumnCount(); column++) {
            for (int row = 0; row < ps.getRowCount(); row++) {
                p1.x = ps.getUpperLeftPoint().x + column*ps.getWidth() + ps.getLeftMargin();
                p1.y = ps.getUpperLeftPoint().y + row*ps.getHeight() + ps.getTopMargin();
                
                p2.x = ps.getUpperLeftPoint().x + (column+1)*ps.getWidth() - ps.getRightMargin();
                p2.y = ps.getUpperLeftPoint().y + row*ps.getHeight() + ps.getTopMargin();
    
                p3.x = ps.getUpperLeftPoint().x + column*ps.getWidth() + ps.getLeftMargin();
                p3.y = ps.getUpperLeftPoint().y + (row+1)*ps.getHeight() - ps.getBottomMargin();               
    
                p4.x = ps.getUpperLeftPoint().x + (column+1)*ps.getWidth() - ps.getRightMargin();
                p4.y = ps.getUpperLeftPoint().y + (row+1)*ps.getHeight() - ps.getBottomMargin();
                p1.z = p2.z = p3.z = p4.z = ps.getUpperLeftPoint().z;
        
                calcGP(p1);
                calcGP(p2);
                calcGP(p3);
                calcGP(p4);
    
                g.setColor(getCommon().getMultipageMarginColor());
                // draw with ceil() at least 1 pixel is visible
                g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)); // horiz
                g.drawLine((int)Math.ceil(p2.x), (int)Math.ceil(p2.y), (int)Math.ceil(p4.x), (int)Math.ceil(p4.y)); // right
                g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p3.x), (int)Math.ceil(p3.y)); // left
                g.drawLine((int)Math.ceil(p3.x), (int)Math.ceil(p3.y), (int)Math.ceil(p4.x), (int)Math.ceil(p4.y)); // horiz
            }
        }
    }

    /**
     * The selected page index is read row by row: with 3 columns page 4 is column 1, row 1. Each
     * edge is drawn twice, the second copy offset by one pixel, giving a two-pixel border. A
     * column count of 0 throws ArithmeticException.
     */
    private void paintSelectedPage(Graphics2D g, MDocument doc) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();

        PageSettings ps = doc.getPageSettings();
        g.setColor(getMultipageSelectionColor());

        // calculate scraight frames coordinate of the currently selected page's rectangle

        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();

        // paint top horizontal line
        
        // compute current line points in scraight frame
        p1.x = ps.getUpperLeftPoint().x + column*ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row*ps.getHeight();

        p2.x = ps.getUpperLeftPoint().x + (column+1)*ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row*ps.getHeight();
        
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        // move to virtual frame
        calcGP(p1);
        calcGP(p2);

        // draw with ceil() at least 1 pixel is visible
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y)+1, (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)+1);

        // paint right vertical line
        
        // compute current line points in scraight frame
        p1.x = ps.getUpperLeftPoint().x + (column+1)*ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + row*ps.getHeight();

        p2.x = ps.getUpperLeftPoint().x + (column+1)*ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1)*ps.getHeight();
        
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        // move to virtual frame
        calcGP(p1);
        calcGP(p2);

        // draw with ceil() at least 1 pixel is visible
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x)-1, (int)Math.ceil(p1.y), (int)Math.ceil(p2.x)-1, (int)Math.ceil(p2.y));

        // paint bottom horizontal line
        
        // compute current line points in scraight frame
        p1.x = ps.getUpperLeftPoint().x + (column+1)*ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1)*ps.getHeight();

        p2.x = ps.getUpperLeftPoint().x + column*ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + (row+1)*ps.getHeight();
        
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        // move to virtual frame
        calcGP(p1);
        calcGP(p2);

        // draw with ceil() at least 1 pixel is visible
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y)-1, (int)Math.ceil(p2.x), (int)Math.ceil(p2.y)-1);

        // paint left vertical line
        
        // compute current line points in scraight frame
        p1.x = ps.getUpperLeftPoint().x + column*ps.getWidth();
        p1.y = ps.getUpperLeftPoint().y + (row+1)*ps.getHeight();

        p2.x = ps.getUpperLeftPoint().x + column*ps.getWidth();
        p2.y = ps.getUpperLeftPoint().y + row*ps.getHeight();
        
        p1.z = p2.z = ps.getUpperLeftPoint().z;

        // move to virtual frame
        calcGP(p1);
        calcGP(p2);

        // draw with ceil() at least 1 pixel is visible
        g.drawLine((int)Math.ceil(p1.x), (int)Math.ceil(p1.y), (int)Math.ceil(p2.x), (int)Math.ceil(p2.y));
        g.drawLine((int)Math.ceil(p1.x)+1, (int)Math.ceil(p1.y), (int)Math.ceil(p2.x)+1, (int)Math.ceil(p2.y));

    }
    
    /**
     * Each page cell gets the main molecule's name (after eight spaces) on the left and "Page n of
     * N" on the right, two font heights below the cell's top edge. Pages are numbered row by row,
     * so with 2 columns the cell in row 1, column 0 is page 3.
     */
    public void paintMultipageHeader(Graphics2D g, MDocument doc) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        g.setColor(getMultipageColor());

        if (doc == null) {
            return;
        }
        
        PageSettings ps = doc.getPageSettings();
        if (!ps.isMultiPageEnabled()) {
            return;
        }
        
        Font originalFont = g.getFont();
        // Headers need the normal font; if initFonts still cannot provide it, nothing is drawn.
        if (normalFont == null) {
            // Multipage headers use the normal font
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }
        g.setFont(normalFont);

        int allPages = ps.getRowCount()*ps.getColumnCount();
        
        // paint header
        for (int j=0; j < ps.getColumnCount(); j++) {
            for (int i=0; i < ps.getRowCount(); i++) {

                // compute current line points in scraight frame
                p1.x = ps.getUpperLeftPoint().x + j*ps.getWidth();
                p1.y = ps.getUpperLeftPoint().y + i*ps.getHeight();
                p1.z = ps.getUpperLeftPoint().z;

                p2.x = ps.getUpperLeftPoint().x + (j+1)*ps.getWidth();
                p2.y = ps.getUpperLeftPoint().y + i*ps.getHeight();
                p2.z = ps.getUpperLeftPoint().z;

                calcGP(p1);
                calcGP(p2);

                // print name and page number
                String title = "";
                MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    title = "        " + ((Molecule)m).getName();
                }
                TextGraphics.drawString(g, title, 
                        (int)Math.ceil(p1.x), (int)Math.ceil(p1.y  + 2*normalFontMetrics.getHeight()), getTextScale());

                String pageNumbering = "Page " + Integer.toString(i*ps.getColumnCount()+j+1) + 
                    " of " + Integer.toString(allPages) + "        ";
                
                TextGraphics.drawString(g, pageNumbering, 
                        (int)Math.ceil(p2.x - normalFontMetrics.stringWidth(pageNumbering)), (int)Math.ceil(p2.y  + 2*normalFontMetrics.getHeight()), getTextScale());
            }
        }
        g.setFont(originalFont);
    }

	/**
	 * Returns null when the document has no electron flow ending at an atom pair, and a list of
	 * the pairs otherwise.
	 */
	private static List<MolAtom[]> findIncipientBonds(MDocument doc) {
		MObject o;
		MEFlow echem;
		MolAtom[] atoms;

		List<MolAtom[]> v = null;
		for (int i = 0; i < doc.getObjectCount(); ++i) {
			o = doc.getObject(i);
			if (o instanceof MEFlow) {
				echem = (MEFlow) o;
				// an electron flow whose sink is an atom pair marks an incipient bond
				Object sink = echem.getMolObject(1);
				if (sink != null && sink instanceof MolAtom[]) {
					atoms = (MolAtom[]) sink;
					if (v == null) {
						v = new ArrayList<MolAtom[]>();
					}
					v.add(atoms);
				}
			}
		}
		return v;
	}

	/**
	 * Counts only those incipient bonds whose first atom is in the parameter molecule graph.
	 */
	private static int countIncipientBondsInMol(List<MolAtom[]> u, MoleculeGraph m) {
		int n = 0;
		if (u != null) {
			MolAtom[] atoms;
			for (int i = 0; i < u.size(); ++i) {
				atoms = u.get(i);
				if (m.contains(atoms[0])) {
					++n;
				}
			}
		}
		return n;
	}
    
    
    /**
     * Moves the pairs whose first atom lies in m out of atomPairs into a new list; the index is
     * stepped back after each removal so the element shifted into the slot is checked as well.
     * Returns null when nothing matches.
     */
    private static List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> atomPairs, MoleculeGraph m) {
        List<MolAtom[]> found = null;
        if (atomPairs != null) {
            for (int i = 0; i < atomPairs.size(); i++) {
                MolAtom[] atoms = atomPairs.get(i);
                if (m.contains(atoms[0])) {
                    if (found == null) {
                        found = new ArrayList<MolAtom[]>();
                    }
                    found.add(atoms);
                    atomPairs.remove(i);
                    i--;
                }
            }
        }
        return found;
    }

    /**
     * Decodes a regno string (e.g., "MI<number>")
     * @return error msg. null means OK
     */
    private static String[] decodeRegno(MoleculeGraph mg) {
        Molecule m = (mg instanceof Molecule) ? (Molecule)mg : null;
        String s = (m != null) ? m.getProperty("$REGNO") : null;
        boolean reac = false;
        if ((s != null) && (s.length() > 2)) {
            char c1 = s.charAt(0), c12 = s.charAt(1);
            if (!((c1 == 'M') || (c1 == 'R')) || !((c12 == 'I') || (c12 == 'E'))){
                return new String[] {"Invalid regno:", s};
            }
            reac = (c1 == 'R');
            if (m.isEmpty() || (m.isReaction() != reac)) {
                return new String[] {((c12 == 'I') ? "Internal" : "External") + ((reac) ? " reaction" : " molecule"), "regno = " + s.substring(2)};
            }
        }
        return null;
    }
    

    /**
     * Screen coordinates are indexed like the atoms of the graph union. The array is reallocated
     * only when the atom count changes, which also forgets the covering labels; every entry is
     * then overwritten with the atom's transformed location.
     */
    public void recalcScreenCoords(MoleculeGraph mol) {
        mol = mol.getGraphUnion();

        //calculate new coordinates
        int na = mol.getNodeCount();
        if (screenCoords == null || screenCoords.length != na) {
            screenCoords = new DPoint3[na];
            coveringLabels.clear();    
            for (int i = 0; i < na; i++) {
                DPoint3 p = screenCoords[i] = new DPoint3();
                calcGP(p);
            }
        }
        for (int i = 0; i < na; i++) {
            DPoint3 p = screenCoords[i];
            mol.getAtom(i).getLocation(p);
            calcGP(p);
        }
    }

    /**
     * Draws a capsule outline around two points: a half-circle behind each end, turned away from
     * the other end. f is the screen angle of the direction from q2 to q1 in whole degrees; for q2
     * straight to the right of q1, f = 180, the arc at q1 spans 90° to 270° (left half) and the
     * arc at q2 spans 270° to 450° (right half). r is given in molecule units and converted to
     * pixels.
     */
    public void ringAround(DPoint3 p1, DPoint3 p2, double r, Graphics2D g) {
        common.setAntialiasing(g, true);
        DPoint3 q1 = (DPoint3)p1.clone();
        DPoint3 q2 = (DPoint3)p2.clone();
        calcGP(q1);
        calcGP(q2);
        
        r *= imageSize.scale / 1.54;
        
        int w = (int)(2d * r + 0.5);

        int f = 0;
        double dx = q2.x - q1.x;
        double dy = q2.y - q1.y;
        // Points closer than this are treated as coincident and f stays 0, which avoids an
        // undefined direction.
        double epsilon = 1.5400000000000001e-12;
        if (dx * dx + dy * dy > epsilon * epsilon) {
            f = (int)(180.5 + Math.atan2(-dy, dx) * 180 / Math.PI) % 360;
        }
        
        g.drawArc((int)(q1.x - r), (int)(q1.y - r), w, w, f - 90, 180);
        g.drawArc((int)(q2.x - r), (int)(q2.y - r), w, w, f + 90, 180);
        common.setAntialiasing(g, false);
    }

    public void hilitAtom(MolAtom a, double r, Graphics2D g) {
        String chargeString = null;
        // The charge is written beside the highlight only when it is non-zero and not already
        // shown by the atom label.
        if (!LonePairPainter.isChargeVisible(a) && a.getCharge() != 0) {
            chargeString = LonePairPainter.getChargeString(a.getCharge());
        }
        hilitPoint(a.getLocation(), r, g, chargeString);
    }

    public void hilitPoint(DPoint3 p, double r, Graphics2D g, String chargeString) {
        common.setAntialiasing(g, true);
        // The point is copied, so the caller's location is not converted to screen coordinates.
        hilitPoint0(new DPoint3(p), r, g, chargeString);
        common.setAntialiasing(g, false);
    }

    /**
     * Draws a circle of radius r molecule units around p in the highlight color; a charge string
     * is written at the circle's upper right.
     */
    private void hilitPoint0(DPoint3 p, double r, Graphics2D g, String chargeString) {
        g.setColor(getColors().getAtomHighlightColor());
        calcGP(p);
        r *= imageSize.scale / 1.54;
        int w = (int)(2d * r + 0.5);
        g.drawOval((int)(p.x - r), (int)(p.y - r), w, w);

        if (chargeString != null) {
            int x = (int)(p.x + r + 0.5);
            int y = (int)(p.y - r - 0.5);
            drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont,
                     smallFontMetrics, x, y - normalFontMetrics.getAscent(), 0, null, chargeString, true);
        }
    }

    /**
     * Atoms with atomic number 118 in a Molecule are looked up in their multicenter S-group, and
     * the whole group is highlighted.
     */
    private void hilitMulticenter(MolAtom a, MoleculeGraph molg, Graphics2D g) {
        if (a.getAtno() == 118 && molg instanceof Molecule) {
            Molecule molecule = (Molecule)molg;
            Sgroup sg = molecule.findContainingMulticenterSgroup(a);
            if (sg != null) {
                hilitSgroup(molecule, sg, g);
            }
        }
    }

    /**
     * Rings both ends, then redraws the bond in its normal colors over the rings. The object array
     * holds only this bond, so no crossing bonds are clipped out.
     */
    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics2D g) {
        if (b.getAtom1().getAtno() == 118) {
            hilitMulticenter(b.getAtom1(), mol, g);
        }
        if (b.getAtom2().getAtno() == 118) {
            hilitMulticenter(b.getAtom2(), mol, g);
        }
        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);
        common.setAntialiasing(g, true);
        Object[] objs = new Object[] {b};

        synchronized (common) {
            if (normalFont == null) {
                initFonts(g);
            }
            // Bond options and fonts must be ready before paintBond, just as in a full pass.
            setBondOptions(mol);
            StringBuffer sb = common.tmpStringBuffer;
            sb.setLength(0);
            AtomLabeller alabeller = new AtomLabeller(common);
            alabeller.setMol(mol);
            LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());
            paintBond(g, lpainter, objs, 0, mol.getGraphUnion(), alabeller, sb, mol.getDocument());
        }
        common.setAntialiasing(g, false);
    }

    public void hilitAtomPair(MolAtom a1, MolAtom a2, double r, Graphics2D g) {
        common.setAntialiasing(g, true);
        g.setColor(getColors().getAtomHighlightColor());
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        ringAround(p1, p2, r, g);
        common.setAntialiasing(g, false);
    }

    /**
     * Objects without their own color use the foreground. Bit 2 of the flags marks the focused
     * object.
     */
    public void hilitObject(MDocument doc, MObject o, Graphics2D g) {
        ColorCollection colors = getColors();
        common.setAntialiasing(g, true);
        
        Color c = o.getColor();
        if (c == null) {
            c = colors.getForeground();
        }
        int flags = (common.getDispQuality() > 0) ? 1 : 0;
        if (doc.getFocus() == o) {
            flags |= 2;
        }
        
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if (molg instanceof RgMolecule) {
            molg = ((RgMolecule)molg).getRoot();
        }
        
        // Reaction arrow end points are painted without the text-box color choice, and arrow
        // midpoints are not painted at all.
        if (isReactionArrowPoint(molg, o)) {
            if (!(o instanceof MMidPoint)) {
                o.paint(g, transformMatrix, flags, c, colors.getSelectionColor(), colors.getAtomHighlightColor());
            }
        } else {
            o.paint(g, transformMatrix, flags, c, colors.getSelectionColor(),
                        (o instanceof MTextBox) ? colors.getTextBoxColor() : colors.getAtomHighlightColor());
        }
        
        common.setAntialiasing(g, false);
    }


    /**
     * True only for an MPoint that belongs to the arrow of a reaction.
     */
    private static boolean isReactionArrowPoint(MoleculeGraph molg, MObject o) {
        // exclude reaction arrow's endpoints
         boolean isEndPoint = false;
         if (o instanceof MPoint && molg instanceof RxnMolecule) {
            MPolyline arrow = (MPolyline)((RxnMolecule)molg).getItsArrow();
            isEndPoint = arrow != null && o.isChildOf(arrow);
         }
        return isEndPoint;
    }

    /**
     * Draws the group's brackets in the highlight color, half-size circles around every member
     * atom and around a multicenter group's central atom, and a box around data text. The new
     * SelectionMolecule is scratch space that preCalcBoundsOfSgroup fills.
     */
    public void hilitSgroup(MoleculeGraph mol, Sgroup sg, Graphics2D g) {
        common.setAntialiasing(g, true);
        SelectionMolecule m = new SelectionMolecule();
        g.setColor(getColors().getAtomHighlightColor());
        paintSgroupBrackets(g, sg, mol, m, false);
        double sr = getAtomSize() * 0.50;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            hilitPoint(sg.getAtom(i).getLocation(), sr, g, null);
        }
        if (sg instanceof MulticenterSgroup) {
            MulticenterSgroup msg = (MulticenterSgroup)sg;
            if (msg.getCentralAtom() != null) {
                hilitPoint(msg.getCentralAtom().getLocation(), sr, g, null);
            }
        }
        if (sg instanceof DataSgroup) {
            hilitDataSgroup((DataSgroup)sg, g, mol);
        }
        common.setAntialiasing(g, false);
  }

    /**
     * Detached data gets one box at its absolute position; attached data gets one box at each
     * member atom. Without normal font metrics, getDataLabelBounds falls back to fixed sizes.
     */
    private void hilitDataSgroup(DataSgroup dsg, Graphics2D g, MoleculeGraph m) {
        Rectangle r = getDataLabelBounds(dsg, normalFontMetrics);
        if (dsg.isDataDetached()) {
            DPoint3 p1 = dsg.getAbsoluteXY();
            calcGP(p1);
            g.drawRect((int)p1.x + r.x, (int)p1.y + r.y, r.width, r.height);
        } else {
            DPoint3 p1 = new DPoint3();
            p1.z = 0.;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom atom = dsg.getAtom(i);
                p1.x = atom.getX();
                p1.y = atom.getY();
                calcGP(p1);
                g.drawRect((int)p1.x + r.x, (int)p1.y + r.y, r.width, r.height);
            }
        }
    }

    /**
     * Draws a square of side 2r around p as a move handle; r is given in molecule units.
     */
    public void movPic(DPoint3 p, double r, Graphics2D g) {
        common.setAntialiasing(g, true);                
        DPoint3 q = (DPoint3)p.clone();
        calcGP(q);                
        r *= imageSize.scale / 1.54;                
                
        int w = (int)(2d * r + 0.5);                
        g.setColor(getColors().getAtomHighlightColor());
        g.drawRect((int)(q.x - r), (int)(q.y - r), w, w);
        common.setAntialiasing(g, false);
    }

    /**
     * The 2D rotation mark is a six-point saw-toothed ring drawn flat around the point.
     */
    public void rot2dPic(DPoint3 p, double r, double phi, Graphics2D g) {
        DPoint3 q = (DPoint3)p.clone();
        calcGP(q);
        rotPic(q, r, phi, null, 6, true, g);
    }

    /**
     * The 3D mark is a nine-point ring turned by a quarter turn about the axis (-yphi, xphi, 0). A
     * zero axis is replaced by (0, 1, 0), since a rotation needs a direction.
     */
    public void rot3dPic(DPoint3 p, double r, double xphi, double yphi, double phi, Graphics2D g) {
        DPoint3 q = (DPoint3)p.clone();
        calcGP(q);
        CTransform3D t = new CTransform3D();
        if (xphi == 0d && yphi == 0d) {
            xphi = 1d;
        }
        t.setRotation(-yphi, xphi, 0d, Math.PI / 2d);
        t.setRotationCenter(q);
        rotPic(q, r, phi, t, 9, false, g);
    }

    /**
     * Builds two rings of n points at depths q.z + r/3 and q.z - r/3; in saw mode each point is
     * followed by one pushed out by r/3. A ring segment is drawn only when both ends lie deeper
     * than the center, plus a link between rings. Without a transform this leaves only the deeper
     * ring visible, and the links have zero length.
     */
    private void rotPic(DPoint3 q, double r, double phi, CTransform3D t, int n, boolean saw, Graphics2D g) {
        common.setAntialiasing(g, true);
        r *= imageSize.scale / 1.54;
        double d = r / 3d;
        g.setColor(getColors().getAtomHighlightColor());
        LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());

        DPoint3[] pts1 = new DPoint3[(saw) ? 2 * n : n], pts2 = new DPoint3[(saw) ? 2 * n : n];
        double dz = r / 3d;
        for (int i = 0; i < n; i++) {
            double f = phi + 2d * Math.PI * i / n;
            double c = Math.cos(f);
            double s = Math.sin(f);
            int k = (saw) ? 2 * i : i;
            pts1[k] = new DPoint3(q.x + r * c, q.y - r * s, q.z + dz);
            pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
            if (saw) {
                pts1[k + 1] = new DPoint3(q.x + (r + d) * c, q.y - (r + d) * s, q.z + dz);
                pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y, q.z - dz);
            }
        }
        if (t != null) {
            for (int i = 0; i < pts1.length; i++) {
                t.transform(pts1[i]);
                t.transform(pts2[i]);
            }
        }
        for (int i = 0; i < pts1.length; i++) {
            int k = (i + 1) % pts1.length;
            if (pts1[i].z < q.z && pts1[k].z < q.z) {
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0.0, pts1[k].x, pts1[k].y, 0.0, null, false);
            }
            if (pts2[i].z < q.z && pts2[k].z < q.z) {
                lpainter.drawLine(g, pts2[i].x, pts2[i].y, 0.0, pts2[k].x, pts2[k].y, 0.0, null, false);
            }
            if (pts1[i].z < q.z || pts2[k].z < q.z) {
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0.0, pts2[i].x, pts2[i].y, 0.0, null, false);
            }
        }
        common.setAntialiasing(g, false);
    }

    /**
     * Any failure inside drawLine is caught and written to standard error with the coordinates, so
     * one line cannot stop the paint.
     */
    private static void gDrawLine(Graphics2D g, int x1, int y1, int x2, int y2) {
        try {
            g.drawLine(x1, y1, x2, y2);
        } catch (Throwable ex) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + ex.getMessage());
        }
    }

    private static boolean isNaN(double v) {
        return Double.isNaN(v);
    }

    /**
     * Recentres only when the size changed; an unchanged size keeps the transform.
     */
    public void setScreen(Dimension d) {
        if (imageSize.width != d.width || imageSize.height != d.height) {
            imageSize.width = d.width;
            imageSize.height = d.height;
            setCentralized(centralized);
        }
    }

    /**
     * Retrieves the image size.
     */
    public MolImageSize getImageSize() {
        // Returns a copy so that callers cannot change the painter's size or scale.
        return (MolImageSize)imageSize.clone();
    }


    public boolean areBoundsSet() {
        synchronized (common) {
            return (boundsXYRR != null && boundsXYRR[2] != 0 && boundsXYRR[3] != 0);
        }
    }

    /**
     * The largest scale at which the bounds still fit d: with radii (5, 3) and d = 400×300 the
     * factors are 40 and 50, so the result is 40 × 1.54 = 61.6.
     */
    public double maxScale(Dimension d) {
        synchronized (common) {
            double m1 = d.width / (2 * boundsXYRR[2]);
            double m2 = d.height / (2 * boundsXYRR[3]);
            double m = (m1 > m2) ? m2 : m1;
            return m * 1.54;
        }
    }

    /**
     * Centred mode sets the shift so that the bounds' center falls on the image center. With width
     * 400, mag0 10 and half width 5, trax is 15, so the left edge lands at 150 px and the right
     * edge at 250 px around the center at 200.
     */
    public void setCentralized(boolean centralized) {
        synchronized (common) {
            this.centralized = centralized;
            if (centralized) {
                trax = imageSize.width / (2 * mag0) - boundsXYRR[2];
                tray = imageSize.height / (2 * mag0) - boundsXYRR[3];
            }
            updateTransform();
        }
    }

    /**
     * Calculates the bounds of the molecule with the pretransform and converts
     * them back with the inverse pretransform.
     */
    public double[] preCalcBounds(MoleculeGraph m) {
        return preCalcBounds(m, false, false);
    }

    /**
     * Bounds are measured in rotated space at unit scale (scale 1 / |rotation scale|) and then
     * turned into two corners in molecule coordinates.
     */
    private double[] preCalcBounds(MoleculeGraph m, boolean templ, boolean issg) {
        double bnds[] = new double[6];
        MoleculeGraph[] mols = {m};
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                              templ, !issg, bnds, preTransform,
                              1 / Math.abs(preTransform.getScale()), imageSize);
        transformBounds(bnds);
        return bnds;
    }

    /**
     * Converts center/radius bounds into two corner points transformed
     * by the inverse pretransform.
     */
    private void transformBounds(double bnds[]) {
        DPoint3 p1 = new DPoint3(bnds[0] - bnds[2], bnds[1] + bnds[3], 0d);
        DPoint3 p2 = new DPoint3(bnds[0] + bnds[2], bnds[1] - bnds[3], 0d);                
        invPreTransform.transform(p1);
        bnds[0] = p1.x;
        bnds[1] = p1.y;
        bnds[2] = p1.z;
        invPreTransform.transform(p2);
        bnds[3] = p2.x;
        bnds[4] = p2.y;
        bnds[5] = p2.z;
    }

    /**
     * The pixel rectangle of the logical bounds; the origin comes through calcGP, while the size
     * uses mag0 alone.
     */
    public Rectangle getBounds() {
        synchronized (common) {
            Point p = calcGP(boundsXYRR[0] - boundsXYRR[2], boundsXYRR[1] + boundsXYRR[3], 0.0);
            return new Rectangle(p.x, p.y, (int)(2d * boundsXYRR[2] * mag0 + 0.5),
                                 (int)(2d * boundsXYRR[3] * mag0 + 0.5));
        }
    }

    /**
     * Measures in screen space directly: the full transform is used, the result is not rescaled,
     * and the atom size is multiplied by the transform's scale so that labels are measured in
     * pixels. The rectangle is grown by one pixel: center (100, 50) with radii (20, 10) gives x
     * 79, y 39, width 41, height 21.
     */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double mag) {
        double[] xyrr = new double[4];
        MolImageSize imSize = new MolImageSize(imageSize);
        imSize.scale = mag;
        calcBounds(common, mols, atomSize * Math.abs(transformMatrix.getScale()),
                   common.getBondSpacing(), false, false, xyrr, transformMatrix, 1.0, imSize);
        return new Rectangle((int)Math.round(xyrr[0] - xyrr[2] - 1), (int)Math.round(
                xyrr[1] - xyrr[3] - 1), (int)(2 * xyrr[2] + 0.5) + 1, (int)(2 * xyrr[3] + 0.5) + 1);
    }

    public Rectangle getBoundsFor(MDocument doc, double mag) {
        Molecule[] mols = doc.getAllMolecules();
        return getBoundsFor(mols, mag);
    }

    public FontMetrics getNormalFontMetrics() {
        return normalFontMetrics;
    }

    /**
     * Gives the text box relative to the anchor, whose baseline is at y 0: the top starts at
     * -ascent, each displayed line adds one height, the width is that of the widest line, and
     * every side is then padded by the descent. Without metrics, height 16, ascent 12 and descent
     * 3 are used and a line is estimated as height × length / 3. Lines "ab" and "abcdef" then give
     * x -3, y -15, width 38, height 38.
     */
    public static Rectangle getDataLabelBounds(DataSgroup dsg, FontMetrics fm) {
        int height = 16;
        int asc =  12;
        int desc = 3;

        if (fm != null) {
            height = fm.getHeight();
            asc = fm.getAscent();
            desc = fm.getDescent();
        }
        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();
        double minx = 0;
        double miny = 0 - asc;
        double maxx = minx;
        double maxy = miny;
        // A displayed-line limit of 0 means every line is shown.
        if (displayedLines != 0 && (lineCount > displayedLines)) {
            lineCount = displayedLines;
        }

        for (int i = 0; i < lineCount; i++) {
            String line = dsg.getLineOnScreen(i);
            maxy += height;
            int lineWidth;
            if (fm != null) {
                lineWidth = fm.stringWidth(line);
            } else {
                lineWidth = height * line.length() / 3;
            }
            if (minx + lineWidth > maxx) {
                maxx = minx + lineWidth;
            }
        }

        miny -= desc;
        maxy += desc;
        minx -= desc;
        maxx += desc;
        return new Rectangle((int)minx, (int)miny, (int)(maxx - minx), (int)(maxy - miny));
    }


    public void setBoundsFor(Molecule m, boolean istmpl, boolean calcHighlight) {
        setBoundsFor(m, istmpl, false, calcHighlight);
    }


    public void setBoundsFor(Molecule m, boolean istmpl, boolean inToolbar, boolean calcHightlight) {
        // Fixed bounds and a null molecule leave the bounds unchanged; otherwise the new bounds
        // are stored and the view recentred.
        if (!fixbounds && m != null) {
            Molecule[] mols = {m};
            calcBounds(common, mols, atomSize,
                    common.getBondSpacing(), istmpl, inToolbar, true, boundsXYRR,
                    preTransform, 1 / Math.abs(preTransform.getScale()), imageSize, true, calcHightlight);
            setCentralized(centralized);
        }
    }

	public void setBoundsFor(Molecule[] mols) {
		// Nothing changes for fixed bounds or an empty or null array.
		if (!fixbounds && mols != null &&  mols.length > 0) {
			calcBounds(common, mols, atomSize, common.getBondSpacing(), false, true, boundsXYRR, preTransform, 
				1/Math.abs(preTransform.getScale()), imageSize);
			setCentralized(centralized);
		}
	}

	/**
	 * Unlike the Molecule variants, this one does not check fixbounds; it always replaces the
	 * bounds when given an array. fitFragment relies on it.
	 */
	public void setBoundsFor(MoleculeGraph[] moleculeGraph) {
		if (moleculeGraph != null) {
			calcBounds(common, moleculeGraph, atomSize, common.getBondSpacing(), false, true, boundsXYRR, preTransform, 
				1/Math.abs(preTransform.getScale()), imageSize);
			setCentralized(centralized);
		}
	}

	public void setBoundsFor(MDocument doc) {
		if (doc != null) {
			Molecule[] mols = doc.getAllMolecules();
			setBoundsFor(mols);
		}
	}

	/**
	 * Only stores the values; the transform changes after setCentralized or updateTransform, as
	 * the bounds-fixing constructor does.
	 */
	public void setBoundsXYRR(double x, double y, double rx, double ry) {
		boundsXYRR[0] = x;
		boundsXYRR[1] = y;
		boundsXYRR[2] = rx;
		boundsXYRR[3] = ry;
	}

	public MolPainterCommon getCommon() {
		return common;
	}

	public ColorCollection getColors() {
		return theColors;
	}

	/**
	 * Forced display options decide directly. Otherwise the molecule and its parents are searched
	 * for an "anyBondsFromCoords" property; the first one found decides, and none found means
	 * dashed.
	 */
	private void setBondOptions(MoleculeGraph m) {
		// any-bond display bits of the display options
		int f = common.getDispopts() & ANYBOND_MASK;
		if (f == 0) {
			anyBondIsSolidLine = false;
			for (CGraph p = m; p != null && p instanceof Molecule;
				p = p.getParent()) {
				String s = ((Molecule)p).getProperty("anyBondsFromCoords");
				if (s != null) {
					anyBondIsSolidLine = s.equals("true");
					return;
				}
			}
		} else
			anyBondIsSolidLine = (f == ANYBOND_SOLID);
		return;
	}

	private void paintReaction(Graphics2D g, LinePainter lpainter, int style,
		RxnMolecule rxmol, MDocument doc) {
		// A multi-step reaction gets plus signs for each step separately; a single-step reaction
		// is handled as a whole. Arrows are not drawn here.
		Hashtable msLogic = rxmol.getMSLogic();

		if (msLogic != null) {
			ArrayList steps = rxmol.getReactionSteps();
			Iterator iter = steps.iterator();

			while (iter.hasNext()) {
				paintReactionPlusSign(g, (RxnMolecule)iter.next());
			}
		} else {
			paintReactionPlusSign(g, rxmol);
		}
		common.setAntialiasing(g, true);
	}

	private void paintReactionBalanceError(DPoint3 p1, DPoint3 p2,
		LinePainter lpainter, Graphics g) {

		double x1, x2, y1, y2;

		if (p1.x < p2.x) {
			x1 = p1.x;
			x2 = p2.x;
		} else {
			x1 = p2.x;
			x2 = p1.x;
		}
		if (p1.y < p2.y) {
			y1 = p1.y;
			y2 = p2.y;
		} else {
			y1 = p2.y;
			y2 = p1.y;
		}
		double w = x2 - x1;
		double h = y2 - y1;
		double d = 0.2 * Math.sqrt(w * w + h * h);
		x1 -= d;
		x2 += d;
		y1 -= d;
		y2 += d;
		g.setColor(Color.red);
		lpainter.drawLine(g, x1, y1, 0, x1, y2, 0, null, false);
		lpainter.drawLine(g, x1, y2, 0, x2, y2, 0, null, false);
		lpainter.drawLine(g, x2, y2, 0, x2, y1, 0, null, false);
		lpainter.drawLine(g, x2, y1, 0, x1, y1, 0, null, false);
	}

	/**
	 * The component centers of the first two component groups are converted to screen coordinates.
	 * For each component, the nearest other component in the same group whose center is not to its
	 * right is found, and a plus sign is placed between them. Components without such a neighbour,
	 * or a missing big bold font, get no plus.
	 */
	private void paintReactionPlusSign(Graphics2D g, RxnMolecule rxmol) {
		Color oldColor = g.getColor();

		g.setColor(getColors().getForeground());
		common.setAntialiasing(g, true);

		DPoint3[][] centers = new DPoint3[2][];
		CTransform3D trf = transformMatrix;

		for (int i=0; i<centers.length; i++) {
			int n = rxmol.getComponentCount(i);
			centers[i] = new DPoint3[n];
		
			for (int j=0; j<n; j++) {
				DPoint3 p = rxmol.getCenter(i, j);
				trf.transform(p);
				centers[i][j] = p;
			}
		}
		for (int i=0; i<centers.length; i++) {
			for (int j=0; j<centers[i].length; j++) {
				DPoint3 oj = centers[i][j];
				int kmin = -1;
				double rmin = 0;

				for (int k=0; k<centers[i].length; k++) {
					if (j == k)
						continue;

					DPoint3 ok = centers[i][k];
					double dx = ok.x - oj.x;
					double dy = ok.y - oj.y;
					double dz = ok.z - oj.z;

					if (dx <= 0) {
						double r = dx * dx + dy * dy + dz * dz;

						if (kmin < 0 || r < rmin) {
							kmin = k;
							rmin = r;
						}
					}
				}
				if (kmin >= 0 && bigBoldFont != null) {
					Molecule mj = rxmol.getComponent(i, j);
					Molecule mk = rxmol.getComponent(i, kmin);
					DPoint3 ok = centers[i][kmin];
					// u measures a fraction of the distance between the two centers: uj is the
					// farthest reach of component j toward k and uk the nearest reach of k toward
					// j. With centers 100 px apart, j reaching 30 px and k starting at 70 px, the
					// plus lands at the 50 px mark.
					double uj = calcUMaxOrMin(oj, ok, mj, 0);
					double uk = calcUMaxOrMin(oj, ok, mk, 1);
					double u = (uj + uk) / 2;
					double x = oj.x + u * (ok.x - oj.x);
					double y = oj.y + u * (ok.y - oj.y);
					int w = bigBoldFontMetrics.stringWidth("+");
					int h = bigBoldFontMetrics.getHeight();

					g.setFont(bigBoldFont);
					// The glyph is centered horizontally, and its baseline is lowered by 7/24 of
					// the font height so the sign sits on the joining line.
					TextGraphics.drawString(g, "+", x - w / 2, y + 7 * h / 24, getTextScale());
				}
			}
		}
		g.setColor(oldColor);
		common.setAntialiasing(g, false);
	}

	/**
	 * Projects every atom onto the line o1→o2 as a fraction of its length (dot product divided by
	 * d²). Type 0 returns the largest fraction and type 1 the smallest, through the sign flip.
	 * Coincident centers, or a molecule without atoms, give 0.
	 */
	private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, Molecule m, int type) {
		double dx = o2.x - o1.x;
		double dy = o2.y - o1.y;
		double dz = o2.z - o1.z;
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

		if (d == 0)
			return 0;

		double fx = dx / d / d;
		double fy = dy / d / d;
		double fz = dz / d / d;
		double umax = 0; // initialization needed only to satisfy javac
		double sign = 1 - 2 * type;
		int n = 0;
		CTransform3D trf = transformMatrix;
		int k = m.getAtomCount();

		while (--k >= 0) {
			DPoint3 p = m.getAtom(k).getLocation();
			trf.transform(p);

			double u = sign * (fx * (p.x - o1.x) + fy * (p.y - o1.y) +
				fz * (p.z - o1.z));

			if (n == 0 || u > umax)
				umax = u;
			n++;
		}
		umax *= sign;
		return umax;
	}

	/**
	 * Only multicenter groups with a non-coordinate bond get the shaded band.
	 */
	private void paintSgroupShadow(Graphics2D g, Molecule mm) {
		int nsg = mm.getSgroupCount();

		if (nsg > 0) {
			for (int i=0; i<nsg; i++) {
				Sgroup sg = mm.getSgroup(i);

				if (sg instanceof MulticenterSgroup) {
					MulticenterSgroup msg = (MulticenterSgroup)sg;

					if (msg.hasNonCoordinateBond())
						paintShadow(g, msg);
				}
			}
		}
	}

	/**
	 * One scratch SelectionMolecule is reused for every group in the molecule. Visible brackets
	 * are drawn first, then the text of data groups.
	 */
	private void paintSgroupBrackets(Graphics2D g, Molecule mm) {
		int nsg = mm.getSgroupCount();

		if (nsg > 0) {
			SelectionMolecule m = new SelectionMolecule();

			g.setColor(getColors().getForeground());

			for (int i=0; i<nsg; i++) {
				Sgroup sg = mm.getSgroup(i);

				sg.getType();
				if (sg.isBracketVisible())
					paintSgroupBrackets(g, sg, mm, m, false);
				if (sg instanceof DataSgroup)
					paintDataSgroup(g, (DataSgroup)sg, m);
			}
		}
	}

	/**
	 * Fills a disk of radius atomSize (converted to pixels) around each member atom, and a
	 * four-sided band along each bond to another member, so the group reads as one shaded shape.
	 * The band half-width is sr at right angles to the bond: a horizontal bond gives xd = 0.25, yd
	 * = sr + 0.25, and a vertical bond gives xd = sr + 0.25. The quarter pixel hides gaps left by
	 * truncation.
	 */
	private void paintShadow(Graphics2D g, MulticenterSgroup sg) {
		Color oldColor = g.getColor();
		g.setColor(getShadowColor());
		common.setAntialiasing(g, true);
		double sr = getAtomSize();
		sr *= imageSize.scale /	1.54;
		int w = (int)(2 * sr +.5);

		for (int i=0; i<sg.getAtomCount(); i++) {
			MolAtom atom = sg.getAtom(i);
			DPoint3 p1 = atom.getLocation();
			calcGP(p1);
			g.drawOval((int)(p1.x - sr), (int)(p1.y - sr), w, w);
			g.fillOval((int)(p1.x - sr), (int)(p1.y - sr), w, w);

			for (int j=0; j<atom.getBondCount(); j++) {
				MolAtom otherAtom = atom.getBond(j).getOtherAtom(atom);

				if (sg.indexOf(otherAtom) >= 0) {
					double xd, yd;
					DPoint3 p2 = otherAtom.getLocation();
					calcGP(p2);

					if (p2.x != p1.x) {
						double m = (p2.y - p1.y) / (p2.x - p1.x);
						double phi = Math.atan(m);
						xd = sr * Math.sin(phi);
						yd = sr * Math.cos(phi);
					} else {
						xd = sr;
						yd = 0;
					}
					xd += 0.25;
					yd += 0.25;
					int[] x = new int[4];
					int[] y = new int[4];
					x[0] = (int)(p1.x + xd);
					y[0] = (int)(p1.y - yd);
					x[1] = (int)(p1.x - xd);
					y[1] = (int)(p1.y + yd);
					x[2] = (int)(p2.x - xd);
					y[2] = (int)(p2.y + yd);
					x[3] = (int)(p2.x + xd);
					y[3] = (int)(p2.y - yd);
					g.drawPolygon(x, y, x.length);
					g.fillPolygon(x, y, x.length);
				}
			}
		}
		g.setColor(oldColor);
		common.setAntialiasing(g, false);
	}

	private void paintDataSgroup(Graphics2D g, DataSgroup dsg,
		MoleculeGraph m) {
		// Detached data is written once at its absolute position; attached data is written at
		// every member atom, reusing one point.
		if (dsg.isDataDetached()) {
			DPoint3 loc = dsg.getAbsoluteXY();
			drawDataSgroupData(g, loc, dsg);
		} else {
			DPoint3 loc = new DPoint3(dsg.getX(), dsg.getY(), 0);

			for (int i=0; i<dsg.getAtomCount(); i++) {
				MolAtom atom = dsg.getAtom(i);
				loc.x = atom.getX();
				loc.y = atom.getY();
				drawDataSgroupData(g, loc, dsg);
			}
		}
	}

	/**
	 * Converts loc to screen coordinates in place and writes each displayed line one font height
	 * below the previous one, so loc ends below the last line.
	 */
	private void drawDataSgroupData(Graphics2D g, DPoint3 loc, DataSgroup dsg) {
		Font originalFont = g.getFont();

		if (normalFont == null) {
			initFonts(g);
			if (normalFont == null)
				return;
		}

		g.setFont(normalFont);
		int height = normalFontMetrics.getHeight();
		calcGP(loc);

		int lineCount = dsg.getDataLineCount();
		int displayedLines = dsg.getDisplayedLines();

		if (displayedLines != 0) {
			if (lineCount > displayedLines)
				lineCount = displayedLines;
		}
		for (int i=0; i<lineCount; i++) {
			String line = dsg.getLineOnScreen(i);
			TextGraphics.drawString(g, line, loc.x, loc.y, getTextScale());
			loc.y += (double)height;
		}
		g.setFont(originalFont);
	}

	/**
	 * Returns null for a collapsed superatom. Otherwise it starts from the pixel box of the
	 * group's own atoms and joins the boxes of expanded child groups. Each child box is widened on
	 * the right by its script width, grown by d = 0.385 × scale above and below when the small
	 * font exists, and grown by d left and right unless the child is of type 1. At scale 24, d is
	 * 9.24 and is truncated when added to the integer points.
	 */
	private Point[] preCalcBoundsOfSgroupFromChildren(Graphics2D g,
		MoleculeGraph m, Sgroup sg, boolean templ) {
		double d = 0.385 * getScale();

		if (sg instanceof SuperatomSgroup) {
			SuperatomSgroup ssg = (SuperatomSgroup)sg;
			if (!ssg.isExpanded())
				return null;
		}

		double[] bnds = preCalcBoundsOfSgroup(m, sg, templ);

		Point[] p = new Point[2];
		p[0] = calcGP(bnds[0], bnds[1], bnds[2]);
		p[1] = calcGP(bnds[3], bnds[4], bnds[5]);

		if (sg.getChildSgroupCount() == 0) {
        	if (sg.getType() != 1) {
        	}
		} else {
			for (int i=0; i<sg.getChildSgroupCount(); i++) {
				Sgroup csg = sg.getChildSgroup(i);

				if (!(csg instanceof SuperatomSgroup) || ((SuperatomSgroup)csg).isExpanded()) {
					Point[] childBnds = preCalcBoundsOfSgroupFromChildren(g, m, csg, templ);

					if (smallFont != null) {
						g.setFont(smallFont);
						Rectangle subScriptBounds = getTextBounds(g, SimpleTeX.convertShort2TeX(csg.getSubscript(), 0));
						Rectangle2D superScriptBounds = smallFontMetrics.getStringBounds(getSuperScript(csg), g);

						(childBnds[1]).x += Math.max(subScriptBounds.getWidth(), superScriptBounds.getWidth());
                        (childBnds[0]).y -= d;
                        (childBnds[1]).y += d;
					}
					if (csg.getType() != 1) {
                        (childBnds[0]).x -= d;
                        (childBnds[1]).x += d;
                    }
					if (p == null) {
						p = childBnds;
					} else {
						p[0].x = Math.min(p[0].x, childBnds[0].x);
						p[0].y = Math.min(p[0].y, childBnds[0].y);
						p[1].x = Math.max(p[1].x, childBnds[1].x);
						p[1].y = Math.max(p[1].y, childBnds[1].y);
					}
				}
			}
		}

		return p;
	}

	/**
	 * Groups without brackets are skipped, and repeating units with crossing bonds get
	 * bond-oriented brackets from paintSRUBracket. Everything else gets square brackets around the
	 * computed box, with serifs of half the atom size in pixels: atom size 0.4 at scale 30 gives
	 * round(3.9) = 4 px. The superscript goes at the top right and the subscript at the bottom
	 * right.
	 */
	private void paintSgroupBrackets(Graphics2D g, Sgroup sg,
		MoleculeGraph mol, MoleculeGraph m, boolean templ) {
		if (!sg.hasBrackets())
			return;

		if (sg instanceof RepeatingUnitSgroup) {
			// SRU ladder / simple type polymer brackets
			MolBond[] bondList = sg.findCrossingBonds();

			if (bondList.length > 0) {
				paintSRUBracket(g, (RepeatingUnitSgroup)sg, m);
				return;
			}
		}

		Point[] p = preCalcBoundsOfSgroupFromChildren(g, m, sg, templ);

		if (p == null)
			return;

		int dx = (int)Math.round(atomSize * imageSize.scale / 1.54 * 0.5);
		int x1 = p[0].x - 2;
		int y1 = p[0].y - 1;
		int x2 = p[1].x + 1;
		int y2 = p[1].y + 1;

		gDrawLine(g, x1 + dx, y1, x1, y1);
		gDrawLine(g, x1, y1, x1, y2);
		gDrawLine(g, x1, y2, x1 + dx, y2);

		gDrawLine(g, x2 - dx, y1, x2, y1);
		gDrawLine(g, x2, y1, x2, y2);
		gDrawLine(g, x2, y2, x2 - dx, y2);

		if (smallFont != null) {
			g.setFont(smallFont);

			if (!(sg instanceof SuperatomSgroup))
			if (getSuperScript(sg).length() != 0) {
				Font font;
				FontMetrics fontMetrics;

				// Charge location 2 selects the bold font for the superscript.
				if (sg.getChargeLocation() == 2) {
					font = boldFont;
					fontMetrics = boldFontMetrics;
				} else {
					font = normalFont;
					fontMetrics = normalFontMetrics;
				}

				drawText(g, font, fontMetrics, italicFont, italicFontMetrics,
					smallFont, smallFontMetrics, x2 + 1, y1 + 1, 0, null,
					getSuperScript(sg), true);
			}

			// Type 0 subscripts are converted from short form to TeX; other types are drawn as
			// stored.
			drawText(g, normalFont, normalFontMetrics, italicFont,
				italicFontMetrics, smallFont, smallFontMetrics,
				x2 + 1, y2 - 1 - normalFontMetrics.getAscent(), 0, null,
				sg.getType() == 0 ? SimpleTeX.convertShort2TeX(sg.getSubscript(), 0) : sg.getSubscript(),
				true);
		}
	}

	/**
	 * The group's atoms are first added to the scratch graph mg. Each crossing bond with a partner
	 * gets a ladder bracket, and an unpaired one gets a simple bracket across it. The script
	 * positions of the bracket with the largest x + y, the lowest and rightmost on screen, receive
	 * the subscript and superscript.
	 */
	private void paintSRUBracket(Graphics2D g, RepeatingUnitSgroup sg,
		MoleculeGraph mg) {
		// first put SRU atoms in the graph
		for (int j=0; j<sg.getAtomCount(); j++) {
			MolAtom a = sg.getAtom(j);
			mg.add(a);
		}

		// then draw the brackets at the crossing bonds

		DPoint3[] maxsc = null;
		MolBond[] bondList = sg.findCrossingBonds();

		for (int j=bondList.length-1; j>=0; j--) {
			MolBond b1 = bondList[j];
			MolBond b2 = sg.getOtherCrossingBond(b1);
			DPoint3[] sc = null;

			if (b2 == null) {
				if (!sg.isCrossingBond(b1)) {
					// a one-bonded atom of the SRU
					MolAtom a1 = sg.indexOf(b1.getAtom1()) >= 0 ?
						b1.getAtom1() : b1.getAtom2();
					MolAtom a2 = b1.getOtherAtom(a1);
					sc = drawSimplePolymerBracket(g, a1.getLocation(),
						a2.getLocation(), sg);
				}
			} else if (b2 != null) {
				sc = drawLadderTypePolymerBracket(g, b1, b2, sg);
			}

			if (maxsc == null)
				maxsc = sc;
			else if (sc != null &&
				sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y)
				maxsc = sc;
		}

		if (maxsc != null) {
			if (normalFont == null) {
				initFonts(g);
				if (normalFont == null)
					return;
			}
			drawText(g, normalFont, normalFontMetrics, italicFont,
				italicFontMetrics, smallFont, smallFontMetrics,
				maxsc[0].x, maxsc[0].y, 0, null, sg.getSubscript(), false);
			drawText(g, normalFont, normalFontMetrics, italicFont,
				italicFontMetrics, smallFont, smallFontMetrics,
				maxsc[1].x, maxsc[1].y, 0, null, getSuperScript(sg), false);
		}
	}
	
	/**
	 * p and q are the ends of the two crossing bonds outside the group, and s and t the ends
	 * inside. The bracket is built from these four points, converted to screen coordinates and
	 * drawn as three lines. Coinciding midpoints give null and draw nothing.
	 */
	private DPoint3[] drawLadderTypePolymerBracket(Graphics2D g, MolBond b1,
            MolBond b2, RepeatingUnitSgroup sg) {
        DPoint3 p1 = b1.getAtom1().getLocation();
        DPoint3 p2 = b1.getAtom2().getLocation();
        DPoint3 p3 = b2.getAtom1().getLocation();
        DPoint3 p4 = b2.getAtom2().getLocation();

        DPoint3 p = sg.indexOf(b1.getAtom1()) < 0 ? p1 : p2;
        DPoint3 q = sg.indexOf(b2.getAtom1()) < 0 ? p3 : p4;

        DPoint3 s = p == p1 ? p2 : p1;
        DPoint3 t = q == p3 ? p4 : p3;
        DPoint3 p2f = new DPoint3((p.x+q.x)/2, (p.y+q.y)/2, (p.z+q.z)/2);
        DPoint3 p1f = new DPoint3((s.x+t.x)/2, (s.y+t.y)/2, (s.z+t.z)/2);

        double r = p1f.distance(p2f);
        if (r > 0.0) {
            DPoint3[] u = DrawingUtil.calcLadderTypePolymerBracket(s, p, t, q);
            for (int i=0; i<u.length; i++) {
                calcGP(u[i]);
            }
            g.drawLine((int)Math.round(u[0].x), (int)Math.round(u[0].y),
                (int)Math.round(u[1].x), (int)Math.round(u[1].y) );
            g.drawLine((int)Math.round(u[2].x), (int)Math.round(u[2].y),
                (int)Math.round(u[0].x), (int)Math.round(u[0].y) );
            g.drawLine((int)Math.round(u[1].x), (int)Math.round(u[1].y),
                (int)Math.round(u[3].x), (int)Math.round(u[3].y) );
            return calcScriptPositions(sg, g, u, p1f);
        } else {
            return null;
        }
    }

	/**
	 * Empties the scratch graph m, fills it with the group's atoms and measures them at unit
	 * scale, returning the two molecule-space corners built by transformBounds. The caller's graph
	 * is therefore changed.
	 */
	private double[] preCalcBoundsOfSgroup(MoleculeGraph m, Sgroup sg, boolean templ) {
		m.removeAll();
		for (int j=0; j<sg.getAtomCount(); j++) {
			MolAtom a = sg.getAtom(j);
			m.add(a);
		}
		double[] bnds = new double[6];
		MoleculeGraph[] mols = new MoleculeGraph[1];
		mols[0] = m;
		calcBounds(common, mols, atomSize, common.getBondSpacing(), templ,
				      false, bnds, preTransform, 1.0, imageSize);
		transformBounds(bnds);
		return bnds;
	}
	
	/**
	 * Paints molecule objects: bonds, atoms, molecule graphs and other
	 * document objects, then the attachment point labels.
	 */
	private void paintObjects(Graphics2D g, LinePainter lpainter, int nobjs, Object[] objs, MoleculeGraph umol,
			MoleculeGraph molg, RgMoleculeGraphIface rgmol, boolean[][] showChiral, boolean is3d, MDocument doc,
			Vector incipientBonds) {
		ColorCollection colors = getColors();
		MObject focusedMObject = doc != null ? doc.getFocus() : null;
		MObject draggedMObject = doc != null ? doc.getDraggedObject() : null;
		int mobjflags = common.getDispQuality() > 0 ? 1 : 0;
		StringBuffer sbuf = common.tmpStringBuffer;
		sbuf.setLength(0);

		atomMinx = Integer.MAX_VALUE;
		atomMiny = Integer.MAX_VALUE;

		Font font0 = g.getFont();
		double[] bwght = common.tmpBondWeights;
		ringColors.clear();
		List<MolAtom> attachpts = common.tmpAttachpts;
		common.setAntialiasing(g, true);
		boolean antialias_on = true;

		setBondOptions(molg);
		AtomLabeller alabeller = new AtomLabeller(common);
		alabeller.setMol(umol);

		int paintedAtoms = 0;
		int totalAtomCount = umol.getAtomCount();

		for (int i=0; i<nobjs; i++) {
			Object obj = objs[i];
			if (obj instanceof MolBond) {
				if (!antialias_on) {
					common.setAntialiasing(g, true);
					antialias_on = true;
				}
				paintBond(g, lpainter, objs, i, umol, alabeller, sbuf, doc);
			} else if (obj instanceof MolAtom) {
				if (!antialias_on) {
					common.setAntialiasing(g, true);
					antialias_on = true;
				}
				paintAtom(g, lpainter, (MolAtom)obj, umol, molg, rgmol, showChiral, is3d, alabeller, attachpts, bwght, doc);
				paintedAtoms++;
				// In transparent mode, once the last atom label is drawn, the label areas are
				// removed from the clip, so later entries cannot paint over the labels.
				if (isClipping && isTransparent() && paintedAtoms == totalAtomCount) {
					setExtraClips(g);
				}
			} else if (obj instanceof MoleculeGraph) {
				Molecule m = (Molecule)obj;
				if (!antialias_on) {
					common.setAntialiasing(g, true);
					antialias_on = true;
				}
				paintRgSgRxn(g, lpainter, m, doc);
				paintBondLabels(m, g);
			} else if (obj instanceof MolAtom[]) {
				if (!antialias_on) {
					common.setAntialiasing(g, true);
					antialias_on = true;
				}
				paintIncipientBond(g, lpainter, (MolAtom[])obj, doc);
			} else if (obj instanceof MObject) {
				MObject o = (MObject)obj;
				mobjflags &= ~2;
				if (doc.getFocus() == o) {
					mobjflags |= 2;
				}
				Color c = o.getColor();
				if (c == null) {
					c = colors.getForeground();
				}
				boolean highlighted = doc.isHighlighted(o) || (o == focusedMObject || o == draggedMObject ||
						(draggedMObject != null && draggedMObject.isChildOf(o)) );
				Color highlightColor = o instanceof MTextBox ? colors.getTextBoxColor() : colors.getAtomHighlightColor();
				o.paint(g, transformMatrix, mobjflags,
						 c, colors.getSelectionColor(),
						 highlighted ? highlightColor : null);
				antialias_on = false;
			}
		}

		if (isTransparent() && isClipping) {
			removeExtraClips(g);
		}

		if (!antialias_on) {
			common.setAntialiasing(g, true);
			antialias_on = true;
		}

		// Each attachment label is centered on a point moved away from the atom's bonds by half
		// the scale; its baseline is chosen so the glyphs sit vertically centered on that point.
		if (attachpts.size() != 0 && normalFont != null) {
			g.setColor(colors.getForeground());
			g.setFont(normalFont);
			FontMetrics bfm = boldFontMetrics;
			for (int i=attachpts.size()-1; i>=0; i--) {
				MolAtom a = attachpts.get(i);
				DPoint3 p = (DPoint3)screenCoords[umol.indexOf(a)].clone();
				String s = prepareDrawAttach(a, preTransform, imageSize.scale, p, bwght);
				double x = p.x - 0.5 * bfm.stringWidth(s);
				int asc = bfm.getAscent();
				double y = p.y + (asc - 0.5 * (asc + bfm.getDescent()));
				TextGraphics.drawString(g, s, x, y, getTextScale());
			}
		}

		g.setFont(font0);
		ringColors.clear();
		attachpts.clear();

		common.setAntialiasing(g, false);
	}

	/**
	 * Resets the clip to the bounds of the current clip and forgets the
	 * covering atom labels.
	 * 
	 * @param g
	 */
	private void removeExtraClips(Graphics g) {
		Area clip = new Area(g.getClip());
		Rectangle2D bounds = clip.getBounds2D();
		g.setClip(bounds);
		coveringLabels.clear();
	}

	/**
	 * Removes the areas of the covering atom labels from the clip, so that
	 * transparent atom labels do not overlap with what is painted later.
	 * @param g
	 */
	private void setExtraClips(Graphics g) {
		Area clip = new Area(g.getClip());
		for (int i=0;i<coveringLabels.size(); i++) {
			clip.subtract(new Area(coveringLabels.get(i)));
		}
		g.setClip(clip);
	}

	/**
	 * p1 and p2 are converted to screen coordinates in place. In stick style the arrow is marked
	 * as in front when its head lies at smaller depth than its tail.
	 */
	public void paintArrow(Graphics g, LinePainter lpainter, int style, DPoint3 p1, DPoint3 p2, int type, Color color, RxnMolecule rxmol) {
		CTransform3D trf = transformMatrix;
		trf.transform(p1);
		trf.transform(p2);
		boolean front = (style == STICKS && p2.z < p1.z);
		Color oldColor = g.getColor();
		g.setColor(color);

		lpainter.drawArrow(g, p1, p2, front, type, (DPoint3[][]) null);

		if (rxmol != null && common.isReactionErrorVisible()) {
			if(common.isErrorVisible() && rxmol.isIncompleteReaction()) {
			}
		}

		g.setColor(oldColor);
	}

	/**
	 * Paints incipient bond.
	 */
	public void paintIncipientBond(Graphics2D g, MolAtom[] atoms, MDocument doc) {
		LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());
		paintIncipientBond(g, lpainter, atoms, doc);
	}

	/**
	 * Paints incipient bond.
	 */
	private void paintIncipientBond(Graphics2D g, LinePainter lpainter, MolAtom[] atoms, MDocument doc) {
		MolAtom a1 = atoms[0];
		MolAtom a2 = atoms[1];
		DPoint3 p1 = a1.getLocation();
		DPoint3 p2 = a2.getLocation();
		calcGP(p1);
		calcGP(p2);
		Shades shades;
		if (a1.isSelected() && a2.isSelected()) {
			ColorCollection colors = getColors();
			shades = new Shades(colors.getSelectionColor());
			g.setColor(colors.getSelectionColor());
			lpainter.setEndColors(null, null);
		} else {
			shades = getShades(atoms[0], doc);
			lpainter.setEndColors(getColor(a1, doc), getColor(a2, doc));
		}
		lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 8, 3, g, shades);
		lpainter.setEndColors(null, null);
	}
	
	/**
	 * Prepares to draw an attachment point label.
	 * Returns the label ("*", "*\"" or "* *\'") and moves p away from the
	 * atom's bonds by half of the scale.
	 */
	private static String prepareDrawAttach(MolAtom a, CTransform3D t,
			double scale, DPoint3 p, double[] bwght) {
		String s = "*?";
		switch (a.getAttach()) {
		case 1:
			s = "*";
			break;
		case 2:
			s = "*\"";
			break;
		case 3:
			s = "* *\'";
			break;
		}
		a.bondweights(bwght, t);
		double r = Math.sqrt(bwght[0] * bwght[0] + bwght[1] * bwght[1] + bwght[2] * bwght[2]);
		if (r <= 0.0015400000000000001) {
			bwght[0] = 0;
			bwght[1] = -0.5 * scale;
			bwght[2] = 0;
		} else {
			double c = -0.5 * scale / r;
			bwght[0] *= c;
			bwght[1] *= c;
			bwght[2] *= c;
		}
		p.x += bwght[0];
		p.y -= bwght[1];
		return s;
	}

	/**
	 * Calculates the bounds of the molecules, including their documents.
	 * <p><b>xyrr:</b> (out) the center x/y coordinates followed by the half
	 * width and half height of the bounds.
	 */
	private static void calcBounds(MolPainterCommon common, MoleculeGraph[] mols, double atsiz, double bw, boolean templ, boolean enlargeFor3dRot,
	                               double[] xyrr, CTransform3D pretrf, double scale, MolImageSize imSize) {
		calcBounds(common, mols, atsiz, bw, templ, false, enlargeFor3dRot, xyrr, pretrf, scale, imSize, true, false);
	}

	/**
	 * Collects the extremes of all labels in xyminm as min x, min y, max x, max y in
	 * pre-transformed units, then applies margins and minimum sizes. The center is written
	 * unscaled and the half sizes are multiplied by scale.
	 */
	private static void calcBounds(
	    MolPainterCommon common,
	    MoleculeGraph[] mols, 
	    double atsiz, 
	    double bw, 
	    boolean templ, 
	    boolean inToolbar,
	    boolean enlargeFor3dRot,
	    double[] xyrr, 
	    CTransform3D pretrf, 
	    double scale, 
	    MolImageSize imSize,
	    boolean calcDoc,
	    boolean calcHighlight) {
		common.getDispopts();
		double[] xyminm = { Double.MAX_VALUE, Double.MAX_VALUE,
		 -Double.MAX_VALUE, -Double.MAX_VALUE};
		
		// onept is one font point in output units: atom size 0.4 gives atsiz 0.616 and onept ≈
		// 0.0513.
		atsiz *= 1.54;
		bw *= 1.54;
		
		// get font metrics
		Toolkit tk = Toolkit.getDefaultToolkit();
		FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
		tk.getFontMetrics(common.getBaseItalicFont());
		FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());
		tk.getFontMetrics(common.getBaseLabelFont());

		int[] lcenter = new int[7];
		DPoint3 tmpPoint = new DPoint3();
		double onept = atsiz / 12.0;
		double ascent = (double)rfm.getAscent() * onept;
		double descent = (double)rfm.getDescent() * onept;
		double h = ascent + descent; // fontpixel height

		double maxascent;
		double maxdescent;
		// Non-template molecules reserve room for small-font superscripts above and subscripts
		// below, using 1.5 × the small ascent and half the small ascent plus its descent. Either
		// reserve is raised to the normal font's when that is larger.
		if (templ) { // template mols use the regular font metrics
			maxascent = ascent;
			maxdescent = descent;
		} else { // use small fonts
			maxascent =
			    (double)sfm.getAscent() * onept * 3.0 / 2.0;
			maxdescent =
			    (double)(sfm.getAscent() / 2 + sfm.getDescent()) * onept;
		}
		if (ascent > maxascent) {
			maxascent = ascent;
		}
		if (descent > maxdescent) {
			maxdescent = descent;
		}

		double[] bwght = new double[3];
		DPoint3 p = new DPoint3();

		// Enlarge images to fit sgroup shading and their brackets
		double[] sgds = new double[4];
		sgds[0] = 0.0;
		sgds[1] = 0.0;
		sgds[2] = 0.0;
		sgds[3] = 0.0;

		AtomLabeller alabeller = new AtomLabeller(common);
		for (int imol = 0; imol < mols.length; imol++) {
			MoleculeGraph graph =
			    mols[imol];
			alabeller.setMol(graph);
			calcMolBounds(graph, onept, xyminm, h, templ, enlargeFor3dRot, common, alabeller, p, pretrf, lcenter, bw,
			              bwght, tmpPoint, maxascent, sgds, maxdescent, imSize, calcHighlight);

			MDocument doc = graph.getDocument();
			if (doc != null && calcDoc) {
				calcDocBounds(doc, xyminm, pretrf, onept);
			}
		}

		// Sizing to fit register numbers
		String[] s = (mols == null || mols.length == 0) ? null : decodeRegno(mols[0]);
		// When no atom set the box, it becomes a text block starting at the origin and sized to
		// the registry lines; otherwise the top is raised by one ascent for the text.
		if (s != null) {
			if (xyminm[0] == Double.MAX_VALUE) {
				xyminm[0] = Math.min(xyminm[0], 0.0);
				for (int i=0; i<s.length; i++) {
					xyminm[2] = Math.max(xyminm[2], onept * rfm.stringWidth(s[i]));
				}
				xyminm[1] = Math.min(xyminm[1], onept * (double)rfm.getDescent());
				xyminm[3] = Math.max(xyminm[3], onept * ((double)rfm.getAscent() + (double)rfm.getHeight() * (s.length-1)));

			} else {
				xyminm[3] += onept * (double)rfm.getAscent();
			}
		}

		// Enlarging images to fit their sgroup shading and their brackets
		xyminm[0] += sgds[0];
		xyminm[2] += sgds[2];
		xyminm[1] += sgds[3];
		xyminm[3] += sgds[1];
		// Error handling: if the image is degenerate then shrink to nothing
		if (xyminm[0] > xyminm[2] || xyminm[1] > xyminm[3]) {
			xyminm[0] = 0.0;
			xyminm[1] = 0.0;
			xyminm[2] = 0.0;
			xyminm[3] = 0.0;
		}

		// Increasing image sizes by one point in each direction (screen
		// margins)
		xyminm[0] -= onept;
		xyminm[2] += onept;
		xyminm[1] -= onept;
		xyminm[3] += onept;
		double xcenter = (xyminm[2] + xyminm[0]) / 2.0;
		double ycenter = (xyminm[3] + xyminm[1]) / 2.0;
		xyrr[0] = xcenter;
		xyrr[1] = ycenter;
		xyrr[2] = 0.5 * scale * (xyminm[2] - xyminm[0]);
		xyrr[3] = 0.5 * scale * (xyminm[3] - xyminm[1]);

		// Setting template size slightly smaller than the image
		if (templ && inToolbar) {
			xyrr[2] -= 3.5 * onept;
			xyrr[3] -= 3.5 * onept;
		}

		// Setting minimal drawing area, if the image size below this limit
		if (xyrr[2] < 5.0e-5) {
			if (xyrr[3] < 5.0e-5) {
				xyrr[0] = xyrr[1] = 0.0;
				xyrr[2] = xyrr[3] = 0.5;
			} else {
				xyrr[2] = 5.0e-5;
			}
		}
		if (xyrr[3] < 5.0e-5) {
			xyrr[3] = 5.0e-5;
		}
	}


    /**
     * Measures one molecule: S-group script margins and data text boxes come first, then every
     * atom's label box (symbol, hydrogens, extra labels, R-group, radical and attachment labels).
     * The R-group root or the graph union is measured, depending on whether R-groups are shown.
     * Font metrics are rebuilt for atoms whose set has its own font.
     */
    private static void calcMolBounds(
            MoleculeGraph graph, double onept, double[] xyminm, double h,
            boolean templ, boolean enlargeFor3dRot,
            MolPainterCommon common, AtomLabeller alabeller, DPoint3 p,
            CTransform3D pretrf, int[] lcenter, double bw, double[] bwght,
            DPoint3 tmpPoint, double maxascent, double[] sgds,
            double maxdescent, MolImageSize imSize, boolean calcHighlight) {

        int[] wsl = new int[2];
        int dispopts = common.getDispopts();

        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        FontMetrics ifm = tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());
        FontMetrics bfm = tk.getFontMetrics(common.getBaseBoldFont());
        tk.getFontMetrics(common.getBaseBigBoldFont());
        double thickness = getLineThickness(
                1.0, common.getWireThickness(),
                common.getStickThickness(), dispopts);
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;

        List rgdef = new ArrayList();
        if (graph instanceof Molecule) {
            Molecule mol = (Molecule)graph;
            /* add Sgroup sub/superscript bounds */
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                // Groups of type 0 are skipped. Type 10 groups add script margins only when
                // highlight margins are requested, but their data text is always measured.
                if (sg.getType() == 0) {
                    continue;
                }

                if (sg.getType() != 10 ||
                    calcHighlight) {

                    sgds[1] = onept*(bfm.getHeight()+1);
                    sgds[3] = -onept*(sfm.getDescent()+1);

                    sgds[0] = -7*onept; /* special: left margin */

                    int ws = 0;

                    String sup = getSuperScript(sg);
                    String sub = sg.getSubscript();
                    int wsup = sfm.stringWidth(sup);
                    int wsub = bfm.stringWidth(sub);
                    ws = wsup > wsub ? wsup : wsub;
                    double d = onept*(7+ws);
                    if (d > sgds[2]) {
                        sgds[2] = d;
                    }
                }

                if (sg.getType() == 10) {
                    DataSgroup dsg = (DataSgroup)sg;
                    int m;
                    if (dsg.isDataDetached()) {
                        DPoint3 dap1 = dsg.getAbsoluteXY();
                        pretrf.transform(dap1);
                        Rectangle r = getDataLabelBounds(dsg, bfm);
                        dap1.y += onept*r.y;
                        dap1.x += onept*r.x;
                        addToBounds(dap1, xyminm, onept*r.height,
                                    onept*r.width);
                    } else {
                        for (m = 0; m < dsg.getAtomCount(); m++) {
                            DPoint3 dap1 = dsg.getAtom(m).getLocation();
                            pretrf.transform(dap1);
                            Rectangle r = getDataLabelBounds(dsg, bfm);
                            dap1.y += onept*r.y;
                            dap1.x += onept*r.x;
                            addToBounds(dap1, xyminm, onept*r.height,
                                        onept*r.width);
                        }
                    }
                }
            }
            // Each shown R-group member is stored next to its group id, so an atom found in a
            // member can be labelled "Rn = " on its left.
            if (mol instanceof RgMoleculeGraphIface) {
                RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
                int rgcount = rgmol.getRgroupCount();
                int members = 0;
                for (int k = 0; k < rgcount; k++) {
                    if ((dispopts & RGROUPS_FLAG) == 0) {
                        members = 0;
                    } else {
                        members = rgmol.getRgroupMemberCount(k);
                    }
                    for (int l = 0; l < members; l++) {
                        rgdef.add(rgmol.getRgroupMemberG(k, l));
                        rgdef.add(new Integer(rgmol.getRgroupId(k)));
                    }
                }
            }
            // After the S-group pass, the graph is replaced by the part that is actually painted.
            graph = (mol instanceof RgMoleculeGraphIface &&
                     ((dispopts & RGROUPS_FLAG) == 0))
                    ? ((RgMoleculeGraphIface)mol).getRootG()
                    : mol.getGraphUnion();
        }

        // A single-atom graph reserves no line height for the attachment label box.
        h = graph.isAtom() ? 0 : (ascent+descent);
        /* 3D rotation: the bounding box is enlarged so that the rotated
         * molecule is not clipped by the box.
         */
        DPoint3 center = graph.calcCenter();
        int dim = getDim(graph, dispopts, pretrf);

        for (int i = 0; i < graph.getNodeCount(); i++) {
            MolAtom a = graph.getAtom(i);
            for (int j = 0; j < lcenter.length; j++) {
                lcenter[j] = 0;
            }
            double rgw = 0;
            double radw = 0;
            if (!rgdef.isEmpty()) {
                int g = 0;
                int rgindex = -1;
                // g - indexing records consisting of
                // Object g of the rgdef.get(g) and id of root G
                while (g < rgdef.size() &&
                       ((rgdef.get(g) instanceof Molecule) &&
                        (rgindex == -1))) {
                    rgindex = ((Molecule)rgdef.get(g)).indexOf(a) != -1
                            ? ((Integer)rgdef.get(g + 1)).intValue()
                            : -1;
                    g = g + 2;
                }
                if (rgindex != -1) {
                    String rgs = "R" + rgindex + " = ";
                    rgw = onept*(rfm.stringWidth(rgs) & 0xffff);
                    rgw += 2*thickness;
                }
            }
            int radn = a.getRadical();
            if (radn > 0) {
                char radicalChar = MolAtom.RADICAL_CHAR;
                radw = onept * (rfm.charWidth(radicalChar) & 0xffff);
                radw += 2 * thickness;
            }

            a.getLocation(p);
            pretrf.transform(p);
            double stw = 0;
            if (a.getAttach() != 0 && isAttachVisible(a, common)) {
                DPoint3 pp = (DPoint3)p.clone();
                String st = prepareDrawAttach(a, pretrf, imSize.scale,
                                              pp, bwght);
                stw = 2. * onept * (bfm.stringWidth(st) & 0xffff);
            }


            MDocument doc = graph.getDocument();
            Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
            Font itf = null, sf = null;
            // An atom set with its own font is measured with that font, and the ascent and
            // sub/superscript reserves are recomputed for it.
            if (newFont != null && !newFont.equals(common.getBaseFont())) {
                double n = newFont.getSize();

                itf = FontMaker.makeFont(Font.ITALIC, (int)n, newFont);
                sf = FontMaker.makeFont(newFont.getStyle(), (int)n, newFont);
                rfm = tk.getFontMetrics(newFont);
                ifm = tk.getFontMetrics(itf);
                sfm = tk.getFontMetrics(sf);
                ascent = rfm.getAscent()*onept;
                descent = rfm.getDescent()*onept;
                maxascent = sfm.getAscent()*onept*3./2;
                maxdescent = (sfm.getAscent()/2+sfm.getDescent())*onept;
                if (ascent > maxascent) {
                    maxascent = ascent;
                }
                if (descent > maxdescent) {
                    maxdescent = descent;
                }
            }

            // the label is always treated as visible
            int nb = countVisibleBonds(a, common);
            int labelit = alabeller.getLabelVisibility(a, nb, graph.getDim());
            labelit = 5;

            boolean hydrit = !templ &&
                             a.getImplicitHcount() > 0 &&
                             ((labelit & 4) != 0);
            // lcenter receives the position of the element symbol inside the label; when
            // getAtomSymbol leaves it empty, findAtomSymbol fills it.
            String s = getAtomSymbol(a, hydrit, false, dispopts, lcenter, pretrf);

            if (lcenter[0] <= 0 && lcenter[1] <= 0) {
                findAtomSymbol(a, s, lcenter);
            }
            int vertdir = lcenter[2];
            double w = bw;
            int wl = 0;

            lcenter[5] = -1;
            double sldy = 0;
            double relx = 0;
            bondweights(a, bwght, s, pretrf);

            // carbon labels are not measured in templates

            if (!templ || a.getAtno() != 6) {
                int atomIndex = graph.indexOf(a);
                String sel = alabeller.getLabels(a, atomIndex);
                TextGraphics txtg = new TextGraphics(s, lcenter);
                boolean hasRightNameLabel =
                        (a instanceof SgroupAtom &&
                         ((SgroupAtom)a).hasAlternativeName() &&
                         ((SgroupAtom)a).getRightName() != null);

                int sldim = txtg.draw(TextGraphics.INIT, 0, 0, null, 1., newFont, rfm, itf,
                                      ifm, sf, sfm, lcenter, hasRightNameLabel,
                                      null, null);
                // TextGraphics.draw in INIT mode returns a packed size: the width in the low 16
                // bits and the extra vertical extent in the upper bits.
                w = onept * (sldim & 0xffff);
                sldy = onept * (sldim >> 16);
                if (!sel.equals("")) {
                    txtg = new TextGraphics(sel, null);

                    int seldim = txtg.draw(TextGraphics.INIT, 0, 0, null, 1.,
                                           common.getBaseFont(), rfm,
                                           common.getBaseItalicFont(), ifm,
                                           common.getBaseSmallFont(), sfm, null,
                                           hasRightNameLabel, null, null);
                    wl = seldim & 0xffff;
                    wsl[0] = wl;
                    wsl[1] = 0;
                    // getLabelsP places the extra label in the widest free angle around the atom;
                    // its x offset and twice its y offset enlarge the measured box.
                    Point pl = getLabelsP(a, 0, 0, (int)Math.ceil(w), wsl,
                                          null, null, sfm, rfm, 0);
                    relx += onept * pl.x;
                    sldy += onept * Math.abs(pl.y) * 2;
                }
            }

            // Labels centered on their symbol part are shifted left by the symbol start plus half
            // its width. A superatom centered as a whole with no alternative name uses the bond
            // weight instead.
            if (lcenter[5] >= 0 && lcenter[6] > 0 && s.charAt(0) != '[') {
                if (a instanceof SgroupAtom) {
                    SgroupAtom sa = (SgroupAtom)a;
                    int k = sa.getLabelCenter();
                    if (k == 0 && !sa.hasAlternativeName()) {
                        relx += -0.5 * w * (bwght[0] + 1);
                    } else {
                        relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
                    }
                } else {
                    relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
                }
            }
            // The total width is the symbol width plus the extra label width, in output units.
            w += onept * wl;
            if (dim == 3 && enlargeFor3dRot) {
                double dx = p.x - center.x;
                double dz = p.z - center.z;
                double r = Math.sqrt(dx * dx + dz * dz);
                double xl = center.x - r + relx;
                if (xl - rgw < xyminm[0]) {
                    xyminm[0] = xl - rgw;
                }
                xl = center.x + r + relx + w;
                if (xl > xyminm[2]) {
                    xyminm[2] = xl + w;
                }
            } else {
                double x = p.x;
                double xl = x + relx;
                double extraw = Math.max(rgw, radw);
                if (xl - extraw < xyminm[0]) {
                    xyminm[0] = xl - extraw;
                }
                if ((xl + w + radw + stw) > xyminm[2]) {
                     xyminm[2] = xl + w + radw + stw;
                }
            }
            double aw = 0;
            Molecule aparent;
            if (((aparent =
                  (Molecule)a.getParent()) != null && aparent.isAbsStereo())) {
                aw = onept*(bfm.getHeight() & 0xffff); /* for "&" */
            }
            // The label's vertical center sits half an ascent below the atom; labels growing up or
            // down (vertdir) shift by all or half of their extra extent.
            double yl = p.y - ascent / 2;
            if (vertdir > 0)
                yl += sldy;
            else if (vertdir == 0)
                yl += sldy / 2;
            double y;
            if ((y = yl - maxdescent - sldy - radw - stw) < xyminm[1]) {
                xyminm[1] = y;
            }
            if ((y = yl + maxascent + radw + aw + stw) > xyminm[3]) {
                xyminm[3] = y;
            }

            // The attachment label box is added separately, centered on its shifted point with the
            // normal font height.
            if (a.getAttach() != 0 && isAttachVisible(a, common)) {
                p = (DPoint3)p.clone();
                s = prepareDrawAttach(a, pretrf, 1.54, p, bwght);
                double sw = onept * rfm.stringWidth(s);
                DPoint3 q = tmpPoint;
                q.x = p.x - sw / 2;
                q.y = p.y - (ascent - (ascent + descent) / 2);
                addToBounds(q, xyminm, h, sw);
            }
        }

    }

    /**
     * Grows the box to include the rectangle from q to (q.x + w, q.y + h); q is moved to the far
     * corner as a side effect.
     */
    private static void addToBounds(DPoint3 q, double[] xyminm,
                                    double h, double w) {
        if (q.x < xyminm[0]) {
            xyminm[0] = q.x;
        }
        if (q.y < xyminm[1]) {
            xyminm[1] = q.y;
        }
        q.x += w;
        if (q.x > xyminm[2]) {
            xyminm[2] = q.x;
        }
        q.y += h;
        if (q.y > xyminm[3]) {
            xyminm[3] = q.y;
        }
    }


    /**
     * Each connected document object widens the box by its own rotated extent.
     */
    private static void calcDocBounds(MDocument doc, double[] xyminm,
                                      CTransform3D pretrf, double onept) {
        for (int i = 0; i < doc.getConnectedObjectCount(); i++) {
            MObject mo = doc.getConnectedObject(i);
            mo.updateBoundingRect(xyminm, pretrf);
        }
    }

    /**
     * Checks if the attachment point of atom <code>a</code> is visible.
     * It is not visible if attachment points are hidden, or if the atom
     * belongs to an Sgroup and has a neighbour outside that Sgroup.
     *
     * @param a checked atom
     * @param common common renderer variables
     * @return true if the attachment point is visible
     */

    private static boolean isAttachVisible(MolAtom a,
                                           MolPainterCommon common) {
        // An atom outside every S-group, or one without bonds, counts as visible whenever
        // attachment points are shown.
        if (!common.areAttachmentPointsVisible()) {
            return false;
        } else {
            CGraph g = a.getParent();
            if (g != null && g instanceof Molecule) {
                Molecule m = (Molecule)g;
                Sgroup sg = m.findSmallestSgroupContaining(a);

                if (sg != null) {
                    for (int i = 0; i < a.getBondCount(); i++) {
                        MolAtom aperi = (MolAtom)a.getLigand(i);
                        if (m.findSmallestSgroupContaining(aperi) != sg) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Works out the screen end points of the bond and hands them to the drawing overload;
     * tmpPoints is shared scratch space in common, hence the lock. Bonds of type 5 are split into
     * segments.
     */
    public void bondLine(Graphics2D g, LinePainter lpainter, MoleculeGraph mol,
                         MolBond b, int halves,
                         AtomLabeller alabeller, int dim,
                         MDocument doc, int index, Object[] objs) {
        synchronized (common) {
            DPoint3[] tmpPoints = common.tmpPoints;
            DPoint3 p1 = tmpPoints[0];
            DPoint3 p2 = tmpPoints[1];
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            DPoint3 p10, p20;
            int style = common.getRenderingStyle();
            int lab1 = 0, lab2 = 0;

            // In wire and stick styles, ends at labelled atoms are pulled inward by q = ascent /
            // (r√2) of the bond length, capped at 0.5 so two labels meet at the midpoint. Ascent
            // 12 on a 60 px bond gives q ≈ 0.14, about 8.5 px at each labelled end.
            if (i1 >= 0 && i2 >= 0 && style <= STICKS) {
                p10 = screenCoords[i1];
                p20 = screenCoords[i2];
                lab1 = getLabelVisibility(a1, alabeller, p10, mol) & 1;
                lab2 = getLabelVisibility(a2, alabeller, p20, mol) & 1;
                FontMetrics fm = normalFontMetrics;

                if (lab1 > 0 || lab2 > 0) {
                    if (fm != null) {
                        double dx = p20.x - p10.x;
                        double dy = p20.y - p10.y;
                        double dz = p20.z - p10.z;
                        double r = Math.sqrt(dx * dx + dy * dy);
                        int ascent = fm.getAscent();
                        double q = ascent / (r * Math.sqrt(2));

                        if (q > 0.5) {
                            q = 0.5;
                        }

                        dx *= q;
                        dy *= q;
                        dz *= q;
                        if (lab1 > 0) {
                            DPoint3 p = tmpPoints[3];
                            p.x = p10.x + dx;
                            p.y = p10.y + dy;
                            p.z = p10.z + dz;
                            p10 = p;
                        }

                        if (lab2 > 0) {
                            DPoint3 p = tmpPoints[4];
                            p.x = p20.x - dx;
                            p.y = p20.y - dy;
                            p.z = p20.z - dz;
                            p20 = p;
                        }
                    }
                }
            } else {
                p10 = a1.getLocation();
                p20 = a2.getLocation();
                if (style == BALLSTICK) {
                    double dx = p20.x - p10.x;
                    double dy = p20.y - p10.y;
                    double dz = p20.z - p10.z;
                    double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    if (r > 0) {
                        dx /= r;
                        dy /= r;
                        dz /= r;
                        double f = common.getBallRadius();
                        double rr = f *
                                    MolAtom.covalentRadiusOf(a1.getAtno(), 1);
                        p10.x += dx * rr;
                        p10.y += dy * rr;
                        p10.z += dz * rr;
                        rr = f * MolAtom.covalentRadiusOf(a2.getAtno(), 1);
                        p20.x -= dx * rr;
                        p20.y -= dy * rr;
                        p20.z -= dz * rr;
                    }
                }
                calcGP(p10);
                calcGP(p20);
            }

            int[] types = new int[2];
            int n = 5;

            /* flagged bonds get a square around their midpoint */
            int flags = b.getFlags();
            // Bonds with flag bit 0x200 get a square whose half side is scale × bond spacing,
            // truncated after adding 0.5: scale 30 and spacing 0.18 give 5 px.
            if ((flags & 0x200) != 0) {
                DPoint3 p = tmpPoints[2];
                p.x = (p10.x + p20.x) / 2;
                p.y = (p10.y + p20.y) / 2;
                p.z = (p10.z + p20.z) / 2;
                int r = (int)(imageSize.scale * common.getBondSpacing() + 0.5);
                g.drawRect((int)(p.x - r), (int)(p.y - r), 2 * r, 2 * r);
            }

            /* draw brackets for link nodes */
            if (a1.isLinkNode() && isOuterBondOfLinkNode(a1, a2)) {
                drawLinkNodeBracket(g, a1, p10, p20);
            }
            if (a2.isLinkNode() && isOuterBondOfLinkNode(a2, a1)) {
                drawLinkNodeBracket(g, a2, p20, p10);
            }

            // Type 5 bonds are drawn as five equal segments alternating between type 1 and type 2
            // in chain mode: segments 0, 2 and 4 single, segments 1 and 3 double.
            switch (flags & MolBond.TYPE_MASK) {
            case 5:
                types[0] = 1; types[1] = 2;
                break;
            }

            if (types[0] != 0) {
                double dx = (p20.x - p10.x) / n;
                double dy = (p20.y - p10.y) / n;
                double dz = (p20.z - p10.z) / n;
                for (int i = 0; i < n; i++) {
                    p1.x = p10.x + dx * i;
                    p1.y = p10.y + dy * i;
                    p1.z = p10.z + dz * i;
                    p2.x = p1.x + dx;
                    p2.y = p1.y + dy;
                    p2.z = p1.z + dz;
                    bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2,
                             types[i & 1], halves, dim, true,
                             doc, objs, index, a1, a2, i1, i2);
                }
            } else {
                p1.x = p10.x;
                p1.y = p10.y;
                p1.z = p10.z;
                p2.x = p20.x;
                p2.y = p20.y;
                p2.z = p20.z;
                bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2, flags,
                         halves, dim, false, doc, objs, index, a1, a2, i1, i2);
            }
        }
    }

    /**
     * Clips out the areas of the later bonds that cross bond b.
     * Returns the previous clip, or null if the clip was not changed.
     */

    private Shape coverCrossingBonds(Graphics2D g, MoleculeGraph umol,
                                     Object[] objs, MolBond b,
                                     int i, MolAtom a1, MolAtom a2,
                                     int index1, int index2) {
        // Only bonds later in the array with the same parent can be hidden under b, so the bond
        // drawn later appears on top. A pair of hydrogen ends is ignored unless explicit hydrogens
        // are shown. The cut width is 7, 4 or 2 times the line width for types 3, 2 and 1; other
        // types keep the last width used. The clip is copied only when the first crossing is
        // found.
        Area clip = null;
        Shape savedClip = null;
        boolean explicitHOn = (common.getDispopts() & 4) != 0;
        int thickness = getLineThicknessAsInt();
        int w = 4 * thickness;

        /* only cover crossing bonds */
        for (int j = i + 1; j < objs.length; j++) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond)objs[j];

                if (bb.getParent() != b.getParent()) {
                    continue;
                }

                if (explicitHOn || a1.getAtno() != 1 || a2.getAtno() != 1) {
                    DPoint3 p = crossing(umol, b, bb, a1, a2, index1, index2,
                                         screenCoords);

                    if (p == null) {
                        continue;
                    }

                    if (bb.getType() == 3) {
                        w = 7 * thickness;
                    } else if (bb.getType() == 2) {
                        w = 4 * thickness;
                    } else if (bb.getType() == 1) {
                        w = 2 * thickness;
                    }
                    DPoint3[] polylinePoints =
                            DrawingUtil.getBondBounds(w,
                                                      screenCoords[umol.indexOf(bb.
                            getAtom1())],
                                                      screenCoords[umol.indexOf(bb.
                            getAtom2())]);

                    GeneralPath polyline =
                            new GeneralPath(GeneralPath.WIND_EVEN_ODD,
                                            polylinePoints.length);
                    polyline.moveTo(Math.round(polylinePoints[0].x),
                                    Math.round(polylinePoints[0].y));
                    polyline.quadTo(Math.round(polylinePoints[1].x),
                                    Math.round(polylinePoints[1].y),
                                    Math.round(polylinePoints[2].x),
                                    Math.round(polylinePoints[2].y));
                    polyline.lineTo(Math.round(polylinePoints[3].x),
                                    Math.round(polylinePoints[3].y));
                    polyline.quadTo(Math.round(polylinePoints[4].x),
                                    Math.round(polylinePoints[4].y),
                                    Math.round(polylinePoints[5].x),
                                    Math.round(polylinePoints[5].y));
                    polyline.closePath();
                    Area area = new Area(polyline);

                    if (clip == null) {
                        savedClip = g.getClip();
                        clip = new Area(g.getClip());
                    }

                    clip.subtract(area);
                }
            }
        }

        if (clip != null) {
            g.setClip(clip);
        }
        return savedClip;
    }

    /**
     * Builds the same set of crossing-bond outlines as coverCrossingBonds, but returns them as
     * polygons for LinePainter when the graphics cannot clip.
     */
    private DPoint3[][] getCoveringPolygons(Graphics2D g, MoleculeGraph umol,
            Object[] objs, MolBond b, int i, MolAtom a1, MolAtom a2,
            int index1, int index2) {
        ArrayList<DPoint3[]> polygonPoints = new ArrayList<DPoint3[]>();
        boolean explicitHOn = (common.getDispopts() & 4) != 0;
        int thickness = getLineThicknessAsInt();
        int w = 4 * thickness;
        for (int j = i + 1; j < objs.length; ++j) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond) objs[j];
                if ((bb.getParent() != b.getParent()) || (!explicitHOn
                        && a1.getAtno() == 1 && a2.getAtno() == 1)) {
                    continue;
                }
                DPoint3 p = crossing(umol, b, bb, a1, a2, index1, index2,
                        screenCoords);
                if (p != null) {
                    if (bb.getType() == 3) {
                        w = 7 * thickness;
                    } else if (bb.getType() == 2) {
                        w = 4 * thickness;
                    } else if (bb.getType() == 1) {
                        w = 2 * thickness;
                    }
                    polygonPoints.add(DrawingUtil.getBondBounds(w,
                            screenCoords[umol.indexOf(bb.getAtom1())],
                            screenCoords[umol.indexOf(bb.getAtom2())]));
                }
            }
        }
        DPoint3[][] ppoints = new DPoint3[polygonPoints.size()][];
        polygonPoints.toArray(ppoints);
        return ppoints;
    }

    /**
     * A group whose charge location is 2 and whose total charge is non-zero gets the charge string
     * appended to its superscript.
     */
    private static String getSuperScript(Sgroup sg) {
        String superScript = sg.getSuperscript();
        if (sg.getChargeLocation() == 2
                && sg.getTotalCharge() != 0) {
            superScript += LonePairPainter.getChargeString(sg.getTotalCharge());
        }
        return superScript;
    }

    /**
     * Measures the subscript and superscript and lets DrawingUtil place them beside the bracket
     * points q; a null group gives null.
     */
    private DPoint3[] calcScriptPositions(Sgroup sg, Graphics2D g,
            DPoint3[] q, DPoint3 sa) {
        DPoint3[] sc = null;
        if (sg != null) {
            Rectangle subScriptBounds = getTextBounds(g, sg.getSubscript());
            Rectangle superScriptBounds = getTextBounds(g, getSuperScript(sg));
            sc = DrawingUtil.calcScriptPosition(subScriptBounds,
                    superScriptBounds, q);
        }
        return sc;
    }

    /**
     * The bracket's size is a share of the p1–p2 distance: 0.7 by default, 0.9 for type 5, and 0.1
     * for a type 2 group inside a type 5 parent that has crossing bonds. Coincident points draw
     * nothing.
     */
    private DPoint3[] drawSimplePolymerBracket(Graphics2D g, DPoint3 p1,
            DPoint3 p2, Sgroup sg) {
        DPoint3[] q = null;
        double r = p1.distance(p2);
        if (r > 0) {
            //scale factor to p1-p2 distance
            double ratio = 0.7;
            Sgroup parent = sg.getParentSgroup();
            //smaller bracket if the parent sgroup has crossing bonds
            if (sg.getType() == 2
                && parent != null
                && parent.getType() == 5
                && parent.findCrossingBonds().length > 0) {
                ratio = 0.1;
            }
            if (sg.getType() == 5) {
                ratio = 0.9;
            }
            q = DrawingUtil.calcSimplePolymerBracket(p1, p2, ratio);
            for (int i = 0; i < q.length; i++) {
                calcGP(q[i]);
            }
            g.drawLine((int) Math.round(q[0].x), (int) Math.round(q[0].y),
                    (int) Math.round(q[1].x), (int) Math.round(q[1].y));
            g.drawLine((int) Math.round(q[0].x), (int) Math.round(q[0].y),
                    (int) Math.round(q[2].x), (int) Math.round(q[2].y));
            g.drawLine((int) Math.round(q[1].x), (int) Math.round(q[1].y),
                    (int) Math.round(q[3].x), (int) Math.round(q[3].y));
        }
        return calcScriptPositions(sg, g, q, p1);
    }

    /**
     * An outer atom index of -1 means the node has no outer atom in that slot.
     */
    private static final boolean isOuterBondOfLinkNode(MolAtom a1, MolAtom a2) {

        int outer1 = a1.getLinkNodeOuterAtom(0);
        int outer2 = a1.getLinkNodeOuterAtom(1);
        return (outer1 != -1 && a1.getLigand(outer1) == a2) ||
                (outer2 != -1 && a1.getLigand(outer2) == a2);
    }

    /**
     * Only nodes repeating more than once get a bracket. It crosses the bond one third of the way
     * from p1, with half length c = scale × 1.54 / 4 pixels (11.55 at scale 30), and serifs of c/3
     * bent away from the bar, drawn as three joined lines.
     */
    private void drawLinkNodeBracket(Graphics2D g, MolAtom a, DPoint3 p1,
            DPoint3 p2) {
        int max = a.getMaxRepetitions();
        if (max <= 1) {
            return;
        }
        double r = p1.distance(p2);
        if (r <= 0) {
            return;
        }
        double c = imageSize.scale * 1.54 / 4;
        double ex = (p1.x - p2.x) / r;
        double ey = (p1.y - p2.y) / r;
        double ez = (p1.z - p2.z) / r;
        double x0 = (2 * p1.x + p2.x) / 3;
        double y0 = (2 * p1.y + p2.y) / 3;
        double z0 = (2 * p1.z + p2.z) / 3;
        double fx = -ey;
        double fy = +ex;
        double dx = c * fx;
        double dy = c * fy;
        double x1 = x0 - dx;
        double y1 = y0 - dy;
        double x2 = x0 + dx;
        double y2 = y0 + dy;
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = (int) Math.round(x1 + c * (ex - fx) / 3);
        y[0] = (int) Math.round(y1 + c * (ey - fy) / 3);
        x[1] = (int) Math.round(x1);
        y[1] = (int) Math.round(y1);
        x[2] = (int) Math.round(x2);
        y[2] = (int) Math.round(y2);
        x[3] = (int) Math.round(x2 - c * (ey - fy) / 3);
        y[3] = (int) Math.round(y2 + c * (ex - fx) / 3);
        for (int i = 0; i < 3; i++) {
            g.drawLine(x[i], y[i], x[(i + 1)], y[(i + 1)]);
        }
    }

    /**
     * The circle of an aromatic ring is drawn the first time any of its bonds is painted. It is
     * redrawn in the foreground color only when a selection or multicolor change needs it, so one
     * ring is not painted again for each of its bonds.
     */
    private void drawCircle(Graphics2D g, MolBond b, double[] ringCoords,
            boolean ismulticolors) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        /**
         * the key of MAP ringColors contains the ring center calculated by AromatiCalc
         * (ringCoords[0], ringCoords[1])
         */
        Point center = new Point((int) Math.round(ringCoords[0]), (int) Math.round(ringCoords[1]));
        Color ringColor = ringColors.get(center);
        boolean changedColor = false;
        /** first drawing time */
        if (ringColor == null) {
            ringColor = g.getColor();
            ringColors.put(center, ringColor);
            changedColor = true;
        }
        /** redraw ring circle */
        else {
            ColorCollection colors = getColors();
            /** selected bond drawn in selection color: redraw if the stored color differs and changing to multicolors */
            if (colors.getSelectionColor().equals(g.getColor()) && a1.isSelected() && a2.isSelected()) {
                if (!colors.getSelectionColor().equals(ringColor) && ismulticolors) {
                    changedColor = true;
                }
            }
            /** otherwise redraw if the stored color differs or if changing to multicolors */
            else if ((!ringColor.equals(g.getColor()) && !ringColor
                    .equals(colors.getForeground()) ||
                    (!ringColor.equals(colors.getForeground()) && ismulticolors))) {
                changedColor = true;
            }

            if (changedColor) {
                ringColor = colors.getForeground();
                ringColors.put(center, ringColor);
            }
        }

        if (changedColor) {

            Object old = GraphicsUtil.setStroke(g, getLineThickness());

            // ringCoords[3] is the circle's radius in pixels, rounded to the nearest integer.
            int r = (int) (ringCoords[3] + 0.5);
            Color oldcolor = g.getColor();
            g.setColor(ringColor);
            GraphicsUtil.drawEllipse(g, center.x, center.y, r , r);
            g.setColor(oldcolor);

            GraphicsUtil.setStroke(g, old);
        }
    }

    /**
     * halves 3 draws the whole bond, 1 the half at a1 (p2 moved to the midpoint) and 2 the half at
     * a2. Atoms with atomic number 118 are drawn from their real location. A per-set thickness
     * replaces the wire width while this bond is drawn and is restored at the end, together with
     * any clip.
     */
    private void bondLine(Graphics2D g, LinePainter lpainter, MoleculeGraph mol, MolBond b,
            DPoint3 p1, int lab1, DPoint3 p2, int lab2,
            int flags, int halves, int dim, boolean chain, MDocument doc,
            Object[] objs, int index, MolAtom a1, MolAtom a2, int index1, int index2) {

        int dispopts = common.getDispopts();
        int style = dispopts & RENDERING_MASK;
        boolean clkw = false, anticlkw = false;
        int t = flags & MolBond.TYPE_MASK;
        int stereo1 = flags & MolBond.STEREO1_MASK;
        int stereo2 = flags & CTUMASK;
        boolean front;
        Shades shades;
        int setNo = b.getSetSeq();
        boolean near1;
        double oldThickness = common.getWireThickness();
        double oldlpThickness = getLineThickness();

        if ((doc != null) && doc.getBondSetThickness(setNo) != 0) {
            double thickness = doc.getBondSetThickness(setNo);
            common.setWireThickness(thickness);

            lpainter.setLineThickness(getLineThickness());
        }

        if (halves == 3) {
            shades = getShades(b, doc);
            // set near1 according to a1's bond count
            if (p2.z < p1.z) {
                near1 = (a1.getBondCount() == 1);
            }
            // set near1 according to a2's bond count
            else {
                near1 = (a2.getBondCount() == 1);
            }
            if (a1.getAtno() == 118) {
                p1 = a1.getLocation();
                calcGP(p1);
            }
            if (a2.getAtno() == 118) {
                p2 = a2.getLocation();
                calcGP(p2);
            }

        } else if (halves < 3) {
            // calculate the center of the bond and assign it to a1 or a2
            double x = (p1.x + p2.x) / 2;
            double y = (p1.y + p2.y) / 2;
            double z = (p1.z + p2.z) / 2;
            if (halves == 1) {
                near1 = (p2.z < p1.z) && (a1.getBondCount() == 1);
                p2.x = x;
                p2.y = y;
                p2.z = z;
                shades = getShades(a1, doc);
                if (a1.getAtno() == 118) {
                    p1 = a1.getLocation();
                    calcGP(p1);
                }
            } else {
                near1 = (p1.z < p2.z)  && (a2.getBondCount() == 1);
                p1.x = x;
                p1.y = y;
                p1.z = z;
                shades = getShades(a2, doc);
                if (a2.getAtno() == 118) {
                    p2 = a2.getLocation();
                    calcGP(p2);
                }
            }
        } else {
            shades = null;
            near1 = false;
        }
        // Bond types outside 1–3 are always drawn in front; in stick style a bond is also in front
        // when its near end is a terminal atom.
        front = (t < 1) || (t > 3) || (style == STICKS && near1);

        boolean arom = false;
        int aromdash = -1;
        boolean drawCircle = false;
        if ((t == 0) && anyBondIsSolidLine) {
            t = 1;
        }

        /* for aromority */
        double[] ringCoords = common.tmpRingCoords;

        /* clip the crossing bonds */
        Shape savedClip = null;
        // Clip-based covering is used only for wire-based styles, graphs with fewer than 300 edges
        // and graphics that clip.
        if (objs != null && style <= WIREKNOBS
                && mol.getEdgeCount() < 300 && isClipping){
            savedClip = coverCrossingBonds(g, mol, objs, b, index, a1, a2, index1, index2);
        }

        /* calculate covering polygons if not clipping */
        DPoint3[][] cpoints =
                (!isClipping && objs != null) ? getCoveringPolygons(
                        g, mol, objs, b, index, a1, a2, index1, index2):null;

        switch (t) {

            case 0:
                lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 4, 0, g, shades);
                break;

            case 1:
                //if non wedge lined structure is wished:
                if (stereo1 == 0) {
                    lpainter.drawLine(g, p1.x, p1.y, p1.z,
                            p2.x, p2.y, p2.z, shades, front,  cpoints);

                }
                break;
            // A ring found on either side of a double bond sets aromdash to its largest value, so
            // the second line is drawn inside the ring instead of being centered. Chain segments,
            // crossed bonds, non-wire styles and bonds labelled at both ends skip the search.
            case 2:
                if (!chain && stereo2 != 192
                    && style <= WIREKNOBS && (lab1 <= 0 || lab2 <= 0)) {
                    AromatiCalc ac =
                            new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(false);
                    clkw = ac.calc(b, a2, -1, ringCoords) > 0;
                    if (!clkw) {
                        anticlkw = (ac.calc(b, a2, 1, ringCoords) > 0);
                    }
                    if (clkw || anticlkw) {
                        aromdash = Integer.MAX_VALUE;
                    }
                }
                break;

            // In wire styles draw2or3Line draws all three lines later; other styles draw the
            // center line here and the two side lines further down.
            case 3:
                if ((stereo1 == 0) && (style > WIREKNOBS)) {

                    lpainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, front);
                }
                break;
            // Cases 4 and 6 fall through into 7. Each sets its dash pattern only if an earlier
            // case did not, so types 4, 6 and 7 use patterns 3, 1 and 4 and share the ring code
            // below.
            case 4:
                aromdash = 3;
            case 6:
                if (aromdash == -1) {
                    aromdash = 1;
                }
            case 7:
                if (aromdash == -1) {
                    aromdash = 4;
                }
                arom = true;

                int ca1 = a1.getSetSeq();
                int ca2 = a2.getSetSeq();
                int cb = b.getSetSeq();
                boolean ismulticolors = (dispopts & COLORS_MASK)
                        == CPK_SCHEME
                        && a1.getAtno() != a2.getAtno() && (ca1 <= 0 || ca1 != ca2) && cb <= 0;

                // aromatic ring
                AromatiCalc ac =
                        new AromatiCalc(screenCoords, mol, common.tmpVisited);
                ac.setAromOnly(true);
                clkw = ac.calc(b, a2, -1, ringCoords) > 0;
                /* check circle */
                if (clkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    drawCircle = true;
                    /* do not draw an aromatic ring twice */
                    clkw = false;
                }
                anticlkw = ac.calc(b, a2, 1, ringCoords) > 0;
                if (anticlkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    drawCircle = true;
                    anticlkw = false;
                }
                // Without any aromatic ring, any ring on either side is accepted; failing that,
                // the inner line goes on the clockwise side.
                if (!clkw && !anticlkw && !drawCircle) {
                    ac.setConvexOnly(false);
                    clkw = ac.calc(b, a2, -1, ringCoords) > 0;
                    anticlkw = ac.calc(b, a2, 1, ringCoords) > 0;
                    if (!clkw && !anticlkw) {
                        clkw = true;
                    }
                }

                lpainter.drawLine(g, p1.x, p1.y, p1.z,
                        p2.x, p2.y, p2.z, shades, front);
                break;

            // Type 9 is drawn as a dashed coordinate bond when either end has atomic number 118,
            // and as an arrow from a1 to a2 otherwise.
            case 9:
                if (a1.getAtno() == 118
                        || a2.getAtno() == 118) {
                    lpainter.paintBondDashedCoordinative(g, shades, front, imageSize.scale * common.getBondSpacing(), p1, p2);
                    break;
                }

                lpainter.drawArrow(g, p1, p2, true, 0, cpoints);
                common.setAntialiasing(g, true);
        }

        /* draw reacting center symbol */
        int rcFlag = flags & MolBond.REACTING_CENTER_MASK;
        if (rcFlag > 0) {
            lpainter.drawReactingCenter(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, front, rcFlag);
        }
        /* composed bond painting */
        if (t == 0
                || (t >= 2 && t <= 7)
                || (t == 1 && stereo1 != 0)) {
            double x12 = p2.x - p1.x;
            double y12 = p2.y - p1.y;

            double r12 = Math.sqrt(x12 * x12 + y12 * y12);
            double ex = x12 / r12;
            double ey = y12 / r12;

            /* paint inside bond lines */
            if (t != 0) {
                double d = imageSize.scale * common.getBondSpacing();
                if (t == 2) {
                    /* centralized  drawing */
                    if (aromdash < 0) {
                        d = d / 2;
                    }
                } else if (t == 1 && stereo1 != 0
                        && !common.isOnButton()) {
                    d = d * (2.0 / 3.0);
                }
                double dx = d * ey;
                double dy = -d * ex;

                // shift
                double x1p = p1.x + dx;
                double y1p = p1.y + dy;
                double x1m = p1.x - dx;
                double y1m = p1.y - dy;
                double x2p = p2.x + dx;
                double y2p = p2.y + dy;
                double x2m = p2.x - dx;
                double y2m = p2.y - dy;

                if (aromdash >= 1) {
                    AromatiCalc ac =
                            new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(arom);
                    if (clkw) {
                        /* aromatic bond elongation */
                        double d1 = 0, d2 = 0;
                        // Inner aromatic lines are shortened or lengthened at each drawn,
                        // unlabelled end by an amount AromatiCalc returns for the neighbouring
                        // ring bond, so the inner lines join at ring corners.
                        if (((halves & 1) == 1) && (lab1 == 0)) {
                            d1 = d * ac.calc(b, a1, 1, null);
                        }
                        if (((halves & 2) == 2) && (lab2 == 0)) {
                            d2 = d * ac.calc(b, a2, -1, null);
                        }
                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        x1p = p1.x + dx + d1 * ex;
                        y1p = p1.y + dy + d1 * ey;
                        x2p = p2.x + dx - d2 * ex;
                        y2p = p2.y + dy - d2 * ey;
                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y,
                                    x1p, y1p, x2p, y2p, getLineThickness(), cpoints);
                        } else {
                            lpainter.dashedLine(x1p, y1p, 0, x2p, y2p, 0, 7, aromdash, g, shades);
                        }
                    }
                    if (anticlkw) {
                        /* aromatic bond elongation */
                        double d1 = 0, d2 = 0;
                        if (((halves & 1) == 1) && (lab1 == 0)) {
                            d1 = d * ac.calc(b, a1, -1, null);
                        }
                        if (((halves & 2) == 2) && (lab2 == 0)) {
                            d2 = d * ac.calc(b, a2, 1, null);
                        }
                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        x1m = p1.x - dx + d1 * ex;
                        y1m = p1.y - dy + d1 * ey;
                        x2m = p2.x - dx - d2 * ex;
                        y2m = p2.y - dy - d2 * ey;
                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y,
                                    x1m, y1m, x2m, y2m, getLineThickness(), cpoints);
                        } else {
                            lpainter.dashedLine(x1m, y1m, 0, x2m, y2m, 0, 7, aromdash, g, shades);
                        }
                    }
                } /* \aromatic bond */
                else {

                    // A crossed double bond is drawn as two lines running corner to corner.
                    if (stereo2 == 192) {

                        lpainter.drawLine(g, x1p, y1p, 0, x2m, y2m, 0,  shades, front);
                        lpainter.drawLine(g, x1m, y1m, 0, x2p, y2p, 0, shades,front);
                    } else {

                        if (stereo1 == MolBond.UP) {
                            lpainter.paintBondUp(g, p1, x2p, y2p, x2m, y2m);
                        } else if (stereo1 == MolBond.DOWN) {
                            lpainter.paintBondDown(g, lpainter, shades, front, halves, ((dispopts & DAYLIGHT_DOWNWEDGE_FLAG) != 0), p1, x12, y12, r12, dx, dy);
                        } else if (stereo1 == MolBond.WAVY) {
                            lpainter.paintBondEither(g, lpainter, shades, front, halves, p1, d, x12, y12, r12, dx, dy);
                        } else if (style <= WIREKNOBS) {
                            lpainter.draw2or3Line(g, p1.x, p1.y, p2.x, p2.y,
                                    imageSize.scale * common.getBondSpacing(),
                                    getLineThickness(), t, cpoints);
                        } else {

                            // For half bonds the offsets are taken again from the moved end
                            // points, so each half has parallel side lines.
                            if (halves < 3) {
                                x1p = p1.x + dx;
                                y1p = p1.y + dy;
                                x1m = p1.x - dx;
                                y1m = p1.y - dy;
                                x2p = p2.x + dx;
                                y2p = p2.y + dy;
                                x2m = p2.x - dx;
                                y2m = p2.y - dy;
                            }
                            lpainter.drawLine(g, x1p, y1p, 0, x2p, y2p, 0, shades, front);
                            lpainter.drawLine(g, x1m, y1m, 0, x2m, y2m, 0, shades, front);
                        }
                    }
                }
            }

        } /* \composed bond */

        /* clear clipping */
        if (savedClip != null) {
            g.setClip(savedClip);
        }

        common.setWireThickness(oldThickness);
        lpainter.setLineThickness(oldlpThickness);
    }

    /**
     * Records the extremes and attachment points before the visibility check, so hidden atoms
     * still move the extremes and show attachment labels. It then draws the ball image, builds the
     * label from symbol, R/S and extra labels, and paints lone pairs. R/S needs a scale of at
     * least 5.
     */
    private void paintAtom(
             Graphics2D g, LinePainter lpainter, 
             MolAtom a, MoleculeGraph umol,
             MoleculeGraph molg, RgMoleculeGraphIface rgmol,
             boolean showChiral[][], boolean is3d,
             AtomLabeller alabeller, List<MolAtom> attachpts, double[] bwght,
             MDocument doc) {
        int dispopts = common.getDispopts();
        boolean showRS = imageSize.scale >= 5 && 
                checkShowRS(a, umol, molg, rgmol, showChiral);

        int atomIndex = umol.indexOf(a);
        DPoint3 p = screenCoords[atomIndex];
        int intpx = (int) Math.round(p.x);
        int intpy = (int) Math.round(p.y);
        if (intpx < atomMinx) {
            atomMinx = intpx;
        }
        if (intpy < atomMiny) {
            atomMiny = intpy;
        }
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
            attachpts.add(a);
        }
        if (!common.isAtomVisible(a)) {
            return;
        }
        a.getFlags();
        int style = common.getRenderingStyle();
        int ballR = 0;

        int labelit = getLabelVisibility(a, alabeller, p, umol);
        boolean hydrit = (labelit & 4) != 0;

        if (style == BALLSTICK
                || style == SPACEFILL) {
            Image img = getBallImage(a, molg, imageSize.scale / 1.54);
            if (img != null) {
                double covr = MolAtom.covalentRadiusOf(a.getAtno(), 1);
                double r = covr * imageSize.scale / 1.54;
                if (style == BALLSTICK) {
                    r *= common.getBallRadius();
                }
                ballR = (int) Math.round(r);
                int w = (int) (2.0 * r + 0.5);
                int x = (int) Math.round(p.x - r);
                int y = (int) Math.round(p.y - r);
                g.drawImage(img, x, y, w, w, null);
                if (x < atomMinx) {
                    atomMinx = x;
                }
                if (y < atomMiny) {
                    atomMiny = y;
                }
            }
        }
        boolean showLonePairs = 
                a.getElectronProp() > -3;
        boolean showRadical = a.getRadical() > 0;
        // With nothing to write and no metrics needed, the atom is reduced to a small square in
        // wire-knob style, and its stored corners are zeroed so that no label area is recorded.
        if (labelit == 0 && (!showRS || atomIndex < 0)
                && !showLonePairs && !showRadical || normalFontMetrics == null) {
            if (style == WIREKNOBS) {
                Color color = getColor(a, doc);
                g.setColor(color);
                int w = getLineThicknessAsInt();
                g.fillRect((int) Math.round(p.x - w), (int) Math.round(p.y - w),
                        2 * w + 1, 2 * w + 1);
            }
            a.setCorners(0.0, 0.0, 0.0, 0.0);
            return;
        }
        int lcenter[] = new int[7];
        StringBuffer sym = new StringBuffer();
        String lab = ""; // NOI18N
        int lp = 0;
        boolean lppaint = 
                (dispopts & LP_FLAG) != 0;
        boolean autocalc = 
                (dispopts & LP_AUTO_FLAG) != 0;
        // Lone pairs are counted from the structure only when both lone-pair options are on;
        // otherwise the atom's stored value is used. -1 is read as 1, and -2 and -3 as 0.
        if (autocalc && lppaint) {
            lp = molg.getLonePairCount(atomIndex);
        } else {
            lp = a.getElectronProp();
        }
        if (lp == -1) {
            lp = 1;
        } else if (lp == -2
                  || lp == -3) {
            lp = 0;
        }
        // A radical forces lone-pair painting so the radical dots appear; its count is 0 unless
        // lone pairs were already enabled.
        if (a.getRadical() != 0) {
            if (!lppaint) {
                lp = 0;
            }
            lppaint = true;
        }

        if ((labelit & 1) != 0) {
            lcenter[5] = -1;
            int aamap = a.getAtomMap();
            int atno = a.getAtno();
            // Atoms with atomic number 209 or 210 show "Unmap" or "Map:n" from their atom map
            // number instead of a symbol.
            if (atno == 209 || atno == 210) {
                sym.append(aamap == 0 ? "Unmap" : "Map:" + aamap); // NOI18N
                labelit = 1;
            } else {
                String s = getAtomSymbol(a, hydrit, lppaint, dispopts,
                        lcenter, preTransform);
                if (lcenter[0] <= 0 && lcenter[1] <= 0) {
                    findAtomSymbol(a, s, lcenter);
                }
                // In ball styles a plain "H" symbol is left out unless the atom is selected.
                if (style <= STICKS
                        || !s.equals("H") // NOI18N
                        || a.isSelected()) {
                    sym.append(s);
                }
            }
        }
        if ((labelit & 2) != 0) {
            lab = alabeller.getLabels(a, atomIndex);
        }

        if (showRS) {
            int rs = umol.getChirality(atomIndex);
            if (rs != 0) {
                appendRS(sym, rs, lcenter);
            }
        }
        double x0 = p.x, y0 = p.y;

        if (sym.length() != 0 || lab.length() != 0) {
            paintAtomLabel(g, lpainter, a, atomIndex, sym.toString(), lab,
                    p, lcenter, bwght, is3d, ballR, style, doc);
        }

        if (lppaint) {
            Color color = getColor(a, doc);
            g.setColor(color);
            paintLonePairs(g, a, lp, hydrit);
        }
    }


    /**
     * Adds an italic "(R)" or "(S)", followed by "?" when the parity is unspecified. When the
     * label was empty, lcenter[1] is set to 3 for the new text.
     */
    private static void appendRS(StringBuffer sym, int rs, int[] lcenter) {
        String unspec = ((rs & PARITY_UNSPEC) == PARITY_UNSPEC)
                ? "?" // NOI18N
                : "";
        String s;
        if ((rs & CHIRALITY_R) == CHIRALITY_R) {
            s = "\\italic{(R" + unspec + ")}"; // NOI18N
        } else if ((rs & CHIRALITY_S) == CHIRALITY_S) {
            s = "\\italic{(S" + unspec + ")}"; // NOI18N
        } else {
            s = ""; // NOI18N
        }
        if (sym.length() == 0 && s.length() != 0) {
            lcenter[1] = 3;
        }
        sym.append(s);
    }


    /**
     * In an R-group structure, root atoms follow the root's absolute flag and member atoms follow
     * showChiral, both only when the chirality option is 1 or 2. Elsewhere option 2 always shows
     * R/S, and option 1 shows it for absolute-stereo molecules or atoms of stereo group type 1.
     */
    private boolean checkShowRS(MolAtom a, MoleculeGraph umol,
            MoleculeGraph molg, RgMoleculeGraphIface rgmol,
            boolean showChiral[][]) {
        int dispopts = common.getDispopts();
        int chiralitySupport = (dispopts & RS_MASK) >> RS_OFFSET;
        boolean showRS = false;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            int mind = molg.indexOf(a);
            if (mind >= 0) {
                if (rgmol.getRootG().isAbsStereo()) {
                    showRS = true;
                }
            } else {
                long rs = rgmol.getRgroupMemberID(a);
                if (rs != -1) { // on substituent
                    int rgindex = rgmol.getRgroupIndex(rs);
                    int mindex = rgmol.getRgroupMemberIndex(rs);
                    if (showChiral[rgindex][mindex]) {
                        showRS = true;
                    }
                }
            }
            showRS = showRS && (chiralitySupport == 2
                    || chiralitySupport == 1);
        } else {
            showRS = chiralitySupport == 2
                    || chiralitySupport == 1
                    && (umol.isAbsStereo()
                    || a.getStereoGroupType() == 1);
        }
        return showRS;
    }


    /**
     * Measures and draws the symbol and extra labels. An atom set with its own font temporarily
     * replaces the normal, italic and small fonts, which are restored at the end. The size is
     * fontSize × (int)(scale × 0.4 + 0.5) / 12 in integer arithmetic: size 12 at scale 30 stays
     * 12.
     */
    private void paintAtomLabel(Graphics2D g, LinePainter lpainter,
            MolAtom a, int atom_index, 
            String sym, String lab, DPoint3 p, int lcenter[],
            double bwght[], boolean is3d, int ballR,
            int style, MDocument doc) {
        ColorCollection colors = getColors();

        TextGraphics symtxt = new TextGraphics(sym, lcenter);
        Font oldNormal = normalFont;
        Font oldItalic = italicFont;
        Font oldSmall = smallFont;
        Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
        if (newFont != null) {
            double newSize = newFont.getSize() * (int) (imageSize.scale * 0.4 + 0.5) / 12;
            normalFont = FontMaker.makeFont(newFont.getStyle(), (int) newSize, newFont);
            italicFont = FontMaker.makeFont(Font.ITALIC, (int) newSize, newFont);
            smallFont = FontMaker.makeFont(newFont.getStyle(), (int) (newSize / 1.3), newFont);
        }
        FontMetrics fontm = getFontMetrics(normalFont, g);
        FontMetrics ifontm = getFontMetrics(italicFont, g);
        FontMetrics sfontm = getFontMetrics(smallFont, g);
        FontMetrics lfontm = labelFontMetrics;
        
        boolean hasRightNameLabel = a instanceof SgroupAtom ? ((SgroupAtom) a).hasAlternativeName() && ((SgroupAtom) a).getRightName() != null : false;
        int symdim = symtxt.draw(TextGraphics.INIT, 0, 0, null, getTextScale(),
                normalFont, fontm, italicFont, ifontm,
                smallFont, sfontm, lcenter, 
                hasRightNameLabel, null, null);

        int labdim = 0;
        int caldim_1 = 0;
        int caldim_2 = 0;
        int caldim_3 = 0;
        TextGraphics labtxt = null;
        TextGraphics labcoretxt = null;
        TextGraphics caltxt1 = null;
        TextGraphics caltxt2 = null;
        TextGraphics caltxt3 = null;
        
        // An extra label inside the label text is split off so it can have its own color. A "|"
        // splits it into two colored parts joined by a subscript comma, right-aligned in the
        // label.
        if (!lab.equals("")) {       // NOI18N
            labcoretxt = labtxt = new TextGraphics(lab, null);
            labdim = labtxt.draw(TextGraphics.INIT, 0, 0, null, null, getTextScale(),
                    normalFont, fontm, italicFont, ifontm,
                    labelFont, lfontm, 
                    null, null);
            String extraLabel = a.getExtraLabel();
            if(extraLabel != null && !extraLabel.equals("")){   // NOI18N
                labcoretxt = new TextGraphics(lab.substring(0, lab.indexOf(extraLabel)) + "}", null); // NOI18N
                if(extraLabel.indexOf("|") == -1){              // NOI18N
                    caltxt1 = new TextGraphics("_{"+extraLabel+"}", null);  // NOI18N
                    caldim_1 = caltxt1.draw(TextGraphics.INIT, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                } else {
                    int idx = extraLabel.indexOf("|");                  // NOI18N

                    caltxt1 = new TextGraphics("_{"+extraLabel.substring(0, idx)+"}", null);  // NOI18N
                    caldim_1 = caltxt1.draw(TextGraphics.INIT, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                    caltxt2 = new TextGraphics("_{,}", null);           // NOI18N
                    caldim_2 = caltxt2.draw(TextGraphics.INIT, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                    caltxt3 = new TextGraphics("_{"+extraLabel.substring(idx+1)+"}", null);   // NOI18N
                    caldim_3 = caltxt3.draw(TextGraphics.INIT, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                }
            }
        }
        
        int wsym = symdim & 0xffff;
        int symdy = symdim >> 16;
        int ascent = fontm.getAscent();
        int descent = fontm.getDescent();
        int h = ascent + descent;
        int vertdir = lcenter[2];
        if (style <= STICKS) {
            bondweights(a, bwght, sym, preTransform);
        }

        int xl = (int) Math.round(p.x);
        int yl = (int) Math.round(p.y);
        // Labels with a known symbol part are centered on that part. Others shift by the
        // horizontal bond weight: a 20 px label with weight 1 starts 20 px left of the atom, with
        // weight -1 it starts at the atom, and with weight 0 it is centered.
        if (sym.length() > 0) {
            if (lcenter[5] >= 0 && lcenter[6] > 0 && sym.charAt(0) != '[') {
                SgroupAtom sa = null;
                int k = 0;
                if (a instanceof SgroupAtom) {
                    sa = (SgroupAtom) a;
                    k = sa.getLabelCenter();
                }
                if (sa != null && k == 0 && !sa.hasAlternativeName()) {
                    xl = (int) Math.round(p.x - wsym * 0.5);
                } else {
                    xl = (int) Math.round(p.x - 0.5 * (2 * lcenter[5] + lcenter[6]));
                }
            } else {
                xl = (int) Math.round(p.x - 0.5 * wsym * (1 + bwght[0])); // normal
            }
        }
        // The baseline is lowered by 0.225 × the widest glyph advance on Linux and by 0.3 × the
        // line height elsewhere, to center the glyphs on the atom.
        if (MolPainter.os.equals("Linux")) { // NOI18N
            yl = (int) Math.round(p.y + 0.225 * fontm.getMaxAdvance());
        } else {
            yl = (int) Math.round(p.y + 0.3 * fontm.getHeight());
        }
        if (vertdir > 0) {
            yl -= symdy;
        } else if (vertdir == 0) {
            yl -= symdy / 2;
        }

        boolean selected = a.isSelected();
        // A selected atom with a visible valence error gets a red background, and an unselected
        // one gets a red underline.
        boolean valenceerr = (common.isValenceErrorVisible()
                && common.isErrorVisible() || common.isValenceErrorVisibleInView()) && a.hasValenceError();
        g.setColor(selected ?
                (valenceerr ? Color.red : colors.getSelectionColor())
                : colors.getBackground());
        // The label rectangle is stored on the atom in rotated molecule coordinates, for hit
        // testing.
        DPoint3 nw = calcMolP(xl, yl - ascent);
        DPoint3 se = calcMolP(xl + wsym, yl + descent);
        preTransform.transform(nw);
        preTransform.transform(se);
        a.setCorners(nw.x, nw.y, se.x, se.y);

        int nb = countVisibleBonds(a, common);
        // The label background is cleared when a symbol is drawn on a bonded atom in wire or stick
        // style, or whenever the atom is selected. Narrow labels are widened to half the line
        // height.
        if (style <= STICKS && nb != 0
                && !sym.equals("") || selected // NOI18N
            ) {
            h += symdy;
            if (is3d) {
                int w = (int) (getLineThickness(
                        imageSize.scale / 1.54,
                        common.getWireThickness(), 1.0, 0) + 0.5);
                for (int y = -w; y <= w; y++) {
                    int xmax = (int) Math.round(Math.sqrt(w * w - y * y));
                    for (int x = -xmax; x <= xmax; x++) {
                    }
                }
            } else {
                int x = xl;
                if (wsym < h / 2) {
                    x -= (h / 2 - wsym) / 2;
                    wsym = h / 2;
                }

                MoleculeGraph molg = doc == null ? null : doc.getMainMoleculeGraph();
                int cmd = selected ? TextGraphics.CLEARSEL : TextGraphics.CLEAR;
                boolean toClear = true;
                // the background of an unselected atom in an S-group of type 14 is not cleared
                if (!selected && molg != null && molg instanceof Molecule) {
                    Molecule mol = (Molecule) molg;
                    Sgroup sg = mol.findSmallestSgroupContaining(a);
                    if (sg != null && sg.getType() == 14) {
                        toClear = false;
                    }
                }

                if (toClear) {
                    symtxt.draw(cmd, xl, yl, g, getTextScale(),
                            normalFont, fontm, italicFont, ifontm,
                            smallFont, sfontm, lcenter, 
                            hasRightNameLabel, coveringLabels, !isTransparent && isClipping ? getBackground() : null);
                }
            }
        }
        // Unselected atoms in wire or stick style use their own color; the rest use the
        // foreground.
        Color color = colors.getForeground();
        if (!selected) {
            if (style <= STICKS) {
                color = getColor(a, doc);
            }
        }
        g.setColor(color);
        int one[] = new int[7];
        one[0] = one[1] = one[2] = one[3] = one[4] = one[5] = one[6] = 0;
        symtxt.draw(TextGraphics.DRAW, xl, yl, g, getTextScale(),
                normalFont, fontm, italicFont, ifontm,
                smallFont, sfontm, lcenter, 
                hasRightNameLabel, null, getBackground());
        if (labtxt != null) {
            g.setColor(colors.getForeground());
            int dims[] = new int[]{labdim, 0};
            Point elp = getLabelsP(a, xl, yl, wsym, dims, null, lcenter, sfontm, fontm, ballR);
            g.setColor(colors.getExtraLabelColor());
            labcoretxt.draw(TextGraphics.DRAW, elp.x, elp.y, g, null, getTextScale(),
                    normalFont, fontm, italicFont, ifontm,
                    labelFont, lfontm, 
                    null, getBackground());
            if(caltxt1 != null){
                g.setColor(a.getExtraLabelColor(0) == 0 ? colors.getForeground() : new Color(a.getExtraLabelColor(0)));
                caltxt1.draw(TextGraphics.DRAW, elp.x+labdim-(caldim_1 + caldim_2 + caldim_3), elp.y, g, null, getTextScale(),
                    normalFont, fontm, italicFont, ifontm,
                    labelFont, lfontm, 
                    null, getBackground());
                if(caltxt2 != null){
                    g.setColor(color);
                    caltxt2.draw(TextGraphics.DRAW, elp.x+labdim-(caldim_2 + caldim_3), elp.y, g, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, getBackground());
                    g.setColor(a.getExtraLabelColor(1) == 0 ? colors.getForeground() : new Color(a.getExtraLabelColor(1)));
                    caltxt3.draw(TextGraphics.DRAW, elp.x+labdim-caldim_3, elp.y, g, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, getBackground());
                }
            }
            g.setColor(color);
        }
        if (xl < atomMinx) {
            atomMinx = xl;
        }
        if (yl - ascent < atomMiny) {
            atomMiny = yl - ascent;
        }
        if (valenceerr && !selected) {
            g.setColor(Color.red);
            lpainter.drawLine(g, xl, yl + 1, 0.0, xl + wsym, yl + 1, 0.0, null, false);
        }
        normalFont = oldNormal;
        italicFont = oldItalic;
        smallFont = oldSmall;
    }

    /**
     * Loads the lone-pair module for each atom and passes the rotation, the full transform and a
     * dot size of 0.4 × the current scale.
     */
    private void paintLonePairs(Graphics2D g, MolAtom a, int lp, boolean implh) {
        MarvinModule mm = (MarvinModule) MarvinModule.load("LonePairPainter", null); // NOI18N
        Object args[] = new Object[]{
            g,
            preTransform,
            transformMatrix,
            a,
            new Double(0.4 * mag0 * 1.54),
            new Integer(lp),
            new Boolean(implh),
            smallFont
        };
        mm.modfunc(args);
    }

    /**
     * Bit 1 shows the symbol and bit 4 the hydrogens. The straight-chain rule ignores bonds to
     * hydrogen when hydrogens are hidden. The carbon display option overrides everything at the
     * end.
     */
    private int getLabelVisibility(MolAtom a, AtomLabeller alabeller, 
                                   DPoint3 p, MoleculeGraph mol) {
        int nb = countVisibleBonds(a, common);
        int ret = alabeller.getLabelVisibility(a, nb, mol.getDim());

        // show the label of an atom between two nearly collinear bonds of the same type
        int style = common.getRenderingStyle();
        if (style == 0
                && (ret & 1) == 0
                && nb == 2
                && a.getBond(0).getType() == a.getBond(1).getType()
                && mol.getDim() == 2) {
            MolBond b1 = a.getBond(0);
            MolBond b2 = a.getBond(1);
            if (nb != a.getBondCount()) { // there is H-atom
                b1 = b2 = null;
                int j = 0;
                while (b2 == null) {
                    MolBond b = a.getBond(j++);
                    MolAtom otherEnd = b.getOtherAtom(a);
                    if (otherEnd.getAtno() != 1) { // no H atom
                        if (b1 == null) {
                            b1 = b;
                        } else {
                            b2 = b;
                        }
                    }
                }
            }
            MolAtom a1 = b1.getOtherAtom(a);
            MolAtom a2 = b2.getOtherAtom(a);
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            if (i1 >= 0 && i2 >= 0) {
                DPoint3 p1 = screenCoords[i1];
                DPoint3 p2 = screenCoords[i2];
                double dx1 = p1.x - p.x;
                double dy1 = p1.y - p.y;
                double dx2 = p2.x - p.x;
                double dy2 = p2.y - p.y;
                // dot product of the bond vectors
                double c = dx1 * dx2 + dy1 * dy2;
                // The bonds must point in opposite directions and their squared cosine must exceed
                // 0.98, which allows about 8° from a straight line.
                if (c < 0) {
                    // squared cosine of the angle
                    c *= c / (dx1 * dx1 + dy1 * dy1)
                            / (dx2 * dx2 + dy2 * dy2);
                    if (c > 0.98) {
                        ret |= 1;
                        int h = a.getImplicitHcount() + a.getExplicitHcount();
                        int dispopts = common.getDispopts();
                        if (h != 0 && (dispopts & 3) != 0) {
                            ret |= 4;
                        }
                    }
                }
            }
        }
        if (a.getAtno() == 6 && a.getBondCount() != 0) {
            int f = 
                    common.getDispopts() & CARBON_VIS_MASK;
            if (f == 0) {
                ret &= ~1;
            } else if (f == CARBON_VIS_ON) {
                ret |= 1;
            }
        }
        return ret;
    }


    /**
     * Bonds to explicit hydrogens are not counted unless bit 4 of the display options is set.
     */
    private static int countVisibleBonds(MolAtom a, 
            MolPainterCommon common) {
        int nb = a.getBondCount();
        if ((common.getDispopts() & 4) == 0) {
            nb -= a.getExplicitHcount();
        }
        return nb;
    }


    /**
     * Each labelled bond gets its text centered 2 × bond spacing × scale pixels from its midpoint,
     * along the normal turned to point right. Quote, "?" marks, some flag bits, coordinate and
     * conjugated bonds use the normal font; other labels use the small one.
     */
    private void paintBondLabels(MoleculeGraph mol, Graphics2D g) {
        ColorCollection colors = getColors();

        /* paint bond label
         */
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            String s = createBondLabel(b, mol, new StringBuffer());
            if (s != null) {
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                DPoint3 p1 = screenCoords[mol.indexOf(a1)];
                DPoint3 p2 = screenCoords[mol.indexOf(a2)];
                double dx = p2.x - p1.x;
                double dy = p2.y - p1.y;
                double dr = Math.sqrt(dx*dx + dy*dy);
                double nx = -dy/dr;
                double ny = dx/dr;
                if (nx < 0) {
                    nx = -nx;
                    ny = -ny;
                }
                double r = 2*common.getBondSpacing()*getScale();

                double x0 = 0.5*(p1.x+p2.x);
                double y0 = 0.5*(p1.y+p2.y);
                double x = x0 + nx*r;
                double y = y0 + ny*r;
                FontMetrics fm;
                Font f;
                if (s.equals("\"") || s.equals("?") ||
                    (b.getFlags() & 0x3c000c00) > 0 ||
                    b.isCoordinate() || b.isConjugated()
                    ) {
                    fm = normalFontMetrics;
                    f = normalFont;
                } else {
                    fm = smallFontMetrics;
                    f = smallFont;
                }
                if (fm != null) {
                    drawText(g, f, fm, italicFont, italicFontMetrics,
                             f, fm, x, y, 3,
                             ((a1.isSelected() && a2.isSelected()) ?
                              colors.getSelectionColor() :
                              colors.getForeground()),
                             s, true);
                }
            }
        }
    }

    /**
     * A selected bond, or one whose set has a color, is drawn in one color. Wedge and wavy bonds
     * take the first atom's color. Other bonds change color at the midpoint: thick sticks are
     * drawn as two separately colored halves, and thinner lines fade through LinePainter end
     * colors.
     */
    private void paintBond(Graphics2D g, LinePainter lpainter,
                           Object[] objs, int i, MoleculeGraph mol,
                           AtomLabeller alabeller, StringBuffer sbuf, MDocument doc)
    {
        int dispopts = common.getDispopts();
        int dim = getDim(mol, dispopts);
        MolBond b = (MolBond)objs[i];
        int bondset = b.getSetSeq();
        int flags = b.getFlags();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int style = common.getRenderingStyle();

        if (!common.isBondVisible(b)) {
            return;
        }
        ColorCollection colors = getColors();

        boolean selected = (a1.isSelected() && a2.isSelected());
        int stflags = flags & MolBond.STEREO_MASK;
        if (selected ||
            (common.isSetColoringEnabled() &&
             doc != null && doc.getBondSetColor(bondset) != null)) {
            Color c;
            if (selected) {
                c = colors.getSelectionColor();
            } else {
                c = common.getBondSetColor(b.getSetSeq(),
                                    doc, colors);
            }
            g.setColor(c);
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
        } else if (stflags != 0 && stflags != CIS && stflags != TRANS) {
            Color endColor = getColor(a1, doc);
            if (stflags == MolBond.UP ||
                stflags == MolBond.DOWN ||
                stflags == MolBond.WAVY) {
                if (endColor != null) {
                    g.setColor(endColor);
                } else {
                    g.setColor(colors.getForeground());
                }
            } else {
                g.setColor(colors.getForeground());
            }
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
        } else { // different color from each end if necessary :
            Color color1 = null, color2 = null;
            // An atom in a non-zero set takes its own color only when a document is present;
            // otherwise the foreground is used.
            if (a1.getSetSeq() == 0 || a1.getSetSeq() != 0 && doc != null) {
                color1 = getColor(a1, doc);
            }
            if (color1 == null) {
                color1 = colors.getForeground();
            }
            if (a2.getSetSeq() == 0 || a2.getSetSeq() != 0 && doc != null) {
                color2 = getColor(a2, doc);
            }
            if (color2 == null) {
                color2 = colors.getForeground();
            }
            
            g.setColor(color1);
            if (color1 == color2) {
                bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
            } else {
                if (style > WIREKNOBS &&
                    !(getLineThickness() < 1.5)) {
                    bondLine(g, lpainter, mol, b, 1, alabeller, dim, doc, i, objs);
                    g.setColor(color2);
                    bondLine(g, lpainter, mol, b, 2, alabeller, dim, doc, i, objs);
                } else {
                    lpainter.setEndColors(color1, color2);
                    bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
                    lpainter.setEndColors(null, null);
                }
            }
        }
    }



    /**
     * Returns the text's width and full height at the origin; without fonts the result is an empty
     * rectangle.
     */
    private Rectangle getTextBounds(Graphics2D g, String s) {
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return new Rectangle(0, 0);
            }
        }
        int ascent = normalFontMetrics.getAscent();
        int descent = normalFontMetrics.getDescent();
        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(TextGraphics.INIT, 0, 0, g, null, getTextScale(),
                              normalFont, normalFontMetrics,
                              italicFont, italicFontMetrics,
                              smallFont, smallFontMetrics,
                              null, null);
        return new Rectangle(sldim & 0xffff, ascent+descent+(sldim >> 16));
    }
    
    /**
     * p is converted to screen coordinates in place, and the TeX-converted text is drawn with its
     * top at that point.
     */
    public void drawText(Graphics2D g, DPoint3 p, String s) {
        calcGP(p);
        drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics,
                 smallFont, smallFontMetrics, p.x, p.y - normalFontMetrics.getAscent(),
                 0, null, SimpleTeX.convertShort2TeX(s, 0), true);
    }
    
    /**
     * Align bit 1 centers horizontally and bit 2 vertically; y is the top of the text and the
     * baseline is y + ascent. The background is cleared first, and the label area is recorded for
     * transparent mode; a null background color is passed when transparent or not clipping.
     */
    private void drawText(Graphics2D g,
                         Font fnt, FontMetrics fm,
                         Font ifnt, FontMetrics ifm,
                         Font sfnt, FontMetrics sfm,
                         double x, double y,
                         int align, Color color, String s,
                         boolean clearBackground) {
        Color prevcolor = g.getColor();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();

        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(TextGraphics.INIT, 0, 0, null, null,
                              getTextScale(),
                              fnt, fm,
                              ifnt, ifm,
                              sfnt, sfm,
                              null, null);
        int w = sldim & 0xffff;
        int h = ascent + descent + (sldim >> 16);

        if ((align & 1) != 0) {
            x -= 0.5 * w;
        }
        if ((align & 2) != 0) {
            y -= 0.5 * h;
        }

        if (clearBackground) {
            txtg.draw(TextGraphics.CLEAR, (int)Math.round(x),
                      (int)Math.round(y+ascent),
                      g,
                      getTextScale(),
                      fnt, fm,
                      ifnt, ifm,
                      sfnt, sfm,
                      null,
                      false, coveringLabels, (isTransparent || !isClipping) ?
                      null : getBackground());
        }

        g.setColor((color != null) ? color : prevcolor); // color may be null: keep the current one
        
        txtg.draw(TextGraphics.DRAW, (int)Math.round(x),
                  (int)Math.round(y+ascent),
                  g,  
                  getTextScale(),
                  fnt, fm,
                  ifnt, ifm,
                  sfnt, sfm,
                  null,
                  false, coveringLabels, (isTransparent || !isClipping) ?
                  null : getBackground());
        
        g.setColor(prevcolor);
    }

    private void paintBondCrossingPoints(Graphics2D g, MoleculeGraph umol, Object[] objs,
                                         MolBond b,
                                         int i, MolAtom a1, MolAtom a2,
                                         int index1, int index2)
    {
        CGraph pmol = b.getParent();
        ColorCollection colors = getColors();
        for (int j = i+1; j < objs.length; j++) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond)objs[j];
                if (bb.getParent() == pmol &&
                    common.isBondVisible(bb)
                    ) {
                    int f = bb.getFlags();
                    if ((f & 0x3f) == 1) {
                        DPoint3 p = crossing(umol, b, bb, a1, a2, index1, index2, screenCoords);
                        if (p != null) {
                            g.setColor(colors.getBackground());
                            if (isMarkushCrossingBond(b, pmol) || isMarkushCrossingBond(bb, pmol)) {
                                g.setColor(getShadowColor());
                            }
                            int w = 2*getLineThicknessAsInt();
                            int x = (int)Math.round(p.x);
                            int y = (int)Math.round(p.y);
                            g.fillRect(x-w, y-w, 2*w+1, 2*w+1);
                        }
                    }
                }
            }
        }
    }

    private boolean isMarkushCrossingBond(MolBond b, CGraph pmol) {
        if (pmol instanceof Molecule) {
            Molecule mol = (Molecule) pmol;
            Sgroup sg1 = mol.findSmallestSgroupContaining(b.getAtom1());
            Sgroup sg2 = mol.findSmallestSgroupContaining(b.getAtom2());
            if (sg1 != null && sg2 != null && sg1 == sg2 &&
                sg1 instanceof MulticenterSgroup && ((MulticenterSgroup)sg1).hasNonCoordinateBond()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same test as below, on molecule coordinates instead of screen coordinates.
     */
    public static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int index1 = umol.indexOf(a1);
        int index2 = umol.indexOf(a2);
        return crossing(umol, b, bb, a1, a2, index1, index2, null);
    }

    /**
     * Bonds sharing an atom never cross, and either bond outside the graph gives null. A vertical
     * second bond is swapped with the first so its x-extent can be used. A hit needs t strictly
     * between 0 and 1 along b and an x strictly inside bb's range, so touching ends do not count.
     * (0,0)–(2,2) against (0,2)–(2,0) gives t = -4 / -8 = 0.5 and the point (1,1).
     */
    private static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb,
                                    MolAtom a1, MolAtom a2, int index1, int index2,
                                    DPoint3[] scrcoords)
    {
        /* Only bonds without a common atom
         * are checked for crossing.
         */
        MolAtom aa1 = bb.getAtom1();
        MolAtom aa2 = bb.getAtom2();
        if (a1 != aa1 && a1 != aa2 && a2 != aa1 && a2 != aa2) {
            int ii1 = umol.indexOf(aa1);
            int ii2 = umol.indexOf(aa2);
            if (index1 < 0 || index2 < 0 || ii1 < 0 || ii2 < 0) {
                return null;
            }

            DPoint3 p1, p2, q1, q2;
            if (scrcoords != null) {
                p1 = scrcoords[index1];
                p2 = scrcoords[index2];
                q1 = scrcoords[ii1];
                q2 = scrcoords[ii2];
            } else {
                p1 = a1.getLocation();
                p2 = a2.getLocation();
                q1 = aa1.getLocation();
                q2 = aa2.getLocation();
            }

            DPoint3 t1;
            DPoint3 t2;

            if (q2.x - q1.x == 0) { /* second bond is vertical: swap the bonds */
                t1 = p1;
                t2 = p2;
                p1 = q1;
                p2 = q2;
                q1 = t1;
                q2 = t2;
            }

            double f = (p1.y - q1.y) * (q2.x - q1.x) - (p1.x - q1.x) * (q2.y - q1.y);
            double g = (p2.x - p1.x) * (q2.y - q1.y) - (p2.y - p1.y) * (q2.x - q1.x);
            if (g != 0) {
                double t = f/g;

                double d = q2.x - q1.x;

                // Normal intersection:
                if (t > 0 && t < 1 && d != 0) {
                    double tt = p1.x - q1.x + t * (p2.x - p1.x);
                    if (d < 0) {
                        tt = -tt;
                        d = -d;
                    }
                    if (tt > 0 && tt < d) {
                        return new DPoint3(p1.x + t * (p2.x - p1.x),
                                           p1.y + t * (p2.y - p1.y),
                                           p1.z + t * (p2.z - p1.z)
                                           );
                    }
                }
            }
        }
        return null;
    }


    /**
     * Joins, in order: the cis/trans unknown mark, ring/chain topology, E/Z, bond length, a quote
     * for one bond at each atom with atomic number 115, the query string and "?" for a wedge whose
     * parity is unspecified. An empty result gives null.
     */
    private String createBondLabel(MolBond b, MoleculeGraph mol,
                                   StringBuffer sbuf) {
        sbuf.setLength(0);
        /* topology indicator
         * E/Z indicator
         * bond length indicator
         * bond query string
         */
        int dispopts = common.getDispopts();
        int flags = b.getFlags();
        int stereo2 = flags & CTUMASK;
        if ((stereo2 & CTUNSPEC) != 0) {
            sbuf.append("C/T?");
        }
        int topology = flags & MolBond.TOPOLOGY_MASK;
        if (topology != 0) {
            if (sbuf.length() != 0) {
                sbuf.append(' ');
            }
            sbuf.append((topology == MolBond.TOPOLOGY_RING) ? "rng" : "chn");
        }

        if ((dispopts & EZ_FLAG) != 0) {
            if (sbuf.length() != 0) {
                sbuf.append('\n');
            }
            int ez = mol.getStereo2(b);
            if (ez != 0) {
                sbuf.append((ez == CIS) ?
                            "\\small{(Z)}" :
                            ((ez == TRANS) ? "\\small{(E)}" : "\\small{(?)}"));
            }
        }

        if ((dispopts & BONDLEN_FLAG) != 0) {
            if (sbuf.length() != 0) {
                sbuf.append(' ');
            }
            // The length is rounded to hundredths and printed with two decimals: 2.07 gives 207,
            // then "2" + "." + "07".
            int l = (int)(100 * b.getLength() + 0.5);
            sbuf.append(String.valueOf(l/100));
            sbuf.append('.');
            String s = "0"+l%100;
            sbuf.append(s.substring(s.length()-2,s.length()));
        }

        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        /* basepair connection labeling by the " char
         */
        if (a1.getAtno() == 115 || a2.getAtno() == 115) {
            // At an atom with atomic number 115 and more than one bond, the quote goes on the bond
            // to its neighbour with the highest graph index.
            for (int j = 0; j < 2; j++) {
                MolAtom a, aa;
                if (j == 0) {
                    a = a1;
                    aa = a2;
                } else {
                    a = a2;
                    aa = a1;
                }
                if (a.getAtno() == 115) {
                    int aaindex = mol.indexOf(aa);
                    int n = a.getBondCount();
                    if (n > 1) {
                        int k;
                        for (k = n-1; k >= 0; k--) {
                            CNode aaa = a.getLigand(k);
                            if (aaa != aa && mol.indexOf(aaa) > aaindex) {
                                break;
                            }
                        }
                        if (k == -1) {
                            if (sbuf.length() != 0) {
                                sbuf.append(' ');
                            }
                            sbuf.append('\"');
                        }
                    }
                }
            }
        }

        String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuf.append(querystr);
        }

        /* wedge bonds with unspecified stereo parity
         * get a "question mark" note
         */
        int stereo1 = flags & MolBond.STEREO1_MASK;
        if (stereo1 == MolBond.DOWN || stereo1 == MolBond.UP) {
            MolAtom parityatom = (b.getStereo1(a1) == stereo1) ? a1 : a2;
            int chiralitySupport = ((dispopts & RS_MASK) >> RS_OFFSET);

            int unspecparity = parityatom.getFlags() & PARITY_UNSPEC;
            if (unspecparity == PARITY_UNSPEC) {
                sbuf.append("?");
            }
        }


        return (sbuf.length() != 0) ? sbuf.toString() : null;
    }


    /**
     * Only drops the cached fonts; the next initFonts call rebuilds them for the current scale and
     * atom size.
     */
    private void resetFonts0() {
        normalFont = null;
        normalFontMetrics = null;

        italicFont = null;
        italicFontMetrics = null;

        boldFont = null;
        boldFontMetrics = null;

        smallFont = null;
        smallFontMetrics = null;

        labelFont = null;
        labelFontMetrics = null;

        bigBoldFont = null;
        bigBoldFontMetrics = null;
    }
    
    /**
     * Also resets FontMaker's shared state, so new base fonts take effect.
     */
    public void resetFonts() {
        resetFonts0();
        FontMaker.staticReset();
    }


    /**
     * With JAVA12_TEXT_SCALING the base fonts are used unchanged and the text scale is applied
     * during drawing; otherwise FontMaker builds fonts sized for the current scale and atom size.
     * Both paths must yield six fonts read by index; a null entry leaves that font and its metrics
     * unset.
     */
    private void initFonts(Graphics2D g) {

        Font[] fts;
        if (TextGraphics.JAVA12_TEXT_SCALING) {
            fts = new Font[] {
                    common.getBaseFont(),
                    common.getBaseItalicFont(),
                    common.getBaseSmallFont(),
                    common.getBaseLabelFont(),
                    common.getBaseBoldFont(),
                    common.getBaseBigBoldFont(),
            };
        } else {
            fts = FontMaker.initFonts(g,
                                      new Font[] {
                                          normalFont,
                                          italicFont,
                                          smallFont,
                                          labelFont,
                                      },
                                      imageSize.scale,
                                      atomSize,
                                      common.getBaseFont());
        }
        
        if ((normalFont = fts[0]) != null) {
            normalFontMetrics = getFontMetrics(fts[0], g);
            if (g != null) {
                g.setFont(fts[0]);
            }
        }

        if ((italicFont = fts[1]) != null) {
            italicFontMetrics = getFontMetrics(fts[1], g);
        }
        if ((smallFont = fts[2]) != null) {
            smallFontMetrics = getFontMetrics(fts[2], g);
        }
        if ((labelFont = fts[3]) != null) {
            labelFontMetrics = getFontMetrics(fts[3], g);
        }

        if ((boldFont = fts[4]) != null) {
            boldFontMetrics = getFontMetrics(fts[4], g);
        }
        if ((bigBoldFont = fts[5]) != null) {
            bigBoldFontMetrics = getFontMetrics(fts[5], g);
        }
    }

    /* Get adjacent bond weights.
     */
    private static int bondweights(MolAtom a, double[] w, String s, CTransform3D preTransform) {
        a.bondweights(w, preTransform);
        int dir = (w[1] < 0) ? 1 :
                  (w[1] > 0) ? -1 : 0;
        if (s != null) {
            int l = s.length();
            if (l <= 1 || l == 2 && !s.equals(s.toUpperCase())) {
                w[0] = 0.0; // eliminate horizontal component
            }
            if (l >= 1 && s.charAt(0) != '[') {
                w[1] = 0.0; // eliminate vertical component
            }
        }    
        return dir;
    }

    /**
     * Uses the graphics' metrics when a graphics context is given, and the default toolkit's
     * otherwise.
     */
    private static FontMetrics getFontMetrics(Font f, Graphics2D g) {
        if (g != null) {
            return g.getFontMetrics(f);
        } else {
            return Toolkit.getDefaultToolkit().getFontMetrics(f);
        }
    }

    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return FontMaker.makeFont(style, size, common.getBaseFont());
    }



    
    private int getDim(MoleculeGraph mol, int opts) {
        return getDim(mol, opts, preTransform);
    }

    /**
     * A molecule counts as 3D when it has 3D coordinates, the 3D rotation mode is on, or the user
     * rotation is not planar.
     */
    private static int getDim(MoleculeGraph mol, int opts, CTransform3D t) {
        return (mol.getDim() == 3 ||
                (opts & MM_MASK) == MM_ROT3D ||
                t.is3d()) ? 3 : 2;
    }

    /**
     * Removes any scale from the rotation and its inverse while keeping the orientation, then
     * rebuilds the transform.
     */
    public void initZoom() {
        preTransform.setScale(1.0);
        invPreTransform.setScale(1.0);
        updateTransform();
    }

    /**
     * The bond angles around the atom are sorted and the largest gap after an angle is picked,
     * returned as {start angle, gap}. Bonds at 0, π/2 and π give gaps π/2, π/2 and π, so the
     * result is {π, π}. An atom without bonds gives {0, 0}.
     */
    public static double[] getLargestBondAngle2D(MolAtom a) {
        int nb = a.getBondCount();
        int[] bi = new int[nb];
        for (int i = 0; i < nb; i++) {
            bi[i] = i;
        }
        return getLargestBondAngle2D(bi, bondAngles(a, bi));
    }

    public static double[] getLargestBondAngle2D(int[] bi, double[] angles) {
        sortAngles(angles, bi, null);
        
        double[] diffs = calcAngleDiffs(angles, bi, null);
        double ldiff = 0.0;
        double langle = 0.0;
        for (int i = 0; i < angles.length; i++) {
            if (Math.abs(diffs[i]) > ldiff) {
                langle = angles[i];
                ldiff = diffs[i];
            }
        }
        return new double[] {langle, ldiff};
    }

    public static double[] bondAngles(MolAtom a0, int[] bi) {
        double[] angles = new double[bi.length];
        DPoint3 p0 = a0.getLocation();
        for (int i = 0; i < bi.length; i++) {
            MolAtom a = (MolAtom)a0.getLigand(bi[i]);
            angles[i] = p0.angle2D(a.getX(), a.getY());
        }
        return angles;
    }

    /**
     * The angles are sorted first; the last gap wraps round through 2π back to the first angle.
     */
    public static double[] calcAngleDiffs(double[] angles, int[] bi, int[] ai) {
        sortAngles(angles, bi, ai);
        int n = angles.length;
        double[] diffs = new double[n];
        for (int i = 0; i < n-1; i++) {
            diffs[i] = angles[i+1] - angles[i];
        }
        if (n > 0) {
            diffs[n-1] = angles[0] - angles[n-1] + 2 * Math.PI;
        }

        return diffs;
    }

	/**
	 * A simple exchange sort in ascending order, moving bi and ai together with the angles so the
	 * indexes stay matched.
	 */
	public static void sortAngles(final double[] angles, final int[] bi, final int[] ai) {
		final int n = angles.length;

		for (int i = 0; i < n; ++i) {
			for (int j = i + 1; j < n; ++j) {
				if (angles[i] > angles[j]) {
					double f = angles[i];
					angles[i] = angles[j];
					angles[j] = f;

					int d = bi[i];
					bi[i] = bi[j];
					bi[j] = d;

					if (ai != null) {
						d = ai[i];
						ai[i] = ai[j];
						ai[j] = d;
					}
				}
			}
		}
	}

	/**
	 * Calculates the position of an atom's label, placed in the largest free angle
	 * between the atom's bonds.
	 * @param a0 the atom
	 * @param xl left edge of the label
	 * @param yl top edge of the label
	 * @param wsl width used for the horizontal shift
	 * @param dims label dimensions on input, shift extents on output
	 * @param angle receives the chosen direction, may be null
	 * @param lcenter label center data, may be null
	 * @param sfm metrics of the label font
	 * @param fm metrics of the base font
	 * @param ballR ball radius
	 *
	 * @return the label position
	 */
	private static Point getLabelsP(final MolAtom a0, final int xl, final int yl, final int wsl, final int[] dims,
			final double[] angle, final int[] lcenter, final FontMetrics sfm, final FontMetrics fm, final int ballR) {
		double rangle;

		final int nb = a0.getBondCount();
		if (nb > 0) {
			final boolean isAttached = a0.getAttach() != 0;
			final double[] largest = getLargestBondAngle2D(a0);
			final double langle = largest[0];
			final double ldiff = largest[1];
			// The label goes to the middle of the largest free gap, directly opposite the bond
			// when there is only one, and a quarter gap further round for attachment atoms.
			rangle = langle + ldiff / 2;
			// Very small angles are set to 0, so the branch below sends the label straight to the
			// side.
			if (Math.abs(rangle) < 0.00001) {
				rangle = 0;
			}
			if (nb == 1) {
				// opposite to the single bond
				rangle = langle > 0 ? langle - Math.PI : langle + Math.PI;
			}
			if (isAttached) {
				rangle += ldiff / 4;
			}

			// The shift stays within a box of half the label width plus 6 px across and one
			// small-font ascent up or down. The width is halved in integer arithmetic before
			// rounding.
			int maxdx = Math.round(dims[0] / 2) + 6;
			final int maxdy = sfm.getAscent();
			int dy = -(int) Math.round(Math.tan(rangle) * maxdx);
			int dx = (int) Math.round(1 / Math.tan(rangle) * maxdy);
			if (Math.abs(dx) > maxdx || rangle == 0) {
				dx = Math.cos(rangle) > 0 ? maxdx : -maxdx;
			} else {
				dx = Math.cos(rangle) > 0 ? Math.abs(dx) : -Math.abs(dx);
			}
			if (Math.abs(dy) > maxdy) {
				dy = Math.sin(rangle) > 0 ? -maxdy : maxdy;
			} else {
				dy = Math.sin(rangle) > 0 ? -Math.abs(dy) : Math.abs(dy);
			}

			int ddx = -Math.round(dims[0] / 2) + Math.round(wsl / 2)
					+ (int) Math.round(Math.cos(rangle) * wsl / 2);
			int ddy = -Math.round(maxdy / 2);
			if (lcenter != null) {
				ddy += lcenter[2] == -1 ? fm.getAscent() : 0;
			}
			dims[0] = dx + ddx;
			dims[1] = Math.abs(dy + ddy);
			ddx += (int) Math.round(Math.cos(rangle) * ballR);
			ddy -= (int) Math.round(Math.sin(rangle) * ballR);
			if (angle != null) {
				angle[0] = rangle;
			}
			return new Point(xl + dx + ddx, yl + dy + ddy);
		}
		if (angle != null) {
			angle[0] = -3 * Math.PI / 4;
			dims[1] = 10;
		}
		// An atom without bonds puts its label 10 px left of and 10 px below the symbol.
		return new Point(xl - 10, yl + 10);
	}

	/**
	 * Finds the position and length of the atom symbol inside the label.
	 *
	 * @param a the atom
	 * @param s the label
	 * @param lcenter receives the start index and length of the symbol
	 */
	private static void findAtomSymbol(final MolAtom a, String s, final int[] lcenter) {
		// For a superatom the symbol is the position of its attachment atom's symbol, with length
		// 1.
		if (a instanceof SgroupAtom) {
			lcenter[0] = findBondCharPosition(a, s);
			lcenter[1] = 1;
		} else {
			if (s.length() == 0) {
				return;
			}
			
			char c = s.charAt(0);
			int i = 0;
			// Leading ": " pairs, such as lone-pair marks, are skipped and counted in the start
			// index.
			if (s.startsWith(": ")) {
				String ss = s;
				while (ss.startsWith(": ")) {
					ss = ss.substring(2);
					i += 2;
				}
				c = s.charAt(i);
			}
			// A leading sub- or superscript, with or without braces, is skipped: "_{2}Cl^{-}"
			// gives start 4. The symbol then runs to the next '_' or '^', here length 2.
			if (c != '_' && c != '^') {
				lcenter[0] = i;
			} else {
				// skip the leading sub- or superscript
				i++;
				int level = 0;
				if (s.charAt(i) == '{') {
					level = 1;
					i++;
					while (level > 0 && i < s.length()) {
						c = s.charAt(i);
						if (c == '{') {
							level++;
						} else if (c == '}') {
							level--;
						}
						i++;
					}
				}

				if (level != 0) {				
					// unbalanced braces
					return;
				}
				lcenter[0] = i;
			}
			
			while(s.endsWith(" :")) {
				s = s.substring(0, s.length()-2);
			}
			
			while (i < s.length() && s.charAt(i) != '_' && s.charAt(i) != '^') {
				i++;
			}
			lcenter[1] = i - lcenter[0];
		}
	}

	/**
	 * Returns the symbol of an atom to be painted.
	 *
	 * @param hydrit whether implicit hydrogens are included
	 * @param lppaint whether lone pairs are painted, then the charge is left out
	 * @param lcenter receives the label center data
	 * @return String label
	 */	
	private static String getAtomSymbol(final MolAtom a, final boolean hydrit, final boolean lppaint, final int dispopts, final int[] lcenter,
			final CTransform3D pretrf) {

		// Option bit 2 adds hydrogens, bit 4 is added when hydrogens are not shown as separate
		// atoms, and bit 8 leaves out the charge when lone pairs are painted or the charge is
		// shown elsewhere.
		int opts = 0;
		if (hydrit) {
			opts |= 2;
			if ((dispopts & 4) == 0) {
				opts |= 4;
			}
		}
		if (lppaint || !LonePairPainter.isChargeVisible(a)) {
			opts |= 8;
		}
		final String s = a.getAtomSymbol(opts, a.getFlags(), lcenter, pretrf);
		final int atno = a.getAtno();
		String ret = null; 
		// Atomic number 117 is set in italics, 116 is converted from short form to TeX, and an
		// isolated, uncharged 118 gets a trailing "*".
		if (atno == 117) {
			ret = "\\italic{" + s + "}";
		} else if (atno == 116) {
			ret =  SimpleTeX.convertShort2TeX(s, 0);
		} else if (atno == 118 && a.getBondCount() == 0 && a.getCharge() == 0)
			ret = s.concat("*");
		else
			ret = s;
		
		return ret;
	}
	
	/**
	 * Calculates the size of the multipage rectangle in Molecule coordinates
	 */
	public Dimension calcMolMultipageRectangle(MDocument document) {
		
		if (document == null)
			return new Dimension(0, 0);
		
		final DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
		final double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
		final double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

		final Point p1 = calcGP(upperLeft.x, upperLeft.y, 0);
		final Point p2 = calcGP(upperLeft.x + width, upperLeft.y + height, 0);

		final DPoint3 mp1 = calcMolP(p1.x - getCorner().x, p1.y - getCorner().y);
		final DPoint3 mp2 = calcMolP(p2.x - getCorner().x, p2.y - getCorner().y);
		
		return new Dimension((int)Math.ceil(Math.abs(mp1.x - mp2.x)), (int)Math.ceil(Math.abs(mp1.y - mp2.y)));
	}

	/**
	 * Calculates the intersection of the multipage rectangle and the molecule bounding box
	 */
	public Dimension calcMolMultipageBoundingRectangle(MDocument document) {
		
		if (document == null)
			return new Dimension(0, 0);
		
		final DPoint3 upperLeft = document.getPageSettings().getUpperLeftPoint();
		final double width = document.getPageSettings().getWidth() * document.getPageSettings().getColumnCount();
		final double height = document.getPageSettings().getHeight() * document.getPageSettings().getRowCount();

		final Rectangle r1 = getBounds();

		final Point p1 = calcGP(upperLeft.x, upperLeft.y, 0);
		final Point p2 = calcGP(upperLeft.x + width, upperLeft.y + height, 0);

		int xmin = Math.max(r1.x, p1.x - getCorner().x);
		int ymin = Math.max(r1.y, p1.y - getCorner().y);
		int xmax = Math.min(r1.x + r1.width, p2.x);
		int ymax = Math.min(r1.y + r1.height, p2.y);

		final DPoint3 mp1 = calcMolP(xmax, ymax);
		final DPoint3 mp2 = calcMolP(xmin, ymin);
		
		return new Dimension((int)Math.ceil(Math.abs(mp1.x - mp2.x)), (int)Math.ceil(Math.abs(mp1.y - mp2.y)));
	}

	/**
	 * Calculates the upper left point of the selected multipage cell corresponding to 
	 * PageSettings.getSelectedPage()
	 */
	public DPoint3 getSelectedMultipageCell(PageSettings ps) {
	
		DPoint3 upperLeft = (DPoint3)ps.getUpperLeftPoint().clone();
		int column = ps.getSelectedPage() % ps.getColumnCount();
		int row = ps.getSelectedPage() / ps.getColumnCount();
		
		// move upper left point
		upperLeft.x += (column * ps.getWidth()); 
		upperLeft.y += (row * ps.getHeight());

		calcGP(upperLeft);
				
		return upperLeft;
	}
	
	/**
	 * Calculates the bounds of a cell in multi-page mode.
	 */
	public Dimension getMultipageCellBounds(PageSettings ps) {
		
		Dimension bounds = new Dimension(0, 0);
		DPoint3 upperLeft = (DPoint3)ps.getUpperLeftPoint().clone();
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(),
										  upperLeft.y + ps.getHeight(),
										  upperLeft.z);
		
		calcGP(upperLeft);
		calcGP(bottomRight);
	
		bounds.height =  (int)Math.abs(upperLeft.y - bottomRight.y);
		bounds.width = (int)Math.abs(upperLeft.x - bottomRight.x);
		
		return bounds;
	}
	
	/**
	 * Calculate the width fit scale in multi-page mode. 
	 */
	public double getWidthFitScale(Dimension size, MDocument document) {
		PageSettings ps = document.getPageSettings();
		DPoint3 upperLeft = (DPoint3)ps.getUpperLeftPoint().clone();
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), 
										  upperLeft.y + ps.getHeight(),
										  upperLeft.z);
		
		calcGP(upperLeft);
		calcGP(bottomRight);
		double width =  Math.abs(upperLeft.x - bottomRight.x);
		
		return (size.width - 5)/width;		
	}

	/**
	 * Calculate the height fit scale in multi-page mode. 
	 */
	public double getHeightFitScale(Dimension size, MDocument document) {
		PageSettings ps = document.getPageSettings();
		DPoint3 upperLeft = (DPoint3)ps.getUpperLeftPoint().clone();
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), 
										  upperLeft.y + ps.getHeight(),
										  upperLeft.z);
		
		calcGP(upperLeft);
		calcGP(bottomRight);
		double height =  Math.abs(upperLeft.y - bottomRight.y);
		
		return (size.height - 5)/height;
	}

	/**
	 * Updates the current selected page in multi-page mode. 
	 */
	public void updateMultipage(PageSettings ps, Dimension size) {
		double cx = size.width/2;
		double cy = size.height/2;
		
		DPoint3 upperLeft = (DPoint3)ps.getUpperLeftPoint().clone();
		DPoint3 bottomRight = new DPoint3(upperLeft.x + ps.getWidth(), 
										  upperLeft.y + ps.getHeight(),
										  upperLeft.z);
		
		calcGP(upperLeft);
		calcGP(bottomRight);
		double width =  Math.abs(upperLeft.x - bottomRight.x);
		double height =  Math.abs(upperLeft.y - bottomRight.y);

		int column = (int)((cx - upperLeft.x)/width);
		int row = (int)((cy - upperLeft.y)/height);
		
		// limit to existing pages
		if (row < 0) 
			row = 0; 
		if (row >= ps.getRowCount())  
			row = ps.getRowCount() - 1;
		if (column < 0) 
			column = 0;
		if (column >= ps.getColumnCount())
			column = ps.getColumnCount() - 1;
		
		ps.setSelectedPage(row * ps.getColumnCount() + column);
	}
	
	/**
	 * Returns the index of the atom's own symbol, or for a superatom its first attachment atom's
	 * symbol, in the label; -1 when absent or not found.
	 */
	private static int findBondCharPosition(MolAtom a, String sym) {
		int charPos = -1;

		if (sym != null) {
			if (a instanceof SgroupAtom) {
				SuperatomSgroup sa = ((SgroupAtom)a).getSgroup();
				MolAtom[] linkAtoms = sa.getAttachAtoms();
				if (linkAtoms.length > 0) {
					String linkSym = linkAtoms[0].getSymbol();
					charPos = sym.indexOf(linkSym);
				}
			} else {
				String linkSym = a.getSymbol();
				charPos = sym.indexOf(linkSym);
			}
		}
		
		return charPos;
	}
	
	/**
	 * Clears a strip 1.5 font sizes tall along the bottom edge and writes the text there in the
	 * caller's color, inset by half the font size.
	 */
	public void paintMultipageInfo(Graphics2D g, Dimension size, String string) {
		Color oldColor = g.getColor();
		Font oldFont = g.getFont();
		
		g.setFont(getCommon().getBaseFont());
		g.setColor(getBackground());
		g.fillRect(0, size.height - (int)(getCommon().getBaseFont().getSize() * 1.5), size.width, size.height);
		g.setColor(oldColor);

		final int m = (int)(getCommon().getBaseFont().getSize() * 0.5);
		g.drawString(string, m, size.height - m);
		g.setFont(oldFont);
	}
	
	/**
	 * Width of the padded "Rn = " label in pixels: measured with the bold metrics, or estimated at
	 * 0.513 per character when fonts are not built yet.
	 */
	private double getRgroupLabelWidth(int rgid) {
		String s = rgid != 0 ? "  R" + rgid + " = " : "  R = ";
		final double width;
		if (bigBoldFontMetrics == null) {
			width = 0.5133333333333333 * s.length() * getTextScale();
		} else {
			final FontMetrics fm = boldFontMetrics;
			width = fm.stringWidth(s) * getTextScale();
		}

		return width;
	}
	
	/**
	 * Fits the graphs' bounds, widened on the left by the R-group label, to the canvas by
	 * multiplying the scale by the tighter of the two ratios. It then returns the pixel rectangle,
	 * moved to center the loose direction. Bounds 200×100 in a 400×400 canvas give ratios 2 and 4,
	 * so the scale doubles, the width fills the canvas and the top moves up by 100 px.
	 */
	public Rectangle fitFragment(boolean selection, MoleculeGraph[] molg, int id, Dimension canvasSize) {
		double labelWidth = 0;
		Rectangle bounds = new Rectangle(0, 0);
		setBoundsFor(molg);
		bounds = getBounds();

		double boundsx = bounds.x;
		double boundswidth = bounds.width;
		double boundsheight = bounds.height;

		if (id != 0) {
			labelWidth = getRgroupLabelWidth(id);
			boundsx -= labelWidth;
			boundswidth += labelWidth;
		}

		final double mw = canvasSize.width / boundswidth;
		final double mh = canvasSize.height / boundsheight;
		final double m = Math.min(mw, mh);
		setScale(getScale() * m);

		bounds = getBounds();
		boundsx = bounds.x;
		boundswidth = bounds.width;
		boundsheight = bounds.height;
		double boundsy = bounds.y;

		if (id != 0) {
			labelWidth *= m;
			boundsx -= labelWidth;
			boundswidth += labelWidth;
		}

		// center along the dimension that does not fill the canvas
		if (m == mh) {

			boundsx -= (canvasSize.width - boundswidth) / 2;
		} else {

			boundsy -= (canvasSize.height - boundsheight) / 2;
		}

		bounds.x = (int)Math.ceil(boundsx);
		bounds.y = (int)Math.ceil(boundsy);
		bounds.width = (int)boundswidth;
		bounds.height = (int)boundsheight;

		return bounds;
	}
	
	/**
	 * The box is placed under the molecule's bounds and centered on them horizontally; a text 6
	 * units wide under a 4-unit molecule starts 1 unit left of it. Without auto-align its own
	 * corner is kept, and without auto-resize its own size is kept.
	 */
	public void alignNameBox(Graphics2D g, Molecule mol, MNameTextBox textBox) {
		if ( !( textBox.isAutoAlign() || textBox.isAutoResize() ) )
			return;
		
		double textBoxWidth = 0, textBoxHeight = 0;
		double x = 0, y = 0;
		MoleculeGraph[] mols = new MoleculeGraph[1];
		mols[0] = mol;
		
		double[] XYRR = new double[4];
		calcBounds(common, mols, atomSize, common.getBondSpacing(), false, false, true, 
				XYRR, preTransform, 1.0/Math.abs(preTransform.getScale()), imageSize, false, true);
		x = XYRR[0] - XYRR[2];
		y = XYRR[1] - XYRR[3];
		double boundingBoxWidth = 2.0*XYRR[2];
		
		textBoxWidth = textBox.calcWidth(g, getScale()/1.54);
		textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);
		// An empty box gets the height of two text lines, converted from pixels to molecule units.
		textBoxHeight = (textBoxHeight == 0) ? 
						   (2.0*(normalFontMetrics.getHeight()*getTextScale())/getScale()) 
						 : textBoxHeight;
		
		double dx = Math.abs(textBoxWidth - boundingBoxWidth) / 2.0;
		x += textBoxWidth > boundingBoxWidth ? -dx : dx;
	
		if (!textBox.isAutoAlign()) {
			x = textBox.getPoint(0).getLocation().x;
			y = textBox.getPoint(0).getLocation().y;
		}
		if (!textBox.isAutoResize()) {
			textBoxWidth = Math.abs(textBox.getPoint(0).getLocation().x - textBox.getPoint(2).getLocation().x);
			textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);
		}

		MPoint p1 = new MPoint(x, y);
		MPoint p2 = new MPoint(x + textBoxWidth, y - textBoxHeight);

		boolean oldResizingBehavior;
		
		// keep the autoResize setting across setCorners
		oldResizingBehavior = textBox.isAutoResize();  
		textBox.setCorners(p1, p2);
		textBox.setAutoResize(oldResizingBehavior); 

		
		// enable autoHeight
		if (textBox.isAutoResize())
			textBox.setAutoHeight(true);	

		textBox.setAutoResize(oldResizingBehavior); 

		return;
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		// Returns the color collection to common when the painter is collected, matching the reuse
		// in the constructor.
		super.finalize();
		getCommon().freeColorCollection(theColors);
	}
	
	public boolean isTransparent() {
		return isTransparent;
	}

	/**
	 * Takes effect on the next paint: it changes the object order in fillObjectArray and how label
	 * backgrounds are handled.
	 */
	public void setTransparent(boolean transparency) {
		this.isTransparent = transparency;
	}
}
