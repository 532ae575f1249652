package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;

import java.util.Properties;
import java.util.Stack;

/**
 * Gives an object of the reaction being evaluated, from the reaction context of a reaction rule:
 * a reactant or product by 0-based index, or a reactant or product atom by atom map number.
 */
public class ReactionObject extends ChemFunction {

    /** The context value: "reactant", "product", "ratom" or "patom". */
    private String object = null;

    public ReactionObject() { super(1); }

    protected void setParameters(Properties params) throws ParseException {
        object = params.getProperty("object");
        if (object == null) throw new ParseException("Reaction object is not set.");
    }

    public boolean isCached() {
        return false;
    }

    /**
     * <pre>
     * ratom(m), patom(m)          reactant / product atom of map number m
     * reactant(i), product(i)     i-th reactant / product
     * </pre>
     */
    public void run(Stack s) throws ParseException {
        Object p = s.pop();
        Object result = callback(object, new Integer(getInt(p)));
        if (result == null) throw new ParseException("No " + object + " " + p + " in the reaction.");
        s.push(result);
    }
}
