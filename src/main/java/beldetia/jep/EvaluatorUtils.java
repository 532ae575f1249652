package beldetia.jep;

import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;

/**
 * Text form of evaluation results: numbers with the given number of fractional digits (NaN as
 * empty text), booleans as true/false, molecules as SMILES, arrays and collections as their
 * elements separated by ';', null as empty text.
 */
public class EvaluatorUtils {

    private static final int DEFAULT_FRACTION_DIGITS = 2;

    public static String toString(Object result) {
        return toString(result, DEFAULT_FRACTION_DIGITS);
    }

    public static String toString(Object result, int nroffracdigits) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(nroffracdigits);
        return toString(result, df);
    }

    public static String toString(Object result, DecimalFormat df) {
        if (result == null) {
            return "";
        }
        df.setGroupingUsed(false);
        if (result instanceof Double || result instanceof Float) {
            double d = ((Number) result).doubleValue();
            return Double.isNaN(d) ? "" : df.format(d);
        }
        if (result instanceof Number || result instanceof Boolean || result instanceof String) {
            return result.toString();
        }
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("smiles");
        }
        StringBuffer s = new StringBuffer();
        if (result instanceof int[]) {
            int[] a = (int[]) result;
            for (int i = 0; i < a.length; i++) {
                s.append(i > 0 ? ";" : "").append(a[i]);
            }
        } else if (result instanceof double[]) {
            double[] a = (double[]) result;
            for (int i = 0; i < a.length; i++) {
                s.append(i > 0 ? ";" : "").append(toString(new Double(a[i]), df));
            }
        } else if (result instanceof Object[]) {
            Object[] a = (Object[]) result;
            for (int i = 0; i < a.length; i++) {
                s.append(i > 0 ? ";" : "").append(toString(a[i], df));
            }
        } else if (result instanceof Collection) {
            int i = 0;
            for (Iterator it = ((Collection) result).iterator(); it.hasNext(); i++) {
                s.append(i > 0 ? ";" : "").append(toString(it.next(), df));
            }
        } else {
            return result.toString();
        }
        return new String(s);
    }
}
