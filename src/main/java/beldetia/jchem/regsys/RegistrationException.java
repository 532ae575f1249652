package beldetia.jchem.regsys;

/**
 * Signals that a compound could not be registered.
 */
public class RegistrationException extends Exception {
}
