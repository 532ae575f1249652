package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.debug.VerbosePrinter;

/**
 * Base class for calculations run on a CalculationInput; subclasses produce one CalculationResult
 * per call.
 */
public abstract class InvokeCalculation {
    
    protected VerbosePrinter vp = null;
    
    /** 
     * @throws CalculationAbortedException the run was interrupted
     * @throws CalculationFailedException calculation was not successful
     * @return the single CalculationResult
     */
    public abstract CalculationResult invoke(CalculationInput input, boolean reportSingleConformer) throws CalculationAbortedException, CalculationFailedException;
    /**
     * Convenience overload that asks for the full set of conformers, never a single one.
     */
    public CalculationResult invoke(CalculationInput input) throws CalculationAbortedException, CalculationFailedException {
	return invoke(input,false);
    }

    /** Ha nullra allitja, nincs kiiras */
    public void setVerbosePrinter(VerbosePrinter printer) {
	vp = printer;
    }
    public VerbosePrinter getVerbosePrinter() {
	return vp;
    }
}
