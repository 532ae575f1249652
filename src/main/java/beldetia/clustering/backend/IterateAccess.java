package beldetia.clustering.backend;

/**
 * Implcitly handles the possibility of appearing ConcurrentModificationExceptions.
 * WARNING Concurrent modification exceptions are only thrown from within fetchNext().
 * Default behaviour:
 * READ access modifies the pointer to the collection
 * WRITE access does NOT modify the pointer.
 * Pointer modification is allowed to cause ConcurrentModificationException when itereation already started.
 *
 */
public interface IterateAccess<E> {

	/**
	 * @return current change count of the collection
	 */
	public int getCC();

	/**
	 * Advance and return next element.
	 * @return the next element
	 */
	public E fetchNext();

	/**
	 * Default on initialization, only needed for reiterating
	 */
	void reset();
}
