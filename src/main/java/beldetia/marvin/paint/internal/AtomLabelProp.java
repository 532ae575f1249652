package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of atom label of the AtomLabeller: it appends its part of the label
 * (ending with a comma) for the atoms where it is visible.
 */
public interface AtomLabelProp {

    /** Sets the molecule whose atoms are labelled next. */
    void setMol(MoleculeGraph mol);

    /** Appends the label of the atom (and a comma) if it has one. */
    void appendLabel(StringBuffer sb, MolAtom atom, int atomIndex);

    /** True if the atom has a label of this kind. */
    boolean isVisible(MolAtom atom);
}
