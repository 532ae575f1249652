package beldetia.metabolizer;

import beldetia.struc.Molecule;

/**
 * Source of the substrates of a metabolizer step.
 */
public interface MetabolizerImporter {

    /**
     * Returns the number of molecules of the source.
     */
    long getMoleculeCount() throws MetabolizerIOException;

    /**
     * Returns the next molecule.
     */
    Molecule next() throws MetabolizerIOException;

    /**
     * Tests whether there are more molecules.
     */
    boolean hasNext() throws MetabolizerIOException;

    void close() throws MetabolizerIOException;
}
