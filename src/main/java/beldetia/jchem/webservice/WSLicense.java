package beldetia.jchem.webservice;

import beldetia.license.LicenseHandler;

/**
 * License check of the web services: each service call needs a valid Web Services Server license.
 */
class WSLicense {

    void checkLicense() {
        LicenseHandler.getInstance().checkLicense(LicenseHandler.SOAP);
    }
}
