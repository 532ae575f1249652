package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
	private MolPainterCommon common;

	private MolImageSize imageSize = new MolImageSize(0, 0, 0);
	private double atomSize = 0.4;
	private transient FontMetrics normalFontMetrics = null;
	private transient FontMetrics boldFontMetrics = null;
	private transient FontMetrics bigBoldFontMetrics = null;

	private CTransform3D preTransform = new CTransform3D();
	private ColorCollection theColors;

	private boolean isTransparent = false;

	/**
	 * Exchange sort, ascending and in place. bi, and ai when it is not null, are permuted in step
	 * with angles, so both must be at least as long as angles.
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
			// Aim at the middle of the largest free gap between bonds. For example, a gap starting
			// at 0 and π wide gives π/2.
			rangle = langle + ldiff / 2;
			// Snap to exactly 0 so the rangle == 0 test below catches it, because at 0 the
			// cotangent is infinite and casting its rounded value to int gives a small number that
			// would pass the abs(dx) test.
			if (Math.abs(rangle) < 0.00001) {
				rangle = 0;
			}
			// With a single bond the label goes straight opposite it, and ±π keeps the result in
			// (-π, π].
			if (nb == 1) {
				// opposite to the single bond
				rangle = langle > 0 ? langle - Math.PI : langle + Math.PI;
			}
			if (isAttached) {
				rangle += ldiff / 4;
			}

			// The offset lies on the edge of a box maxdx wide and maxdy high in direction rangle:
			// dy comes from the tangent and dx from the cotangent, each clamped to its
			// half-extent. For example, rangle = π/4, dims[0] = 20 and ascent 10 give maxdx 16 and
			// dy -16, which is clamped to -10, and dx 10, so the offset is (10, -10). Screen y
			// grows downward, hence the sign flips against sin.
			int maxdx = (int) Math.round(dims[0] / 2) + 6;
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

			int ddx = -(int) Math.round(dims[0] / 2) + (int) Math.round(wsl / 2)
					+ (int) Math.round(Math.cos(rangle) * wsl / 2);
			int ddy = -(int) Math.round(maxdy / 2);
			if (lcenter != null) {
				ddy += lcenter[2] == -1 ? fm.getAscent() : 0;
			}
			// dims now carries the shifts back to the caller, taken before the ball-radius push
			// below, so dims never include ballR.
			dims[0] = dx + ddx;
			dims[1] = Math.abs(dy + ddy);
			ddx += (int) Math.round(Math.cos(rangle) * ballR);
			ddy -= (int) Math.round(Math.sin(rangle) * ballR);
			if (angle != null) {
				angle[0] = rangle;
			}
			return new Point(xl + dx + ddx, yl + dy + ddy);
		}
		// An atom with no bonds always gets a fixed down-left placement, and dims[1] is only
		// written when angle is requested.
		if (angle != null) {
			angle[0] = -3 * Math.PI / 4;
			dims[1] = 10;
		}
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
		// For s-group atoms the position is that of the first attach atom's symbol, or -1 when it
		// is not found or there is none.
		if (a instanceof SgroupAtom) {
			lcenter[0] = findBondCharPosition(a, s);
			lcenter[1] = 1;
		} else {
			if (s.length() == 0) {
				return;
			}
			
			char c = s.charAt(0);
			int i = 0;
			// Skip each leading ": " pair, two characters at a time.
			if (s.startsWith(": ")) {
				String ss = s;
				while (ss.startsWith(": ")) {
					ss = ss.substring(2);
					i += 2;
				}
				c = s.charAt(i);
			}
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

				// With unbalanced braces lcenter is left as it was.
				if (level != 0) {				
					// unbalanced braces
					return;
				}
				lcenter[0] = i;
			}
			
			// Trailing " :" pairs are cut so the length scan below cannot run into them.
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

		int opts = 0;
		if (hydrit) {
			opts |= 2;
			if ((dispopts & 4) == 0) {
				opts |= 4;
			}
		}
		// The charge is left out of the symbol when lone pairs are painted or the charge is not
		// visible.
		if (lppaint || !LonePairPainter.isChargeVisible(a)) {
			opts |= 8;
		}
		final String s = a.getAtomSymbol(opts, a.getFlags(), lcenter, pretrf);
		final int atno = a.getAtno();
		String ret = null; 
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
		// The whole grid spans page size times column and row count. The abs and ceil make the
		// result independent of axis direction and round up.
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
		// Pages are numbered row-major: with 3 columns, page 4 is column 1, row 1. updateMultipage
		// uses the same numbering.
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
		
		// Leaves a 5 pixel margin inside the canvas.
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

		// Picks the page under the canvas center. The int cast truncates toward zero, and the
		// clamps below keep row and column inside the grid.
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
	
	public void paintMultipageInfo(Graphics2D g, Dimension size, String string) {
		Color oldColor = g.getColor();
		Font oldFont = g.getFont();
		
		g.setFont(getCommon().getBaseFont());
		g.setColor(getBackground());
		// Clears a strip 1.5 font sizes tall at the bottom, then draws the text half a font size
		// in from the left and bottom edges. For size 12 that is an 18 px strip with a 6 px
		// margin. The color and font are restored afterwards.
		g.fillRect(0, size.height - (int)(getCommon().getBaseFont().getSize() * 1.5), size.width, size.height);
		g.setColor(oldColor);

		final int m = (int)(getCommon().getBaseFont().getSize() * 0.5);
		g.drawString(string, m, size.height - m);
		g.setFont(oldFont);
	}
	
	private double getRgroupLabelWidth(int rgid) {
		String s = rgid != 0 ? "  R" + rgid + " = " : "  R = ";
		final double width;
		if (bigBoldFontMetrics == null) {
			// Without metrics the width is estimated per character, otherwise it is measured with
			// the bold font. Both are scaled by the text scale.
			width = 0.5133333333333333 * s.length() * getTextScale();
		} else {
			final FontMetrics fm = boldFontMetrics;
			width = fm.stringWidth(s) * getTextScale();
		}

		return width;
	}
	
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

		// The smaller ratio makes the fragment, together with the R-group label added on the left,
		// fit in both directions.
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
			// The label width was measured at the old scale, so it is scaled by the same factor.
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
	
	public void alignNameBox(Graphics2D g, Molecule mol, MNameTextBox textBox) {
		// Nothing is changed unless the box auto-aligns or auto-resizes.
		if ( !( textBox.isAutoAlign() || textBox.isAutoResize() ) )
			return;
		
		double textBoxWidth = 0, textBoxHeight = 0;
		double x = 0, y = 0;
		MoleculeGraph[] mols = new MoleculeGraph[1];
		mols[0] = mol;
		
		double[] XYRR = new double[4];
		calcBounds(common, mols, atomSize, common.getBondSpacing(), false, false, true, 
				XYRR, preTransform, 1.0/Math.abs(preTransform.getScale()), imageSize, false, true);
		// XYRR holds the center and half-extents, so x and y are the lower-left bound and the box
		// is centered horizontally on the molecule below.
		x = XYRR[0] - XYRR[2];
		y = XYRR[1] - XYRR[3];
		double boundingBoxWidth = 2.0*XYRR[2];
		
		textBoxWidth = textBox.calcWidth(g, getScale()/1.54);
		textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);
		// A box with no height falls back to two lines of the normal font, in molecule units.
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
		// The box extends downward from (x, y) in molecule coordinates.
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
		super.finalize();
		// Returns this painter's color collection to the shared common object when it is
		// collected.
		getCommon().freeColorCollection(theColors);
	}
	
	public boolean isTransparent() {
		return isTransparent;
	}

	public void setTransparent(boolean transparency) {
		this.isTransparent = transparency;
	}

}
