package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base of the plugins that can run on the major microspecies of the input at a given pH
 * instead of on the input itself. The pH comes from the "ph" (or "pH") parameter or from setpH;
 * while it is unset (NaN) the input is used as given. A plugin that scans a pH range itself
 * (isMsCalc returns true) always gets the input as given. Taking the major microspecies needs
 * the Protonation Plugin Group license.
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin {

    private double pH = Double.NaN;

    private Ionizer ionizer = null;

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

    /**
     * Replaces the input by its major microspecies at the set pH.
     */
    @Override
    protected Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        if (Double.isNaN(pH) || isMsCalc()) {
            return mol;
        }
        // The major microspecies is a protonation result, so it needs that license.
        LicenseHandler.getInstance().checkLicense(LicenseHandler.PROTONATION_PLUGIN_GROUP,
                licenseEnvironment);
        if (ionizer == null) {
            ionizer = new Ionizer();
        }
        Molecule ms = ionizer.getMajorMicroSpecies(pH, mol);
        return ms != null ? ms : mol;
    }
}
