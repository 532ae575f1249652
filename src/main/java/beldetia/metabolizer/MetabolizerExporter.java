package beldetia.metabolizer;

import beldetia.struc.Molecule;

/**
 * Target of the metabolites of a metabolizer step.
 */
public interface MetabolizerExporter {

    /**
     * Writes a metabolite.
     */
    void export(Molecule m) throws MetabolizerIOException;

    void close() throws MetabolizerIOException;
}
