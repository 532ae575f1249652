package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Generates and stores the descriptors of molecules.
 */
public abstract class MDWriter {

    /** Names of the descriptors written. */
    protected String[] mdNames = null;

    /**
     * Generates the descriptors of the molecule and stores them under the given id.
     */
    public abstract void put(Molecule mol, int id) throws MDWriterException;

    public abstract void close() throws MDWriterException;
}
