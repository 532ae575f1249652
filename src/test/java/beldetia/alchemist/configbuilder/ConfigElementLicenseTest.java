package beldetia.alchemist.configbuilder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.license.LicenseManager;

import org.junit.Assume;
import org.junit.Test;

public class ConfigElementLicenseTest {

    /** Without a Standardizer license only Aromatize, which needs none, is offered as licensed. */
    @Test
    public void elementsAskTheLicenseManager() {
        Assume.assumeFalse(LicenseManager.isLicensed("Standardizer"));
        ConfigElementFactory factory = new ConfigElementFactory(ConfigBuilderPanelFactory.STANDARDIZER_CONFIGURATION);
        assertFalse(factory.create("Dearomatize").isLicensed());
        assertFalse(factory.create("Clean2D").isLicensed());
        assertTrue(factory.create("Aromatize").isLicensed());
    }
}
