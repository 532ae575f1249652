/*
 * Sketch mode for placing a single atom. A press over a bond is passed to a BondSM that is created
 * once and reused. A press with no usable atom piece, or with no free valence, drops the piece.
 * Otherwise the press starts drawing a bond from the pointed atom or a new one. A release then
 * ends the bond drawing, restores and drops the atom piece, or branches from the pointed atom.
 * Press/release state lives partly in this object (bondSM, inBondMode) and partly on the editor
 * (atomBranchPiece, flyingBondMol, dragged).
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AtomSM extends SketchMode {
    private static final long serialVersionUID = -5009627643303957609L;

    private transient MolAtom atom;
    private transient BondSM bondSM = null;
    /**
     * Set when a press is passed to bondSM. Cleared by the release and by any pointer move or
     * drag, so only a release with no motion since the press reaches bondSM.
     */
    private transient boolean inBondMode = false;
  
    public AtomSM(MolEditor e, MolAtom a) {
        super(e);
        atom = a;
    }
    
    public boolean containedObjectEquals(SketchMode so) {
        // Compares atoms by identity, not by content, so a cloned mode never counts as equal.
        return so != null && so instanceof AtomSM &&
               ((AtomSM)so).getAtom() == atom;
    }

    public Object clone() {
        AtomSM so = new AtomSM(getEditor(), (MolAtom)atom.clone());
        return so;
    }
  
    public MolAtom getAtom() {
        return atom;
    }
  
    public Molecule getMol() {
        // Works on a clone that is zeroed before building the molecule and then moved to the
        // atom's location, so the mode's own atom is not changed.
        MolAtom a = (MolAtom)atom.clone();
        DPoint3 o = a.getLocation();
        a.setXYZ(0,0,0);
        Molecule m = new Molecule(null, a);
        m.moveTo(o);
        return m;
    }
  
    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }
        
    public boolean isCurrentJoinHighlighted() {
        MolEditor med = getEditor();
        PointedObject po = med.getPointedObject();
        // The current join is highlighted unless the pointer is on a bond, which BondPO highlights
        // instead.
        if (po == null || !(po instanceof BondPO)) {
            return true;
        }
        return false;
    }
    
    public boolean canPointToSgroup() {
        return true;
    }
    
    public void moveTo(DPoint3 o) {
        atom.setLocation(o);
    }


    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m,
                           MoleculeGraph frag, double sr, Graphics2D g) {
        // Join highlighting is skipped when a press would start a branch.
        if (!willBranchAtButtonPress())
            j.hilitJoins(p, m, frag, sr, g);
    }

    public boolean willBranchAtButtonPress() {
        MolEditor medit = getEditor();
        Molecule piece = medit.getPiece();
        // True only if the piece is a single atom with nonzero getAtno, the pointer is on nothing
        // or on an atom, that atom (if any) can take another bond, and so can the piece atom.
        // Pointing at an atom with no free valence gives false.
        if (piece.isAtom()) {
            MolAtom a = piece.getAtom(0);
            PointedObject po = medit.getPointedObject();
            if (po == null || po instanceof AtomPO) {
                MolAtom pnta = po != null ? ((AtomPO)po).getAtom() : null;
                if (a != null && a.getAtno() != 0 && 
                    (pnta == null || medit.canHaveMoreBonds(pnta)))
                    return medit.canHaveMoreBonds(a);
            }
        }
        return false;
    }

    public int buttonDown(boolean dblClick, int modifiers) {
        MolEditor medit = getEditor();
        // Selection is cleared before any outcome, including the delegated bond press.
        medit.edit0(MolEditor.UNSELECTALL);
        Molecule piece = medit.getPiece();
        MolAtom a = piece.isAtom() ? piece.getAtom(0) : null;
        MolAtom a1, a2;
    
        PointedObject po = medit.getPointedObject();
        if (po instanceof BondPO) {
            BondSM sm = bondSM;
            if (sm == null) {
                bondSM = sm = 
                    new BondSM(medit, medit.getLastBond(null,null));
            }
            inBondMode = true;
            return sm.buttonDown(dblClick, modifiers);
        }
        MolAtom pnta = (po != null && po instanceof AtomPO) ? 
                       ((AtomPO)po).getAtom() : null;

        // A missing piece atom or one with getAtno 0 cannot start a bond, so the piece is dropped
        // as is.
        if ((a == null) || (a.getAtno() == 0)) {
            medit.putPiece();
            return 1;
        }
        // no room for a new bond on the pointed atom or on the piece atom
        if ((pnta != null && !medit.canHaveMoreBonds(pnta))
            || (pnta == null 
                && !medit.canHaveMoreBonds(piece.getAtom(0)))) {
            medit.putPiece();
            return 2;
        }

        synchronized (medit.getMol().getLock()) {
            // Over an existing atom, a1 is a getAtno-0 placeholder at the origin. Otherwise a
            // clone of the piece atom becomes the pointed object so the bond starts from it.
            if (pnta != null) {
                a1 = new MolAtom(0);
                a1.setXYZ(0, 0, 0);
            } else {
                a1 = (MolAtom)piece.getAtom(0).clone();
                medit.setPointedObject(new AtomPO(a1));
            }
            a2 = (MolAtom)piece.getAtom(0).clone();
            
            // Returns 0 here, leaving the lock, without changing the piece.
            if (!willBranchAtButtonPress())
                return 0;
            Molecule m = BondSM.createMolFromBond(medit.getLastBond(a1, a2), 
                                                  a1, a2);
            // Keeps the single-atom molecule so buttonUp can put it back when the press turns out
            // to be a click.
            medit.atomBranchPiece = getMol();
            a2.setXYZ(0, 0, 0);
            Molecule newMol = (Molecule)m.clone();
            // Copies the set information from the piece's document onto the new molecule, creating
            // a document for it when it has none.
            if (piece != null) {
                MDocument mdoc = newMol.getDocument();
                if (mdoc == null) {
                    mdoc = new MDocument(newMol);
                }
                mdoc.cloneSets(piece.getDocument());
            }
            medit.setPiece0(newMol, m);
            medit.beginBondDrawing((Molecule)m.clone());
        }

        return 1;
    }

    public int buttonUp(int modifiers, boolean doHist) {
        MolEditor medit = getEditor();
        // In persistent move mode a release does nothing.
        if (medit.isMoveModePersistent()) {
            return 0;
        }
        int ret = 0;
        Object molLock = medit.getMol().getLock();
        if (inBondMode) {
            inBondMode = false;
            if (bondSM != null) {
                return bondSM.buttonUp(modifiers, doHist);
            }
        }
        MolJoin j;
        MolAtom a;
        MDocument cf = medit.getCurfrag();
        PointedObject po = medit.getPointedObject();
        MolAtom patom = (po != null && po instanceof AtomPO) ? 
            ((AtomPO)po).getAtom() : null;

        // This branch handles a release when no bond drawing was started: the fragment is empty or
        // no branch piece was saved.
        if (cf.isEmpty() || medit.atomBranchPiece == null) {
            boolean cfempty = cf.isEmpty();
            synchronized (molLock) {
                j = medit.getCurfragJoin();
                ret = 2;
                if (medit.isDragged() && cfempty && j != null) {
                    medit.join(j, cf, 0);
                    medit.restoreNonReactionIfPossible();
                } else if (!medit.isDragged()) {
                    MoleculeGraph m = cf.getMainMoleculeGraph();
                    if (m.isAtom()) {
                        a = m.getAtom(0);
                        if (a.getBondCount() == 0) {
                            if (patom != null && 
                                !MolJoin.canBeReplacedBy(a, patom)) {
                                medit.getDocument().removeAtom(a);
                                doHist = false;
                                ret = 1;
                            }
                        }
                    }
                }
                // Clears the transient drawing state whatever the outcome above.
                cf.clear();
                medit.flyingBondMol = null;
                medit.setMoveMode(0, false);
                medit.jointAtom = null;
            }
            // History is recorded only when requested and the fragment held something before the
            // clear.
            if (doHist && !cfempty) {
                medit.historize();
            }
            medit.dragged = false;
            return ret;
        }

        synchronized (molLock) {
            MoleculeGraph mcf = cf.getMainMoleculeGraph();
            MolBond b = mcf.getBond(0);
            MolAtom a1 = b.getAtom1();
            
            DPoint3 pa1 = medit.getScreenFromMolPos(a1.getLocation());
            DPoint3 ptr = medit.getScreenPointerPos();
            
            // Pointer offset on screen from the bond's first atom. It is compared, as a squared
            // length, with sr, which is stickdst times 1.54.
            double dx = ptr.x - pa1.x;
            double dy = ptr.y - pa1.y;
    
            double sr = medit.getStickdst() * 1.54;
            // Over an atom, a release without a drag, or within sr of the start, counts as a
            // click. Example: stickdst 20 gives sr 30.8 and sr² about 948.6. An offset of 10,10
            // gives 200, so it is a click.
            if (patom != null && (!medit.isDragged() || !(dx*dx+dy*dy>sr*sr))) {
                // Restores the saved single-atom piece at the pointer. It replaces the pointed
                // atom only when canBeReplacedBy allows it.
                medit.atomBranchPiece.moveTo(ptr);
                if (medit.getPiece().getDocument() != null) {
                    MDocument mdoc = medit.atomBranchPiece.getDocument();
                    if (mdoc == null) {
                        mdoc = new MDocument(medit.atomBranchPiece);
                    }
                    mdoc.cloneSets(medit.getPiece().getDocument());
                }
                medit.setPiece0(medit.atomBranchPiece, getMol());
                medit.atomBranchPiece = null;
                medit.flyingBondMol = null;
                if (MolJoin.canBeReplacedBy(atom, patom)) {
                    medit.putPiece();
                    medit.historize();
                    if (atom.getAtno() == 210) medit.setFreePieceMap();
                }
                return 2;
            }
            // A drag far enough away completes the drawn bond or chain.
            if (medit.endBondOrChainDrawing()) {
                medit.dragged = false;
                return 2;
            }
            
            // Reached when endBondOrChainDrawing returns false. Only an undragged release over an
            // atom branches from it; otherwise ret stays 0.
            if (patom != null && !medit.isDragged()) {
                ret = medit.branch(patom);
            }
        }
        medit.dragged = false;
        return ret;
    }

    public boolean pointerMove(int modifiers) {
        inBondMode = false;
        getEditor().pntAB(false);
        return true;
    }

    public boolean pointerDrag(int modifiers) {
        inBondMode = false;
        MolEditor med = getEditor();
        // With a single-atom branch piece, getAtno 0, 209 or 210 returns false here and no bond is
        // drawn. Without a branch piece the fragment may be moved or rotated instead.
        if (med.atomBranchPiece != null && med.atomBranchPiece.isAtom()) {
            MolAtom at = med.atomBranchPiece.getAtom(0);
            if (at.getAtno()==209 || at.getAtno()==210) return false;
            if (at.getAtno()==0) return false;
        } 
        else if (med.moveOrRotateCurfrag(false)) {
            return true;
        }
        if (med.atomBranchPiece != null) {
            return med.doBondDrawing();
        }

        return false;
    }

    public boolean pointerCopyDrag(int mod) {
        return true;
    }
    
    public int modkeyChange(int mod) {
        MolEditor med = getEditor();
        int oldmod = med.getModifiers();
        // Reacts only when Shift goes from released to pressed while the atom is an SgroupAtom.
        if (((mod & MolEditor.MOD_SHIFT) != 0) && 
            ((oldmod & MolEditor.MOD_SHIFT) == 0) && 
            (atom instanceof SgroupAtom)) {
            SuperatomSgroup sg = ((SgroupAtom)atom).getSgroup();
            // Takes a clone of the Sgroup's parent molecule, expands its Sgroups, centers it and
            // places it at the atom's location, then switches to a MoleculeSM for it.
            Molecule m = (Molecule)sg.getParentMolecule().clone();
            m.ungroupSgroups();
            DPoint3 center = new DPoint3();
            m.calcCenter(center);
            m.setLocation(center);
            m.moveTo(atom.getLocation());
            SketchMode sm = new MoleculeSM(this, m);
            med.setSketchMode(sm, false);
            return 1;
        }
        return 0;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes a format version byte of 0 before the atom.
        oos.writeByte(0);
        oos.writeObject(atom);
    }

    private void readObject(ObjectInputStream ois) 
    throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Rejects a stream with a version above 0. bondSM and inBondMode are not restored, so they
        // start as null and false.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version" +
                        " (" + version + ")");
        }
        atom = (MolAtom)ois.readObject();
    }
}
