/*
 * Delegates single-fragment cleaning to FragClean.startCleanOnSingleFragment, passing the input,
 * the settings stored by setSettings and the caller's single-conformer flag unchanged.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FragClean;

// ##########################################################
/** Fuse, Fuse and Forget */
public class InvokeFFFBuildCalculation extends InvokeCalculation {

    private CleanSettings settings = null;

    public void setSettings(CleanSettings cleanSettings) {
        settings = cleanSettings;
    }


	public CalculationResult invoke(CalculationInput input,
			boolean reportSingleConformer
	) 	throws CalculationAbortedException, 
	CalculationFailedException {
		return FragClean.startCleanOnSingleFragment(input, settings,
				reportSingleConformer);
	}
}
