package beldetia.jchem.regsys.cmpdreg.result;

/** <p> If an input structure can't be registered because an error occured during the standardization
 * process, then an object of this class will be obtained as a result of the registration.*/

public class CompoundNotRegisteredStandardizationError extends CompoundRegistrationResult{
	/** Returns a short description of the problem. */
	public String cause(){return null;}
}
