/*
 * Sketch mode that draws new bonds and edits existing ones using a template bond. A press on an
 * empty canvas either edits the bond under the pointer according to the template's stereo,
 * topology and type flags, or starts bond drawing in the editor; while a bond is being drawn, a
 * later press ends it. buttonUp ends the drawing once the pointer has moved far enough, or else
 * branches from, or replaces a hydrogen on, the clicked atom. pointerMove clears the incType and
 * wasDoubleBeforeClick flags that buttonDown sets, so repeated clicks cycle a bond's type only
 * while the pointer stays still. The template bond and origin are transient and are written by
 * hand in writeObject.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.StereoConstants;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BondSM extends SketchMode implements StereoConstants {
    private static final long serialVersionUID = 6282033706405196916L;

    /**
     *  Bond template (bond properties (type, stereo, topology) of the template
     * and additionally End atom flags of the bond (but not the ends themselves).
     */
    private transient MolBond bond;

    /**
     *  Bond center.
     */
    protected transient DPoint3 origin = new DPoint3(0, 0, 0);

    /**
     *  Flag for incrementing bonds (when dragging of a bond is not supposed
     *  to rise the bond).
     */
    private boolean incType = false;

    /**
     *  Flag indicating that bond type was double.
     */
    private boolean wasDoubleBeforeClick = false;

    //  PUBLIC
    /** Creates a bond sketch mode with the given bond flags. */
    public BondSM(MolEditor e, int flags) {
        super(e);
        // The template has no end atoms; only its flags are used when building or editing bonds.
        bond = new MolBond(null, null, flags);
    }

    public BondSM(MolEditor e, MolBond b) {
        super(e);
        // The given bond is kept by reference, and containedObjectEquals relies on that identity.
        bond = b;
    }

    protected BondSM(BondSM sm) {
        super(sm);
        // The template and origin are cloned, so editing the copy's template leaves this one
        // unchanged.
        bond = (MolBond)sm.bond.clone();
        origin = (DPoint3)sm.origin.clone();
        incType = sm.incType;
        wasDoubleBeforeClick = sm.wasDoubleBeforeClick;
    }

    public int getType() {
        return bond.getType();
    }

    public void setType(int type) {
        bond.setType(type);
    }

    @Override
    public boolean containedObjectEquals(SketchMode o) {
        // Compares the template by reference, not by flags, so a clone made through the copy
        // constructor does not match its source.
        return o != null && o instanceof BondSM && ((BondSM)o).bond == bond;
    }

    @Override
    public Object clone() {
        return new BondSM(this);
    }

    @Override
    public Molecule getMol() {
        // A query template yields a query-bond molecule built from its query string; any other
        // template yields a plain bond built from its flags.
        Molecule m = null;
        if (bond instanceof QueryBond) {
            m = createQueryBondMol(bond.getQuerystr());
        } else {
            m = createBondMol(bond.getFlags());
        }
        m.moveTo(origin);
        return m;
    }

    @Override
    public void moveTo(DPoint3 o) {
        origin = (DPoint3)o.clone();
    }

    public static Molecule createMolFromBond(MolBond pb, MolAtom a1, MolAtom a2) {
        Molecule bondMol = null;
        if (pb instanceof QueryBond) {
            bondMol = createQueryBondMol(pb.getQuerystr(), a1, a2);
        } else {
            bondMol = createBondMol(pb.getFlags(), a1, a2);
        }
        return bondMol;
    }

    public static Molecule createQueryBondMol(String qs) {
        // The two atoms sit 1.54 apart, placed symmetrically about the origin, so getMol can move
        // the piece by its origin.
        MolAtom a1 = new MolAtom(0, -0.77, 0, 0);
        MolAtom a2 = new MolAtom(0, 0.77, 0, 0);
        return createQueryBondMol(qs, a1, a2);
    }

    public static Molecule createQueryBondMol(String qs, MolAtom a1, MolAtom a2) {
        QueryBond b = new QueryBond(a1, a2, qs);
        Molecule m = new Molecule(null, b);
        m.add(a1);
        m.add(a2);
        return m;
    }

    /**
     * Builds the same two-atom layout as createQueryBondMol(String), but with an ordinary bond
     * carrying flags f.
     */
    public static Molecule createBondMol(int f) {
        MolAtom a1 = new MolAtom(0, -0.77, 0, 0);
        MolAtom a2 = new MolAtom(0, 0.77, 0, 0);
        return createBondMol(f, a1, a2);
    }

    public static Molecule createBondMol(int f, MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, f);
        Molecule m = new Molecule(null, b);
        m.add(a1);
        m.add(a2);
        return m;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m, MoleculeGraph frag, double sr, Graphics2D g) {
        j.hilitJoins(p, m, frag, sr, g);
    }

    @Override
    public boolean isFloatingObjectPainted() {
        // The floating template is painted only while the editor drags the bond along with the
        // pointer.
        return super.isFloatingObjectPainted() && getEditor().isBondDraggedAlong();
    }

    //  MOUSE EVENT HANDLERS
    @Override
    public int buttonDown(boolean dblClick, int modifiers) {
        // Returns 0 when nothing changed, 1 when the molecule changed but not the selection, and 2
        // when the selection may have changed.
        MolEditor med = getEditor();
        if (med.isMoveModePersistent()) {
            return 0;
        }

        Molecule mol = med.getMol();
        med.getSelectionMolecule();

        int ret = 0; // 1 = mol modified, but Selection not modified, 2 = selection may be modified
        boolean changed = false;

        med.setMoveMode(0, false);

        // An empty current fragment means no bond is being drawn, so this press either edits the
        // pointed bond or starts a new bond.
        if (med.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                med.edit0(MolEditor.UNSELECTALL); //save original mol

                PointedObject po = med.getPointedObject();
                MolBond pbond = (po != null && po instanceof BondPO) ? ((BondPO)po).getBond() : null;
                if (pbond != null) // edit bond
                {
                    // Bringing a crossing bond to the front takes precedence over every other edit
                    // and returns at once.
                    if (med.canArrangeCrossingBond(pbond, MolEditor.ARRANGE_FRONT)) {
                        med.arrangeCrossingBond(pbond, MolEditor.ARRANGE_FRONT);
                        return 2;
                    }
                    // A query template replaces the pointed bond in its parent with a new query
                    // bond between the same two atoms.
                    if (bond instanceof QueryBond) {
                        CGraph parent = pbond.getParent();
                        if (parent != null) {
                            parent.removeEdge(pbond);
                            parent.add(new QueryBond(pbond.getAtom1(), pbond.getAtom2(), ((QueryBond)bond).getQuerystr()));
                        }
                    }
                    int flags = bond.getFlags(); // penflags
                    int t     = flags & MolBond.TYPE_MASK; // penbondtype
                    int stereo   = flags & MolBond.STEREO_MASK;      // stereoflags
                    int topo     = flags & MolBond.TOPOLOGY_MASK;    // topology
                    int stereoCare = flags & MolBond.STEREO2_CARE; // NOT stereo.

                    int pflags = pbond.getFlags(); // pointed bond
                    int pt = pflags & MolBond.TYPE_MASK; // pointed bondtype
                    int pstereo   = pflags & MolBond.STEREO_MASK;      // stereoflags
                    int pstereo1  = pflags & MolBond.STEREO_MASK;
                    int ptopo     = pflags & MolBond.TOPOLOGY_MASK;    // topology
                    int pstereoCare = pflags & MolBond.STEREO2_CARE; // NOT stereo.

                    // A stereo template with no stereo-care bit either reverses a matching wedge
                    // via swap or copies the template's type and its flags under the mask 496.
                    if (stereo != 0) {
                        if (stereoCare == 0) {
                            if (pt == t && pstereo == stereo && pstereo1 != 0) {
                                pbond.swap();
                            } else {
                                pbond.setType(t);
                                pbond.setFlags(flags, 496);
                            }
                        } else { // not stereo
                            // With the stereo-care bit set in the template, the type changes only
                            // if it is not single, and the care bit on the pointed bond is
                            // toggled.
                            if (t != MolBond.SINGLE) {
                                pflags = (pflags & ~MolBond.TYPE_MASK) | t;
                            }
                            pbond.setFlags((pstereoCare != 0) ? (pflags & ~stereoCare) : (pflags | stereoCare));
                        }
                    } else if (topo != 0) {
                        // Clicking with the same topology clears it, and any other topology
                        // replaces it, so repeated clicks switch the constraint on and off.
                        pbond.setFlags((ptopo == topo) ? 0 : topo, MolBond.TOPOLOGY_MASK);
                        if (t != MolBond.SINGLE) {
                            pbond.setType(t);
                        }
                    } else if ((!incType && pt != t) || pt < MolBond.SINGLE || pt >= MolBond.TRIPLE || pstereo != 0) {
                        if (t == MolBond.SINGLE) {
                            if (pt == MolBond.DOUBLE && !incType) {
                                wasDoubleBeforeClick = true;
                            }
                        }
                        if (t == MolBond.SINGLE || t == MolBond.SINGLE_OR_AROMATIC) {
                            pstereoCare = 0; //no stereocare
                        }
                        // Writes pstereoCare into the stereo field, which drops any wedge. The
                        // care bit is kept only when the template is neither single nor
                        // single-or-aromatic.
                        pbond.setFlags(pstereoCare, MolBond.STEREO_MASK); //no stereo
                        // Clicking a coordinative bond with a coordinative template reverses its
                        // direction.
                        if (pbond.getType() == MolBond.COORDINATIVE && t == MolBond.COORDINATIVE) {
                            pbond.swap();
                        }
                        pbond.setType(t);
                    } else {
                        pbond.setFlags(0, MolBond.STEREO_MASK); //no stereo
                        // Increments the pointed bond's type in place with stereo cleared, except
                        // that a bond that was double before the first click goes from single
                        // straight to triple.
                        if (wasDoubleBeforeClick && pt == MolBond.SINGLE) {
                            pt = MolBond.TRIPLE;
                            wasDoubleBeforeClick = false;
                        } else {
                            pt++;
                        }
                        pbond.setType(pt);
                    }

                    // Only a single template enables cycling; pointerMove clears the flag again.
                    if (t == MolBond.SINGLE) {
                        incType = true;
                    }

                    // The edited bond is taken out of its S-group, and the change is recorded in
                    // history below.
                    med.ungroupSgroupOf(pbond);
                    changed = true;
                    ret = 2;
                } else { // create new bond
                    // Both new atoms start at the pointer, and later drag events move the second
                    // one.
                    DPoint3 p = med.getPointerPos();
                    
                    MolAtom a1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a2 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom a = (po != null && po instanceof AtomPO) ? ((AtomPO)po).getAtom() : null;
                    // Drawing starts from open canvas, or from a pointed atom only if MolJoin
                    // allows another bond on it.
                    if (a == null || MolJoin.canBeBound(a)) {
                        med.beginBondDrawing(a1, a2);
                    }
                }
            }
        } else { //other than drawing the first bond
            // A press while a bond is in hand finishes it; 2 is returned only if the editor
            // reports that it ended the drawing.
            if (med.endBondOrChainDrawing()) {
                ret = 2;
            }
        }

        if (changed) {
            med.historize();
        }
        return ret;
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor med = getEditor();
        MDocument cf = med.getCurfrag();
        int ret = 0;
        if (!cf.isEmpty()) //drawing
        {
            double dx;
            double dy;
            synchronized (med.getMol().getLock()) { //readings concurrent with a change in MolEditor.doBondDrawing(...)
                MoleculeGraph mcf = cf.getMainMoleculeGraph();
                MolBond b = mcf.getBond(0);
                MolAtom a1 = b.getAtom1();
                DPoint3 pa1 = med.getScreenFromMolPos(a1.getLocation());

                DPoint3 p = med.getPointerPos();
                dx = p.x - pa1.x;
                dy = p.y - pa1.y;
            }
            // Threshold in screen units: with a stick distance of 10, sr is 15.4, so a drag of 20
            // units (squared 400 > 237.16) counts as a drawn bond.
            double sr = med.getStickdst() * 1.54;

            // Since && binds tighter than ||, drawing ends when nothing is pointed, or when the
            // pointer was dragged beyond sr, and in both cases only if endBondOrChainDrawing
            // succeeds.
            if ((med.getPointedObject() == null || med.isDragged() && dx * dx + dy * dy > sr * sr) && med.endBondOrChainDrawing()) {
                med.dragged = false;
                return 2;	//selection unchanged in endBondOrChainDrawing
            }

            PointedObject po = med.getPointedObject();
            //replace a hydrogen or branch at the clicked atom
            if (po != null && po instanceof AtomPO && !med.isDragged()) {
                MolAtom a = ((AtomPO)po).getAtom();
                // In 3D, an atom with explicit but no implicit hydrogens gets its outermost
                // hydrogen replaced by carbon; otherwise the editor branches from the atom.
                if (med.getMolDim() == 3 && a.getExplicitHcount() != 0 && a.getImplicitHcount() == 0) {
                    replaceOutermostH(a);
                    ret = 1;
                } else {
                    ret = med.branch(a);
                }
            }
        }
        med.dragged = false;
        // Returns the result of the hydrogen replacement or branching, if any.
        return ret;
    }

    /**
     * Swaps the hydrogen ligand of a0 that lies farthest from the rest of the structure for a new
     * carbon atom, placed through the editor's piece mechanism.
     */
    private void replaceOutermostH(MolAtom a0) {
        MolEditor med = getEditor();
        MoleculeGraph mol = med.getDocument().getMainMoleculeGraph();
        mol = mol.getGraphUnion();
        /* find the hydrogen ligand farthest from the rest of the molecule */
        int k = 0;
        MolAtom best_H = null;
        {
            double best_d = -1;
            // Scores each ligand with atomic number 1 by its summed squared distance to every atom
            // of the graph union, and keeps the highest score.
            for (int i = 0; i < a0.getBondCount(); i++) {
                MolAtom a = (MolAtom)a0.getLigand(i);
                if (a.getAtno() == 1) {
                    double d = CleanUtil.sumDistanceSquare(mol, a.getLocation());
                    if (d > best_d) {
                        best_H = a;
                        best_d = d;
                    }
                }
            }
        }
        // The one-carbon piece is moved onto the chosen hydrogen's location before it is placed.
        Molecule m = new Molecule(null, new MolAtom(6));
        med.atomBranchPiece = m; // piece
        med.atomBranchPiece.moveTo(best_H.getLocation());

        // atomBranchPiece is set only around setPiece0 and cleared before putPiece places the
        // piece.
        med.setPiece0(m, m);
        med.atomBranchPiece = null; // piece
        med.putPiece();
        // Placing the piece can switch the editor's mode, so this bond mode is reinstated.
        med.setSketchMode(this, false);
    }

    @Override
    public boolean pointerMove(int modifiers) {
        MolEditor e = getEditor();
        MDocument cf = e.getCurfrag();
        e.pntAB(false);

        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        // While a bond is in hand, pointer moves keep updating it.
        if (mcf.isBond()) {
            e.doBondDrawing();
        }

        // Any pointer move ends a click cycle, so the next click on a bond starts again from the
        // template type.
        incType = false;
        wasDoubleBeforeClick = false;
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers) {
        MolEditor e = getEditor();
        MDocument cf = e.getCurfrag();
        MoleculeGraph mcf = cf.getMainMoleculeGraph();
        // Only a fragment of exactly two atoms and one bond, the bond being drawn, is dragged as a
        // bond.
        if (mcf.getAtomCount() == 2 && mcf.getBondCount() == 1) {
            return e.doBondDrawing();
        } else {
            return false;
        }
    }

    @Override
    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }


    /**
     * The stream holds a version byte of 0, the template bond, and the x, y and z of origin, and
     * readObject reads them back in that order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); //version
        oos.writeObject(bond);
        oos.writeDouble(origin.x);
        oos.writeDouble(origin.y);
        oos.writeDouble(origin.z);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Versions above 0 are rejected, so a newer stream layout fails instead of being misread.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        bond = (MolBond)ois.readObject();
        double x    = ois.readDouble();
        double y    = ois.readDouble();
        double z    = ois.readDouble();
        
        // incType and wasDoubleBeforeClick are not written, so after reading they keep Java's
        // default of false.
        origin = new DPoint3(x, y, z);
    }
}
