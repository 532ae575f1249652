package beldetia.marvin.modelling.interfacing;

/**
 * The calculation was interrupted (cancelled).
 */
public class CalculationAbortedException extends Exception {
}
