package beldetia.clustering.backend;

/**
 * <p>
 * This is an EntityGroup that can group elements in several ways.
 * (this means this EntityGroup contains an EntityGroup, that can be iterated in different ways)
 * </p>
 * <p>
 * Extends EntityGroup, so default iteration is allowed.
 * Advanced iteration is also possible through exposed trees.
 * </p>
 *
 */
public interface HierarchicEntityGroup extends EntityGroup {

	//
	// advanced tree stuff
	//

	/**
	 * Iterates through all subtrees.
	 * @return
	 */
	public RAIterator<EntityGroup> iterateSubtrees();

	/**
	 * Use this to determine how many subtrees there are exposed in the representation.
	 * @return number of exposed subtress
	 */
	public int getSubtreeCount();

	/**
	 * Use this to retrieve a subtree by its ordinal number.
	 * @param num ordinal number
	 * @return the required subtree
	 */
	public EntityGroup getSubtree(int num);

	//
	// advanced singleton stuff
	//

	/**
	 * Use this to iterate through all available singleton entities.
	 */
	public RAIterator<Entity> iterateSingletons();

	/**
	 * Number of available singletons.
	 * @return number of available singletons
	 */
	public int getSingletonCount();

	/**
	 * Gets access to a singleton by a singleton id
	 * @param num
	 * @return
	 */
	public Entity getSingleton(int num);

	/**
	 * Walks through the hierarchy using the given walker
	 * @param walkType
	 * @param walker
	 */
	public void walk(HierarchyWalker.WalkTypes walkType, HierarchyWalker walker);
}
