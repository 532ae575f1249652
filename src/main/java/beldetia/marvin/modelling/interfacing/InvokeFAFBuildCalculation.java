/*
 * Builds coordinates for one fragment with FuseBuilder, trying the CleanParams entries of params
 * in order until one succeeds. The input must be a selection-backed CxnMoleculeInput, whose
 * non-hydrogenized Fragment supplies the molecule and its stereo criteria. invoke reads both
 * params and settings, so setParams and setSettings have to be called first.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;

// ##########################################################
/** Fuse And Forget */
public class InvokeFAFBuildCalculation extends InvokeCalculation {

    /**
     * List of FuseBuilder.CleanParams; entry 0 is tried first, and later entries are fallbacks.
     */
    private myList params = null; 
    private CleanSettings settings = null;

    public void setSettings(CleanSettings cleanSettings) {
	settings = cleanSettings;
    }

    public void setParams(myList parameters) {
	params = parameters;
    }

    public CalculationResult invoke(CalculationInput input,
				    boolean reportSingleConformer
				    ) 	throws CalculationAbortedException, 
					      CalculationFailedException {

	debugPrintout debug = CleanArgs.getDebug();

	if (debug!=null && debug.getWillPrint()) {
	    debug.println("StartClean2() invoked");
	    debug.incLevel("Parameters:");
	    for (int i = 0; i < params.size(); i++) {
		((FuseBuilder.CleanParams)params.get(i)).printout(debug);
	    }
	    debug.decLevel();
	}

	Fragment frag = ((CxnMoleculeInput)input).getSelMolFrag(false, settings);
	StereoCriteriaList stereo = frag.getStereo();
	myMolecule mol = frag.getFragMol();

	FuseBuilder builder = new FuseBuilder(mol,stereo);

	if (debug!=null && debug.getWillPrint()) {
	    debug.incLevel("Given molecule:");
	    mol.printout(debug);
	    debug.decLevel();
	}

	int iterIndex = 0;

	boolean newIterRequired = false;
	do {
	    
	    FuseBuilder.CleanParams cleanParams = (FuseBuilder.CleanParams)params.get(iterIndex);

	    // When a tracer is active, its task is switched before each makeCoords2 call and debug is
	    // fetched again, so output after the switch goes to whatever printer getDebug now returns.
	    if (CleanArgs.cltracer != null) {
		CleanArgs.cltracer.changeTaskID(Tracer.TIDS.MAKECOORD, 0); 
		debug = CleanArgs.getDebug(); // makecoords2 elotti tracer atvaltas.
	    }

	    // One builder is reused across attempts; each attempt runs makeCoords2 with the current
	    // parameter set.
	    int cleanRes = builder.makeCoords2(cleanParams, null, settings, settings.isOptionCAGiven());

	    if (debug!=null && debug.getWillPrint()) {
		debug.printB("Cleaner result:");
		switch (cleanRes) {
		case FuseBuilder.MAKECOORDS_OK: debug.println("OK."); break;
		case FuseBuilder.MAKECOORDS_FAILED: debug.println("FAILED."); break;
		case FuseBuilder.MAKECOORDS_CANCELLED: debug.println("CANCELLED."); break;
		}
	    }

	    newIterRequired = false;

	    // Cancellation ends at once with CalculationAbortedException, success returns the
	    // builder's coordinates, and failure moves to the next parameter set. For example, with
	    // three sets where the first two fail, the third attempt's coordinates are returned; if
	    // all three fail, CalculationFailedException is thrown.
	    if (cleanRes == FuseBuilder.MAKECOORDS_CANCELLED) 
		throw new CalculationAbortedException();
	    if (cleanRes == FuseBuilder.MAKECOORDS_OK) {
		MultipleConformersResultImpl result = 
		    new MultipleConformersResultImpl(input, 
						     builder.getCoordinates());
		return result; 
	    }
	    if (cleanRes == FuseBuilder.MAKECOORDS_FAILED) {
		if (params.size() > iterIndex+1) {
		    iterIndex++;
		    newIterRequired = true;
		}
	    } // FAILED
	    if (cleanRes != 1 && !newIterRequired) {
		throw new CalculationFailedException();
	    }
	} while (newIterRequired);

	throw new CalculationFailedException();
    }


}
