package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Reads descriptor sets one by one, e.g. generating them from the molecules of a source.
 */
public abstract class MDReader {

    /** The set filled by next(). */
    protected MDSet mdSet = null;
    /** Descriptors are generated from molecules, not read as data. */
    protected boolean generateDescriptor = true;
    /** Sets get consecutive ids counted from 1 instead of the source's ids. */
    protected boolean generateId = false;
    /** The next generated id. */
    protected int id = 1;
    /** next() returns a copy of the set, not the reused one. */
    protected boolean cloneResult = true;
    /** The molecule of the last set read, if the source has one. */
    protected Molecule lastReadMolecule = null;

    /**
     * @return the next descriptor set, null at the end
     */
    public abstract MDSet next() throws MDReaderException;

    /**
     * @return the molecule of the last set read, or null
     */
    public Molecule getMolecule() throws MDReaderException {
        return lastReadMolecule;
    }

    /**
     * @return the id of the last set read
     */
    public abstract int getLastID() throws MDReaderException;

    public abstract void close() throws MDReaderException;

    /**
     * Restarts reading from the first set.
     */
    public void reset() throws MDReaderException {
        id = 1;
        lastReadMolecule = null;
    }

    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }

    public MDSet getMDSet() {
        return mdSet;
    }
}
