package beldetia.marvin.modelling.interfacing;

/**
 * The calculation was not successful.
 */
public class CalculationFailedException extends Exception {
}
