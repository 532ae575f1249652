/*
 * Computes calcDreiding energies for every conformer of an input, or first runs optimizeDreiding
 * on each conformer and then records its energy; the type fixed at construction decides which.
 * invoke builds a new result for a CxnMoleculeInput, or reuses the input when it is already a
 * result. It then gets a Fragment from the input's descriptor using the current CleanSettings, and
 * writes each conformer's energy through overrideEnergy. setOptLimit and setCleanSettings only
 * take effect if called before invoke.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.U;

public class OptimizerCalculation extends InvokeCalculation {

    public static final int CALCULATE_ENERGY = 1;
    public static final int CALCULATE_OPTIMIZE = 2;

    /**
     * 0 matches neither CALCULATE_ENERGY nor CALCULATE_OPTIMIZE.
     */
    private int type = 0;
    private CleanSettings settings = null;

    public OptimizerCalculation(int calcType) {
        type = calcType;
    }
    /**
     * Uses the CleanSettings default until setOptLimit replaces it.
     */
    private double optLimit = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;

    public void setOptLimit(double limit) {
        optLimit = limit;
    }

    public void setCleanSettings(CleanSettings cleanSettings) {
        settings = cleanSettings;
    }

    @Override
    public CalculationResult invoke(CalculationInput input, boolean reportSingleConformer) throws CalculationAbortedException, CalculationFailedException {
        VerbosePrinter verbose = CleanArgs.getVerbosePrinter("OptimizerCalculation.invoke()");
        if (verbose != null) {
            verbose.print("Aquire input");
        }

        // The descriptor is read the same way for both kinds of input, and it supplies the
        // fragment below.
        CxnMoleculeInput cxnInput = (CxnMoleculeInput) input.getInputDescriptor();
        MultipleConformerResult res = null;
        double[][][] coords = input.getCoordinates();

        //create result
        if (input instanceof CxnMoleculeInput) {
            if (verbose != null) {
                verbose.print("Input is CxnMoleculeInput");
            }
            switch (type) {
                case CALCULATE_ENERGY:
                    if (verbose != null) {
                        verbose.print("Allocate res for energy");
                    }
                    // Energy-only result sized to the conformer count, so overrideEnergy fills
                    // slots that already exist.
                    res = new MultipleConformersResultImpl(
                            cxnInput, new double[coords.length]);
                    break;
                case CALCULATE_OPTIMIZE:
                    if (verbose != null) {
                        verbose.print("Allocate res for optimization");
                    }
                    // This constructor stores coords by reference, so the result reports coords[i]
                    // as the optimizer leaves it.
                    res = new MultipleConformersResultImpl(
                            cxnInput, coords, new double[coords.length]);
                    break;
            }
        } else {
            if (verbose != null) {
                verbose.print("Input is a MultipleConformerResult");
            }
            // A previous result is updated in place, and its energies are overwritten.
            res = (MultipleConformerResult) input;
        }

        //get frag
        if (verbose != null) {
            verbose.print("Get fragment");
        }
        Fragment frag = cxnInput.getSelMolFrag(false, settings);

        //invoke
        switch (type) {
            case CALCULATE_ENERGY:
                if (verbose != null) {
                    verbose.print("Invoke energy");
                }
                for (int i = 0; i < coords.length; i++) {
                    double e = frag.calcDreiding(coords[i]);
                    res.overrideEnergy(i, e);
                }
                break;
            case CALCULATE_OPTIMIZE:
                for (int i = 0; i < coords.length; i++) {
                    if (verbose != null) {
                        verbose.print("Invoke optimization on frag" + i, "coords: " + U.toString(coords[i]));
                    }
                    boolean opflg = frag.optimizeDreiding(coords[i], optLimit);
                    // One failed conformer aborts the whole call, and no partial result is
                    // returned.
                    if (!opflg) {
                        throw new CalculationFailedException();
                    }

                    if (verbose != null) {
                        verbose.print("Optimizer converged and returned.", "coords: " + U.toString(coords[i]));
                    }
                    // The energy is evaluated after optimization, on the coordinates as they now
                    // stand.
                    double e = frag.calcDreiding(coords[i]);
                    if (verbose != null) {
                        verbose.print("E=" + e);
                    }
                    res.overrideEnergy(i, e);
                }
                // Records the limit that was used, so the result shows which limit it was
                // optimized to.
                res.overrideOptLimit(optLimit);
                break;
        }

        return res;
    }
}
