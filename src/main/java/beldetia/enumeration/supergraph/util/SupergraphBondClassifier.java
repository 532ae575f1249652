package beldetia.enumeration.supergraph.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

/**
 * Ring classifier of supergraph targets. A supergraph holds the alternatives of a Markush
 * structure side by side, so its own cycles are not rings: a bond of a supergraph is a ring
 * bond if the bond of the original graph union it stands for is a ring bond. Other molecules
 * are classified as by {@link BondClassifier}.
 */
public class SupergraphBondClassifier extends BondClassifier {

    private Supergraph sg = null;

    public void classify(Molecule m) {
        if (m instanceof Supergraph) {
            sg = (Supergraph) m;
        } else {
            sg = null;
            super.classify(m);
        }
    }

    public boolean isRingAtom(int atom) {
        if (sg == null) {
            return super.isRingAtom(atom);
        }
        MolAtom a = sg.getAtom(atom);
        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            if (sg.isRingBond(sg.indexOf(a.getBond(i)))) {
                return true;
            }
        }
        return false;
    }

    public boolean isRingBond(int atom1, int atom2) {
        if (sg == null) {
            return super.isRingBond(atom1, atom2);
        }
        int b = sg.getBtab()[atom1][atom2];
        return b != -1 && sg.isRingBond(b);
    }
}
