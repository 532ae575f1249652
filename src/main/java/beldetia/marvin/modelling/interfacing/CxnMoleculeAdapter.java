/*
 * Dispatches a CxnMoleculeInput to one of two wrappers around the same base calculation. Inputs
 * that RxnMoleculeAdapter.isRxnMolecule accepts go to a RxnMoleculeAdapter created on first use,
 * and all other inputs go to the MultifragMoleculeAdapter built in the constructor. The verbose
 * printer is copied from the base calculation, so messages from this class go to the same printer.
 */
package beldetia.marvin.modelling.interfacing;

/** A CxnMolecule adaptert hozza tobbfragmentumu CxnMolekula inputjait */
public class CxnMoleculeAdapter extends InvokeCalculation {

    private InvokeCalculation base = null;

    private MultifragMoleculeAdapter mfa = null;
    private RxnMoleculeAdapter rma = null;

    public CxnMoleculeAdapter(InvokeCalculation basecalc) {
	setVerbosePrinter(basecalc.getVerbosePrinter());
	if (vp != null)
	    vp.print("CxnMoleculeAdapter constructed");

	base = basecalc;

	mfa = new MultifragMoleculeAdapter(basecalc);
    }

    public CalculationResult invoke(CalculationInput input,
				    boolean reportSingleConformer
				    ) 	throws CalculationAbortedException, 
				      CalculationFailedException {

	CxnMoleculeInput mi = (CxnMoleculeInput)input.getInputDescriptor();
	
	if (RxnMoleculeAdapter.isRxnMolecule(mi)) {
	    if (vp != null)
		vp.print("Invoke on RxnMolecule");
	    if (rma == null)
		rma = new RxnMoleculeAdapter(base);
	    return rma.invoke(input); // no single conf. reporting in calcm fragments
	}
	if (vp != null)
	    vp.print("Invoke on Multifrag");
	return mfa.invoke(input, reportSingleConformer);
    }

}
