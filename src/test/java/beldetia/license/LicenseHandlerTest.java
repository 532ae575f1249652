package beldetia.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseHandlerTest {

    @Test
    public void productWithoutLicenseIsNotLicensed() {
        assertFalse(LicenseHandler.getInstance().isLicensed(LicenseHandler.SCREEN));
    }

    @Test
    public void builtInLicenseHoldsInItsOwnEnvironmentOnly() {
        LicenseHandler handler = LicenseHandler.getInstance();
        assertTrue(handler.isLicensed(LicenseHandler.CHARGE_PLUGIN_GROUP, "MarvinSpace"));
        assertFalse(handler.isLicensed(LicenseHandler.CHARGE_PLUGIN_GROUP, ""));
    }
}
