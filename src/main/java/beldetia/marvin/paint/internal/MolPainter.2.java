package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMoleculeMovie;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private MolPainterCommon common;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    
    /**
     * Transient, so after deserialization they are null and paintMultipageHeader rebuilds them
     * through initFonts.
     */
    private transient Font normalFont = null;
    private transient FontMetrics normalFontMetrics = null;

    private boolean isTransparent = false;

    private void showAbsStereoLabelForReaction(Graphics g, RxnMolecule rxmol,
            FontMetrics fm) {
        // Goes through component indices 0 to 2 of the reaction. Only non-empty components that
        // are absolute-stereo and chiral get a label.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxmol.getComponentCount(i); ++j) {
                Molecule m = rxmol.getComponent(i, j);
                if (!m.isEmpty() && m.isAbsStereo() && isChiral(m)) {
                    showAbsStereoLabel0(g, m, fm);
                }
            }
        }
    }

    private void showAbsStereoLabel0(Graphics g, MoleculeGraph mol,
            FontMetrics fm) {
        MoleculeGraph[] molarr = new MoleculeGraph[] { mol };
        int w = fm.stringWidth("Absolute");
        Rectangle r = getBoundsFor(molarr, imageSize.scale);
        // The label is right-aligned to the molecule's bounds, with its baseline one line height
        // below the top.
        TextGraphics.drawString(g, "Absolute", r.x + r.width - w,
                r.y + fm.getHeight(), getTextScale());
    }

    /**
     * Each R-group label sits left of its leftmost member and is centred vertically over all
     * members. For example, miny 10 and maxy 50 put the baseline at 30 plus the font descent.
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
            // minx is still MAX_VALUE only when the group has no members, so no label is drawn.
            if (minx != Integer.MAX_VALUE) {
                int rgid = rgmol.getRgroupId(i);
                // An id of 0 gives an unnumbered "R = " label.
                String s = (rgid != 0) ? "R" + rgid + " = " : "R = ";
                int w = fm.stringWidth(s);
                TextGraphics.drawString(g, s, minx - w, (miny + maxy) / 2
                        + fm.getDescent(), getTextScale());
            }
        }
    }

    /**
     * Returns null for a null rgmol. If Rgroups are disabled (bit 0x4000000 clear), the outer
     * array is empty. A member is flagged only when it is absolute-stereo and at least one atom
     * has nonzero chirality.
     */
    private boolean[][] createShowChiral(RgMoleculeGraphIface rgmol) {
        if (rgmol == null) {
            return (boolean[][]) null;
        }
        int dispopts = common.getDispopts();
        int enableRgroups = dispopts & 0x4000000;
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
	 * Fills objs in paint order and returns how many slots were used. objs must be sized by
	 * countObjects(doc, allIncipientBonds), which counts every atom and bond; visibility filtering
	 * here can only leave slots unused. In transparent mode each molecule graph precedes its atoms
	 * and bonds; otherwise it follows them.
	 */
	private int fillObjectArray(Object[] objs, MDocument doc, List<MolAtom[]> allIncipientBonds) {
		int n, j, i, nobjs;
		n = doc.getConnectedObjectCount();

		for (i = 0, j = 0; i < n; i++) {
			MObject o = doc.getConnectedObject(i);
			if (o instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) o;
				MoleculeGraph molg = mcs.getMoleculeGraph();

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
	 * Must choose umol and skip bonds exactly as countObjects(MoleculeGraph) does, or the count no
	 * longer bounds what is written here.
	 */
	private int fillObjectArray(Object[] objs, MoleculeGraph molg,
			List<MolAtom[]> allIncipientBonds, int nobjs) {
		int nb, i, style, dispopts, enableRgroups, g1, g2, nincb;
		MolBond b;
		MolAtom[] atoms;
		MoleculeGraph umol;

		dispopts = common.getDispopts();
		style = dispopts & 0xe0000;

		enableRgroups = dispopts & 0x4000000;
		if ((molg instanceof RgMoleculeGraphIface) && enableRgroups == 0) {
			// If Rgroups are disabled, show only the root template
			// (which has Rgroup atoms alredy)
			umol = ((RgMoleculeGraphIface) molg).getRootG();
		} else {
			umol = molg.getGraphUnion();
		}

		// Transparent mode puts atoms before bonds and incipient bonds; otherwise atoms go last
		// (see line 225).
		if (isTransparent()) {
			nobjs = fillAtoms(umol, objs, nobjs);
		}
		// Style 524288 (0x80000, inside mask 0xe0000) contributes no bonds; countObjects applies
		// the same rule.
		nb = (style == 524288) ? 0 : umol.getBondCount();

		for (i = 0; i < nb; ++i) {
			b = umol.getBond(i);
			g1 = b.getAtom1().getSetSeq();
			g2 = b.getAtom2().getSetSeq();

			// A bond is listed only if the sets of both its atoms are visible.
			if (common.isSetVisible(g1) && common.isSetVisible(g2)) {
				objs[nobjs++] = umol.getEdge(i);
			}
		}

		List<MolAtom[]> incb = findIncipientBondsInMol(allIncipientBonds,
				molg);
		nincb = (incb != null) ? incb.size() : 0;
		// Incipient bonds are added in reverse list order.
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
	 * Each chemical struct or movie counts as its atoms plus bonds plus one slot for the graph
	 * itself. Incipient bonds are counted once, matching the tail appended in fillObjectArray.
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
	 * Counts atoms regardless of set visibility, so the result is an upper bound for
	 * fillObjectArray.
	 */
	private int countObjects(MoleculeGraph molg) {
        int dispopts = common.getDispopts();
        int style = dispopts & 0xe0000;
        int enableRgroups = dispopts & 0x4000000;
        MoleculeGraph umol;
        if (molg instanceof RgMoleculeGraphIface && enableRgroups == 0) {
            // If Rgroups are disabled, show only the root template
            // (which has Rgroup atoms already)
            umol = ((RgMoleculeGraphIface) molg).getRootG();
        } else {
            umol = molg.getGraphUnion();
        }
        int na = umol.getNodeCount();
        int nb = (style == 524288) ? 0 : umol
        .getBondCount();
        return na + nb;
	}

	
    /**
     * The colour is set before the null and multipage checks, so it changes even when nothing is
     * drawn.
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

            // calcGP converts the point in place, so p1 and p2 are refilled from page coordinates
            // on every pass.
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

        paintMargin(g, ps);
        paintSelectedPage(g, doc);
        
    }

    private void paintMargin(Graphics2D g, PageSettings ps) {
        
        DPoint3 p1, p2, p3, p4, upperLeft;
        
        // Points are cloned so that calcGP does not move the page settings' own upper-left point.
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
                // Margin corners keep the page's z so calcGP projects them in the same plane as
                // the grid.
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
        // Each edge is drawn twice, the copy shifted one pixel toward the page interior, giving a
        // two-pixel border that stays inside the page.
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
        
        // The font is restored at line 519. The early returns above happen before it is changed.
        Font originalFont = g.getFont();
        if (normalFont == null) {
            // Multipage headers use the normal font
            initFonts(g);
            // initFonts may leave normalFont unset; the header is then skipped and the graphics
            // font stays unchanged.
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
                // The title's baseline is two line heights below the page's top edge. Leading
                // spaces keep it away from the left border.
                TextGraphics.drawString(g, title, 
                        (int)Math.ceil(p1.x), (int)Math.ceil(p1.y  + 2*normalFontMetrics.getHeight()), getTextScale());

                // Page numbers are 1-based and row-major, matching paintSelectedPage. Row 1,
                // column 0 of a 3-column grid is "Page 4 of N".
                String pageNumbering = "Page " + Integer.toString(i*ps.getColumnCount()+j+1) + 
                    " of " + Integer.toString(allPages) + "        ";
                
                // Right-aligned to the page's right edge; the trailing spaces keep the text off
                // the border.
                TextGraphics.drawString(g, pageNumbering, 
                        (int)Math.ceil(p2.x - normalFontMetrics.stringWidth(pageNumbering)), (int)Math.ceil(p2.y  + 2*normalFontMetrics.getHeight()), getTextScale());
            }
        }
        g.setFont(originalFont);
    }

	/**
	 * Returns null, not an empty list, when no electron flow ends on an atom pair; callers test
	 * for null. Scans all document objects, not only connected ones.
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

}
