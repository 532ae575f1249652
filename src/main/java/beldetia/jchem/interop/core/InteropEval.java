package beldetia.jchem.interop.core;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.util.Pools;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Evaluates chemical expressions on structures. */
public class InteropEval {

    /**
     * Option names this class accepts.
     */
    public static final String[] allowedOptions = {"chemTerms", "outFormat"};
    private static Logger logger = Logger.getLogger(InteropEval.class.getName());

    /**
     * Evaluates a chemical expression on a structure.
     *
     * @param query                structure to evaluate; an empty structure
     *                             is used if null or a single space
     * @param standizerConfig      standardizer configuration
     * @param expression           chemical expression
     * @param outFormat            format code for molecule results; the input
     *                             format of the query if null
     * @param toArray              true if molecule results are exported
     *                             to an array
     * @param numberResultOnly     make sure that the result is a number
     *
     * @return the result as a string, the exported molecule result,
     *         or <code>null</code> if the value is undefined
     */
    public Object evaluate(String query,
            String standizerConfig,
            String expression,
            String outFormat,
            boolean toArray,
            boolean numberResultOnly) throws Exception {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("query=" + query + ", standizerConfig=" + standizerConfig + ", expression=" + expression);
        }
        // A single space is treated like null; both are replaced by an MDL molfile with zero atoms
        // and zero bonds.
        if ((query == null) || query.equals(" ")) {
            query = "\n  Empty structure\n\n  0  0  0  0  0  0"
                    + "            999 V2000\nM  END";
        }
        Molecule mol = null;
        try {
            mol = MolImporter.importMol(query);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown as a plain Exception whose message includes the whole query text.
            throw new Exception("Problem importing query structure: " + query + ": " + e);
        }
        if (outFormat == null) {
            // With no output format given, molecule results are written in the same format the
            // query was read in.
            outFormat = mol.getInputFormat();
        }
        Object result = evaluate(mol, standizerConfig, expression, numberResultOnly);
        if (result == null) {
            return null;
        }
        // Molecule results are exported as text, or as an array when toArray is set; any other
        // result becomes a string.
        if ((result instanceof Molecule) || (result instanceof Molecule[])) {
            if (toArray) {
                return JcUtil.exportMoleculesToArray(result, outFormat);
            } else {
                return JcUtil.exportMolecules(result, outFormat);
            }
        } else if (result instanceof String) {
            return (String) result;
        } else {
            return String.valueOf(result);
        }
    }

    /**
     * Evaluates a chemical expression on a structure.
     *
     * @param mol                  structure to evaluate
     * @param standardizerConfig   standardizer configuration
     * @param expression           chemical expression
     * @param numberResultOnly     make sure that the result is a number
     *
     * @return the result; boolean results are converted to 1 or 0,
     *         NaN values to <code>null</code>
     */
    public Object evaluate(Molecule mol,
            String standardizerConfig,
            String expression,
            boolean numberResultOnly) throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("mol=" + mol.toFormat("cxsmiles") + ", standardizerConfig=" +
                    standardizerConfig + ", expression=" + expression
                    + ", numberResultOnly=" + numberResultOnly);
        }
        Standardizer standardizer = null;
        if (standardizerConfig != null) {
            standardizer = Pools.getCreateStandardizer(standardizerConfig);
        }
        // Called even when standardizer is null; the standardizer goes back to the pool right
        // after use, under the same config key.
        TableInfo.standardize(mol, standardizer, true);
        Pools.recycleStandardizer(standardizerConfig, standardizer);
        MolContext context = new MolContext();
        context.setMolecule(mol);
        ChemJEP jep = Pools.getCreateChemJep(expression);
        Object result = jep.evaluate(context);
        // Not reached if evaluate throws, so on error the parser is not recycled.
        Pools.recycleChemJep(expression, jep);
        if (result instanceof Boolean) {
            Boolean b = (Boolean) result;
            // Booleans become 1 or 0 so they pass the numeric check below.
            result = b.booleanValue() ? new Integer(1) : new Integer(0);
        }
        // A null result fails these instanceof tests, so with numberResultOnly set,
        // it is reported as null in the error message.
        if (!((result instanceof Double) || (result instanceof Integer) ||
                (result instanceof Float) || (result instanceof Long))) {
            if (numberResultOnly) {
                throw new Exception("Expression " + expression + " yields " +
                        (result == null ? "null" : result.getClass().getName()) + ". Expressions must yield one single number!");
            } else {
                return result;
            }
        }
        if (result == null) {
            return null;
        } else if (result instanceof Double) {
            // NaN means undefined and is reported as null; Integer and Long values are returned
            // unchanged.
            if (Double.isNaN(((Double) result).doubleValue())) {
                return null;
            }
        } else if (result instanceof Float) {
            if (Float.isNaN(((Float) result).floatValue())) {
                return null;
            }
        }
        return result;
    }


}
