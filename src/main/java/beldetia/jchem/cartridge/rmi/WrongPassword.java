package beldetia.jchem.cartridge.rmi;

/**
 * Thrown when the password given for an administration command
 * is not correct.
 */
public class WrongPassword extends Exception {
}
