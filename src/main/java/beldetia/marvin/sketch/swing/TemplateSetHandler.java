/*
 * Serves as the base for template handlers: it prepares template molecules, builds their painters
 * and buttons, and holds settings shared by subclasses. Each button is registered with the sketch
 * panel as its mouse listener, gets drag and drop, and picks up the current down-wedge option.
 * Subclasses decide where the buttons are shown and react when loads finish, and they read and
 * clear the updateOnNextLoad flag set here.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.Container;
import java.awt.Font;
import java.io.Serializable;
import java.util.Vector;

abstract class TemplateSetHandler implements DispOptConsts, Serializable {
    private static final long serialVersionUID = 5881151575643011301L;

    protected SketchPanel sketchPanel;
    /**
     * Down-wedge display option; 0 means it is not applied to new buttons.
     */
    protected int downWedge = 0;
    protected int hydrogenDisplay = 0;

    /**
     * Set by updateOnNextLoad and cleared by the subclass when the next load finishes.
     */
    protected boolean updateOnNextLoad = false;

/*-----------------------------------------------------------------------*/

    TemplateSetHandler(SketchPanel skpan) {
        sketchPanel = skpan;
    }

/*-----------------------------------------------------------------------*/

    protected abstract boolean appearInToolbar();

/*-----------------------------------------------------------------------*/

    abstract boolean templateChanged(Container p);

/*-----------------------------------------------------------------------*/

    abstract TemplateButton[] getMoleculeSet(int group, Container p);

/*-----------------------------------------------------------------------*/

    abstract void removeTemplate(TemplateButton btn);

/*-----------------------------------------------------------------------*/

    abstract void updateTemplateGroup(int group, TemplateButton[] newbtns, Vector sketchButtons);

/*-----------------------------------------------------------------------*/
// makes the next finished template load update the template frame

    public void updateOnNextLoad() {
        updateOnNextLoad = true;
    }

/*-----------------------------------------------------------------------*/

    public abstract boolean isLoaded(int group);

/*-----------------------------------------------------------------------*/

    protected Molecule fixMolecule(Molecule m) {
        // Two-atom templates of carbon or any-atom get no implicit hydrogens.
        if (m.getNodeCount() == 2) {
            MolAtom a1 = m.getAtom(0);
            MolAtom a2 = m.getAtom(1);
            int z1 = a1.getAtno();
            int z2 = a2.getAtno();
            // Both atoms must share the same atomic number, which must be either 0 or 6.
            if (z1 == z2 && (z1 == 0 || z1 == 6)) {
                a1.setImplicitHcount(0);
                a2.setImplicitHcount(0);
            }
        }
        // clear flag bit 8 on every atom of the graph union
        MoleculeGraph umol = m.getGraphUnion();
        for (int j = 0; j < umol.getAtomCount(); j++) {
            MolAtom a = umol.getAtom(j);
            a.setFlags(0, 8);
        }
        // Translates the molecule so its center sits at the origin and resets its location. This
        // changes the given molecule in place, and that same molecule is returned.
        DPoint3 cp = m.calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(-cp.x, -cp.y, -cp.z);
        m.transform(t);
        m.setLocation(new DPoint3(0, 0, 0));
        return m;
    }

/*-----------------------------------------------------------------------*/

    protected abstract TemplateButton[] createTemplateButtons(Molecule[] mols,
                                                              boolean editable,
                                                              int group, Font btfont);

/*-----------------------------------------------------------------------*/

    TemplateButton createTemplateButton(boolean ed, int group, Font btfont) {
        // Builds a button for an empty molecule; its painter gets fixed bounds instead of bounds
        // taken from a structure.
        Molecule m = new Molecule();
        MolPainter painter = createTemplatePainter(m);
        return createTemplateButton(m, painter, ed, group, btfont);
    }

/*-----------------------------------------------------------------------*/

    protected TemplateButton createTemplateButton(Molecule m, MolPainter painter, boolean ed,
                                                  int group, Font btfont) {
        // Marks groups to be drawn expanded before the button is built.
        m.setProperty("sgroupState", "expand");
        // The label comes from the molecule's abbreviation property, and appearInToolbar is passed
        // to the button as well.
        TemplateButton b = new TemplateButton(m.getProperty("abbreviation"),
                                              sketchPanel, m, group, appearInToolbar());
        b.setFont(btfont);
        b.setRotDelay(500);
        b.setPainter(painter);
        // A value of zero leaves the button's display options untouched.
        if (downWedge != 0) {
            b.setDispopts(downWedge, DAYLIGHT_DOWNWEDGE_FLAG);
        }
        // The sketch panel receives this button's mouse events.
        b.addMouseListener(sketchPanel);
        b.setEditable(ed);
        initDnD(b);
        return b;
    }

/*-----------------------------------------------------------------------*/
/*-----------------------------------------------------------------------*/

    static boolean isLinear(Molecule m) {
        // if m is bond or only polyline
        MDocument d = m.getDocument();
        // Also true for any molecule with one edge and two nodes, not only one that reports itself
        // as a bond.
        return m.isBond() || (m.getEdgeCount() == 1 && m.getNodeCount() == 2) 
            || (d != null && d.containsOnlyOne(MPolyline.class));
    }

/*-----------------------------------------------------------------------*/

    protected MolPainter createTemplatePainter(Molecule m) {
        MDocument doc = m.getDocument(); 
        MolPainterCommon common = new MolPainterCommon();
        // Thinner wires and tighter bond spacing apply to everything except bare bonds.
        if (!m.isBond()) {
            common.setWireThickness(0.125); // 1/8
            common.setBondSpacing(0.2);
        }
        common.setAttachmentPointsVisible(false);
        MolPainter painter = new MolPainter(common);
        painter.setAtomSize(0.8);
        int mask = DAYLIGHT_DOWNWEDGE_FLAG;
        // Fixed display options are combined with only the down-wedge bit taken from the sketch
        // panel's current options.
        int opts = 0x800404 |
                   (sketchPanel.getDispopts() & mask);
        painter.getCommon().setDispopts(opts);
        painter.getCommon().setColorScheme("cpk");
        // An empty molecule with no document content gets fixed bounds of 2.5 on each side;
        // otherwise the bounds fit the structure.
        if (m.isEmpty() && (doc == null || doc.isEmpty())) {
            painter.setBoundsXYRR(2.5, 2.5, 2.5, 2.5);
        } 
        else {
            painter.setBoundsFor(m, true, appearInToolbar());
        }
        // Starting scale only; the panel handler's createTemplateButton replaces it for non-linear
        // templates and for single atoms.
        painter.setScale(isLinear(m) ? 18.0 : 12.0);
        return painter;
    }

/*-----------------------------------------------------------------------*/

    void setDownWedgeFlag(int flag) {
        // Stores the flag only; subclasses also update their existing buttons.
        downWedge = flag;
    }

/*-----------------------------------------------------------------------*/

    private void initDnD(TemplateButton b) {
        // Drag and drop is set up while holding the sketch panel's lock.
        synchronized(sketchPanel.getMolPanelLock()) {
            String jver = System.getProperty("java.version");
            // Drag and drop is attached only when the runtime version string does not start with
            // "1.1".
            if (!jver.startsWith("1.1")) {
                new DnD("sketch.swing.TemplateButtonDnD",
                        b, sketchPanel, sketchPanel, 2, null, sketchPanel.getDebug());
            }
        }
    }

}
