package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Returns a copy of the original molecule. It cannot be used to enumerate and
 * is just a wrapper around setMolecule call so that the results have the same
 * base type.
 *
 * @see ChemicalEnumerator
 * @see MolEnumerator
 */
public class SimpleEnumerator extends MolEnumerator {
    private Molecule mol = null;
    /**
     * Consumed by nextElement0 and set again by every setMol, even with the same molecule.
     */
    private boolean more = false;

    /**
     * Does nothing except creating itself an object. Use setMol to initialize
     * the enumerator.
     */
    public SimpleEnumerator() {
        super(); // do nothing
    }

    /**
     * Initializes the enumerator with given molecule.
     *
     * @param molP the molecule where to search for unions.
     */
    public SimpleEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Sets the molecule. After this call every new search will again return the
     * same element. hasMoreElements() will return <code>true</code>, just a
     * call to the appropriate nextElement() will return the molecule again.
     * This way the enumerator works as a wrapper around a single molecule.
     */
    public void setMol(Molecule molP) {
        this.mol = molP;
        more = true;
    }

    /**
     * Returns a clone of the enumerator sharing the molecule.
     */
    public Object clone() {
        SimpleEnumerator ale = (SimpleEnumerator)super.clone();
        // The copy refers to the same molecule object as this one.
        ale.mol = this.mol;
        return ale;
    }

    /**
     * Returns <code>more</code> flag, or <code>true</code> in random mode.
     * The flag is set by setMol(Molecule) and reset in nextElement(). The flag
     * holds <code>true</code> if there exists a Molecule to return via
     * nextElement().
     *
     * @see #setMol(Molecule)
     */
    public boolean hasMoreElements0() {
        // In random mode this stays true, so nextElement0 returns a fresh clone on every call.
        return more || random;
    }

    /**
     * Instructs the {@link ChemicalEnumerator ChemicalEnumerator} subclasses to
     * return results randomly if possible.
     *
     * @param r true, if random results are required
     */
    public void setRandom(boolean r) {
        super.setRandom(r);
    }

    /**
     * Returns the molecule with a deep clone of internal molecule.
     *
     * @param random ignored
     */
    protected Molecule nextElement0(boolean random) {
        if (hasMoreElements0()) {
            // A clone is returned so that unmarkUnionAtoms and any changes by the caller do not
            // touch the stored molecule.
            Molecule m = mol.cloneMolecule();

            unmarkUnionAtoms(m);

            more = false;
            return m;
        }
        return null;
    }
}
