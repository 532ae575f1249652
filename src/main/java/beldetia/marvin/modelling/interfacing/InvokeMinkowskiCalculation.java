/*
 * Generates coordinates for one selection-backed CxnMoleculeInput with a single
 * MinkowskiBuilder.startClean call, and wraps the returned table in a MultipleConformersResultImpl
 * built from coordinates only.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;

// ##########################################################
/** Single-fragment Minkowski immediate generation. */
public class InvokeMinkowskiCalculation extends InvokeCalculation {

    private CleanSettings settings = null;

    public void setSettings(CleanSettings cleanSettings) {
	settings = cleanSettings;
    }


    public CalculationResult invoke(CalculationInput input,
				    boolean reportSingleConformer
				    ) 	throws CalculationAbortedException, 
					      CalculationFailedException {
	
	CxnMoleculeInput cxn = (CxnMoleculeInput) input;

	debugPrintout debug = CleanArgs.getDebug();

	double coords[][];

	// The builder receives a fresh debugPrintout when no debug printer is configured, so it never
	// gets null; the selection is passed both here and to startClean.
	MinkowskiBuilder minki = new MinkowskiBuilder(debug==null ? new debugPrintout() : debug, cxn.getSelMol(), 48, true);

	if (debug!=null) debug.printBC("Invoke startClean");
	coords = minki.startClean(null, cxn.getSelMol(), settings);
	if (debug!=null) debug.printBC("startClean returned.");

	// Visszaadas.
	MultipleConformersResultImpl result;
	result = new MultipleConformersResultImpl(input, 
	  coords);
	
	return result; 
    }

}
