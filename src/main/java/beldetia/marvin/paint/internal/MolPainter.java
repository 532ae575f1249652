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

/**
 * <code>MolPainter</code> paints a molecule or a document.
 * The main <code>paintDocument</code> method can paint also incipient bonds.
 */
public class MolPainter
	implements DispOptConsts, StereoConstants, Serializable
{
	private static final long serialVersionUID = 6671219186650256734L;

	public static final double DEFAULT_ATOM_SIZE = 0.4;

	private static final int HALIGN_LEFT = 0;
	private static final int HALIGN_CENTER = 1;
	private static final int VALIGN_CENTER = 2;

	private static String os = System.getProperty("os.name");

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
	private double[] boundsXYRR = new double[4];

	/*+ scale is base/1.54. */
	private double mag0;
	private double atomSize = DEFAULT_ATOM_SIZE;

	private transient Font normalFont = null;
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
	private transient DPoint3[] screenCoords;

	private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();

	/*! Molecule to screen transformation, contains translations and y inversion. */
	private CTransform3D transformMatrix = new CTransform3D();
	private CTransform3D invTransform = new CTransform3D();

	private CTransform3D preTransform = new CTransform3D();
	private CTransform3D invPreTransform = new CTransform3D();
	private Point corner = new Point(0, 0);
    private Map<Point, Color> ringColors = new HashMap<Point, Color>(); 
    
	private int atomMinx;
	private int atomMiny;
	private boolean anyBondIsSolidLine = false;
	private transient MarvinModule spacefiller = null;
	private ColorCollection theColors;

	private boolean isTransparent = false;

	private boolean isClipping = true;

	//------------------------------------------------------------------------------------------------------

	public MolPainter(MolPainterCommon common)
	{
		this.fixbounds = false;
		// -1 marks the scale and magnification as not yet set.
		imageSize.scale = -1.0;
		this.mag0 = -1.0;
		this.common = common;
		theColors = common.reuseColorCollection(Color.white);
	}

	public MolPainter(MolPainterCommon common, double x, double y, double rx, double ry)
	{
		this(common);
		// Fixed bounds start at scale 24, so the transform is usable without a later setScale.
		this.fixbounds = true;
		setBoundsXYRR(x, y, rx, ry);
	    setScale(24.0);
		updateTransform();
	}
	public void resetMolPainter()
	{
		setScale(24.0);
		setIdentityTransform();
	}

	public void setCorner(Point p)
	{
		// The shared common object is the lock, so all painters using it serialize transform
		// changes.
		synchronized (common) {
			corner.x = p.x;
			corner.y = p.y;
			updateTransform();
		}
	}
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
	public void setAtomSize(double l)
	{
		synchronized (common) {
			this.atomSize = l;
			resetFonts0();
		}
	}

	public double getLineThickness()
	{
		synchronized (common) {
			return getLineThickness(imageSize.scale / 1.54,
					common.getWireThickness(), common.getStickThickness(), common.getDispopts());
		}
	}

	/** Line thickness rounded to an integer, at least 1. */
	public int getLineThicknessAsInt() {
		// Rounded and clamped, so a thickness of 0.4 still draws 1 pixel wide.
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

	private static double getLineThickness(double mag, double wirew, double stickw, int opts)
	{
		// Styles up to 131072 use the wire thickness, larger ones use the stick thickness, both
		// times the magnification.
		int style = opts&0xe0000;
		double w = (style <= 131072) ? wirew*mag : stickw*mag;
		if (w < 1. && (opts&0x800000) != 0) {
			// smooth correction of thin lines
			double a = 0.85;
			// Smooths lines thinner than one pixel. With a = 0.85 this is (3.8 - 5.6w + 2.8w²)w,
			// which gives 1.0 at w = 1 with slope 1, so it joins the plain width without a step.
			// For example w = 0.5 becomes 0.85.
			w = ((8*a-3)+(8-16*a)*w+(8*a-4)*w*w)*w;
		}
        return w;
	}

	public double getScale()
	{
        synchronized (common) {
            return mag0*1.54;
        }
	}
	public void setScale(double z)
	{
        synchronized (common) {
            // Stored magnification is the scale divided by 1.54. For example setScale(24.0) gives
            // mag0 ≈ 15.58, and getScale returns 24 again.
            z /= 1.54;
            if (mag0 != z) {
                this.mag0 = z;
                // Reapplies the current centering with the new magnification.
                this.setCentralized(centralized);
                resetFonts0();
            }
        }
	}
	public void setPrinterScale(double z)
	{
        synchronized (common) {
            // Unlike setScale, the value is used as the magnification directly, without dividing
            // by 1.54.
            if (mag0 != z) {
                this.mag0 = z;
                this.setCentralized(centralized);
                resetFonts0();
            }
        }
	}

	private double getTextScale() {
		// With text scaling on, the factor is atomSize*scale/12. For example 0.4*24/12 = 0.8.
		return TextGraphics.JAVA12_TEXT_SCALING ?
			atomSize*imageSize.scale/12.0 : 1;
	}

	public Color getBackground()
	{
		return theColors.getBackground();
	}
	public void setBackground(Color bg)
	{
		// A new color collection is taken only when the background differs, and the old one is
		// freed first.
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

	private void spacefill(double mag) {
		int style = common.getRenderingStyle();
		ColorCollection colors = getColors();
		spacefiller = (MarvinModule)MarvinModule.load("Spacefill", null);
		Object[] args = new Object[4];
		args[0] = colors.getBackground();
		args[1] = colors.getForeground();
		args[2] = this;
		// For style 393216 the ball radius scales the magnification, otherwise the plain
		// magnification is passed.
		args[3] = new Double(style == 393216 ? common.getBallRadius() * mag : mag);
		spacefiller.modfunc(args);
	}

	private Image getBallImage(MolAtom a, MoleculeGraph molg, double mag) {
		if (System.getProperty("java.version").equals("1.4.1_01") &&
				System.getProperty("os.name").indexOf("Windows") != -1) {
			spacefill(mag);
		}

        // Returns null while no spacefill module has been loaded.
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
		DPoint3 p = new DPoint3(x, y, 0.0);
        synchronized (common) {
            // invTransform is rebuilt by updateTransform under the same lock, so it always matches
            // transformMatrix here.
            CTransform3D inv = invTransform;
            inv.transform(p);
        }
		return p;
	}

	/*! From atom to screen coordinates. */
	public void calcGP(DPoint3 p)
	{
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
		return new Point((int)Math.round(p.x), (int)Math.round(p.y));
	}

	public void transform(CTransform3D l, boolean rescale)
	{
		synchronized (common) {
			// Composes the given transform with the current rotation before storing it, and l
			// receives the result.
			l.mul(preTransform);
			setRTransform(l, rescale);
		}
	}
	public CTransform3D getTransformMatrix()
	{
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
	private void setRTransform(CTransform3D t, boolean rescale)
	{
		synchronized (common) {
			preTransform.set(t);
			double c = 1;
			// With rescale, the scale is moved out of preTransform into mag0 and the translation
			// is divided by it, keeping the combined scale. For example, a transform with scale 2
			// is stored with scale 1 and mag0 is doubled.
			if (rescale) {
				c = t.getScale();
				preTransform.setScale(1);
				preTransform.m03 /= c;
				preTransform.m13 /= c;
				preTransform.m23 /= c;
			}
			// Inverted after the rescale so that it always undoes the stored preTransform, not the
			// argument.
			invPreTransform.set(preTransform);
			invPreTransform.invert();
			if (rescale)
				mag0 *= c;
			updateTransform();
		}
	}

	public void setRTransformFromDocument(MDocument doc)
	{
		MProp o = doc.properties().get("viewEulerAngles");
		if (o != null && o instanceof MDoubleArrayProp) {
			CTransform3D t = new CTransform3D();
			double[] x = ((MDoubleArrayProp)o).getDoubleArray();
			// Needs at least three values in the stored array.
			t.setEuler(x[0], x[1], x[2]);
			setRTransform(t);
		}
	}

	public void storeRTransformInDocument(MDocument doc)
	{
		Object o = null;
		if (doc.getMainMoleculeGraph().getDim() == 3) {
			double[] x = getRTransform().getEuler();
			// Near-zero angles (sum of squares up to 1e-18), as well as documents that are not 3D,
			// store null instead of the angles.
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
		// Places the left bound (x - rx) at screen x = -corner.x and the top bound (y + ry) at
		// -corner.y, since m11 is negative. For createBondPainter, molecule x = -0.847 lands on
		// screen x = 0 when trax is 0.
		t.setTranslation((trax-(boundsXYRR[0]-boundsXYRR[2]))*c-corner.x,(tray+(boundsXYRR[1]+boundsXYRR[3]))*c-corner.y,0);
		// Combines the rotation kept by setRTransform with the scale and translation, so
		// transformMatrix and invTransform always include preTransform.
		t.mul(preTransform);
		double oldScale = imageSize.scale;
		// Taken from the combined matrix, so a scale inside preTransform also changes the image
		// scale. Fonts are rebuilt only when this value actually changes.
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
		this.isClipping = isClippingSupported(g);

		Font originalFont = g.getFont();

		int dispopts = common.getDispopts();
		int style = (dispopts & 0xe0000);

		int enableRgroups = dispopts & 0x4000000;

		List<MolAtom[]> incipientBonds = (doc != null) ?
			findIncipientBonds(doc) : null;

		if (style == 393216 || style == 524288) {
			spacefill(imageSize.scale / 1.54);
		}

		// make various initialisations
		ColorCollection colors = this.getColors();
		LinePainter lpainter = new LinePainter(common,
			colors, getLineThickness(), getLineThicknessAsInt());

		// count objects to be painted
		int nobjs = (doc != null) ?
			countObjects(doc, incipientBonds) : countObjects(molg);
		Object[] objs = new Object[nobjs];

		// fill up array to be painted
		nobjs = (doc != null) ?
			fillObjectArray(objs, doc, incipientBonds) : fillObjectArray(objs, molg, null, 0);

		// From here on molg is never null when a document is given.
		if (molg == null) molg = getMainMoleculeGraph(doc);

		MoleculeGraph umol;
		MDocument pntdoc;
		// With R-groups disabled only the root is painted, and its own document supplies the
		// painting context.
		if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
			umol = ((RgMoleculeGraphIface)molg).getRootG();
			pntdoc = ((MoleculeGraph)umol.getParent()).getDocument();
		} else {
			umol = molg.getGraphUnion();
			pntdoc = doc;
		}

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

		// Fonts are created lazily from the first graphics context, only while normalFont is null.
		if (normalFont == null) initFonts(g);

		// z-coordinate order atoms
		boolean is3d = (getDim(molg, dispopts) == 3);
		// Objects are depth-sorted only in 3D, and 2D keeps document order.
		if (is3d) common.zsort(umol, screenCoords, nobjs, objs, transformMatrix);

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
		// Bit 1 requests higher quality. Bit 2 is cleared for every object so only the focused one
		// carries it.
		int flags = (common.getDispQuality() > 0) ? 1 : 0;
		for (int i = 0; i < n; i++) {
			MObject o = sel.getObject(i);
			if (o.isInternalSelectable()) {

				// Structures and movies are not painted as selected objects here.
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

		// Label painting changes the font, so the caller's font is restored.
		g.setFont(originalFont);
	}

	/**
	 * The last non-empty molecule of the document, or the first molecule if all are empty.
	 * @param doc document
	 * @return main molecule
	 */
	private static MoleculeGraph getMainMoleculeGraph(MDocument doc) {
		int n = doc.getObjectCount();
		MoleculeGraph main = null;
		for (int j = 0; j < n; j++) {
			MObject o = doc.getObject(j);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct)o;
				MoleculeGraph molg = mcs.getMoleculeGraph();
				// A later non-empty structure replaces the current one. The result is null only
				// when the document has no structure or movie.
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
		// OLE graphics never clip. The two named vector graphics classes clip only when the
		// runtime is Java 1.6 compatible.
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

		// The whole label and reaction painting runs under the shared lock, so painters sharing
		// common do not interleave font and transform use.
		synchronized (common) {

		int dispopts = common.getDispopts();
		int style = (dispopts & 0xe0000);
		int enableRgroups = dispopts & 0x4000000;

		RxnMolecule rxmol = null;
		RgMoleculeGraphIface rgmol = null;
		if (molg instanceof RxnMolecule) {
			rxmol = (RxnMolecule)molg;
		} else if (molg instanceof RgMoleculeGraphIface) {
			rgmol = (RgMoleculeGraphIface)molg;

			boolean[][] showChiral = createShowChiral(rgmol);

			// Stereo and R-group labels are drawn only after initFonts has created the bold font.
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
			MoleculeGraph m = rgmol.getRootG();
			if (m instanceof RxnMolecule) rxmol = (RxnMolecule)m;
		}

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
				// Registry lines stack from the top. With ascent 12 and height 15 the baselines
				// fall at 12, 27, 42.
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

	private static boolean isChiral(MoleculeGraph mol)
	{
		boolean isabs = false;
		int na = mol.getAtomCount();
		for (int j = 0; j < na; j++) {
			int ch =  mol.getChirality(j);
			// Any atom with nonzero chirality makes the graph chiral.
			if (ch != 0) return true;
		}
		return false;
	}

	private void showAbsStereoLabel(Graphics g, MoleculeGraph mol, FontMetrics fm)
	{
		// Reactions get a label placement of their own, and a plain graph needs to be non-empty,
		// absolute and chiral.
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		if (rxmol != null) {
			showAbsStereoLabelForReaction(g, rxmol, fm);
		} else if (!mol.isEmpty() && mol.isAbsStereo() && isChiral(mol)) {
			showAbsStereoLabel0(g, mol, fm);
		}
	}
}
