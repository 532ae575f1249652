package beldetia.license;

/**
 * A licensed feature. The license environment names the product that uses the feature, and
 * isLicensed tells whether a valid license covers it there.
 */
public interface Licensable {

    /**
     * Sets the license environment in which the license of this feature is checked.
     *
     * @param env license environment
     */
    public void setLicenseEnvironment(String env);

    /**
     * @return true if a valid license covers this feature in its license environment
     */
    public boolean isLicensed();
}
