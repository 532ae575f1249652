package beldetia.metabolizer;

/**
 * Storage of the molecules between the steps of the metabolizer: the metabolites written
 * in a step are the substrates read in the next one.
 */
public interface MetabolizerTemporaryStorage {

    /**
     * The exporter of the metabolites of the current step.
     */
    MetabolizerExporter getExporter() throws MetabolizerIOException;

    /**
     * The importer of the substrates of the current step.
     */
    MetabolizerImporter getImporter() throws MetabolizerIOException;

    /**
     * Called after every step: the metabolites become the substrates.
     */
    void newIteration() throws MetabolizerIOException;

    void close() throws MetabolizerIOException;
}
