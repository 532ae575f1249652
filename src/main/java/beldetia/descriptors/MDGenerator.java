package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Base of the descriptor generators. Optionally counts, for each descriptor cell, how many of the
 * generated descriptors have it set.
 */
public abstract class MDGenerator implements MolecularDescriptorGenerator {

    protected boolean createStatistics = false;
    protected int[] freqCount = null;

    public abstract String[] generate(Molecule m, MolecularDescriptor d)
            throws MDGeneratorException;

    /**
     * Adds the cells of a generated descriptor to the frequency counts.
     */
    protected void updateStatistics(MolecularDescriptor d) {
        if (freqCount == null) {
            freqCount = new int[d.getParameters().getLength()];
        }
        calcFreqCount(d);
    }

    protected int calcFreqCount(MolecularDescriptor d) {
        return 0;
    }
}
