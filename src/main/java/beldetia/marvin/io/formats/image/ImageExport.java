/*
 * Renders a molecule, reaction or document into an image, or onto a caller's Graphics2D, as
 * directed by a text option string. open resets every display setting to its default, lets the
 * superclass handle the option string, and then fills in missing width, height and scale.
 * parseOption reads one option and stores it in the fields. Export then runs preconvert (copy and
 * 2D layout when needed), initPainter (background, packed display-option bits, set colors, scale
 * and screen size), makeImage and paint. The fields carry state between these calls, so a later
 * open replaces every earlier setting.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;

public class ImageExport extends MolExportModule implements DispOptConsts,
                                                            ImageExportIface,
                                                            ImageExportParamConstants {

	/**
	 * Pixel size used for both width and height when neither a size nor a scale is given.
	 */
	protected final int DEFAULT_SIZE = 200;
 
	protected Color backgroundColor;
	/**
	 * Packed ARGB value, with alpha in the top byte, passed to the image creator; initPainter
	 * replaces it when no explicit color was given.
	 */
	private int backgroundColorCode;
	/**
	 * Non-null only after makeImage has seen a background whose alpha byte is below 0xff.
	 */
	private Color transBgColor;
	private boolean transparency;

	private MolImageSize imageSize;
	/**
	 * Upper limit on the scale chosen in initPainter; 0 or less means no limit.
	 */
	private double maxScale = 0.0;

	private int implicitH;
	private int colorScheme;
	private boolean setColoringEnabled;
	private int renderingStyle;
	private double atomSize;
	private double bondSpacing;
	private double wireThickness;
	private double stickThickness;
	private double ballRadius;
	private boolean antialiasing;
	private boolean downwedge_mdl;
	private boolean atommapVisible;
	private boolean atomnumbersVisible;
	private boolean atomSymbolVisible;

	private boolean lonepairsVisible;
	private boolean ezVisible;

	private int chiralitySupport;
	private int anybond;
	/**
	 * Indexed by set number 0 to 63; a null entry leaves that set's color unchanged in the painter
	 * and the document.
	 */
	private Color[] atomSetColors;
	private Color[] bondSetColors;
	private Color[] extraLabelSetColors; 

	private boolean lonepairAutoCalc;
	private int carbonVisibility;
	
	public Object open(String fmtopts) throws MolExportException {
		// Every field is reset here, so nothing from an earlier open carries over; -1 marks "not
		// given" for size, scale and the option indexes.
		this.imageSize       = new MolImageSize(-1, -1, -1.0);
		this.backgroundColorCode= -1;
		this.backgroundColor = null;
		this.transBgColor    = null;
		this.implicitH       = -1;
		this.colorScheme     = -1;
		this.setColoringEnabled = false;
		this.renderingStyle  = -1;
		this.atomSize        = 0.4; 
		this.bondSpacing = 0.18;
		this.wireThickness = 0.064;
		this.stickThickness = 0.1;
		this.ballRadius = 0.5;
		this.transparency    = false;
		this.antialiasing    = true;
		this.downwedge_mdl   = true;
		this.atommapVisible  = false;
		this.atomnumbersVisible = false;
		this.atomSymbolVisible = true;
		this.lonepairsVisible = false;
		this.ezVisible        = false;
		this.chiralitySupport = 0;
		this.anybond          = 0;
		this.atomSetColors    = null;
		this.bondSetColors    = null;
		this.extraLabelSetColors = null;
		this.lonepairAutoCalc = true;
		this.carbonVisibility = CARBON_VIS_INCHAIN;

		super.open(fmtopts);

		// Fill in the missing side: w300 alone gives 300x300. If there is neither a size nor a
		// scale, the image is 200x200. With only a scale, width stays negative and initPainter
		// sizes the screen to the drawing's bounds.
		MolImageSize d = this.imageSize;
		if (d.width < 0 && d.height >= 0) {
			d.width = d.height;
		}
		if (d.height < 0 && d.width >= 0) {
			d.height = d.width;
		}
		if (d.width < 0 && this.imageSize.scale < 0.0) {
			d.height = DEFAULT_SIZE;
			d.width  = DEFAULT_SIZE;
		}
		return null;
	}

	protected int parseOption(String opts, int i) throws IllegalArgumentException {
		int j;
		// The option token runs up to the first space, comma, newline, carriage return or tab.
		for (j = i; j < opts.length(); j ++) {
			char c = opts.charAt(j);
			if (" ,\n\r\t".indexOf(c) >= 0)
				break;
		}
		String lopt = opts.substring(i, j);
		if (lopt.startsWith("H_")) {
			String s = lopt.substring(2);
			// An unknown H_ level returns i unchanged, meaning the option was not consumed; it is
			// not passed on to the superclass.
			if ((j = findArrayIndex(s, IMPLICITH_LEVELS)) >= 0) {
				this.implicitH = j;
				return i + lopt.length();
			}
			return i;
		}
		if ((j = findArrayIndex(lopt, COLOR_SCHEMES)) >= 0) {
			// The array index is shifted into its own bit field of the display options, which
			// initPainter ORs together.
			this.colorScheme = j >= 0 ? (j << COLORS_OFFSET) : -1;
			return i + lopt.length();
		}
		if ((j = findArrayIndex(lopt, RENDERING_STYLES)) >= 0) {
			this.renderingStyle = j >= 0 ? (j << RENDERING_OFFSET) : -1;
			return i + lopt.length();
		}
		// Format: setcolors:a<set>:<color>:b<set>:<color>:l<set>:<color>
		if (lopt.startsWith(SETCOLORS_S + ":")) {
			this.setColoringEnabled = true;
			MStringTokenizer mst = new MStringTokenizer(
				lopt.substring(SETCOLORS_S.length() + 1), ':', '\0');
			// Set numbers must be 0 to 63. A larger number throws ArrayIndexOutOfBoundsException,
			// and a non-numeric one throws NumberFormatException from readSetSeq.
			this.atomSetColors = new Color[64];
			this.bondSetColors = new Color[64];
			this.extraLabelSetColors = new Color[64];

			// Tokens alternate between a set name and a color. For example,
			// setcolors:a1:red:b2:blue colors atom set 1 and bond set 2.
			while (mst.hasMoreTokens()) {
				String s = mst.nextToken();
				if (s.startsWith("a")) {
					int seq = readSetSeq(s);
					Color c = ColorParser.parseColor(mst.nextToken());
					this.atomSetColors[seq] = c;
				}
				else if (s.startsWith("b")) {
					int seq = readSetSeq(s);
					Color c = ColorParser.parseColor(mst.nextToken());
					this.bondSetColors[seq] = c;
				}
				else if (s.startsWith("l")) {
					int seq = readSetSeq(s);
					Color c = ColorParser.parseColor(mst.nextToken());
					this.extraLabelSetColors[seq] = c;
				}
				else {
					throw new IllegalArgumentException(SETCOLORS_S + ":" + s +
						" is neither an atom (a) nor a bond (b) set color" +
						" definition");
				}
			}
			return i + lopt.length();
		}
		// A bare setcolors with no color list only turns on set coloring.
		if ((j = nextOpt(opts, i, SETCOLORS_S)) > i) {
			this.setColoringEnabled = true;
			return j;
		}
		if (lopt.startsWith("chiral_")) {
			int l = -1; 
			String s = lopt.substring(7);
			for (int k = 0; k < RS_OPTIONS.length; k ++)
				if (RS_OPTIONS[k].equals(s)) {
					// The value is stored already shifted into the chirality bit field, and an
					// unknown name throws instead of being skipped.
					l = k << RS_OFFSET;
					break;
				}
			if (l < 0)
				throw new IllegalArgumentException("Bad chirality support" +
					" value \"" + s + "\"");
			this.chiralitySupport = l;
			return i + lopt.length();
		}
		if (lopt.startsWith("anybond_")) {
			int l = -1; 
			int plength = "anybond_".length();
			String s = lopt.substring(plength);
			for (int k = 0; k < ANYBOND_STYLES.length; k ++)
				if (ANYBOND_STYLES[k].equals(s)) {
					l = k << ANYBOND_OFFSET;
					break;
				}
			if (l < 0)
				throw new IllegalArgumentException("Bad any bond" +
					" style value \"" + s + "\"");
			this.anybond = l;
			return i + lopt.length();
		}
		if (lopt.startsWith("downwedge_")) {
			int plength = "downwedge_".length();
			String s = lopt.substring(plength);
			if (s.equals("mdl")) {
				this.downwedge_mdl = true;
			}
			else if (s.equals("daylight")) {
				this.downwedge_mdl = false;
			}
			else {
				throw new IllegalArgumentException("Bad down wedge" +
					" style value \"" + s + "\"");
			}
			return i + lopt.length();
		}
		// The number follows the keyword directly, for example maxscale28; unlike scale, it is not
		// checked for being positive.
		if (lopt.startsWith(MAXSCALE_S)) {
			try {
				this.maxScale = Double.valueOf(lopt.substring(MAXSCALE_S.length()))
					.doubleValue();
				return i + lopt.length();
			}
			catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Bad maxscale parameter \"" +
					lopt.substring(MAXSCALE_S.length()) + "\"");
			}
		}
		if (lopt.startsWith(SCALE_S_)) {
			try {
				double scale = Double.valueOf(lopt.substring(SCALE_S_.length()))
					.doubleValue();
				// Zero, negative or unparsable values all end at the same exception below.
				if (scale > 0) {
					this.imageSize.scale = scale;
					return i + lopt.length();
				}
			}
			catch (NumberFormatException ex) {
				// do nothing
			}
			throw new IllegalArgumentException("Bad scale parameter \"" +
				lopt.substring(SCALE_S_.length()) + "\"");
		}
		if (lopt.startsWith(ATSIZ_S_)) {
			try {
				double x = Double.valueOf(lopt.substring(ATSIZ_S_.length()))
					.doubleValue();
				if (x > 0) {
					this.atomSize = x;
					return i + lopt.length();
				}
			}
			catch (NumberFormatException ex) {
				// do nothing
			}
			throw new IllegalArgumentException("Bad atom size (" +
				ATSIZ_S_ + ") parameter" +
				" \"" + lopt.substring(ATSIZ_S_.length()) + "\"");
		}
		if (lopt.startsWith(BONDW_S_)) {
			try {
				double x = Double.valueOf(lopt.substring(BONDW_S_.length()))
					.doubleValue();
				if (x > 0) {
					this.bondSpacing = x;
					return i + lopt.length();
				}
			}
			catch (NumberFormatException ex) {
				// do nothing
			}
			throw new IllegalArgumentException("Bad bond width (" +
				BONDW_S_ + ") parameter" +
				" \"" + lopt.substring(BONDW_S_.length()) + "\"");
		}
		if (lopt.startsWith(WIRETHICKNESS_S_)) {
			int plength = WIRETHICKNESS_S_.length();
			try {
				double x = Double.valueOf(lopt.substring(plength))
					.doubleValue();
				if (x > 0) {
					this.wireThickness = x;
					return i + lopt.length();
				}
			}
			catch (NumberFormatException ex) {
				// do nothing
			}
			throw new IllegalArgumentException("Bad bond thickness in wireframe mode (" +
				WIRETHICKNESS_S_ + ") parameter" +
				" \"" + lopt.substring(plength) + "\"");
		}
		if (lopt.startsWith(STICKTHICKNESS_S_)) {
			int plength = STICKTHICKNESS_S_.length();
			try {
				double x = Double.valueOf(lopt.substring(plength))
					.doubleValue();
				if (x > 0) {
					this.stickThickness = x;
					return i + lopt.length();
				}
			}
			catch (NumberFormatException ex) {
				// do nothing
			}
			throw new IllegalArgumentException("Bad stick diamater for ball and stick" +
				" mode (" + STICKTHICKNESS_S_ + ") parameter" +
				" \"" + lopt.substring(plength) + "\"");
		}
		if (lopt.startsWith(BALLRADIUS_S_)) {
			int plength = BALLRADIUS_S_.length();
			try {
				double x = Double.valueOf(lopt.substring(plength))
					.doubleValue();
				if (x > 0) {
					this.ballRadius = x;
					return i + lopt.length();
				}
			}
			catch (NumberFormatException ex) {
				// do nothing
			}
			throw new IllegalArgumentException("Bad ball radius for ball and stick" +
				" mode (" + BALLRADIUS_S_ + ") parameter" +
				" \"" + lopt.substring(plength) + "\"");
		}

		if ((j = nextOpt(opts, i, TRANSBG_S)) > i) {
			this.transparency = true;
			return j;
		}
		if ((j = nextOpt(opts, i, NOANTIALIAS_S)) > i) {
			this.antialiasing = false;
			return j;
		}
		if ((j = nextOpt(opts, i, AMAP_S)) > i) {
			this.atommapVisible = true;
			return j;
		}

		if ((j = nextOpt(opts, i, NOATSYM_S)) > i) {
			this.atomSymbolVisible = false;
			return j;
		}

		if ((j = nextOpt(opts, i, ANUM_S)) > i) {
			this.atomnumbersVisible = true;
			return j;
		}
		// Tested ahead of LP_S, since "lp" is a prefix of "lpexpl".
		if ((j = nextOpt(opts, i, LPEXPL_S)) > i) {
			this.lonepairAutoCalc = false;
			return j;
		}

		if ((j = nextOpt(opts, i, LP_S)) > i) {
			this.lonepairsVisible = true;
			return j;
		}

		if ((j = nextOpt(opts, i, EZ_S)) > i) {
			this.ezVisible = true;
			return j;
		}


		if (lopt.startsWith("cv_")) {
			int l = -1; 
			int plength = "cv_".length();
			String s = lopt.substring(plength);
			for (int k = 0; k < CARBON_VIS_STYLES.length; k ++)
				if (CARBON_VIS_STYLES[k].equals(s)) {
					l = k << CARBON_VIS_OFFSET;
					break;
				}
			if (l < 0)
				throw new IllegalArgumentException("Incorrect carbon" +
					" visibility style value \"" + s + "\"");
			this.carbonVisibility = l;
			return i + lopt.length();
		}
		// Options the superclass understands take priority over the single-letter size and color
		// forms below.
		int ii = super.parseOption(opts, i);
		if (ii != i)
			return ii;
		char c = opts.charAt(i);
		// Only the first character is compared; longer words beginning with w or h, such as
		// wireThickness, were already consumed above. For example, "w400" sets the width to 400.
		if (c == WIDTH_S_.charAt(0)) {
			j = findEndInt(opts, i + 1);
			String s = opts.substring(i + 1, j);
			long k = readLong(opts, i + 1, j, 10, "Image width (w)");
			if (k < 0)
				throw new IllegalArgumentException("Negative image width (w)");
			i = j;
			this.imageSize.width = (int) k;
		}
		else if (c == HEIGHT_S_.charAt(0)) {
			j = findEndInt(opts, i + 1);
			long k = readLong(opts, i + 1, j, 10, "Image height (h)");
			if (k < 0)
				throw new IllegalArgumentException("Negative image height (h)");
			i = j;
			this.imageSize.height = (int) k;
		}
		else if (c == '#') {
			// Accepts #RRGGBB or #AARRGGBB. Six digits get alpha forced to 0xff, so #ff0000
			// becomes 0xffff0000, opaque red. With eight digits the leading byte is the alpha.
			j = findEndHex(opts, i + 1);
			long k = readLong(opts, i + 1, j, 16, "Color");
			int w = j - i - 1;
			if (k < 0 || k > 0xffffffffL || (w != 6 && w != 8))
				throw new IllegalArgumentException("Invalid color specification " +
					"\"" + opts.substring(i, j) + "\"");
			this.backgroundColorCode = (int) (k & 0xffffffffL);
			if (w == 6)
				this.backgroundColorCode |= 0xff000000;
			this.backgroundColor = new Color(this.backgroundColorCode, w != 6);
			i = j;
		}
		// If no branch matched, i is returned unchanged, which signals that nothing was consumed.
		return i;
	}

	public String modifyFormat(String origformat) {
		return origformat;
	}

	public byte[] doExportImage(Object image, MProgressMonitor pmon) throws MolExportException {
		return null;
	}

	protected Object makeImage(Dimension size) throws MolExportException {
		// The image is built by a module loaded by name; its callback takes the size and the ARGB
		// background code.
		CallbackIface creator = (CallbackIface)MarvinModule.load("CreateImage",
														null);
		if(creator==null) {
			throw new MolExportException("Cannot load CreateImage module");
		}
		Object[] args = new Object[2];
		args[0] = size;
		args[1] = new Integer(backgroundColorCode);
		Object img = creator.callback(null,args);
		// A non-opaque background gets a companion color
		// used for transparent drawing.
		if((backgroundColorCode&0xff000000)==0xff000000) {
			transBgColor = null;
		}
		else {
			transBgColor = new Color(backgroundColorCode,true);
		}
		return img;
	}
	
	/**
	 * initPainter must run before makeImage: it sets the background code when no color was given
	 * and returns the pixel size of the image.
	 */
	public Object convert(Molecule mol) throws MolExportException {
		mol = preconvert(mol);
		MolPainter p = new MolPainter(new MolPainterCommon());
		Dimension dim = initPainter(p, mol);
		Object img = makeImage(dim);
		paint(mol, p, img, dim);
		return img;
	}

	/**
	 * Reuses open and initPainter without creating an image; the scale comes from the painter
	 * after fitting.
	 */
	public MolImageSize getImageSize(Molecule mol, String fmtopts)
			 throws MolExportException {
		mol = preconvert(mol);
		open(fmtopts);
		MolPainter p = new MolPainter(new MolPainterCommon());
		Dimension d = initPainter(p, mol);
		return new MolImageSize(d.width, d.height, p.getScale());
	}

	public void drawMolecule(Graphics2D g, Molecule mol, String fmtopts)
			 throws MolExportException {
		mol = preconvert(mol);
		open(fmtopts);
		MolPainter p = new MolPainter(new MolPainterCommon());
		initPainter(p, mol);
		// A document is painted whole, so its graphics, such as a reaction arrow, are drawn along
		// with the molecule.
		MDocument doc = mol.getDocument();
		if (doc != null)
			p.paintDocument(g, doc, null);
		else
			p.paintMolecule(g, mol);
	}

	public void drawDocument(Graphics2D g, MDocument doc, String fmtopts)
			 throws MolExportException {
		// Options and painter bounds are based on the main molecule, but the whole document is
		// painted.
		Molecule mol = (Molecule) doc.getMainMoleculeGraph();
		mol = preconvert(mol);
		open(fmtopts);
		MolPainter p = new MolPainter(new MolPainterCommon());
		initPainter(p, mol);
		p.paintDocument(g, doc, null);
	}

	/**
	 * Returns either the input or a copy. The input is cloned before any change, so the caller's
	 * molecule is left unchanged. A reaction with no document gets a new document and its arrow
	 * type set to 0; the arrow of a reaction is put into its document.
	 */
	protected Molecule preconvert(Molecule mol) {
		Molecule m = super.preconvert(mol, false);
		// a reaction may stand alone or as the root of an RgMolecule
		MoleculeGraph rg = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
		if (rg instanceof RxnMolecule) {
			RxnMolecule root = (RxnMolecule) rg;
			if (m.getDocument() == null) {
				new MDocument(m);
				MRArrow arrow = (MRArrow) root.getReactionArrow(true);
				arrow.setType(0);
			} else {
				root.getReactionArrow(true); // the arrow joins the document
			}
		}
		// Clone before modifying if the input molecule itself would be changed
		if (m.getSgroupCount() != 0) {
			// m == mol means the superclass returned the caller's own object, so a copy is made
			// before contracting groups.
			if (m == mol) {
				MDocument doc = mol.getDocument();
				m = doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule();
			}
			m.setGUIContracted(true);
		}
		// Molecules with fewer than two dimensions of coordinates get a 2D layout, on a copy if
		// needed, so they can be drawn.
		if (m.getDim() < 2) {
			if (m == mol) {
				MDocument doc = mol.getDocument();
				m = doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule();
			}
			m.clean(2, null);
		}
		return m;
	}
	
	protected void paint(Molecule mol, MolPainter p, Object img, 
			Dimension dimension) {
		Graphics g;
		// makeImage may return a Graphics directly or an Image to draw on.
		if(img instanceof Graphics) {
			g = (Graphics)img;
		}
		else {
			g = ((Image)img).getGraphics(); 
		}
		MDocument doc = mol.getDocument(); 
		MolPainterCommon mpc = p.getCommon();
		// Set colors that the document lacks are filled in from the painter's palette, with the
		// background passed in, before drawing.
		if (mpc != null) { 
			Color bg = p.getBackground();
			mpc.fillUnsetSetPaletteInDoc(mol,bg);
		}
		// Without a clip, the drawing area is limited to the image size.
		if (g.getClip() == null) {
			g.setClip(0, 0, dimension.width, dimension.height);
		}
		if (doc != null)
			p.paintDocument((Graphics2D) g, doc, null);
		else
			p.paintMolecule((Graphics2D) g, mol);
	}
		
	protected final Dimension initPainter(MolPainter p, Molecule mol) {
		MolPainterCommon common = p.getCommon();
		Color bg = this.backgroundColor;
		// Default background: opaque black for 3D, opaque white otherwise. With transparency the
		// same RGB is kept but alpha is 0, for example 0x00ffffff for 2D.
		if (bg == null) {
			this.backgroundColorCode = mol.getDim() == 3 ? 0xff000000 : 0xffffffff;
			if (this.transparency)
				this.backgroundColorCode = mol.getDim() == 3 ? 0x00000000 : 0x00ffffff;
			bg = new Color(this.backgroundColorCode, true);
		}
		else {
			// An explicit opaque color combined with transbg keeps its RGB and drops its alpha to
			// 0; the code is updated so makeImage sees it.
			if (this.transparency && 
					bg.getTransparency() == Transparency.OPAQUE) {
				bg = new Color(bg.getRed(), bg.getGreen(), 
					bg.getBlue(), 0);
				this.backgroundColorCode = bg.getRGB(); 
			} 
		}
		p.setBackground(bg);
		p.setTransparent(this.transparency);
		if (this.transBgColor != null) {
			CallbackIface creator = transBgColor != null ? (CallbackIface)MarvinModule.load("CreateImage",
				 null) : null;
			common.setTransparentMode(transBgColor, creator);
		}

		boolean dim3 = mol.getDim() == 3;
		int opts  = 0;
		// A -1 setting falls back to a default: hetero/terminal implicit H, CPK colors, and
		// ball-and-stick for 3D.
		opts |= this.implicitH < 0 ? IMPLICITH_HETEROTERM : this.implicitH;
		opts |= this.colorScheme < 0 ? CPK_SCHEME : this.colorScheme;
		if (this.setColoringEnabled) {
			opts |= SET_SCHEME_FLAG;
		}
		if (this.renderingStyle < 0)
			opts |= dim3 ? BALLSTICK : 0;
		else
			opts |= this.renderingStyle;
		opts |= this.chiralitySupport;
		int e = this.ezVisible ? EZ_FLAG : 0;
		// The EZ bit is cleared and then set only from ezVisible, so other bits cannot turn it on.
		opts = (opts & ~EZ_FLAG) | e;
		opts |= this.anybond;
		opts |= this.carbonVisibility;
		opts |= ATSYM_FLAG;
		opts |= RGROUPS_FLAG;
		int h = this.atomSymbolVisible ? ATSYM_FLAG : 0;
		// ATSYM_FLAG is set above but then replaced here, so its final value depends only on
		// atomSymbolVisible.
		opts = (opts & ~ATSYM_FLAG) | h;
		common.setDispopts(opts, 879740099);
		common.setBondSpacing(this.bondSpacing);
		common.setWireThickness(this.wireThickness);
		common.setStickThickness(this.stickThickness);
		common.setBallRadius(this.ballRadius);
		common.setDownWedge(this.downwedge_mdl ? "mdl" : "daylight");
		common.setAtomMappingVisible(this.atommapVisible);
		common.setAtomNumbersVisible(this.atomnumbersVisible);
		common.setLonePairsVisible(this.lonepairsVisible);
		common.setLonePairsAutoCalc(this.lonepairAutoCalc);
		common.setDispQuality(this.antialiasing ? 1 : 0);
		
		// Each set color goes to both the painter and the document, creating a document for the
		// molecule if there is none.
		if (atomSetColors != null) {
			MDocument doc = mol.getDocument();
			if (doc == null)
				doc = new MDocument(mol);
			for (int i = 0; i < atomSetColors.length; i ++) {
				if (atomSetColors[i] != null) {
					common.setAtomSetColor(i, atomSetColors[i]);
					doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
				}
			}
		}

		if (bondSetColors != null) {
			MDocument doc = mol.getDocument();
			if (doc == null)
				doc = new MDocument(mol);
			for (int i = 0; i < bondSetColors.length; i ++) {
				if (bondSetColors[i] != null) {
					common.setBondSetColor(i, bondSetColors[i]);
					doc.setBondSetRGB(i, bondSetColors[i].getRGB());
				}
			}
		}

		if (extraLabelSetColors != null) {
			MDocument doc = mol.getDocument();
			if (doc == null)
				doc = new MDocument(mol);
			for (int i = 0; i < extraLabelSetColors.length; i ++) {
				if (extraLabelSetColors[i] != null) {
					common.setExtraLabelSetColors(i, extraLabelSetColors[i]);
					doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
				}
			}
		}

		p.setAtomSize(this.atomSize);
		p.setCentralized(true);
		p.setBoundsFor(mol, false, false);
		Dimension d = new Dimension(imageSize.width, imageSize.height);
		// With no explicit scale, the painter fits the drawing into the requested size; the result
		// is then capped. For example, a fitted 40 with maxscale28 draws at 28.
		double scale = imageSize.scale < 0 ? p.maxScale(d) : imageSize.scale;
		if (this.maxScale > 0.0 && scale > this.maxScale)
			scale = this.maxScale;
		// do not stretch the image larger than maxScale
		p.setScale(scale);

		// A negative width happens only when a scale was given without a size, so the screen is
		// taken from the scaled drawing bounds.
		if (imageSize.width < 0) {
			Rectangle r = p.getBounds();
			p.setScreen(d = new Dimension(r.width, r.height));
		}
		else {
			p.setScreen(d);
		}
		return d;
	}

	/**
	 * Returns the index of the first non-digit at or after i, or the string length if there is
	 * none; it equals i when no digits follow.
	 */
	protected static int findEndInt(String opt, int i) {
		for (int j = i; j < opt.length(); j ++) {
			char c = opt.charAt(j);
			if (c < '0' || c > '9')
				return j;
		}
		return opt.length();
	}

	protected static int findEndHex(String opt, int i) {
		for (int j = i; j < opt.length(); j ++) {
			char c = opt.charAt(j);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') ||
					(c >= 'A' && c <= 'Z'))
				continue;
			return j;
		}
		return opt.length();
	}

	/**
	 * An empty range throws "missing"; otherwise the text must parse as a long in the given radix.
	 */
	protected static long readLong(String opt, int begin, int end, int radix, String err)
			 throws IllegalArgumentException {
		String s = "";
		if (end > begin) {
			s = opt.substring(begin, end);
			try {
				return Long.parseLong(s, radix);
			}
			catch (NumberFormatException ex) {
				throw new IllegalArgumentException(err + " argument \"" + s +
					"\" is not a decimal integer");
			}
		}
		else {
			throw new IllegalArgumentException(err + " argument is missing");
		}
	}

	/**
	 * Exact, case-sensitive match; returns -1 when s is not in the array.
	 */
	protected static int findArrayIndex(String s, String[] arr) {
		for (int i = 0; i < arr.length; i ++) {
			if (arr[i].equals(s))
				return i;
		}
		return -1;
	}
 
	/**
	 * Drops the one-letter a, b or l prefix: "a3" gives 3.
	 */
	private static int readSetSeq(String str) {
		return Integer.parseInt(str.substring(1));
	}
	
	/**
	 * True when transbg was given or the background code's alpha byte is below 0xff.
	 */
	protected boolean isAlphaChannelEnabled() {
		Color c = new Color(backgroundColorCode, true);
   		return transparency || c.getTransparency() != 
   				Transparency.OPAQUE; 
	}
}
