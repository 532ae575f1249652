package beldetia.alchemist.configbuilder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.license.LicenseManager;

import org.junit.Assume;
import org.junit.Test;

public class ConfigElementLicenseTest {

    /**
     * Without a Standardizer license the actions that the Standardizer runs without one (Aromatize,
     * Dearomatize, AddExplicitH, RemoveExplicitH, WedgeClean, ConvertWedgeInterpretation) are
     * offered as licensed, the others are not.
     */
    @Test
    public void elementsAskTheLicenseManager() {
        Assume.assumeFalse(LicenseManager.isLicensed("Standardizer"));
        ConfigElementFactory factory = new ConfigElementFactory(ConfigBuilderPanelFactory.STANDARDIZER_CONFIGURATION);
        String[] free = {"Aromatize", "Dearomatize", "AddExplicitH", "RemoveExplicitH", "WedgeClean",
                "ConvertWedgeInterpretation"};
        for (String id : free) {
            assertTrue(id, factory.create(id).isLicensed());
        }
        assertFalse(factory.create("Clean2D").isLicensed());
        assertFalse(factory.create("Neutralize").isLicensed());
    }
}
