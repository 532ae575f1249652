package beldetia.marvin.modelling.struc;

/**
 * A set of conformers of one fragment: coordinates and energies by conformer index.
 */
public interface Multiconformer {
    /** Results of a build run; the same values as the STATE_ codes of BuildCommandBase. */
    public static final int COMPLETE = 1;
    public static final int FAILED = 2;
    public static final int CANCELLED = 3;

    public double[][][] getCoordinates();
    public double[][] getCoordinates(int confid);
    public void setCoordinates(double[][][] coordinates);
    public double[] getEnergies();
    public void setEnergies(double[] energies);
    public int getConfCount();
    public int getAtomCount();
    public void removeConformer(int confid);
    public void applyConfPerm(int[] confperm);
}
