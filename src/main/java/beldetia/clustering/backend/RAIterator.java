/*
 * Iterator that also offers RandomAccess lookups and a reset operation.
 */
package beldetia.clustering.backend;

import java.util.Iterator;

public interface RAIterator<E> extends Iterator<E>, RandomAccess<E> {

	void reset();

}
