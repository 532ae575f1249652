package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Decides whether a molecule is kept.
 */
public interface MolFilter {

    /**
     * Returns true if the molecule is accepted.
     */
    boolean accept(Molecule mol);
}
