package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p> If an input structure can't be registered because it's duplicated with the compound to be registered,
 * then an object of this class will be obtained as a result of the registration.
 */

public class CompoundNotRegisteredNewDuplicateError extends CompoundNotRegisteredDuplicateError{
	/**
	 * Only passes the ID up; the subclass exists so callers can tell a clash inside the batch
	 * being registered from one with the database by type.
	 */
	public CompoundNotRegisteredNewDuplicateError (int registeredCompoundID){super(registeredCompoundID);}
}
