package beldetia.jchem.webservice;

import beldetia.license.LicenseException;

import org.junit.Test;

public class JChemSearchWSTest {

    @Test(expected = LicenseException.class)
    public void servicesNeedAWebServicesLicense() throws Exception {
        new JChemSearchWS().getResultCount("1");
    }
}
