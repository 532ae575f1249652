package beldetia.marvin.util.codeassist;

/**
 * Represents a suggested completion item
 * 
 *
 */
public interface Completable extends Comparable<Completable>
{
	/**
	 * String marker for the situation when the item's description is missing.
	 */
	public static final String NO_DESCRIPTION = "No Description";

	/**
	 * String marker for the situation when the name is not given.
	 */
	public static final String UNNAMED = "Unnamed";

	/**
	 * String marker for the situation when the return type is unknown.
	 */
	public static final String UNKNOWN = "Unknown";
	
	/**
	 * String marker for the situation when the item's example is missing.
	 */
	public static final String NO_EXAMPLES = "No Examples";
	
	/**
	 * Type of the completion
	 *
	 */
	public enum CompletableType {
		FUNCTION, PLUG_IN, USER_DEFINED, CONSTANT
	}
	/**
	 * Name, description and example supply the text shown in completion lists and their detail
	 * panes; implementations here fall back to the marker strings above instead of returning null.
	 */
	public abstract String getName();

	public abstract String getDescription();
	
	public abstract String getExample();
	
	/**
	 * Decides how an item is rendered, for example CONSTANT items get no "()" and no return line.
	 */
	public abstract CompletableType getType();
}
