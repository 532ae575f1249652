package beldetia.jep;

import beldetia.util.SearchAttributes;

/**
 * Base of the substructure matching functions. The type selects the result: 0 tells whether
 * the query matches (a boolean), 1 and 2 give match counts (2 stops at the first match). dir is
 * the directory that query file names are relative to (null: the working directory). The
 * search attributes, the fingerprint generator (for screening) and the license environment come
 * from the configuration.
 */
public abstract class MatchFunction extends ChemFunction {

    protected String dir;

    protected int type;

    protected SearchAttributes attributes;

    protected transient FingerprintGenerator fingerprintGenerator = null;

    protected String licenseEnvironment = "";

    protected MatchFunction(String dir, int type, SearchAttributes attributes) {
        super(-1);
        this.dir = dir;
        this.type = type;
        this.attributes = attributes;
    }

    public void setFingerprintGenerator(FingerprintGenerator fingerprintGenerator) {
        this.fingerprintGenerator = fingerprintGenerator;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public abstract void setStandardizer(Standardizer standardizer);
}
