package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p>Objects of this class and its subclasses carry information returned
 * when registering a compound.
 *
 */

public abstract class CompoundRegistrationResult{
	/**
	 * Does nothing by default; subclasses that have something to report override it.
	 */
	public void printOut(){};
}
