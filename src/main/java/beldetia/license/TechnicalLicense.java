package beldetia.license;

import java.util.Objects;

/**
 * Holds a product and environment pair with millisecond expiration limits and a state text;
 * equality and hashing use only product and environment. An empty environment acts as a wildcard
 * in substitute, so a product-wide license covers any environment of the same product.
 */
public class TechnicalLicense {

	public static final String VALIDATION = "Validation";

    public static final String VALID = "Valid";

    public static final String INVALID = "Invalid";

    public static final String EXPIRED = "Expired";

    public static final String ABOUT_TO_EXPIRE = "About to Expire";
	
	private String product;
	private String environment;
	private long expiration;
	private long supportExpiration;
    private long exactExpiration;	
	/**
	 * Starts as "Invalid" until a caller sets another state.
	 */
	private String state = INVALID;
	
	/**
	 * 
	 * @param product Product name.
	 * @param environment Environment name.
	 */
	public TechnicalLicense(String product, String environment) {
		this.product = product;
		this.environment = environment;
		// A null environment becomes "", so equals, substitute and toString can call methods on
		// it; setEnvironment does not do this.
		if (this.environment == null) {
			this.environment = "";
		}
	}

	/**
	 * Uses the one time for all three limits, so such a license has no grace period between its
	 * exact and main expiration.
	 */
	public TechnicalLicense(String product, String environment, long expiration) {
		this(product, environment);
		setExpiration(expiration);
		setExactExpiration(expiration);
		setSupportExpiration(expiration);
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}
	
	public String getEnvironment() {
		return environment;
	}
	
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
	
	public long getExactExpiration() {
		return exactExpiration;
	}

	public void setExactExpiration(long exactExpiration) {
		this.exactExpiration = exactExpiration;
	}
	
	public long getSupportExpiration() {
		return supportExpiration;
	}

	public void setSupportExpiration(long supportExpiration) {
		this.supportExpiration = supportExpiration;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TechnicalLicense)) {
			return false;
		}
		TechnicalLicense lic = (TechnicalLicense) obj;
		return product.equals(lic.product) && environment.equals(lic.environment);
	}

	public int hashCode() {
		return Objects.hash(product, environment);
	}

	/**
	 * True when the products match and either this license has no environment or both environments
	 * are equal; for example a license for product P with environment "" substitutes for P with
	 * any environment.
	 */
	public boolean substitute(TechnicalLicense lic) {
		return lic.product.equals(product) && ("".equals(environment) || 
				lic.environment.equals(environment));
	}
	
	/**
	 * The environment is shown in coded form and left out when empty.
	 */
	public String toString() {
		String s = product;
		if (!"".equals(environment)) {
			s += ", " + codeEnvironment(environment);
		}
		return s;
	}
	
	
	/**
	 * Replaces each character with Character.getNumericValue of it, so digits stay the same,
	 * letters become 10 to 35 in either case, and other characters give -1; for example "ab"
	 * becomes "1011".
	 */
	private static String codeEnvironment(String env) {
		char[] chars = env.toCharArray();
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<chars.length; i++) {
			builder.append(Character.getNumericValue(chars[i]));
		}
		return builder.toString();
	}

}
