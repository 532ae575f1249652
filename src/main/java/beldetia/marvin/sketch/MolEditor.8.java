package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MRArrow;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants {
    private transient PointedObject pntObject;
    public transient Sgroup[] pntSgroups;
    private int moveMode = 0;
    private int rotMethod = 0;
    private MDocument document;
    private double stickdst;
    private double mergedst;
    boolean dragged;
    private double ptrX;
    private double ptrY;
    private double prevPtrX;
    private double prevPtrY;
    private MolPainter painter;
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;
    private DPoint3 rotO = new DPoint3();
    private double rotateZPhi;
    Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    MolAtom jointAtom = null;
    private MolJoin curfragJoin = null;

    /**
     * Lets the object overwriter replace the pointed atom or bond with the single atom or bond in
     * m. This applies only when m has no document or a simple-molecule one. Returns {handled,
     * changed}: handled only when the pointed type matches m, and changed stays false on a null
     * callback result.
     */
    private boolean[] pointToObjectAndChangeItsType(Molecule m) {
        MDocument mdoc = m.getDocument();
        boolean handled = false;
        boolean changed = false;
        PointedObject pnto = this.pntObject;
        if (pnto != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object ret = null;
            if (m.isAtom() && pnto instanceof AtomPO) {
                ret = this.getObjectOverwriter().callback("overwriteAtom", new Object[]{pnto, m.getAtom(0)});
                handled = true;
            } else if (m.isBond() && pnto instanceof BondPO) {
                ret = this.getObjectOverwriter().callback("overwriteBond", new Object[]{pnto, m.getBond(0)});
                handled = true;
            }
            if (ret != null) {
                changed = (Boolean)ret;
            }
        }
        return new boolean[]{handled, changed};
    }

    /**
     * Applies the inverse view rotation to p in place so the piece sits in molecule coordinates.
     */
    void setPiece0(Molecule p, Molecule orig) {
        if (p != null) {
            p.transform(this.painter.getInvRTransformRef());
        }
        this.piece = p;
        this.pieceOriginalObject = orig;
    }

    /**
     * Acts only on a real change. Clearing drops a pointed bond but leaves a pointed atom, and a
     * new BondPO is made only for a different bond.
     */
    public void setPntbond(MolBond b) {
        PointedObject po = this.pntObject;
        BondPO bpo = po instanceof BondPO ? (BondPO)po : null;
        if (b == null && bpo != null) {
            this.setPointedObject(null);
        } else if (b != null && (bpo == null || bpo.getBond() != b)) {
            this.setPointedObject(new BondPO(b));
        }
    }

    public PointedObject getPointedObject() {
        return this.pntObject;
    }

    public void setPointedObject(PointedObject po) {
        this.pntObject = po;
    }

    private void reset0() {
        this.setPointedObject(null);
        this.setPntbond(null);
        this.pntSgroups = new Sgroup[0];
        if (this.sketchMode != null) {
            this.sketchMode.reset();
        }
        this.canMovCurfrag = false;
        this.canRotCurfrag = false;
        this.setMoveMode(0, false);
        this.jointAtom = null;
        this.dragged = false;
    }

    public void clearCurfrag() {
        this.curfrag.clear();
        this.flyingBondMol = null;
    }

    /**
     * If the piece is part of a reaction and the board is not, the board becomes a reaction with
     * the piece's arrow and arrow type. For an R-group molecule only the root is wrapped.
     */
    private void convertBoardMolecule() {
        if (RxnMolecule.getReaction(this.piece) != null && RxnMolecule.getReaction(this.document.getMainMoleculeGraph()) == null) {
            RxnMolecule pieceRxn = RxnMolecule.getReaction(this.piece);
            MoleculeGraph molecule = this.document.getMainMoleculeGraph();
            if (molecule instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)molecule;
                Molecule m = rgmol.getRoot();
                RxnMolecule rxmol = RxnMolecule.createReaction(m, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                rgmol.setRoot(rxmol);
            } else if (molecule instanceof Molecule) {
                RxnMolecule rxmol = RxnMolecule.createReaction((Molecule)molecule, pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
                this.document.setMainMoleculeGraph(rxmol);
            }
        }
    }

    /**
     * Turns the piece into the current fragment, joins it to the board, then sets the move mode.
     * It is 0 without a join, 2 for exactly one joined pair (rotating around the pair's second
     * atom), and 1 otherwise.
     */
    void putPiece() {
        this.convertBoardMolecule();
        Molecule mol = this.getMol();
        Object object = mol.getLock();
        synchronized (object) {
            if (this.piece == null) {
                return;
            }
            if (!this.piece.isEmpty()) {
                this.document.moveMainMoleculeGraphToFront();
            }
            // A piece whose source has S-group ligands is recloned from that source and moved to
            // the pointer.
            if (this.pieceOriginalObject != null && this.pieceOriginalObject.getSgroupLigands() != null) {
                this.piece = MoleculeSM.cloneMol(this.pieceOriginalObject);
                MoleculeSM.moveTo(this.getPointerPos(), this.piece);
                ColorSetUtil.copyDefaultSetColor(this.getDocument(), this.piece);
            }
            MoleculeGraph mcf = MoleculeSM.cloneMol(this.piece);
            // On an S-group piece, "sgroupState" equal to "expand" expands the S-groups. Any other
            // non-null value contracts them.
            String sgrs = ((Molecule)mcf).getProperty("sgroupState");
            if (this.piece.isSgroup() && sgrs != null) {
                if (sgrs.equals("expand")) {
                    ((Molecule)mcf).expandSgroups();
                } else {
                    ((Molecule)mcf).contractSgroups();
                }
            }
            MDocument scf = null;
            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) {
                mcfdoc = new MDocument(mcf);
            }
            this.setCurfrag(mcfdoc);
            this.removeSuperfluousAttachmentPoints(mcf);
            if (mol.getDocument() != null && mcf.getDocument() != null) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }
            MolJoin j = new MolJoin(mol, mcf, this.stickdst * 1.54, this.mergedst * 1.54, this.jointAtom, this.painter.getRTransformRef());
            this.curfragJoin = j;
            MolAtom[] pri = j != null ? j.getPrimary() : null;
            boolean isAtom = this.piece.isAtom();
            boolean isProperty = false;
            if (isAtom) {
                MolAtom a = this.piece.getAtom(0);
                int atno = a.getAtno();
                // Atom numbers 0, 209 and 210 mark a property atom. It gets no bond-length
                // correction, and if it joins nothing the fragment is discarded and nothing is
                // placed.
                if (atno == 0 || atno == 209 || atno == 210) {
                    isProperty = true;
                    if (pri == null) {
                        this.bondrawMode = false;
                        this.clearCurfrag();
                        this.curfragJoin = null;
                        mcf = null;
                        return;
                    }
                }
            }
            MolAtom atom = null;
            MolAtom patom = null;
            if (mcf != null && isAtom) {
                // With a join, pri[0] and pri[1] are the joined pair. Without one, both fall back
                // to the fragment's only atom.
                atom = pri != null ? pri[0] : mcf.getAtom(0);
                patom = pri != null ? pri[1] : mcf.getAtom(0);
            }
            scf = this.join(j, this.curfrag, 1);
            if (scf != null) {
                mcf = scf.getMainMoleculeGraph();
                this.setCurfrag(scf);
                this.restoreNonReactionIfPossible();
                if (patom != null && patom.getAtno() == 115 && this.rgroupIdOf(atom) == patom.getRgroup()) {
                    this.changeAttach(mol.getGraphUnion().indexOf(atom));
                }
            } else if (atom != null) {
                atom.valenceCheck();
            }
            if (isAtom) {
                // Uses patom when atom is no longer in the board's main graph after the join.
                MolAtom a = this.document.getMainMoleculeGraph().contains(atom) ? atom : patom;
                if (a != null && !isProperty) {
                    int nb = a.getEdgeCount();
                    if (nb == 1) {
                        this.correctBondlen1(a);
                    } else if (nb == 2) {
                        this.correctBondlen2(a);
                    }
                }
                PointedObject po = this.getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO)po).getAtom();
                    // If the pointed atom was replaced by another atom at the same location, the
                    // pointer moves to the remaining one.
                    if (pa != a && pa.getLocation().equals(a.getLocation())) {
                        this.setPointedObject(new AtomPO(a));
                    }
                }
            }
            this.setMoveMode(0, false);
            if (pri != null) {
                Object[] g = this.calcRotGeom(this.curfrag);
                // Rotation is set only when calcRotGeom yields a centre (point or atom) and a
                // radius in g[1].
                if (g.length > 1) {
                    this.setMoveMode(pri.length == 2 ? 2 : 1, false);
                    if (this.moveMode == 2) {
                        this.rotMethod = 0;
                        MolAtom center = pri[1];
                        this.rotO.x = center.getX();
                        this.rotO.y = center.getY();
                        this.rotO.z = center.getZ();
                        this.rotateZPhi = 0.0;
                        this.jointAtom = center;
                    } else if (g[0] instanceof DPoint3) {
                        DPoint3 p = (DPoint3)g[0];
                        this.rotO.x = p.x;
                        this.rotO.y = p.y;
                        this.rotO.z = p.z;
                    } else if (g[0] instanceof MolAtom) {
                        MolAtom a = (MolAtom)g[0];
                        this.rotO.x = a.getX();
                        this.rotO.y = a.getY();
                        this.rotO.z = a.getZ();
                    }
                    this.curfragR = (Double)g[1];
                }
            }
            return;
        }
    }

    /**
     * Clears the attachment of every atom outside R-group definitions and S-groups, then rechecks
     * its valence.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        Molecule mol = g instanceof Molecule ? (Molecule)g : null;
        RgMolecule rgmol = g instanceof RgMolecule ? (RgMolecule)g : null;
        for (int i = 0; i < umol.getAtomCount(); ++i) {
            MolAtom a = umol.getAtom(i);
            if (a.getAttach() == 0) continue;
            boolean inRg = rgmol != null && rgmol.rgroupIndexOf(a) >= 0;
            boolean inSg = mol != null && mol.findSgroupContaining(a) != null;
            if (inRg || inSg) continue;
            a.setAttach(0);
            a.valenceCheck();
        }
    }

    /**
     * Moves atom along its only bond to the desired length while the neighbour stays. With desired
     * 1.54 and actual 3.08, q = 0.5 and atom moves halfway in.
     */
    private void correctBondlen1(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom a = bond.getOtherAtom(atom);
        if (a != null) {
            Molecule mol = this.getMol();
            double desired = mol.getDesiredLength(bond);
            double actual = bond.getLength();
            double q = desired / actual;
            atom.setXYZ(a.getX() + (atom.getX() - a.getX()) * q, a.getY() + (atom.getY() - a.getY()) * q, a.getZ() + (atom.getZ() - a.getZ()) * q);
        }
    }

    private void correctBondlen2(MolAtom atom) {
    }

    void beginBondDrawing(MolAtom a1, MolAtom a2) {
        this.beginBondDrawing(a1, a2, null);
    }

    void beginBondDrawing(Molecule bondMol) {
        this.beginBondDrawing(bondMol.getAtom(0), bondMol.getAtom(1), bondMol);
    }

    /**
     * The start snaps to a pointed atom. Length uses the pointed atom's number, else 6, against
     * a2's number (0 counts as 6). Arrows get twice the length.
     */
    private void beginBondDrawing(MolAtom a1, MolAtom a2, Molecule bondMol) {
        Molecule mol = this.getMol();
        MolBond pb = this.piece.getBond(0);
        int atno2 = a2.getAtno();
        if (atno2 == 0) {
            atno2 = 6;
        }
        PointedObject po = this.pntObject;
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO)po).getAtom();
            a1.setLocation(a.getLocation());
            this.thisBondlen = mol.getDesiredLength(a.getAtno(), atno2, pb.getType());
        } else {
            this.thisBondlen = mol.getDesiredLength(6, atno2, pb.getType());
        }
        if (pb.isArrow()) {
            this.thisBondlen *= 2.0;
        }
        if (bondMol == null) {
            bondMol = BondSM.createMolFromBond(pb, a1, a2);
        }
        // The current fragment follows the pointer freely, and flyingBondMol is the snapped copy.
        this.setCurfrag(new MDocument(bondMol));
        this.flyingBondMol = bondMol.cloneMolecule();
        this.bondrawMode = true;
        this.doBondDrawing();
    }

    /**
     * Moves the free end to the pointer, then snaps the flying copy. The angle is rounded to a
     * multiple of π/12 (15°), so 40° becomes 45°. An arrow's length is rounded to a multiple of
     * 0.77, at least one step: 2.0 / 0.77 + 0.5 = 3.1 gives n = 3 and a length of 2.31. Returns
     * true when the pointer moved since the previous event.
     */
    boolean doBondDrawing() {
        MolAtom a = (MolAtom)this.curfrag.getMainMoleculeGraph().getAtom(1);
        a.setLocation(this.getPointerPos());
        MolAtom a1 = (MolAtom)this.flyingBondMol.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 pa1 = a1.getLocation();
        if (a1.isPseudo()) {
            a.setAliasstr(a1.getAliasstr());
        }
        // Both ends go through the view rotation so snapping follows the screen, not the molecule
        // frame.
        CTransform3D trot = this.painter.getRTransformRef();
        trot.transform(pa);
        trot.transform(pa1);
        double dx = pa.x - pa1.x;
        double dy = pa.y - pa1.y;
        double f = dx == 0.0 && dy == 0.0 ? 0.0 : Math.atan2(dy, dx);
        double df = Math.PI / 12;
        boolean isArrow = this.curfrag.getMainMoleculeGraph().getBond(0).isArrow();
        double l = this.thisBondlen;
        if (isArrow) {
            l = Math.sqrt(dx * dx + dy * dy);
            double d = 0.77;
            int n = (int)(l / d + 0.5);
            if (n == 0) {
                n = 1;
            }
            l = (double)n * d;
        }
        this.regularize(a1, this.flyingBondMol.getAtom(1), l, Math.round(f / df) * df);
        return this.ptrX != this.prevPtrX || this.ptrY != this.prevPtrY;
    }

    public boolean endBondOrChainDrawing() {
        boolean changed = false;
        double sr = this.stickdst * 1.54;
        double mr = this.mergedst * 1.54;
        Molecule mol = this.getMol();
        Object object = mol.getLock();
        synchronized (object) {
            MoleculeGraph mcf = this.curfrag.getMainMoleculeGraph();
            CTransform3D trot = this.painter.getRTransformRef();
            int jopts = 0;
            MolJoin j = new MolJoin(mol, mcf, sr, mr, this.jointAtom, trot, jopts);
            MolJoin j2 = new MolJoin(mol, this.flyingBondMol, sr, mr, this.jointAtom, trot, jopts);
            MolAtom[] pri = j.getPrimary();
            MolAtom[] pri2 = j2.getPrimary();
            MolAtom[] atoms = mcf.getAtomArray();
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];
            boolean a2isnew = !mol.contains(a2);
            // If the pointer-following fragment joins nothing, or its only join lands on its own
            // start atom, the snapped copy and its join are used instead.
            if (pri == null || pri.length == 2 && pri[1] == a1) {
                this.setCurfrag(new MDocument(this.flyingBondMol));
                mcf = this.flyingBondMol;
                j = j2;
                pri = pri2;
            }
            if (pri != null && pri.length > 2 && !MolJoin.canBeBound(pri[2])) {
                return false;
            }
            atoms = mcf.getAtomArray();
            MolBond b = mcf.getBond(0);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 pa1 = a1.getLocation();
            DPoint3 pa2 = a2.getLocation();
            trot.transform(pa1);
            trot.transform(pa2);
            double lscr = pa1.distance(pa2);
            double dx = this.ptrX - pa2.x;
            double dy = this.ptrY - pa2.y;
            double dx1 = this.ptrX - pa1.x;
            double dy1 = this.ptrY - pa1.y;
            double drsq1 = dx1 * dx1 + dy1 * dy1;
            // pri holds atom pairs, so connections counts pairs. a2isjoin tests the second atom of
            // the first or second pair.
            int connections = pri != null ? pri.length / 2 : 0;
            boolean a2isjoin = connections != 0 && (pri[1] == a2 || connections == 2 && pri[3] == a2);
            boolean isArrow = b.isArrow();
            if (isArrow) {
                changed = this.endArrowDrawing(mol, b, connections, pri);
            } else if (drsq1 > 0.25 * lscr || !this.dragged) {
                if (connections == 0) {
                    if (a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }
                    if (a2.getAtno() == 0) {
                        a2.setAtno(6);
                        PointedObject po = this.pntObject;
                        // A click near the start with no atom pointed bends the free end by 30°: x
                        // drops by lscr(1 − cos 30°) and y rises by lscr·sin 30°. With lscr = 1.54
                        // that is −0.206 and +0.77. This is done in view coordinates and mapped
                        // back with the inverse rotation.
                        if (drsq1 < sr * sr && !isArrow && (po == null || !(po instanceof AtomPO))) {
                            pa2.x -= lscr - Math.cos(0.5235987755982988) * lscr;
                            pa2.y += Math.sin(0.5235987755982988) * lscr;
                            this.painter.getInvRTransformRef().transform(pa2);
                            a2.setLocation(pa2);
                        }
                    }
                } else {
                    if (pri[1] != a1 && (connections == 1 || pri[3] != a1) && a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }
                    if (!a2isjoin && a2.getAtno() == 0) {
                        a2.setAtno(6);
                    }
                    // Joined board atoms other than the bond ends have attachment 1 or 2 cleared
                    // to 0, and 3 lowered to 1.
                    for (int i = 0; i < pri.length; ++i) {
                        MolAtom a = pri[i];
                        if (a == a1 || a == a2) continue;
                        int atc = a.getAttach();
                        if (atc == 1 || atc == 2) {
                            a.setAttach(0);
                            continue;
                        }
                        if (atc != 3) continue;
                        a.setAttach(1);
                    }
                }
                // In chains, atoms after the first with number 0 become 6.
                if (atoms.length > 2) {
                    for (int i = 1; i < atoms.length; ++i) {
                        if (atoms[i].getAtno() != 0) continue;
                        atoms[i].setAtno(6);
                    }
                }
                MolBond[] corrupt = j.getCorrupt();
                boolean okay = true;
                if (corrupt != null) {
                    for (int i = 0; i < corrupt.length; ++i) {
                        if (corrupt[i] != b) continue;
                        okay = false;
                        break;
                    }
                }
                // Joins only when the bond is not among the join's corrupt bonds and its screen
                // length exceeds the stick distance, so a very short drag adds nothing.
                if (okay && lscr > sr) {
                    int options = 5;
                    MDocument scf = this.join(j, this.curfrag, options);
                    if (scf != null) {
                        this.setCurfrag(scf);
                    }
                    this.restoreNonReactionIfPossible();
                    for (int i = 0; i < atoms.length; ++i) {
                        atoms[i].valenceCheck();
                    }
                    // A start atom that joins nothing and sits at z = 0 takes the z of a joined
                    // end atom.
                    if (!j.isJoin(a1) && a1.getZ() == 0.0 && j.isJoin(a2)) {
                        a1.setZ(a2.getZ());
                    }
                    if (pri != null) {
                        for (int i = 0; i < pri.length; ++i) {
                            MolAtom a = pri[i];
                            // Board atoms touched by the join get implicit H count 0 before the
                            // valence check.
                            if (a == a1 || a == a2 || a.getParent() == mcf) continue;
                            a.setImplicitHcount(0);
                            a.valenceCheck();
                        }
                    }
                    this.ungroupSgroupOf(b);
                    changed = true;
                }
            }
            // Raises the molecule to 3D when the view has a 3D transform.
            if (mol.getDim() < 3 && this.isTransform3D()) {
                mol.setDim(3);
            }
        }
        if (changed) {
            this.historize();
        }
        this.pntAB(false);
        this.clearCurfrag();
        this.curfragJoin = null;
        this.setPntbond(null);
        this.bondrawMode = false;
        // A pending branch piece becomes the next piece at the pointer.
        if (this.atomBranchPiece != null) {
            this.atomBranchPiece.moveTo(this.getPointerPos());
            this.setPiece0(this.atomBranchPiece, null);
            this.atomBranchPiece = null;
        }
        return changed;
    }

    /**
     * Starts a chain of length 1.54 from a1 and a clone of it, snapping a1 to a pointed atom.
     */
    void beginChainDrawing(MolAtom a1) {
        this.getMol();
        PointedObject po = this.pntObject;
        MolAtom a2 = (MolAtom)a1.clone();
        if (po != null && po instanceof AtomPO) {
            MolAtom a = ((AtomPO)po).getAtom();
            a1.setLocation(a.getLocation());
        }
        this.thisBondlen = 1.54;
        Molecule chainMol = BondSM.createBondMol(1, a1, a2);
        this.setCurfrag(new MDocument(chainMol));
        this.flyingBondMol = chainMol.cloneMolecule();
        this.bondrawMode = true;
        this.doChainDrawing();
    }

    boolean doChainDrawing() {
        DPoint3 p = this.getPointerPos();
        Molecule chainMol = (Molecule)this.curfrag.getMainMoleculeGraph();
        int n = chainMol.getAtomCount();
        CTransform3D trot = this.painter.getRTransformRef();
        CTransform3D tinvrot = this.painter.getInvRTransformRef();
        ChainSM.regenerateChain(chainMol, p, trot, tinvrot);
        // If regeneration kept the atom count, only positions are copied to the flying copy.
        // Otherwise it is recloned.
        if (chainMol.getAtomCount() == n) {
            for (int i = 0; i < n; ++i) {
                DPoint3 pi = chainMol.getAtom(i).getLocation();
                this.flyingBondMol.getAtom(i).setLocation(pi);
            }
        } else {
            this.flyingBondMol = chainMol.cloneMolecule();
        }
        return this.ptrX != this.prevPtrX || this.ptrY != this.prevPtrY;
    }

    /**
     * Splits the board into a reaction at the two points. An existing reaction is rebuilt,
     * otherwise one is created with the polyline as arrow, wrapping only the root of an R-group
     * molecule. Branches using the sketch mode's arrow type need it to be an ArrowSM. Always
     * returns 2.
     */
    public int endArrowDrawing(MRArrow polyline, DPoint3 startPoint, DPoint3 endPoint) {
        MoleculeGraph mol = this.getDocument().getMainMoleculeGraph();
        RxnMolecule rxmol = null;
        DPoint3[] pos = new DPoint3[]{startPoint, endPoint};
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
                rxmol.rebuildStructures(pos, rxmol.getReactionArrowType());
            } else {
                if (mol instanceof RgMolecule) {
                    mol = ((RgMolecule)mol).getRoot();
                }
                rxmol = RxnMolecule.createReaction(mol, pos);
                rxmol.setReactionArrow(polyline);
                rgmol.setRoot(rxmol);
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
            int type = ((ArrowSM)this.sketchMode).getType();
            rxmol.rebuildStructures(pos, type);
        } else {
            rxmol = RxnMolecule.createReaction(mol, pos);
            rxmol.setReactionArrow(polyline);
            rxmol.setReactionArrowType(((ArrowSM)this.sketchMode).getType());
            this.document.setMainMoleculeGraph(rxmol);
        }
        return 2;
    }

}
