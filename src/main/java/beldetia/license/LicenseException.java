package beldetia.license;

/**
 * Thrown when no valid license is found for a product.
 */
public class LicenseException extends RuntimeException {

    private String product = null;

    /**
     * Builds the message of the license problem of the product from the license state.
     *
     * @param product product name
     * @param env     license environment of the check
     */
    public LicenseException(String product, String env) {
        super(LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product));
        this.product = product;
    }

    /**
     * @param message the message of the license problem
     */
    public LicenseException(String message) {
        super(message);
    }

    /**
     * @return the product without a valid license, or null if only a message was given
     */
    public String getProduct() {
        return product;
    }
}
