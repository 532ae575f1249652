/*
 * Wraps one atom as the object under the pointer so the editor can highlight it and get its
 * position. highlightMe decides whether the atom highlight replaces the pending join. When it
 * draws the atom, and the extra Sgroup holding it if there is one, it returns null. Otherwise it
 * hands the join back unchanged.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

public class AtomPO implements PointedObject {
    private transient MolAtom atom;
    
    public AtomPO(MolAtom a) {
        atom = a;
    }

    public MolJoin highlightMe(Graphics2D g, SketchMode so, MolJoin j,
                               MoleculeGraph piece, MolEditor med) {
        // The atom is highlighted when there is no floating atom piece or it is not painted, or
        // when a join exists, the piece is an atom, and either the mode branches at press or the
        // join's corrupt array is null or empty.
        if ((piece == null || piece.isBond() || !so.isFloatingObjectPainted()) ||
             ((j != null) && piece.isAtom() &&
              ((so.willBranchAtButtonPress() ||
               ((j.getCorrupt() == null) || (j.getCorrupt().length == 0)))))) {
            Sgroup hsg = med.getExtraSgroup(atom);
            if (hsg != null)
                med.getPainter().hilitSgroup(med.getMol(), hsg, g);
            double sr = med.getStickdst() * 1.54;
            med.getPainter().hilitAtom(atom, sr, g);
            return null;
        }
        return j;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public Object getContainedObject() {
        return atom;
    }

    public MPoint getContainedObjectMPointerPos() {
        // The atom goes into a one-element array so that the same MAtomSetPoint type serves single
        // atoms, atom pairs and bonds.
        MolAtom[] atoms = new MolAtom[1];
        atoms[0] = atom;
        return new MAtomSetPoint(atoms);
    }
}
