package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels the mapped atoms with their atom map number.
 */
public class AtomMapLabeller implements AtomLabelProp {

    public void setMol(MoleculeGraph mol) {
    }

    public void appendLabel(StringBuffer sb, MolAtom atom, int atomIndex) {
        if (isVisible(atom)) {
            sb.append(atom.getAtomMap());
            sb.append(',');
        }
    }

    public boolean isVisible(MolAtom atom) {
        return atom.getAtomMap() > 0;
    }
}
