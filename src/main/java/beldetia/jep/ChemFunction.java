package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import org.nfunk.jep.function.PostfixMathCommandI;

import java.util.Properties;

/**
 * Base of the Chemical Terms functions. The function reads the values of the current
 * evaluation ("mol", "atom", ...) from the context passed to the evaluate call of its ChemJEP,
 * through callback. Results of a function may be cached on the target molecule.
 */
public abstract class ChemFunction extends PostfixMathCommand implements Cloneable {

    protected static final Double NAN = new Double(Double.NaN);

    protected static final Boolean TRUE = Boolean.TRUE;

    protected static final Boolean FALSE = Boolean.FALSE;

    /** Pushed when the function has nothing to work on, e.g. no molecule. */
    protected static final Double UNDECIDED = NAN;

    private transient ChemJEP jep = null;

    /**
     * @param numberOfParameters the parameter count, -1 for any
     */
    protected ChemFunction(int numberOfParameters) {
        this.numberOfParameters = numberOfParameters;
    }

    public void setJEP(ChemJEP jep) {
        this.jep = jep;
    }

    public ChemJEP getJEP() {
        return jep;
    }

    /**
     * The function object that a compiled expression keeps: a copy of this one, so that it reads
     * the context of its own expression. Settings and caches are shared with this one.
     */
    public PostfixMathCommandI getFunction() {
        try {
            return (PostfixMathCommandI) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Results are kept on the target molecule and reused while its graph invariant checksum is
     * unchanged.
     */
    public boolean isCached() {
        return true;
    }

    /**
     * Takes the settings given to the function in the configuration; none by default.
     */
    protected void setParameters(Properties params) throws ParseException {
    }

    /**
     * Asks the evaluation context for a value, null if there is no context or it does not know
     * the value.
     */
    protected Object callback(String name, Object param) {
        Object context = jep != null ? jep.getDynamicContext() : null;
        if (context instanceof CallbackIface) {
            return ((CallbackIface) context).callback(name, param);
        }
        return null;
    }

    /**
     * The integer value of a Number argument; a fractional value is an error.
     */
    public static int getInt(Object p) throws ParseException {
        if (!(p instanceof Number)) {
            throw new ParseException("Not a number: " + p);
        }
        double d = ((Number) p).doubleValue();
        int i = (int) d;
        if (i != d) {
            throw new ParseException("Not an integer: " + p);
        }
        return i;
    }
}
