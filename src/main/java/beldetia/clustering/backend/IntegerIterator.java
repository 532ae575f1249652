package beldetia.clustering.backend;

import java.util.Iterator;

/**
 * <p>
 * Iteration interface that uses primitive integers to avoid costly unboxing and boxing operations.
 * </p>
 *
 */
public interface IntegerIterator extends Iterator<Integer> {

	/**
	 * Returns the next value as a primitive int and advances the same position as next().
	 */
	int nextInteger();
}
