/*
 * Holds a set of conformers for one calculation input: coordinates indexed conformer × atom ×
 * axis, one energy per conformer, the conformer count and an optimization limit. Constructors that
 * take coordinates cast the input to CxnMoleculeInput and throw UnsupportedOperationException when
 * a conformer's atom count does not match it. The energy-only constructors skip this check. Either
 * array may stay null, which the availability methods report. overrideEnergy creates the energy
 * array on first use, so callers can fill energies one conformer at a time after construction.
 * Arrays passed in are stored and returned by reference; the two constructors taking
 * storedConfCount build new outer arrays but share the atom rows.
 */
package beldetia.marvin.modelling.interfacing;

public class MultipleConformersResultImpl extends MultipleConformerResult {

    private double[][][] coordinates = null;
    private double[] energies = null;
    /**
     * -1 means no count has been set yet; every constructor replaces it.
     */
    private int confCount = -1;
    /**
     * Stays -1 until overrideOptLimit is called, so a result that was never optimized reports -1.
     */
    private double optLimit = -1;

    @Override
    public int size() {
        // overrideEnergy also sets this to 1 when the result had no data at all.
        return confCount;
    }

    @Override
    public double[][][] getCoordinates() {
        return coordinates;
    }

    @Override
    public double[] getEnergy() {
        return energies;
    }

    @Override
    public double[][] getCoordinates(int conf) {
        // Needs coordinates to be available, and returns the live atom rows, so a caller that
        // writes into them changes this result.
        return coordinates[conf];
    }

    @Override
    public double getEnergy(int conf) {
        return energies[conf];
    }

    @Override
    public boolean isEnergyAvailable() {
        return energies != null;
    }

    @Override
    public boolean isCoordinatesAvailable() {
        return coordinates != null;
    }

    @Override
    public double getOptLimit() {
        return optLimit;
    }

    /**
     * Takes the atom count from the first conformer. The constructors make every conformer match
     * the input's atom count, so any conformer would give the same number.
     */
    public int getAtomCount() {
        if (!isCoordinatesAvailable()) {
            return 0;
        }
        return getCoordinates(0).length;
    }

    @Override
    public void overrideEnergy(int conf, double energy) {
        // With neither array present the result was never sized, so it becomes a one-conformer
        // result and conf must be 0.
        if (energies == null && coordinates == null) {
            confCount = 1;
            energies = new double[1];
        } else if (energies == null) {
            energies = new double[confCount];
        }
        energies[conf] = energy;
    }

    @Override
    public void overrideOptLimit(double limit) {
        optLimit = limit;
    }

    public CalculationInput getInputDescriptor() {
        return inputDescriptor;
    }

    /**
     * Descriptor of the molecule input used to generate this result.
     */
    private CalculationInput inputDescriptor;

    /**
     * If <code>null</code>, this result is its own only fragment, otherwise
     * stores the descriptors of each fragment of the input.
     */
    private CalculationInput[] frags = null;

    /**
     * How the atoms of the molecule input associate with the fragments.
     */
    private int[] atomToFrag = null;

    /**
     * Is the only fragment of the input is equal to it.
     */
    private boolean singleFrag = false;

    /**
     * Stores the per-fragment results and a map from each input atom to its fragment number, which
     * findFrags and getAtomToFrag read back.
     */
    public void setFrags(MultipleConformerResult[] frags, int[] atomToFrag) {
        this.frags = frags;
        this.atomToFrag = atomToFrag;
    }

    public CalculationInput[] findFrags() {
        if (frags == null) {
            // With no fragments set, the whole result counts as its own single fragment.
            return new CalculationInput[]{this};
        } else {
            return frags;
        }
    }

    public int[] getAtomToFrag() {
        return atomToFrag;
    }

    /**
     * Fragment to molecule index
     */
    private int[] fragIndex = null;

    public int[] getFragIndex() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isSingleFrag() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Single-conformer result with an energy but no coordinates, so isCoordinatesAvailable returns
     * false.
     */
    public MultipleConformersResultImpl(
            CalculationInput input,
            double energy) {
        confCount = 1;
        energies = new double[]{energy};
        inputDescriptor = input;
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[][] coords) {
        //check molInput
        CxnMoleculeInput molInput = (CxnMoleculeInput) input;
        // Each coordinate row is one atom, so the row count must equal the input's atom count.
        if (molInput.getAtomCount() != coords.length) {
            throw new UnsupportedOperationException();
        }
        //set single conf
        confCount = 1;

        inputDescriptor = input;
        coordinates = new double[][][]{coords};
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[][][] coords) {

        //check molInput
        CxnMoleculeInput molInput = (CxnMoleculeInput) input;
        for (int i = 0; i < coords.length; i++) {
            if (molInput.getAtomCount() != coords[i].length) {
                throw new UnsupportedOperationException();
            }
        }
        // The conformer count is the outer length; an empty array gives zero conformers without
        // any error.
        confCount = coords.length;
        inputDescriptor = input;
        coordinates = coords;
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[][] coords,
            double energy) {
        //check molInput
        CxnMoleculeInput molInput = (CxnMoleculeInput) input;
        if (molInput.getAtomCount() != coords.length) {
            throw new UnsupportedOperationException();
        }
        //set single conf
        confCount = 1;

        inputDescriptor = input;
        coordinates = new double[][][]{coords};
        energies = new double[]{energy};
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[][][] coords,
            double[] energyValues,
            int storedAtomCount,
            int storedConfCount) {

        //check molInput
        CxnMoleculeInput molInput = (CxnMoleculeInput) input;
        // Keeps only the first storedAtomCount atom rows of the first storedConfCount conformers,
        // and drops extra rows. For example, conformers of 5 rows with storedAtomCount 4 keep rows
        // 0 to 3. storedConfCount must not exceed coords.length or energyValues.length.
        if (molInput.getAtomCount() != storedAtomCount) {
            throw new UnsupportedOperationException();
        }
        for (int i = 0; i < coords.length; i++) {
            if (coords[i].length < storedAtomCount) {
                throw new UnsupportedOperationException();
            }
        }
        if (coords.length != energyValues.length) {
            throw new UnsupportedOperationException();
        }

        //prepare
        confCount = storedConfCount;
        inputDescriptor = input;
        // New outer arrays, but each atom row is the same object as in coords.
        coordinates = new double[storedConfCount][storedAtomCount][];
        energies = new double[storedConfCount];

        for (int i = 0; i < storedConfCount; i++) {
            for (int j = 0; j < storedAtomCount; j++) {
                coordinates[i][j] = coords[i][j];
            }
            energies[i] = energyValues[i];
        }
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[][][] coords,
            double[] energyValues,
            int storedConfCount) {

        //check molInput
        CxnMoleculeInput molInput = (CxnMoleculeInput) input;
        // Every conformer must match the input's atom count. Only the first storedConfCount
        // conformers and energies are kept, sharing each conformer's rows.
        for (int i = 0; i < coords.length; i++) {
            if (molInput.getAtomCount() != coords[i].length) {
                throw new UnsupportedOperationException();
            }
        }
        if (coords.length != energyValues.length) {
            throw new UnsupportedOperationException();
        }

        //prepare
        confCount = storedConfCount;
        inputDescriptor = input;
        coordinates = new double[storedConfCount][][];
        energies = new double[storedConfCount];

        for (int i = 0; i < storedConfCount; i++) {
            coordinates[i] = coords[i];
            energies[i] = energyValues[i];
        }
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[][][] coords,
            double[] energyValues) {

        //check molInput
        CxnMoleculeInput molInput = (CxnMoleculeInput) input;
        for (int i = 0; i < coords.length; i++) {
            if (molInput.getAtomCount() != coords[i].length) {
                throw new UnsupportedOperationException();
            }
        }
        // Energies pair with conformers index for index, so the lengths must match.
        if (coords.length != energyValues.length) {
            throw new UnsupportedOperationException();
        }

        //take over all
        confCount = coords.length;
        inputDescriptor = input;
        coordinates = coords;
        energies = energyValues;
    }

    public MultipleConformersResultImpl(
            CalculationInput input,
            double[] energyValues) {
        // Energy-only result with one conformer per energy value and no coordinates.
        confCount = energyValues.length;
        inputDescriptor = input;
        energies = energyValues;
    }
}
