package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p> If an input structure has already been registered as a compound
 * or a component, then an object of this class will be obtained as a
 * result of the registration.
 */

public class CompoundNotRegisteredDuplicateError extends CompoundRegistrationResult{
	/**
	 * The ID stored here is the compound found in the database, not a new one; printOut reports it
	 * as "ID in database".
	 */
	public CompoundNotRegisteredDuplicateError (int registeredCompoundID){this.registeredCompoundID = registeredCompoundID;}

	private int registeredCompoundID;
	/**
	 * Never assigned in this class, so getDuplicatedStructureIDs returns null unless a subclass
	 * sets it.
	 */
	private int[] duplicatedStructureIDs;

	/**
	 * Returns the ID of the compound in the database. If the error occured due to a duplication with
	 * a component that has not been registered by itself, but can be accessed via at least one previously
	 * registered compound, then - if there are more such compounds - any of the accessible compounds can be assigned
	 * to the field, depending on the current implementation.
	 */
	public int getCompoundID(){return registeredCompoundID;}

	/** Returns the IDs of components the structure is duplicated with. This information is returned only if
	    it is not trivial (e.g. duplication with a previously registered compound) */
	public int[] getDuplicatedStructureIDs(){return duplicatedStructureIDs;}

	public void printOut(){System.out.println("Duplication. ID in database: " + registeredCompoundID);}
}
