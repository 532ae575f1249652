/*
 * Wraps a logP calculator as a calculator plugin. setParameters turns the properties into a
 * calculation method, method weights, ion concentrations, requested result types and output
 * options, and passes most of them on to the calculator. run computes only the values the
 * requested types need, caches them, and builds the list of types to display.
 * createModifiedInputMolecule can swap the input for its dominant tautomer, standardized by
 * standardize. Results are read per type through getResult and getResultAsString, with one value
 * for molecule-level types and one per atom for the others. run must precede the result getters,
 * since the cached values start as NaN and are reset on each run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logP;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class logPPlugin extends CalculatorPlugin {
    
/**
 * Error message constant : no user defined dataset present when method weights define it is to use.
 */
    private static final String NO_USER_DATASET_ERROR_MSG = "No dataset found for user defined method.";
    
/**
 * Constant : method VG.
 */
    public static final int METHOD_VG = 1;
    
/**
 * Constant : method KLOP.
 */
    public static final int METHOD_KLOP = 2;
    
/**
 * Constant : method PHYS.
 */
    public static final int METHOD_PHYS = 3;
    
/**
 * Constant : User defined method.
 */
    public static final int METHOD_USER_DEFINED = 4;
    
/**
 * Constant : Weighted average method.
 */
    public static final int METHOD_WEIGHTED = 5;
    
/**
 * Constant : Default concentration of chloride ion.
 */
    private static final double DEF_ANION = 0.1;
    
/**
 * Constant : Default concentration of sodium and potassium ions.
 */
    private static final double DEF_KATION = 0.1;
    
/**
 * Set of supported calculation types.
 */
    private static String[] TYPE_RANGE = new String[]{
        "logP", "logPTrue", "logPMicro","logPNonionic", "logDpI", "increments", "inch"};
   
/**
 * Types to display.
 */
    private Object[] types = {"logPTrue"};
    
/**
 * User defined types.
 */
    private Object[] utypes = {"logPTrue"};
    /**
     * logP calculator.
     */
    private logP logp = null;
    /**
     * True if the "inch" or "implh" property is set to true.
     */
    private boolean inch = false;
    
    /**
     * Cached logPMicro value of the last run; NaN until computed and reset to NaN at the start of
     * each run, so it stays NaN when no requested type needs it.
     */
    private double logPMicro = Double.NaN;
    
    /**
     * Cached nonionic value of the last run, with the same NaN rules as logPMicro.
     */
    private double logPNonionic = Double.NaN;
    
    /**
     * Cached logDpI value of the last run, with the same NaN rules as logPMicro.
     */
    private double logDpI = Double.NaN;
    
    /**
     * Cached logPTrue value of the last run; NaN unless logPTrue was requested.
     */
    private double logPTrue = Double.NaN;
    /**
     * Single mode result
     */
    private double logPSingle = Double.NaN;
    
    /**
     * One of the METHOD_ constants, kept here as well as in the calculator so the user dataset
     * check can read it.
     */
    private int method;
    
    /**
     * Weight of the user defined method; when it is non-zero under the weighted method, the user
     * fragment dataset must exist.
     */
    private double userDefinedMethodWeight = 0;
    
    /**
     * When true, createModifiedInputMolecule replaces the input by its dominant tautomer.
     */
    private boolean takeMajorTautomericForm = false;
    /**
     * Constructor.
     */
    public logPPlugin() {
        logp = new logP();
    }
    
/**
 * Checks if license is valid, throws exception otherwise.
 */
    private void checkLicense() throws LicenseException {
        // The single mode environment skips the check; any other value, null included, goes to the
        // license handler together with the product name.
        if ("SingleModeLicenseEnvironment".equals(this.licenseEnvironment)) {
            return;
        }
        LicenseHandler.getInstance().checkLicense(getProductName(), this.licenseEnvironment);
    }
    
    public String getProductName() {
        return "Partitioning Plugin Group";
    }
    
/**
 * Sets calculation parameters.
 * @param params the parameters.
 * @exception PluginException if the method or the method weights are invalid.
 */
    public void setParameters(Properties params) throws PluginException {
        // Defaults to weighted when no method is given, and toLowerCase makes matching
        // case-insensitive, so "VG" selects METHOD_VG. An unknown name throws before any other
        // parameter is applied.
        String method = params.getProperty("method", "weighted").toLowerCase();
        if (method.equals("vg")) {
            setlogPMethod(logPPlugin.METHOD_VG);
        }
        else if (method.equals("klop")) {
            setlogPMethod(logPPlugin.METHOD_KLOP);
        }
        else if (method.equals("phys")) {
            setlogPMethod(logPPlugin.METHOD_PHYS);
        }
        else if (method.equals("user")) {
            setlogPMethod(logPPlugin.METHOD_USER_DEFINED);
        }
        else if (method.equals("weighted")) {
            setlogPMethod(logPPlugin.METHOD_WEIGHTED);
        } else {
            throw new PluginException("No such method: " + method);
        }
        // The four single weight properties are applied only when the method is given explicitly
        // as weighted and all four are present; otherwise this block sets no weights.
        if (params.getProperty("method") != null && 
                params.getProperty("method").toLowerCase().equals("weighted") &&
                params.getProperty("wvg") != null &&
                params.getProperty("wklop") != null &&
                params.getProperty("wphys") != null &&
                params.getProperty("wuser") != null) {
            try {
                double wVG = Double.parseDouble(params.getProperty("wvg"));
                double wKLOP = Double.parseDouble(params.getProperty("wklop"));
                double wPHYS = Double.parseDouble(params.getProperty("wphys"));
                double wUSER = Double.parseDouble(params.getProperty("wuser"));
                setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
            } catch (NumberFormatException e) {
                throw new PluginException("Incorrect method weights.");
            }
        }
        // The colon separated weights property is read whatever the method is, and after the
        // single weight properties, so it wins when both are given. For example, "1:1:0:0" gives
        // wVG=1, wKLOP=1, wPHYS=0, wUSER=0.
        if (params.getProperty("weights") != null && params.getProperty("weights").length() > 0) {
            String weightsString = params.getProperty("weights");
            // split drops trailing empty parts, so "1:1:1:" yields three parts and is rejected
            // below.
            String[] weights = weightsString.split(":");
            if (weights.length != 4) {
                throw new PluginException("Incorrect method weights: " + weightsString);
            }
            try {
                double wVG = Double.parseDouble(weights[0]);
                double wKLOP = Double.parseDouble(weights[1]);
                double wPHYS = Double.parseDouble(weights[2]);
                double wUSER = Double.parseDouble(weights[3]);
                setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
            } catch (NumberFormatException e) {
                throw new PluginException("Incorrect method weights: " + weightsString);
            }
        }
        // A missing or empty anion or kation value keeps the 0.1 default.
        double anion = DEF_ANION;
        String astr = params.getProperty("anion");
        if (astr != null && astr.length() > 0) {
            anion = Double.valueOf(astr).doubleValue();
        }
        double kation = DEF_KATION;
        String kstr = params.getProperty("kation");
        if (kstr != null && kstr.length() > 0) {
            kation = Double.valueOf(kstr).doubleValue();
        }
        String chtypes = params.getProperty("type");
        // A null type property keeps the previous user types, which are initially just logPTrue.
        setUserTypes(chtypes);
        // Either property name turns on the hydrogen increment display that getResultAsString uses
        // for increments.
        inch = "true".equalsIgnoreCase(params.getProperty("inch")) || "true".equalsIgnoreCase(params.getProperty("implh"));
        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
        this.logp.setCloridIonConcentration(anion);
        this.logp.setNaKIonConcentration(kation);
        this.setTakeMajorTatomericForm("true".equalsIgnoreCase(params.getProperty("majortautomer")));
    }

    public void setCloridIonConcentration(double c) {
        this.logp.setCloridIonConcentration(c);        
    }

    public void setNaKIonConcentration(double c) {
        this.logp.setNaKIonConcentration(c);
    }

    public void setTakeMajorTatomericForm(boolean takeMajorTautomericForm) {
        this.takeMajorTautomericForm = takeMajorTautomericForm;
    }
    
    /**
     * Returns the input unchanged unless takeMajorTautomericForm is set. Otherwise it runs a
     * tautomerization plugin in dominant distribution mode, takes its first structure as the major
     * form, and standardizes that structure before returning it.
     */
    protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        if (this.takeMajorTautomericForm) {
            TautomerizationPlugin tplugin = new TautomerizationPlugin();
            tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
            tplugin.setMolecule(mol);
            tplugin.setDominantTautomerDistributionCalculation(true);
            tplugin.run();
            Molecule majorTautomericForm = tplugin.getStructure(0);
            this.standardize(majorTautomericForm);
            return majorTautomericForm;
        }
        return mol;
    }
    
/**
 * Sets result types.
 */
    public void setUserTypes(String chtypes) throws PluginException {
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            utypes = new Object[st.countTokens()];
            for (int i=0; st.hasMoreTokens(); i++) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                utypes[i] = token;
            }
        }
    }
    
/**
 * Checks if the given molecule is suitable for calculations.
 * @param mol checked molecule.
 * @exception PluginException if the molecular structure is not supported.
 */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // Reactions and R-grouped molecules are refused after the base class checks.
        if (mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }
    
    protected void setInputMolecule(Molecule mol) throws PluginException {
        logp.setMolecule(mol);
    }
    
    /**
     * Keeps the method locally for the dataset check and forwards it to the calculator.
     */
    public void setlogPMethod(int method) {
        this.method = method;
        this.logp.setlogPMethod(method);
    }
    
/**
 * Sets the weight of methods for calculation with Weighted program option.
 */
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        this.userDefinedMethodWeight = wUSER;
        logp.setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);        
    }
    
/**
 * Checks if user data set exists if it is used.
 * @exception PluginException if user data set does not exist.
 */
    private void checkUserlogPFragmentFile() throws PluginException {
        // The user dataset is needed for the user method, or for the weighted method when the user
        // weight is non-zero. && binds tighter than ||, so the weight matters only for the
        // weighted method.
        if (
            (this.method == logPPlugin.METHOD_USER_DEFINED || 
             this.method == logPPlugin.METHOD_WEIGHTED && 
             this.userDefinedMethodWeight != 0)
        ) {
            if (!logP.isUserlogPFragmentFileAvailable()) {
                throw new PluginException(NO_USER_DATASET_ERROR_MSG);
            }
        }
    }
    
    public boolean run() throws PluginException {
        // The license and dataset checks come first, so nothing is computed when either fails.
        checkLicense();
        checkUserlogPFragmentFile();
        // Resets every cached value so that results from a previous molecule or type list cannot
        // show up in this run.
        logPMicro = Double.NaN;
        logPNonionic = Double.NaN;
        logDpI = Double.NaN;
        logPTrue = Double.NaN;
        logPSingle = Double.NaN;  
        for (int i=0; i < utypes.length; i++) {
            String typestr = utypes[i].toString();
            // logP needs all three component values to decide whether they agree on one single
            // value.
            if (typestr.equalsIgnoreCase("logP")) {
                logPNonionic = this.logp.calclogPNeutral();
                logDpI = this.logp.calclogDpI();
                logPMicro = this.logp.calclogPMicro();
                logPSingle = this.getSingleValue(logPMicro, logPNonionic, logDpI);
            }
            else if (typestr.equalsIgnoreCase("logPNonionic")) {
                logPNonionic = this.logp.calclogPNeutral();
            }
            else if (typestr.equalsIgnoreCase("logDpI")) {
                logDpI = this.logp.calclogDpI();
            }
            else if (typestr.equalsIgnoreCase("logPTrue")) {
                logPTrue = this.logp.calclogPTrue();
            }
            else {
                logPMicro = this.logp.calclogPMicro();
            }
        }
        // Builds the displayed types. logP stays as one entry when its components agree. Otherwise
        // it expands to the components that exist, and logPMicro is dropped when it prints the
        // same as logPNonionic. For example, micro 1.23, nonionic 1.23 and logDpI NaN give a
        // single logP of 1.23.
        Vector v = new Vector();
        for (int i=0; i < utypes.length; i++) {
            String typestr = utypes[i].toString();
            if (typestr.equalsIgnoreCase("logP")) {
                if (!Double.isNaN(this.logPSingle)) {
                    v.addElement("logP");
                } else {
                    if (!Double.isNaN(logPMicro) && !format(logPMicro).equals(format(logPNonionic))) {
                        v.addElement("logPMicro");
                    }
                    if (!Double.isNaN(logPNonionic)) {
                        v.addElement("logPNonionic");
                    }
                    if (!Double.isNaN(logDpI)) {
                        v.addElement("logDpI");
                    }
                }
            }
            else {
                v.addElement(utypes[i]);
            }
        }
        types = new Object[v.size()];
        for (int i=0; i < types.length; i++) {
            types[i] = v.elementAt(i);
        }               
        // Success is the inverse of the calculator's critical error flag; the cached values are
        // kept even when the flag is set.
        return !logp.getCriticalErrorFlag();
    }
    
    /**
     * Reports the same dataset condition that run checks first, then a structure error when the
     * critical flag is set, and otherwise an empty string.
     */
    public String getErrorMessage() {
        if (
            (this.method == logPPlugin.METHOD_USER_DEFINED || 
             this.method == logPPlugin.METHOD_WEIGHTED && 
             this.userDefinedMethodWeight != 0)
        ) {
            if (!logP.isUserlogPFragmentFileAvailable()) {
                return NO_USER_DATASET_ERROR_MSG;
            }
        }
        if (this.logp.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        } else {
            return "";
        }
    }

    /**
     * Compares the non-NaN arguments by their formatted strings. It returns the first available
     * one when all agree, NaN when any two differ, and x3 when x1 and x2 are both NaN (NaN if all
     * three are). With x1=2.004 and x2=2.001 both formatted as 2.00, the result is 2.004.
     */
    private double getSingleValue(double x1, double x2, double x3) {
        String str1 = (Double.isNaN(x1)) ? null : format(x1);
        String str2 = (Double.isNaN(x2)) ? null : format(x2);
        String str3 = (Double.isNaN(x3)) ? null : format(x3);
        if (str1 != null) {
            if (str2 != null) {
                if (str3 != null) {
                    return (str1.equals(str2) && str1.equals(str3)) ? x1 : Double.NaN;
                } else {
                    return (str1.equals(str2)) ? x1 : Double.NaN;
                }
            } else if (str3 != null) {
                return (str1.equals(str3)) ? x1 : Double.NaN;
            } else {
                return x1;
            }
        } else if (str2 != null) {
            if (str3 != null) {
                return (str2.equals(str3)) ? x2 : Double.NaN;
            } else {
                return x2;
            }
        }
        return x3;
    }
    
    public double getlogPMicro() {
        return this.logPMicro;
    }
    
    public double getlogPNonionic() {
        return this.logPNonionic;
    }
    
    public double getlogDpI() {
        return this.logDpI;
    }
    
    public double getlogPTrue() {
        return this.logPTrue;
    }
    
    /**
     * The display atom index is mapped through getAtomIndex, and -1 is reported as NaN. Element 1
     * of the increment array is read here, while getAtomlogPHIncrement reads element 2.
     */
    public double getAtomlogPIncrement(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return this.logp.getAtomlogPIncrement(index)[1];
    }
    
    public double getAtomlogPHIncrement(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return this.logp.getAtomlogPIncrement(index)[2];
    }
    
    public Object[] getResultTypes() {
        return types;
    }
    
    public Object[] getUserTypes() {
        return utypes;
    }
    
    public String getTypeString(Object type) {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("logPMicro")) {
            return "logP of ionic species";
        }
        else if (typestr.equalsIgnoreCase("logPNonionic")) {
            return "logP of nonionic species";
        }
        else if (typestr.equalsIgnoreCase("logDpI")) {
            return "logD at pI";
        }
        else if (typestr.equalsIgnoreCase("logPTrue")) {
            return "logP";
        }
        else {
            return typestr;
        }
    }
    
    /**
     * Types starting with "log", ignoring case, are molecule-level; increments and inch are per
     * atom.
     */
    public int getResultDomain(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.startsWith("log")) {
            return MOLECULE;
        }
        return ATOM;
    }
    
    /**
     * Molecule-level types have one value; per-atom types have one value for each atom.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.startsWith("log")) {
            return 1;
        }
        return getAtomCount();
    }
    
    /**
     * Per-atom types are looked up at call time, and molecular types return the values cached by
     * the last run. Any unmatched type, logPMicro included, returns the cached logPMicro.
     */
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("increments")) {
            return new Double(getAtomlogPIncrement(index));
        }
        else if (typestr.equalsIgnoreCase("inch") || typestr.equalsIgnoreCase("implh")) {
            return new Double(getAtomlogPHIncrement(index));
        }
        else if (typestr.equalsIgnoreCase("logPNonionic")) {
            return new Double(logPNonionic);
        }
        else if (typestr.equalsIgnoreCase("logDpI")) {
            return new Double(logDpI);
        }
        else if (typestr.equalsIgnoreCase("logPTrue")) {
            return new Double(logPTrue);
        }
        else if (typestr.equalsIgnoreCase("logP")) {
            return new Double(logPSingle);
        }
        return new Double(logPMicro);
    }
   
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        String typestr = type.toString();
        if (typestr.equalsIgnoreCase("increments")) {
            index = getAtomIndex(index);
            if (index == -1) {
                return "";
            }
            double x[] = this.logp.getAtomlogPIncrement(index);
            // With inch on, a non-zero, non-NaN hydrogen increment is appended in parentheses,
            // e.g. "0.45 (0.12)".
            if (inch && x[2] != 0. && !Double.isNaN(x[2])) {
                return format(x[1]) + " (" + format(x[2]) + ")";
            }
            return format(x[1]);
        }
        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        }
        double x = ((Double) result).doubleValue();
        // For the inch types a zero also prints blank, so only atoms with a hydrogen contribution
        // get a label; NaN prints blank for every type.
        if ((x == 0. || Double.isNaN(x)) && (typestr.equalsIgnoreCase("inch") || typestr.equalsIgnoreCase("implh"))) {
            return "";
        }
        if (Double.isNaN(x)) {
            return "";
        }
        return format(x); 
    }
    
    /**
     * Uses the display types from the last run rather than the requested ones. Per-atom types
     * become extra atom labels, and molecular types become a property named after the type.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (int t=0; t < types.length; t++) {
            Object type = types[t];
            if (getResultDomain(type) == ATOM) {
                for (int i=mol.getAtomCount()-1; i >= 0; i--) {
                    Object result = getResult(type, i);
                    String label = getResultAsString(type, i, result);
                    mol.getAtom(i).setExtraLabel(label);
                }
            }
            else {
                Object result = getResult(type, 0);
                mol.setProperty(type.toString(), getResultAsString(type, 0, result));
            }
        }
        return mol;
    }

    /**
     * Hydrogens are made implicit and ionic groups standardized; aromaticity is then cleared and
     * perceived again from scratch.
     */
    public void standardize(Molecule mol) {
        mol.implicitizeHydrogens(255);
        standardizeIonicGroups(mol);
        mol.dearomatize();
        mol.aromatize(1); 
    }
}
