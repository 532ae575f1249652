package beldetia.clustering.backend;

/**
 * A one-to-one mapping between non-negative int values.
 *
 */
public interface IntPermutation {

	/**
	 * Valid only when neither from nor to is already mapped to another value, which keeps the
	 * mapping one-to-one.
	 */
	public void add(int from, int to);

	public void add(int[] from, int[] to);

	/**
	 * Returns -1 when from has no mapping.
	 */
	public int getTo(int from); // returns -1 if not found

	/**
	 * The inverse of getTo, and returns -1 when to has no mapping.
	 */
	public int getFrom(int to);

	/**
	 * Checks whether add(from, to) would be accepted, without changing anything.
	 */
	public boolean canAdd(int from, int to);

	public boolean canAdd(int[] from, int[] to);
}
