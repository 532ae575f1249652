package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p> If compound registration got terminated due to an error, then an object of this class will
 * be obtained as a result of the registration. */

public class CompoundNotRegisteredOther extends CompoundRegistrationResult{
	/**
	 * The cause is stored as given and may be null, in which case printOut prints "Other error:
	 * null".
	 */
	public CompoundNotRegisteredOther (String cause){this.cause = cause;}

	private String cause;

	/** Returns a short description of the problem. */
	public String getCause(){return cause;}

	public void printOut(){System.out.println("Other error: " + cause);}
}
