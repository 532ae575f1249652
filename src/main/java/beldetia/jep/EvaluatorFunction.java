package beldetia.jep;

import org.nfunk.jep.ParseException;

/**
 * A Chemical Terms function that evaluates inner expressions; they are compiled by the
 * evaluator the function belongs to.
 */
public abstract class EvaluatorFunction extends ChemFunction {

    private transient Evaluator evaluator = null;

    protected EvaluatorFunction(int numberOfParameters) {
        super(numberOfParameters);
    }

    public void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    /**
     * Compiles an inner expression with the evaluator's variables and functions.
     */
    protected ChemJEP compile(String expr, Class contextClass) throws ParseException {
        if (evaluator == null) {
            throw new ParseException("No evaluator to compile: " + expr);
        }
        return evaluator.compile(expr, contextClass);
    }
}
