package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.interop.core.InteropEval;

/**
 * A structure is a hit when the chemical term evaluates on it to a number that the predicate
 * (start/stop/operator) matches; an undefined value is no hit.
 */
public class EvalChemTermCalculator implements ScannerCalculator {
    private final InteropEval evaluator = new InteropEval();
    private final String expression;
    private final String standardizerConfig;
    private final CardinalPredicat predicate;

    public EvalChemTermCalculator(String expression, String predicateInfo, String standardizerConfig) {
        this.expression = expression;
        this.standardizerConfig = standardizerConfig;
        this.predicate = new CardinalPredicat(predicateInfo);
    }

    public boolean yieldsHit(String currentStructure) throws Exception {
        Object value = evaluator.evaluate(currentStructure, standardizerConfig, expression, null, false, true);
        return value != null && predicate.isMatching(Double.parseDouble(value.toString()));
    }
}
