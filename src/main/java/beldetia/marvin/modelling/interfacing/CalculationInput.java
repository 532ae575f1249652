package beldetia.marvin.modelling.interfacing;

/**
 * Input of an InvokeCalculation: a molecule or a set of its conformers, split to fragments.
 */
public interface CalculationInput {
    public int getAtomCount();
    /** The fragments of this input; a single fragment gives an array of this. */
    public CalculationInput[] findFrags();
    /** Atom indices of this fragment in the whole molecule. */
    public int[] getFragIndex();
    public int[] getAtomToFrag();
    public boolean isSingleFrag();
    public double[][][] getCoordinates();
    /** The original molecule input that this input was made from. */
    public CalculationInput getInputDescriptor();
}
