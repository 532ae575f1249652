package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p>If an input structure can be successfully registered as a component or a compound,
 * then an object of this class will be obtained as a result of the registration. In the object, there
 * can be found the ID of the registered compound or the ID of the compound to which the
 * component belongs to.
 */

public class CompoundRegistered extends CompoundRegistrationResult{
	/**
	 * For a component the ID is the owning compound's ID, not the component's own.
	 */
	public CompoundRegistered(int newCompoundID){this.compoundID = newCompoundID;}

	private int compoundID;
	/**
	 * Defaults to false, so printOut adds the mixture warning only after setMixture(true).
	 */
	private boolean mixture = false;

	/** Returns the ID of the compound if this object was obtained by registering one, or
	  * the ID of the compound the component was registered for. */
	public int getCompoundID(){return compoundID;}

	/** Marks the result as a mixture; printOut then adds a warning. */
	public void setMixture(boolean isMixture){mixture = isMixture;}

	public void printOut(){System.out.println("Registration successful. New ID: " + compoundID + (mixture ? "  Warning: mixture." : ""));}
}
