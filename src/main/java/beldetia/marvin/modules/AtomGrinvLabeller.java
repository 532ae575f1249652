package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels every atom with its graph invariant.
 */
public class AtomGrinvLabeller implements AtomLabelProp {
    private MoleculeGraph mol;
    private int[] grinv;

    public void setMol(MoleculeGraph m) {
        mol = m;
        grinv = null;
    }

    public void appendLabel(StringBuffer sb, MolAtom atom, int atomIndex) {
        if (mol == null || atomIndex < 0 || atomIndex >= mol.getAtomCount()) {
            return;
        }
        if (grinv == null || grinv.length != mol.getAtomCount()) {
            grinv = new int[mol.getAtomCount()];
            mol.getGrinv(grinv);
        }
        sb.append(grinv[atomIndex]);
        sb.append(',');
    }

    public boolean isVisible(MolAtom atom) {
        return true;
    }
}
