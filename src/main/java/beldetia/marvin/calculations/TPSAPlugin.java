package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 *  This class implements the MarvinBeans plug-in interface for Topological Polar Surface
 *  Area (TPSA) calculation.
 */
public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin {
    /**
     * Only "psa" is accepted as a result type; getResult and getResultAsString ignore the type
     * argument, so any requested type yields the same area.
     */
    private static String[] TYPE_RANGE = { "psa" };
    private Object[] types = { "psa" };
    private TPSA tpsa = null;

    public TPSAPlugin() {
        tpsa = new TPSA();
    }

    /**
     * Returns whether the plug-in is licensed.
     *
     * @return always <code>true</code>
     */
    public boolean isLicensed() {
        return true;
    }

    /**
     * Sets up some basic parameters of the plug-in.
     *
     * @param params a properties object that contains the key-value pairs
     *               describing the operation mode of the plug-in
     */
    public void setParameters(Properties params) throws PluginException{
        super.setParameters(params);

        // A missing "precision" key passes null to setDoublePrecision, which then decides the
        // default format.
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
    }

    public void checkMolecule(Molecule mol) throws PluginException{
        super.checkMolecule(mol);
        // The reaction check runs after the superclass checks, so generic input errors are
        // reported first.
        if (mol.isReaction())
            throw new PluginException("Calculation is not defined for reactions.");
    }

    /**
     * Sets the molecule on which a run method of the plug-in would use.
     *
     * @param mol input molecule
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        // The molecule goes straight to the calculator; nothing is stored here, so
        // getResultMolecule builds its output from getDisplayMolecule instead.
        tpsa.setMolecule(mol);
    }

    /**
     * Runs plug-in on the input molecule.
     *
     * @return <code>true</code> or <code>false</code> depends on the success
     *         of the run
     */
    public boolean run() throws PluginException {
        tpsa.calcTPSA();
        // Success is just the negated critical error flag; the same flag drives getErrorMessage,
        // so both stay consistent after a run.
        return !tpsa.getCriticalErrorFlag();
    }

    /**
     * Returns an error message describing the result of the last run.
     *
     * @return an error message, or an empty string if there was no critical error
     */
    public String getErrorMessage() {
        if (tpsa.getCriticalErrorFlag())
            return "Inconsistent molecular structure.";
        return "";
    }

    /**
     * @return an array describing the supported result types.
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Returns the property domain for the result.
     *
     * @param type the type of the result that is supported by the plug-in
     * @return the domain, always 2 (double result)
     */
    public int getResultDomain(Object type) {
        // Domain 2 marks a double result, matching the Double returned by getResult.
        return MOLECULE;
    }
    
    /** @return 1 */
    public int getResultCount(Object type){
        return 1;
    }

    /**
     * Returns the result for the molecule.
     * The result is calculated within run method.
     *
     * @return the Topological Polar Surface Area of the input molecule
     */
    public double getTPSA() {
        return getSurfaceArea();
    }

    /**
     * Getter method for the surface area.
     *
     * @return the Topological Polar Surface Area of the input molecule
     */
    public double getSurfaceArea() {
        return tpsa.getTPSA();
    }

    /**
     * Returns the result of type <code>Double</code> for the molecule.
     * The result is calculated within run method.
     * @param index is ignored.
     *
     * @return result of type <code>Double</code> for the molecule
     */
    public Object getResult(Object type, int index) throws PluginException {
        // Reads the value computed by the last run; calling this before run returns whatever the
        // calculator currently holds.
        return new Double(getSurfaceArea());
    }

    /**
     * Returns the string representation of the result.
     *
     * @param type type of the result
     * @param index is ignored.
     * @return string representation of the result
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        // Only the Double produced by getResult is accepted; anything else, including null, raises
        // a PluginException.
        if (!(result instanceof Double))
            throw new PluginException("Result is not a Double object: " + result);
        double x = ((Double) result).doubleValue();

        return format(x);
    }

    /**
     * Returns the type of the result.
     *
     * @return the type of the result
     */
    public String getTypeString(Object type) {
        return "Polar surface area";
    }

    /**
     * Overridden {@link CalculatorPlugin#getResultMolecule} method.
     * Sets the TPSA as a molecule property.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        // The area is stored as the formatted string under the same "psa" key used as the result
        // type, so it uses the configured precision.
        mol.setProperty("psa", format(getSurfaceArea()));
        return mol;
    }
}
