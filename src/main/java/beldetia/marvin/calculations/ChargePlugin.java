/*
 * Exposes a Charge calculator as a plugin that computes partial charges on a molecule.
 * setParameters reads the requested result types, the implicit-hydrogen and resonance flags and
 * the precision, and setInputMolecule hands the molecule to the same Charge instance that run
 * later fills, so run must come after it. run checks the license, then computes either
 * major-resonance or plain charges. The getters remap a caller's atom index with getAtomIndex and
 * return NaN when that gives -1. getResult dispatches on the lowercased type name to these
 * getters, getResultAsString formats the values, and getResultMolecule writes them onto atom
 * labels.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Most important tasks of the Charge Plugin:
 * - mesomer structures
 * - calculates partial charges (sigma, pi, total)
 *
 */
public class ChargePlugin extends MajorMicrospeciesAccessorPlugin {

    /**
     * Allowed tokens for the "type" parameter; setParameters passes each token to checkType with
     * this list before storing it.
     */
    private static String[] TYPE_RANGE = {  "total", "pi", "sigma",
        "formalcharge", "atomicformalcharge",
        "aromaticsystem", "aromaticsystemtotal",
        "aromaticsystemsigma", "aromaticsystempi",
        "aromaticring",
        "aromaticringtotal", "aromaticringsigma", "aromaticringpi"
    };

    private Charge charge = null;
    /**
     * Returned as-is by getResultTypes and defaults to total alone; getResultMolecule labels atoms
     * with only the first entry.
     */
    private Object [] types = {"total"};
    private String [] result = null;
    /**
     * When set, getResultAsString appends the resultant implicit-H charge, but only to total and
     * sigma results, since every other type returns earlier.
     */
    private boolean implh = false;

    /**
     * Selects calcMajorResonanceCharge over calcCharges in run.
     */
    private boolean resonance = false;

    public ChargePlugin() {
        charge = new Charge();
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    @Override
    public String getProductName() {
        return "Charge Plugin Group";
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            // The array is sized from countTokens before any token is consumed, so each token
            // fills exactly one slot in the given order; for example "pi, sigma" becomes {"pi",
            // "sigma"} once whitespace is removed.
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                token = removeWhitespace(token);
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }

        // A missing property yields null, which equalsIgnoreCase treats as false, so each call
        // resets both flags, including a value set earlier through setTakeResonantStructures.
        implh = "true".equalsIgnoreCase(params.getProperty("implh"));
        resonance = "true".equalsIgnoreCase(params.getProperty("resonance"));

        String pr = params.getProperty("precision");
        setDoublePrecision(pr);
    }


    /**
     * A later setParameters call overwrites this value from the "resonance" property.
     */
    public void setTakeResonantStructures(boolean resonance) {
        this.resonance = resonance;
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        charge.setMolecule(mol);
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        if (resonance) {
            charge.calcMajorResonanceCharge();
        } else {
            charge.calcCharges();
        }
        // A critical error flag makes run return false, and getErrorMessage then reports the
        // inconsistent structure.
        return !charge.getCriticalErrorFlag();
    }

    @Override
    public String getErrorMessage() {
        if (charge.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    public int getFormalCharge() {
        return charge.getMolecule().getFormalCharge();
    }

    /**
     * Like the other per-atom getters, this one remaps the index with getAtomIndex.
     */
    public int getFormalCharge(int index) {
        index = getAtomIndex(index);
        return charge.getMolecule().getAtom(index).getCharge();
    }

    public double getTotalCharge(int index) {
        index = getAtomIndex(index);
        // -1 means the index has no counterpart in the calculated molecule; the NaN later prints
        // as an empty string.
        if (index == -1) {
            return Double.NaN;
        }
        return charge.getTotalCharge(index);
    }

    public double getSigmaCharge(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return charge.getSigmaCharge(index);
    }

    public double getPiCharge(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return charge.getPiCharge(index);
    }

    public double getResultantImplicitHCharge(int index) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return charge.getResultantImplicitHCharge(index);
    }

    public double getAromaticSystemCharge(int index) {
        // Charge type 0 selects the total charge, matching the codes of getChargeType.
        return getAromaticSystemCharge(index, 0);
    }

    public double getAromaticSystemCharge(int index, int chgtype) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return charge.getAromaticSystemCharge(index, chgtype);
    }

    public double getAromaticRingCharge(int index) {
        return getAromaticRingCharge(index, 0);
    }

    public double getAromaticRingCharge(int index, int chgtype) {
        index = getAtomIndex(index);
        if (index == -1) {
            return Double.NaN;
        }
        return charge.getAromaticRingCharge(index, chgtype);
    }


    @Override
    public Object [] getResultTypes() {
        return types;
    }

    @Override
    public int getResultDomain(Object type) {
        // Formal charge is a single value for the whole molecule; every other type gives one value
        // per atom, which getResultCount mirrors.
        if (type.toString().equalsIgnoreCase("formalcharge")) {
            return MOLECULE;
        }
        return ATOM;
    }


    @Override
    public int getResultCount(Object type) {
        if (type.toString().equalsIgnoreCase("formalcharge")) {
            return 1;
        } else {
            return getAtomCount();
        }
    }


    @Override
    public String getTypeString(Object type) {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("total")) return "Total charge";
        if (typestr.equals("formalcharge")) return "Formal charge";
        if (typestr.equals("atomicformalcharge")) return "Atomic formal charge";
        if (typestr.equals("sigma")) return "Sigma charge";
        if (typestr.equals("pi")) return "Pi charge";
        if (typestr.equals("aromaticsystem")) return "Aromatic system charge";
        if (typestr.equals("aromaticsystemtotal")) return "Aromatic system total charge";
        if (typestr.equals("aromaticsystemsigma")) return "Aromatic system sigma charge";
        if (typestr.equals("aromaticsystempi")) return "Aromatic system pi charge";
        if (typestr.equals("aromaticring")) return "Aromatic ring charge";
        if (typestr.equals("aromaticringtotal")) return "Aromatic ring total charge";
        if (typestr.equals("aromaticringsigma")) return "Aromatic ring sigma charge";
        if (typestr.equals("aromaticringpi")) return "Aromatic ring pi charge";
        return type.toString(); // type name
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString().toLowerCase();
        if (typestr.equals("total")) {
            return new Double(getTotalCharge(index));
        } else if (typestr.equals("formalcharge")) {
            return new Integer(getFormalCharge());
        } else if (typestr.equals("atomicformalcharge")) {
            // getFormalCharge(int) has no -1 branch of its own, so the mapping is tested here
            // before it is called.
            if (getAtomIndex(index) == -1) {
                return NAN;
            }
            return new Integer(getFormalCharge(index));
        } else if (typestr.equals("sigma")) {
            return new Double(getSigmaCharge(index));
        } else if (typestr.equals("pi")) {
            return new Double(getPiCharge(index));
        }

        // Substring tests cover the plain, total, sigma and pi variants together; for example
        // "aromaticsystemsigma" reaches getChargeType, finds "sigma" and passes 1, while plain
        // "aromaticsystem" passes 0.
        if (typestr.indexOf("aromaticsystem") != -1) {
            return new Double(getAromaticSystemCharge(index, getChargeType(typestr)));
        }
        if (typestr.indexOf("aromaticring") != -1) {
            return new Double(getAromaticRingCharge(index, getChargeType(typestr)));
        }

        // "implh" is not in TYPE_RANGE, so setParameters never stores it and this branch is
        // reached only when a caller names it directly.
        if (typestr.equals("implh")) {
            return new Double(getResultantImplicitHCharge(index));
        }

        throw new PluginException("Unknown type: " + type);
    }

    // charge type code: 0 = total, 1 = sigma, 2 = pi
    private static int getChargeType(String typeName) {
        // "sigma" is tested before "pi", and neither string contains the other, so
        // "aromaticringpi" gives 2 and "aromaticringsigma" gives 1.
        if (typeName.indexOf("sigma") != -1) {
            return 1;
        } else if (typeName.indexOf("pi") != -1) {
            return 2;
        }
        return 0;
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Integer) {
            // Integer.MAX_VALUE is printed through format as positive infinity rather than as the
            // raw integer.
            if (((Integer)result).intValue() == Integer.MAX_VALUE) {
                return format(Double.POSITIVE_INFINITY);
            }
            return result.toString();
        } else if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        }

        double x = ((Double)result).doubleValue();
        // NaN, as produced for unmapped atoms, becomes an empty string rather than a formatted
        // number.
        String str = (Double.isNaN(x) ? "" : format(x));

        // Pi, aromatic and implh results never get the implicit-H suffix, and neither does
        // anything when implh is off.
        String typestr = type.toString().toLowerCase();
        if (!implh || typestr.equals("pi") || typestr.indexOf("aromaticsystem") != -1
                || typestr.indexOf("aromaticring") != -1 || typestr.equals("implh")) {
            return str;
        }

        // The Charge object is queried directly here, so the caller's index must be remapped just
        // as the getters do.
        index = getAtomIndex(index);
        if (index == -1) {
            return str;
        }
        double y = charge.getResultantImplicitHCharge(index);
        // The suffix is appended in parentheses after the main value, so a total of -0.12 with an
        // implicit-H charge of 0.05 reads "-0.12 (0.05)" when format gives two decimals; a NaN
        // implicit-H charge adds nothing.
        str += (Double.isNaN(y)) ? "" : (" (" + format(y) + ")");
        return str;
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        Object type = types[0];
        // Each display-molecule atom index goes through getResult, which remaps it, and its
        // formatted string becomes that atom's extra label.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            Object result = getResult(type, i);
            String label = getResultAsString(type, i, result);
            mol.getAtom(i).setExtraLabel(label);
        }
        return mol;
    }
}
