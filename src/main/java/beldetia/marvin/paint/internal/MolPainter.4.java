package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
	private MolPainterCommon common;
	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
	private boolean centralized = false;
	private boolean fixbounds;
	private double[] boundsXYRR = { 0.0, 0.0, 0.0, 0.0 };
	private double atomSize = 0.4;

	private transient Font normalFont = null;
	private transient Font italicFont = null;
	private transient Font boldFont = null;
	private transient Font smallFont;
	private transient Font bigBoldFont = null;

	private transient FontMetrics normalFontMetrics = null;
	private transient FontMetrics italicFontMetrics = null;
	private transient FontMetrics boldFontMetrics = null;
	private transient FontMetrics smallFontMetrics = null;
	private transient FontMetrics bigBoldFontMetrics = null;

	private CTransform3D transformMatrix = new CTransform3D();
	private CTransform3D preTransform = new CTransform3D();
	private boolean anyBondIsSolidLine = false;
	private ColorCollection theColors;

	public void setBoundsFor(Molecule[] mols) {
		// Fixed bounds or an empty array leave the current bounds untouched. Centralization is
		// re-applied because it depends on the new bounds.
		if (!fixbounds && mols != null &&  mols.length > 0) {
			calcBounds(common, mols, atomSize, common.getBondSpacing(), false, true, boundsXYRR, preTransform, 
				1/Math.abs(preTransform.getScale()), imageSize);
			setCentralized(centralized);
		}
	}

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

	private void setBondOptions(MoleculeGraph m) {
		// any-bond display bits of the display options
		int f = common.getDispopts() & 0x600000;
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
			anyBondIsSolidLine = (f == 4194304);
		return;
	}

	private void paintReaction(Graphics2D g, LinePainter lpainter, int style,
		RxnMolecule rxmol, MDocument doc) {
		Hashtable msLogic = rxmol.getMSLogic();

		// Multistep reactions get plus signs per step, since each step holds its own components.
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
		// The box is padded on every side by 20% of its diagonal: a 3 by 4 box has diagonal 5, so
		// it grows by 1 each way to 5 by 6.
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

					// Only neighbours at the same x or to the left count, so each plus is drawn
					// once, between a component and its nearest left neighbour. The leftmost
					// component gets none.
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
					// The plus goes halfway between the far edge of mj and the near edge of mk
					// along the line between their centers, not halfway between the centers.
					double uj = calcUMaxOrMin(oj, ok, mj, 0);
					double uk = calcUMaxOrMin(oj, ok, mk, 1);
					double u = (uj + uk) / 2;
					double x = oj.x + u * (ok.x - oj.x);
					double y = oj.y + u * (ok.y - oj.y);
					int w = bigBoldFontMetrics.stringWidth("+");
					int h = bigBoldFontMetrics.getHeight();

					g.setFont(bigBoldFont);
					// Lowering the baseline by 7/24 of the line height keeps the glyph roughly
					// centered on the point rather than sitting above it.
					TextGraphics.drawString(g, "+", x - w / 2, y + 7 * h / 24, getTextScale());
				}
			}
		}
		g.setColor(oldColor);
		common.setAntialiasing(g, false);
	}

	/**
	 * Returns the reach of m along the line from o1 to o2, as a fraction u where o1 is 0 and o2 is
	 * 1. Type 0 gives the largest u, type 1 the smallest, by negating, taking the maximum and
	 * negating back. For o1=(0,0), o2=(10,0) and atoms at x=3 and x=12, type 0 gives 1.2 and type
	 * 1 gives 0.3. Coinciding centers or an atomless molecule give 0.
	 */
	private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, Molecule m, int type) {
		double dx = o2.x - o1.x;
		double dy = o2.y - o1.y;
		double dz = o2.z - o1.z;
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

		if (d == 0)
			return 0;

		// Dividing by d twice makes the dot product come out as a fraction of the center distance,
		// not a length.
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

	private void paintSgroupBrackets(Graphics2D g, Molecule mm) {
		int nsg = mm.getSgroupCount();

		if (nsg > 0) {
			// One selection graph is shared by all sgroups of this molecule.
			SelectionMolecule m = new SelectionMolecule();

			g.setColor(getColors().getForeground());

			for (int i=0; i<nsg; i++) {
				Sgroup sg = mm.getSgroup(i);

				sg.getType();
				if (sg.isBracketVisible())
					paintSgroupBrackets(g, sg, mm, m, false);
				// Data sgroups are painted even when their brackets are hidden.
				if (sg instanceof DataSgroup)
					paintDataSgroup(g, (DataSgroup)sg, m);
			}
		}
	}

	private void paintShadow(Graphics2D g, MulticenterSgroup sg) {
		Color oldColor = g.getColor();
		g.setColor(getShadowColor());
		common.setAntialiasing(g, true);
		double sr = getAtomSize();
		// Scales the atom size into pixels, the same conversion the brackets use.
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

				// Only bonds inside the sgroup are shaded, and each is painted from both of its
				// ends.
				if (sg.indexOf(otherAtom) >= 0) {
					double xd, yd;
					DPoint3 p2 = otherAtom.getLocation();
					calcGP(p2);

					// Vertical bonds are handled apart to avoid dividing by zero in the slope. The
					// offset is perpendicular to the bond, so the polygon is a band 2*sr wide.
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
		if (dsg.isDataDetached()) {
			DPoint3 loc = dsg.getAbsoluteXY();
			drawDataSgroupData(g, loc, dsg);
		} else {
			// The same point is reused for every atom, so x and y must be reset each time because
			// the drawing advances loc.y.
			DPoint3 loc = new DPoint3(dsg.getX(), dsg.getY(), 0);

			for (int i=0; i<dsg.getAtomCount(); i++) {
				MolAtom atom = dsg.getAtom(i);
				loc.x = atom.getX();
				loc.y = atom.getY();
				drawDataSgroupData(g, loc, dsg);
			}
		}
	}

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

		// Zero displayed lines means no limit.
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

	private Point[] preCalcBoundsOfSgroupFromChildren(Graphics2D g,
		MoleculeGraph m, Sgroup sg, boolean templ) {
		// Padding of 0.385 bond-length units converted to pixels.
		double d = 0.385 * getScale();

		// A collapsed superatom has no bracket, so null is returned. Line 422 checks the same
		// condition before recursing, so child bounds are never null.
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
						// The parent box becomes the union of its own box and all child boxes.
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

	private void paintSgroupBrackets(Graphics2D g, Sgroup sg,
		MoleculeGraph mol, MoleculeGraph m, boolean templ) {
		if (!sg.hasBrackets())
			return;

		// A repeating unit with crossing bonds gets brackets across those bonds instead of a box.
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

		// Bracket ticks are half an atom size long in pixels.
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

				// A charge location of 2 draws the superscript in bold.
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

			drawText(g, normalFont, normalFontMetrics, italicFont,
				italicFontMetrics, smallFont, smallFontMetrics,
				x2 + 1, y2 - 1 - normalFontMetrics.getAscent(), 0, null,
				sg.getType() == 0 ? SimpleTeX.convertShort2TeX(sg.getSubscript(), 0) : sg.getSubscript(),
				true);
		}
	}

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

			// The index text goes on the bracket whose first text point has the largest x+y.
			// Brackets that return null are ignored.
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

}
