/*
 * Indexed lookup by position and by element, with size and getCC.
 */
package beldetia.clustering.backend;

public interface RandomAccess<E> {

	int size();

	E get(int index);

	int indexOf(E e);

	int getCC();

}
