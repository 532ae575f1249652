package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Major microspecies plugin: gives the microspecies of the input that dominates at the given pH
 * ("ph" or "pH" parameter, or setpH; 7.4 by default).
 */
public class MajorMicrospeciesPlugin extends CalculatorPlugin {

    private static final Object[] TYPES = {"majorms"};

    private double pH = 7.4;

    private Ionizer ionizer = new Ionizer();

    private Molecule mol = null;

    private Molecule majorms = null;

    @Override
    public String getProductName() {
        return LicenseHandler.PROTONATION_PLUGIN_GROUP;
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    @Override
    public double getpH() {
        return pH;
    }

    @Override
    public void setParameters(Properties params) throws PluginException {
        String pHstr = params.getProperty("pH");
        if (pHstr == null) {
            pHstr = params.getProperty("ph");
        }
        if (pHstr != null) {
            try {
                pH = Double.parseDouble(pHstr);
            } catch (NumberFormatException e) {
                throw new PluginException("Invalid pH value: " + pHstr);
            }
        }
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
        majorms = null;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        majorms = ionizer.getMajorMicroSpecies(pH, mol);
        return majorms != null && !ionizer.getCriticalErrorFlag();
    }

    @Override
    public String getErrorMessage() {
        return majorms != null && ionizer.getCriticalErrorFlag() ? CRITICAL_ERROR_MSG : "";
    }

    @Override
    public Object[] getResultTypes() {
        return TYPES;
    }

    @Override
    public String getTypeString(Object type) {
        return "major microspecies";
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        checkType(type.toString(), new String[] {"majorms"});
        return majorms;
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (!(result instanceof Molecule)) {
            throw new PluginException("Result is not a molecule: " + result);
        }
        return ((Molecule) result).toFormat("smiles");
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        return majorms;
    }
}
