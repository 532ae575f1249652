package beldetia.jchem.cartridge.costestim;

/**
 * Sometimes the correct (or expected) operator name can not be known as in case when using
 * a wrapper class for an operator. This class tries to identify operators based on their symbolic names,
 * thus provides a workaround for this problem. Identification is non-case-sensitive.
 *
 * Examples for identifiable operator names: CUSTOMER_CONTAINS, COMPARE_SUPER.
 */
public class SloppyOperatorName {

	/**
	 * The order matters: getMatchingSloppy returns the first entry found as a substring, so a name
	 * containing two keywords maps to the earlier one.
	 */
	public static final String supportedSloppies[] = {
		new String("CONTAINS"),
		new String("COMPARE"),
		new String("EQUALS"),
		new String("MATCHCOUNT"),
		new String("EVALUATE")
	};
	private String sloppyName;

	/**
	 * Sole constructor. Initializes a new SloppyOperatorName object.
	 *
	 * @param operatorName
	 * @throws IllegalArgumentException if the name matches no supported sloppy name.
	 */
	public SloppyOperatorName(String operatorName) {
		// A null name throws NullPointerException. A name containing no supported keyword throws
		// IllegalArgumentException.
		sloppyName = getMatchingSloppy(operatorName);
	}

	/**
	 * The hash comes from the keyword alone, so all names that map to the same keyword share one
	 * hash.
	 */
	public int hashCode() {
		return sloppyName.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof String) {
			String otherName = (String)obj;
			// A String matches when it contains this keyword in any case. The relation is not
			// symmetric, because String.equals never returns true for a SloppyOperatorName.
			return otherName.toUpperCase().indexOf(sloppyName) > -1;
		} else if (obj instanceof SloppyOperatorName) {
			String otherName = ((SloppyOperatorName)obj).sloppyName;
			// Either keyword may contain the other. Since the supported keywords do not overlap,
			// this reduces to an exact keyword match.
			return otherName.indexOf(sloppyName) > -1 || sloppyName.indexOf(otherName) > -1;
		}
		return false;
	}

	public String getSloppyName() {
		return sloppyName;
	}

	/**
	 * Returns the sloppy name matching the given operator name.
	 *
	 * @throws IllegalArgumentException if none found.
	 */
	public static String getMatchingSloppy(String opName) {
		for (int i=0; i<supportedSloppies.length; i++) {
			String sloppyName = supportedSloppies[i];
			// Matching is by case-insensitive substring, so the operator name may carry any prefix
			// or suffix.
			if (opName.toUpperCase().indexOf(sloppyName) > -1) {
				return sloppyName;
			}
		}
		throw new IllegalArgumentException("Unsupported operator/function name: " + opName);
	}
}
