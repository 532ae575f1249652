package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

	private MolPainterCommon common;

	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
	private double atomSize = 0.4;

	private transient Font normalFont = null;
	private transient FontMetrics boldFontMetrics = null;
	private transient DPoint3[] screenCoords;

	private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();
	
	/**
	 * Matrix to convert atomic coords -> screen coords
	 */
	private CTransform3D transformMatrix = new CTransform3D();

	private CTransform3D preTransform = new CTransform3D();

	private Map<Point, Color> ringColors = new HashMap<Point, Color>();

	private int atomMinx;
	private int atomMiny;

	private boolean isTransparent = false;
	private boolean isClipping = true;
	
	private DPoint3[] drawLadderTypePolymerBracket(Graphics2D g, MolBond b1,
            MolBond b2, RepeatingUnitSgroup sg) {
        DPoint3 p1 = b1.getAtom1().getLocation();
        DPoint3 p2 = b1.getAtom2().getLocation();
        DPoint3 p3 = b2.getAtom1().getLocation();
        DPoint3 p4 = b2.getAtom2().getLocation();

        // p and q are the endpoints whose atom 1 is not in the sgroup test, s and t the other
        // endpoints; p1f and p2f are the midpoints between the two pairs.
        DPoint3 p = sg.indexOf(b1.getAtom1()) < 0 ? p1 : p2;
        DPoint3 q = sg.indexOf(b2.getAtom1()) < 0 ? p3 : p4;

        DPoint3 s = p == p1 ? p2 : p1;
        DPoint3 t = q == p3 ? p4 : p3;
        DPoint3 p2f = new DPoint3((p.x+q.x)/2, (p.y+q.y)/2, (p.z+q.z)/2);
        DPoint3 p1f = new DPoint3((s.x+t.x)/2, (s.y+t.y)/2, (s.z+t.z)/2);

        double r = p1f.distance(p2f);
        // Coinciding midpoints give no bracket direction, so nothing is drawn and null is
        // returned.
        if (r > 0.0) {
            DPoint3[] u = DrawingUtil.calcLadderTypePolymerBracket(s, p, t, q);
            for (int i=0; i<u.length; i++) {
                // The bracket points are turned into screen coordinates in place before drawing.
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

	private double[] preCalcBoundsOfSgroup(MoleculeGraph m, Sgroup sg, boolean templ) {
		// The given graph is emptied and refilled with the sgroup's atoms, so its earlier contents
		// are lost.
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
				// The covering labels are cut out of the clip only once the last atom is painted,
				// so that bonds, graphs and objects drawn later do not overlap transparent atom
				// labels.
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
			} else if (obj instanceof MObject) {
				MObject o = (MObject)obj;
				// Bit 1 is set for display quality above 0; bit 2 marks only the focused object
				// and is cleared again for each object.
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
				// The antialiasing state is unknown after an object paints itself, so it is
				// switched back on before the next bond, atom or graph.
				antialias_on = false;
			}
		}

		// The clip becomes the bounding rectangle of the current clip, not the shape it had before
		// setExtraClips.
		if (isTransparent() && isClipping) {
			removeExtraClips(g);
		}

		if (!antialias_on) {
			common.setAntialiasing(g, true);
			antialias_on = true;
		}

		if (attachpts.size() != 0 && normalFont != null) {
			g.setColor(colors.getForeground());
			g.setFont(normalFont);
			FontMetrics bfm = boldFontMetrics;
			for (int i=attachpts.size()-1; i>=0; i--) {
				MolAtom a = attachpts.get(i);
				// A clone is passed because prepareDrawAttach moves the point it is given.
				DPoint3 p = (DPoint3)screenCoords[umol.indexOf(a)].clone();
				String s = prepareDrawAttach(a, preTransform, imageSize.scale, p, bwght);
				double x = p.x - 0.5 * bfm.stringWidth(s);
				int asc = bfm.getAscent();
				// Puts the middle of the text height on p. Example: ascent 10 and descent 4 give y
				// = p.y + 3.
				double y = p.y + (asc - 0.5 * (asc + bfm.getDescent()));
				TextGraphics.drawString(g, s, x, y, getTextScale());
			}
		}

		g.setFont(font0);
		// The ring colors and attachment points are shared scratch state and must be empty before
		// the next paint.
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

	public void paintArrow(Graphics g, LinePainter lpainter, int style, DPoint3 p1, DPoint3 p2, int type, Color color, RxnMolecule rxmol) {
		CTransform3D trf = transformMatrix;
		// Both points are transformed in place, so the caller's points hold screen coordinates
		// afterwards.
		trf.transform(p1);
		trf.transform(p2);
		boolean front = (style == 262144 && p2.z < p1.z);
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
		// The end colors are cleared so later lines from this painter do not inherit them.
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
		// Attachment values other than 1, 2 or 3 give "*?".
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
		// bwght is normalized to length 0.5 * scale in the opposite direction. Example: (3, 4, 0)
		// with scale 10 gives r 5, c -1 and p moves by x -3, y +4.
		a.bondweights(bwght, t);
		double r = Math.sqrt(bwght[0] * bwght[0] + bwght[1] * bwght[1] + bwght[2] * bwght[2]);
		// With a near-zero sum of bond directions there is no direction to avoid, so p just moves
		// half a scale in y.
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
		// Min entries start at Double.MAX_VALUE and max entries at -Double.MAX_VALUE, so the first
		// point measured sets both.
		double[] xyminm = { Double.MAX_VALUE, Double.MAX_VALUE,
		 -Double.MAX_VALUE, -Double.MAX_VALUE};
		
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
		// Example: atomSize 0.4 becomes 0.4 * 1.54 = 0.616 above, so one point is 0.616 / 12 =
		// 0.0513 molecule units.
		double onept = atsiz / 12.0;
		double ascent = (double)rfm.getAscent() * onept;
		double descent = (double)rfm.getDescent() * onept;
		double h = ascent + descent; // fontpixel height

		double maxascent;
		double maxdescent;
		if (templ) { // template mols use the regular font metrics
			maxascent = ascent;
			maxdescent = descent;
		} else { // use small fonts
			// Non-template labels may carry small sub- and superscripts, so the vertical room
			// comes from the small font; the checks below keep it at least the regular font's.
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
		if (s != null) {
			// Min x still at Double.MAX_VALUE means no molecule extended the bounds, so the box is
			// built from the register strings alone: the widest string wide, one ascent plus one
			// line height per extra string tall.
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
		// Half extents are scaled but the center is not. Example: x from -1 to 3 gives center 1
		// and half width 2 * scale.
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

}
