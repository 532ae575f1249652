package beldetia.jchem.regsys.cmpdreg.result;

import beldetia.jchem.regsys.cmpdreg.RegistrationInputRecordWithTypes;

/**
 * <p> If an input structure can't be registered because an error occured during the standardization
 * process, but this error can be cured by some manual interaction, then an object of this class
 * will be returned as a result of the registration.*/

public class CompoundNotRegisteredSuspended extends CompoundRegistrationResult{
	/**
	 * Keeps the input record so the structure can be fixed by hand and submitted again later.
	 */
	public  CompoundNotRegisteredSuspended(RegistrationInputRecordWithTypes inputRecord){this.rirwt = inputRecord;}

	private RegistrationInputRecordWithTypes rirwt;

	/**
	 * Returns the registration input record containing the input structure to register.
	 */
	public RegistrationInputRecordWithTypes getInputRecord(){return rirwt;}

	/**
	 * Prints a fixed message only; the record itself is reached through getInputRecord.
	 */
	public void printOut(){System.out.println("Manually interaction needed!");}
}
