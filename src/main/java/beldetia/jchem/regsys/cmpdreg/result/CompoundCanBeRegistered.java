package beldetia.jchem.regsys.cmpdreg.result;

/**
 * <p> If an input structure can be registered as a new compound, then
 * an object of this class - which does not contain any information -
 * can be obtained as a result of the registration.
 */

public class CompoundCanBeRegistered extends CompoundRegistrationResult{}
