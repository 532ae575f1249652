package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

/**
 * StructHandler interface provides an API for indexing structures
 * (creating fingerprints).
 */
public interface StructHandler {
    /**
     * Returns false for a structure that could not be indexed but did not halt the run.
     */
    public boolean index(String rowid, byte structure[]) throws Exception;
    public void close(boolean commit) throws Exception;
}
