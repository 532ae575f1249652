package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Resonance plugin: gives the canonical resonance structure of the input molecule. Only the
 * canonical form is calculated, so setTakeCanonicalForm(true) is required.
 */
public class ResonancePlugin extends CalculatorPlugin {

    private CanonicResonant canonicResonant = new CanonicResonant();

    private boolean canonical = false;

    private Molecule structure = null;

    @Override
    public String getProductName() {
        return LicenseHandler.ISOMERS_PLUGIN_GROUP;
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public void setTakeCanonicalForm(boolean canonical) {
        this.canonical = canonical;
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        structure = null;
        canonicResonant.setMolecule(mol);
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        if (!canonical) {
            throw new PluginException("Only the canonical resonance structure can be calculated.");
        }
        canonicResonant.calcCanonicalResonant();
        if (canonicResonant.getCriticalErrorFlag()) {
            return false;
        }
        structure = canonicResonant.getCanonicResonant();
        return true;
    }

    @Override
    public String getErrorMessage() {
        return canonicResonant.getCriticalErrorFlag() ? CRITICAL_ERROR_MSG : "";
    }

    /**
     * The resonance structure of the given index; only index 0, the canonical one, exists.
     */
    public Molecule getStructure(int index) throws PluginException {
        if (structure == null || index != 0) {
            throw new PluginException("No resonance structure with index: " + index);
        }
        return structure;
    }
}
