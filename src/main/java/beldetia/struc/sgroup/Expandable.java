package beldetia.struc.sgroup;

/**
 * An S-group that can be shown in a contracted (abbreviated) and in an expanded form.
 * <p>
 * Option bits of {@link #expand} and {@link #contract}: 2 keeps the coordinates as they are,
 * 4 leaves the child S-groups alone.
 */
public interface Expandable {

	/**
	 * Expands the S-group.
	 * @param opts option bits
	 * @return true if anything changed
	 */
	boolean expand(int opts);

	/**
	 * Contracts the S-group.
	 * @param opts option bits
	 * @return true if anything changed
	 */
	boolean contract(int opts);

	/**
	 * Tells whether the S-group is in expanded state.
	 */
	boolean isExpanded();
}
