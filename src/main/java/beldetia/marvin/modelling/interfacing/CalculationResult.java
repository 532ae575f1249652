package beldetia.marvin.modelling.interfacing;

/**
 * Result of an InvokeCalculation.
 */
public interface CalculationResult {
}
