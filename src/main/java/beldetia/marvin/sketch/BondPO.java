/*
 * Wraps the bond under the pointer. When the sketch mode allows pointing to bonds, highlightMe
 * draws the bond highlight plus any extra Sgroup found for either end atom. The join always comes
 * back unchanged. The pointer position is the unweighted two-atom point of the bond's ends.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

public class BondPO implements PointedObject {
    private transient MolBond bond;
    
    public BondPO(MolBond b) {
        bond = b;
    }

    public MolBond getBond() {
        return bond;
    }

    public MolJoin highlightMe(Graphics2D g, SketchMode so, MolJoin j, 
                               MoleculeGraph piece, MolEditor med) {
        // Nothing is drawn in modes that cannot point to bonds, but the join is still returned.
        if (so.canPointToBond()) {
            double sr = med.getStickdst() * 1.54;
            med.getPainter().hilitBond(med.getMol(), bond, sr, g);
        if (bond != null) {
            // Sgroups are looked up for each end atom on its own, so a bond joining two different
            // extra Sgroups highlights both.
            Sgroup hsg = med.getExtraSgroup(bond.getAtom1());
            if (hsg != null)
                med.getPainter().hilitSgroup(med.getMol(), hsg, g);
            hsg = med.getExtraSgroup(bond.getAtom2());
            if (hsg != null)
                med.getPainter().hilitSgroup(med.getMol(), hsg, g);
            }
        }
        return j;
    }

    public Object getContainedObject() {
        return bond;
    }

    public MPoint getContainedObjectMPointerPos() {
        // Unlike AtomPairPO, no weights are set, so the point uses MAtomSetPoint's handling of an
        // unweighted atom set.
        MolAtom[] atoms = new MolAtom[2];
        atoms[0] = bond.getAtom1();
        atoms[1] = bond.getAtom2();
        return new MAtomSetPoint(atoms);
    }
}
