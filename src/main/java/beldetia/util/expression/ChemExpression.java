package beldetia.util.expression;

import beldetia.jep.ChemJEP;
import beldetia.util.expression.function.SearchMap;
import org.nfunk.jep.ParseException;

/**
 * A compiled chemical terms expression evaluated with a {@link DynamicContext}. The search map
 * given to the constructor is the "map" function of the expression: map(n) is the target atom
 * matched to the query atom with map number n in the current hit.
 */
public class ChemExpression {

    private final ChemJEP jep = new ChemJEP(DynamicContext.class);

    /**
     * @param expression the expression text
     * @param map the search map of the search evaluating the expression, or null
     * @throws ParseException on a syntax error
     */
    public ChemExpression(String expression, SearchMap map) throws ParseException {
        if (map != null) {
            jep.addFunction("map", map);
        }
        jep.compile(expression);
    }

    public DynamicContext getDynamicContext() {
        return (DynamicContext) jep.getDynamicContext();
    }

    public void setDynamicContext(DynamicContext context) {
        jep.setDynamicContext(context);
    }

    public boolean evaluate_boolean() throws ParseException {
        return jep.evaluate_boolean(getDynamicContext());
    }
}
