/*
 * Sketch mode that draws zigzag chains of single bonds and reuses BondSM for editing the bond
 * under the pointer. A press on a bond delegates to BondSM.buttonDown, and a press elsewhere
 * starts chain drawing from a single atom at the pointer. While the current fragment has n atoms
 * and n - 1 bonds, drags are passed to the editor's doChainDrawing. regenerateChain resizes a
 * chain to the pointer distance and lays it out in a zigzag snapped to 15 degree steps. getMol
 * supplies a four-atom chain as the floating preview, and isChainInHand recognises that shape.
 */
package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class ChainSM extends BondSM {
    private static final long serialVersionUID = 6282033706405196916L;

    /** Creates a chain sketch mode drawing single bonds. */
    public ChainSM(MolEditor e) {
        // The template is a single bond, so clicking an existing bond resets it to single or
        // cycles its type as in BondSM.
        super(e, MolBond.SINGLE);
    }

    protected ChainSM(ChainSM sm) {
        super(sm);
    }

    @Override
    public Molecule getMol() {
        // The preview is always the fixed four-atom chain, whatever the template bond holds.
        Molecule m = createChainMol();
        m.moveTo(origin);
        return m;
    }

    @Override
    public boolean containedObjectEquals(SketchMode o) {
        // A plain BondSM with the same template never matches here, although
        // BondSM.containedObjectEquals would accept this mode.
        return o != null && o instanceof ChainSM && super.containedObjectEquals(o);
    }

    @Override
    public Object clone() {
        return new ChainSM(this);
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers) {
        MolEditor medit = getEditor();

        if (medit.isMoveModePersistent()) {
            return 0;
        }

        Molecule mol = medit.getMol();
        medit.getSelectionMolecule();

        int ret = 0; // 1 = mol modified, but Selection not modified, 2 = selection may be modified
        boolean changed = false;

        medit.setMoveMode(0, false);

        if (medit.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                medit.edit0(MolEditor.UNSELECTALL); //save original mol

                PointedObject po = medit.getPointedObject();
                MolBond pbond = (po != null && po instanceof BondPO) ? ((BondPO)po).getBond() : null;
                // The superclass repeats the same checks and locks the same object again; Java
                // monitors are reentrant, so the nested synchronized block does not block.
                if (pbond != null) { // edit bond
                    // The superclass handles the edit, and its result is returned.
                    ret = super.buttonDown(dblClick, modifiers);
                } else { // create new chain
                    // Only the first atom is created here, and the editor adds the remaining chain
                    // atoms as the pointer is dragged.
                    DPoint3 p = medit.getPointerPos();
                    MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a = (po != null && po instanceof AtomPO) ? ((AtomPO)po).getAtom() : null;
                    if (a == null || MolJoin.canBeBound(a)) {
                        medit.beginChainDrawing(a1);
                    }
                }
            }
        } else { //other than drawing the first bond
            // The result of ending the chain is ignored, so this path returns 0, unlike BondSM,
            // which returns 2.
            medit.endBondOrChainDrawing();
        }

        if (changed) {
            medit.historize();
        }
        return ret;
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor medit = getEditor();
        MDocument cf = medit.getCurfrag();
        int ret = 0;
        if (!cf.isEmpty()) { //drawing
            double dx;
            double dy;
            synchronized (medit.getMol().getLock()) { //readings concurrent with a change in MolEditor.doBondDrawing(...)
                MoleculeGraph mcf = cf.getMainMoleculeGraph();
                MolBond b = mcf.getBond(0);
                MolAtom a1 = b.getAtom1();
                DPoint3 pa1 = medit.getScreenFromMolPos(a1.getLocation());

                DPoint3 p = medit.getPointerPos();
                dx = p.x - pa1.x;
                dy = p.y - pa1.y;
            }
            double sr = medit.getStickdst() * 1.54;

            // Uses the same threshold and operator grouping as BondSM.buttonUp: drawing ends if
            // nothing is pointed, or on a drag longer than 1.54 times the stick distance.
            if ((medit.getPointedObject() == null || medit.isDragged() && dx * dx + dy * dy > sr * sr) && medit.endBondOrChainDrawing()) {
                medit.dragged = false;
                return 2;	//selection unchanged in endBondOrChainDrawing
            }

            PointedObject po = medit.getPointedObject();
            // A click on an atom only branches from it; there is no hydrogen replacement as in
            // BondSM.
            if (po != null && po instanceof AtomPO && !medit.isDragged()) {
                ret = medit.branch(((AtomPO)po).getAtom());
            }
        }
        medit.dragged = false;
        return ret;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        MolEditor e = getEditor();
        MDocument cf = e.getCurfrag();
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        // A chain of n atoms has exactly n - 1 bonds, so any other shape is not dragged as a
        // chain.
        if (mcf.getAtomCount() >= 2 && mcf.getBondCount() == mcf.getAtomCount() - 1) {
            return e.doChainDrawing();
        } else {
            return false;
        }
    }

    /**
     * Builds the four-atom, three-bond preview and lays it out by regularizeChainInHand with no
     * rotation.
     */
    private Molecule createChainMol() {
        MolAtom a1 = new MolAtom(0);
        MolAtom a2 = new MolAtom(0);
        MolAtom a3 = new MolAtom(0);
        MolAtom a4 = new MolAtom(0);
        Molecule m = new Molecule();
        m.add(a1);
        m.add(a2);
        m.add(a3);
        m.add(a4);
        m.add(new MolBond(a1, a2, MolBond.SINGLE));
        m.add(new MolBond(a2, a3, MolBond.SINGLE));
        m.add(new MolBond(a3, a4, MolBond.SINGLE));
        regularizeChainInHand(m, 0);
        return m;
    }

    /**
     * Places the first four atoms of m in a zigzag that ends at the fourth atom's current
     * location, then rotates them by phi about the z axis around that point.
     */
    void regularizeChainInHand(MoleculeGraph m, double phi) {
        CTransform3D t = new CTransform3D();
        double c = 0.5;
        // Half-scale bonds of 0.77: dx is about 0.667 and dy is 0.385, so each step spans sqrt(dx²
        // + dy²) = 0.77 at 30 degrees.
        double dx = c * 1.54 * Math.sqrt(3) / 2.0;
        double dy = c * 1.54 / 2.0;
        MolAtom a1 = m.getAtom(0);
        MolAtom a2 = m.getAtom(1);
        MolAtom a3 = m.getAtom(2);
        MolAtom a4 = m.getAtom(3);

        DPoint3 o = a4.getLocation();
        t.setRotation(0, 0, 1, phi);
        t.setRotationCenter(o);

        // Atoms alternate between y - dy and y, stepping dx to the right each time, so the chain
        // ends at a4's location.
        a1.setXYZ(o.x - 3.0 * dx, o.y - dy, o.z);
        a2.setXYZ(o.x - 2.0 * dx, o.y, o.z);
        a3.setXYZ(o.x - dx, o.y - dy, o.z);
        a4.setXYZ(o.x, o.y, o.z);

        m.transform(t);
    }

    /**
     * Resizes chainMol to match the distance from its first atom to p, then relocates atoms 1 to n
     * - 1 along a snapped zigzag. trot maps points into the working frame, and tinvrot maps each
     * result back.
     */
    static void regenerateChain(Molecule chainMol, DPoint3 p, CTransform3D trot, CTransform3D tinvrot) {
        MolAtom a0 = chainMol.getAtom(0);
        DPoint3 p0 = a0.getLocation();

        // Both p0 and the caller's p are transformed in place.
        trot.transform(p0);
        trot.transform(p);

        // dlon is the projection of a 1.54 bond tilted 30 degrees onto the chain axis, about
        // 1.334; dtra is its sideways offset, 1.54 · sin 30° = 0.77.
        double dlon = 1.54 * Math.sqrt(3.) / 2.; //dcentre-centre
        double dtra = 0.77;

        // For example, a distance of 4.0 gives 4.0 / 1.334 ≈ 3.0, which rounds to 3, so n is 4
        // atoms. A distance of 0 still gives 2 atoms.
        int n = Math.max(2, (int)Math.round(p0.distance(p) / dlon) + 1);

        // Growing appends atoms, each bonded to the previous last atom. Shrinking removes nodes
        // from the end, so the chain keeps its first atom.
        if (n > chainMol.getAtomCount()) {
            for (int i = chainMol.getAtomCount(); i < n; i++) {
                MolAtom aprev = chainMol.getAtom(i - 1);
                MolAtom ai = new MolAtom(0);
                chainMol.add(ai);
                chainMol.add(new MolBond(aprev, ai, MolBond.SINGLE));
            }
        } else {
            for (int i = chainMol.getAtomCount() - 1; i >= n; i--) {
                chainMol.removeNode(i);
            }
        }

        // r is zero when the pointer is on the first atom; the chain then points 30 degrees
        // below x, so that its first bond lies along x, as a new bond does.
        double r = p0.distance(p);
        if (r == 0) {
            p.x += Math.sqrt(3.) / 2.;
            p.y -= 0.5;
            r = 1;
        }
        // Unit vector from the first atom toward the pointer.
        double ex = (p.x - p0.x) / r;
        double ey = (p.y - p0.y) / r;
        double ez = (p.z - p0.z) / r;

        double lxy = Math.sqrt(ex * ex + ey * ey);

        // snap the chain direction to 15 degree steps
        double df = Math.PI / 12;
        // For example, a heading of 40 degrees gives 40 / 15 ≈ 2.67, which rounds to 3, so the
        // chain heads at 45 degrees. ex and ey are rebuilt with the same xy length, and ez keeps
        // its value.
        double phi = Math.round(Math.atan2(ey, ex) / df) * df;

        ex = lxy * Math.cos(phi);
        ey = lxy * Math.sin(phi);
        
        // Unit normal in the xy plane, at right angles to the snapped direction, used for the
        // zigzag offset.
        double nx = -ey / lxy;
        double ny = ex / lxy;
        double nz = 0;

        DPoint3 pi = new DPoint3();
        for (int i = 1; i < n; i++) {
            pi.x = p0.x + i * dlon * ex;
            pi.y = p0.y + i * dlon * ey;
            pi.z = p0.z + i * dlon * ez;
            // Odd atoms are shifted by dtra along the normal, so each bond spans (1.334, ±0.77),
            // whose length is sqrt(1.778 + 0.593) ≈ 1.54.
            if ((i&1)==1) {
                pi.x+=dtra*nx;
                pi.y+=dtra*ny;
                pi.z+=dtra*nz;
            }

            // The one scratch point is reused for every atom and mapped back through tinvrot
            // before it is applied.
            tinvrot.transform(pi);
            MolAtom ai = chainMol.getAtom(i);
            ai.setLocation(pi);
        }
    }

    /**
     * Four atoms is the size built by createChainMol, so this identifies the floating preview
     * chain.
     */
    static boolean isChainInHand(MoleculeGraph m) {
        return isChain(m) && m.getAtomCount() == 4;
    }

    /**
     * Requires n ≥ 2 atoms and n - 1 bonds, atoms 0 and n - 1 with one bond each, and every atom
     * in between with two, all in atom index order.
     */
    static boolean isChain(MoleculeGraph m) {
        int n = m.getAtomCount();
        if (n < 2 || m.getBondCount() != n - 1) {
            return false;
        }
        if (m.getAtom(0).getBondCount() != 1) {
            return false;
        }
        if (m.getAtom(n - 1).getBondCount() != 1) {
            return false;
        }
        for (int i = 1; i < n - 1; i++) {
            if (m.getAtom(i).getBondCount() != 2) {
                return false;
            }
        }
        // A Molecule also fails the test if it has any S-group or a non-null input format.
        if (m instanceof Molecule) {
            Molecule mol = (Molecule)m;
            if (mol.getSgroupCount() != 0) {
                return false;
            }
            if (mol.getInputFormat() != null) {
                return false;
            }
        }
        return true;
    }
}
