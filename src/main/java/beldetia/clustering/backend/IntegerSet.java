package beldetia.clustering.backend;

/**
 * Unordered set of non negative Integers
 * 
 *
 */
public interface IntegerSet {

	/**
	 * Current number of stored integers.
	 */
	public int size();
	
	/**
	 * Adds a new non-negative int
	 * @param num
	 */
	public void add(int num);
	
	/**
	 * Gets the element at the specified index.
	 * @param idx
	 * @return the element at the given index
	 */
	public int get(int idx);

	/**
	 * Tests membership without needing the element's index.
	 */
	public boolean contains(int num);

	/**
	 * Generic remove operation for IntegerSets.
	 * @param num
	 * @return true if contained the element, and therefore removal was successful
	 */
	public boolean remove(int num);

	/**
	 * Use this to quickly remove a known end element from a set
	 * @return
	 */
	public int removeFirst();
	/**
	 * Use this to quickly remove a known end element from a set
	 * @return
	 */
	public int removeLast();

	/**
	 * Finding the specified element.
	 * This can also be used to test presence of an element in a generic Set.
	 * @param num 
	 */
	public int indexOf(int num);

	/**
	 * Empties the set.
	 */
	public void removeAll();

	/**
	 * Use this to simulate removal of an element with known index.
	 * Note that some implementations can't provide a thing like that or can't do it quickly.
	 * @param idx the index of the element
	 */
	public void removeElementAt(int idx);

	//
	// Read Access stuff
	//
	public IntegerIterator iterator();


	/**
	 * Snapshot of the current elements in index order.
	 */
	public int[] toIntArray();
	
	/**
	 * Largest stored element.
	 */
	public int max();
	
	/**
	 * Adds a range of integers specified from - to inclusive.
	 * @param from
	 * @param to
	 */
	public void addInterval(int from, int to);
	
	/**
	 * Ensures the given capacity of a specified part of the store.
	 * This is implemented to serve as an optimization for containers using multiple IntegerSet stores,
	 * or dynamically allocated continuous regions within the data store.
	 * @param from
	 * @param to
	 */
	public void ensureCapacity(int from, int to);
}
