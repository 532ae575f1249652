package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p> If an input structure can't be registered because it doesn't pass one of the validation
 * rules specified in the registration configuration, then an object of this class will be obtained
 * as a result of the registration.*/

public class CompoundNotRegisteredValidationError extends CompoundRegistrationResult{
	/**
	 * Never assigned in this class, so getStandardizedCompound returns null unless a subclass sets
	 * it.
	 */
	private String standardizedCompound;

	/**
	 * Returns the standardized structure, or null if it is not available.
	 */
	public String getStandardizedCompound(){
				return standardizedCompound;
	}
	
	/**
	 * Returns the numeric identifier of the structure validation rule that was violated.
	 * Currently always 0.
	 */
	public int getViolatedRuleID(){
		// Fixed at 0, so callers cannot yet tell which rule failed.
		return 0;
	}
	
	/**
	 * Returns the explanation specified for the structure validation rule that was violated.
	 * Currently always null.
	 */
	public String explanation(){
		return null;
	}
	
	/**
	 * Returns the value of the message prefix property for the structure validation rule that was violated.
	 * Currently always null.
	 */
	public String whatToDo(){
		return null;
	}
}
