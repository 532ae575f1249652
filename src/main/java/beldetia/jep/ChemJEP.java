package beldetia.jep;

import beldetia.jep.context.AtomContext;
import beldetia.jep.context.MolContext;
import beldetia.license.LicenseException;
import org.nfunk.jep.EvaluatorVisitor;
import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.SymbolTable;
import org.nfunk.jep.function.PostfixMathCommandI;

/**
 * A compiled Chemical Terms expression. It is the JEP expression parser with the standard
 * functions and constants, undeclared variables allowed, and an evaluation context: the context
 * passed to evaluate gives the values of the "mol" (molecule) and "atom" (atom index) variables
 * and answers the callbacks of the chemical functions.
 */
public class ChemJEP extends JEP {

    private Class contextClass = null;

    private Object dynamicContext = null;

    /**
     * @param contextClass the class of the contexts the expression is evaluated with, or null
     */
    public ChemJEP(Class contextClass) {
        this.contextClass = contextClass;
        addStandardFunctions();
        addStandardConstants();
        setAllowUndeclared(true);
    }

    /**
     * A chemical function is added as its own copy (getFunction) bound to this expression, so an
     * inner expression compiled by a function such as filter does not take the functions of this
     * one over.
     */
    public void addFunction(String name, PostfixMathCommandI function) {
        if (function instanceof ChemFunction) {
            function = ((ChemFunction) function).getFunction();
            ((ChemFunction) function).setJEP(this);
        }
        super.addFunction(name, function);
    }

    public void setSymbolTable(SymbolTable symbolTable) {
        symTab = symbolTable;
    }

    public Object getDynamicContext() {
        return dynamicContext;
    }

    public void setDynamicContext(Object context) {
        dynamicContext = context;
    }

    /**
     * Parses the expression; a syntax error is thrown with JEP's error text.
     */
    public void compile(String expr) throws ParseException {
        parseExpression(expr);
        if (hasError()) {
            throw new ParseException(getErrorInfo());
        }
    }

    /**
     * Evaluates the expression with the given context (null: no context).
     */
    public synchronized Object evaluate(Object context) throws ParseException {
        if (context != null && contextClass != null && !contextClass.isInstance(context)) {
            throw new ParseException("Context is not a " + contextClass.getName() + ": " + context);
        }
        dynamicContext = context;
        if (context instanceof MolContext) {
            addVariableAsObject("mol", ((MolContext) context).getMolecule());
        }
        if (context instanceof AtomContext) {
            addVariableAsObject("atom", ((AtomContext) context).callback("atom", null));
        }
        // Evaluated here rather than by getValueAsObject, which turns every error into a null
        // result and keeps it, failing every later evaluation: a license error is passed on, any
        // other error is a ParseException of this evaluation only.
        errorList.removeAllElements();
        try {
            return new EvaluatorVisitor().getValue(getTopNode(), errorList, symTab);
        } catch (ParseException e) {
            throw e;
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(hasError() ? getErrorInfo() : e.toString());
        }
    }

    /** Evaluates to a truth value: a Boolean, or a nonzero number. */
    public boolean evaluate_boolean(Object context) throws ParseException {
        Object result = evaluate(context);
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        }
        if (result instanceof Number) {
            double d = ((Number) result).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        throw new ParseException("Not a boolean result: " + result);
    }

    /** Evaluates to a number; true is 1 and false is 0. */
    public double evaluate_double(Object context) throws ParseException {
        Object result = evaluate(context);
        if (result instanceof Number) {
            return ((Number) result).doubleValue();
        }
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue() ? 1 : 0;
        }
        throw new ParseException("Not a numeric result: " + result);
    }

    /**
     * Evaluates to an array of numbers: a single number (or truth value) gives a one-element
     * array, a number array gives its elements.
     */
    public double[] evaluate_doubles(Object context) throws ParseException {
        Object result = evaluate(context);
        if (result instanceof double[]) {
            return (double[]) result;
        }
        if (result instanceof int[]) {
            int[] a = (int[]) result;
            double[] d = new double[a.length];
            for (int i = 0; i < a.length; i++) {
                d[i] = a[i];
            }
            return d;
        }
        if (result instanceof Number) {
            return new double[] {((Number) result).doubleValue()};
        }
        if (result instanceof Boolean) {
            return new double[] {((Boolean) result).booleanValue() ? 1 : 0};
        }
        throw new ParseException("Not a numeric result: " + result);
    }
}
