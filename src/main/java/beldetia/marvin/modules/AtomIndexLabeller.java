package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels every atom with its number (index + 1).
 */
public class AtomIndexLabeller implements AtomLabelProp {

    public void setMol(MoleculeGraph mol) {
    }

    public void appendLabel(StringBuffer sb, MolAtom atom, int atomIndex) {
        sb.append(atomIndex + 1);
        sb.append(',');
    }

    public boolean isVisible(MolAtom atom) {
        return true;
    }
}
