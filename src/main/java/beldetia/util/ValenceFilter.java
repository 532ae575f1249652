package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Molecule filter that accepts molecules without valence errors.
 */
public class ValenceFilter implements MolFilter {
	public ValenceFilter() {}

    /**
     * Decides whether the given Molecule can be accepted by this
     * filter or not.
     */
    public boolean accept(Molecule mol) {
			// The check is called on every accept, before the error flag is read.
			mol.valenceCheck();
			return !mol.hasValenceError();
    }
}
