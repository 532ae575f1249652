package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Brings molecules to a standard form (e.g. aromatized) before they are used as Chemical Terms
 * values or matched.
 */
public interface Standardizer {

    /**
     * Standardizes the molecule in place and returns it.
     */
    Molecule standardize(Molecule mol) throws Exception;
}
