package beldetia.clustering.backend;

/**
 * <p>
 * Defines access methods to a store of {@link Entity entities}.
 * This interface defines access methods, and event handling methods of and entity store implementation.
 * This can be e.g. a File based or a DB based representation with separated read and write methods.
 * It can also support {@link #properties() persistent properties}.
 * </p><p>
 * Infrastructure methods defined on this level can:
 * <ol>
 *  <li>Report count and structure information of the store</li>
 *  <li>Report statistics of the entities of the store. (Currently only property counts)</li>
 *  <li>Handle event listeners</li>
 *  <li>Allow some basic structure changes like adding more entities or properties</li>
 * </ol>
 * Data access methods enable the user to:
 * <ol>
 *  <li>Enumerate (read access) entities</li>
 *  <li>Enumerate (read access) individual properties</li>
 *  <li>Write new content to entities</li>
 *  <li>Write new content to properties</li>
 * </ol>
 * </p><p>
 * The implementation if this interface is responsible to translate entity IDs (eids)
 * to physical positions in the datastore.
 * </p><p>
 * This interface defines very basic access and manipulation requests.
 * Advanced operations can also be supported by the implementation.
 * Like for instance support for iteration over a subset of the entities, or access to a selected subset of the properties,
 * resolution to access properties by eid or name instead of pid,
 * as well as iterating over several properties at the same time.
 * </p><p>
 *
 * Manner of operation:
 * Methods that change the structure of the data store are allowed to refuse to work
 * when there are running iteration operations.
 * Once a client interface is referenced it is assumed to never change.
 * If an entity store requires switching to another implementation of one of these interfaces
 * that object must not be reused, and user of this entity store must not use that return values from it anymore.
 * </p>
 *
 */
public interface EntityStore<E extends Entity> extends Iterable<E> {

	/**
	 * The total count of entities in this store.
	 * The total eid range is 0..Nmax-1
	 * @return 
	 */
	public int size();

	/**
	 * Returns an Entity object.
	 * The returned type depends on the implementation.
	 * @param eid
	 * @return 
	 */
	public Entity getEntity(int eid);
	/**
	 * Tries to find the given entity and return its eid.
	 * Depending on the implementation it involves only pointer comparison, or field by field comparison.
	 * The implementation doesn't have to be optimized to handle big amounts of entities passed to it.
	 * @param e
	 * @return the eid of the given Entity, -1 if Entity is not handled in this EntityStore
	 */
	public int indexOf(Entity e);

	/**
	 * In the trivial implementation this is equals to size(),
	 * but it gets more and more different, when more entities are grouped.
	 * Large groups are counted as a single sscc, so presumably ssccs are a smaller number 
	 * than elements in lowest level smallest groupings.
	 * This value can also be decreased as groups are melted together,
	 * also though the entities don't disappear physically, but they are part of a larger group.
	 * @return number of Small Scale Connected Components of a single EntityStore
	 */
	public int getSSCC();
	/**
	 * As getSSCC, but only the system. Not the whole hierarchy is counted.
	 * @return Small Scale Connected Components of the EntityStore
	 */
	public int getSCC();
	/**
	 * Use this to determine the real number of the connected components
	 * Several small groups are joined into larger ones, each large one is traversed as a single component (like a cc)
	 * @return Connected Components of the EntityStore present as Large Scale Connected Components in the system
	 */
	public int getCC();

	/**
	 * Provides access to all handled entities in the order of their index (eid)
	 * @return 
	 */
	public RAIterator<E> iterator();

	/**
	 * Returns the pid of the requested property
	 * (each property type has its own sequence of pids)
	 * @param name
	 * @return 
	 */
	public int getPropertyIndex(String name);
	/**
	 * Resolves all properties to their pid, no matter which type the properties have.
	 * Properties that are not known in any of the property collections in this store are resolved to -1.
	 * @param props
	 * @return the list of property ids for the properties specified, in the same order as extracted from props
	 */
	public int[] getPropertyIndex(String[] props);

	/**
	 * Resolves a property name to its property type, so the name can then be looked up in the
	 * matching per-type pid sequence.
	 */
	public PropertyTypes getPropertyType(String name);

	/**
	 * Maps a pid of the int property sequence back to its name; pids of other property types are
	 * not valid here.
	 */
	public String getIntPropertyName(int index);

	/**
	 * Names of all int properties, where the position in the array is the pid.
	 */
	public String[] getIntPropertyNames();

	/**
	 * Maps a pid of the double property sequence back to its name.
	 */
	public String getDoublePropertyName(int index);

	/**
	 * Names of all double properties, where the position in the array is the pid.
	 */
	public String[] getDoublePropertyNames();

	/**
	 * Maps a pid of the string property sequence back to its name.
	 */
	public String getStringPropertyName(int index);

	/**
	 * Names of all string properties, where the position in the array is the pid.
	 */
	public String[] getStringPropertyNames();

	/**
	 * Maps a pid of the object property sequence back to its name.
	 */
	public String getObjectPropertyName(int index);

	/**
	 * Names of all object properties, where the position in the array is the pid.
	 */
	public String[] getObjectPropertyNames();

	/**
	 * Maps a pid of the bitset property sequence back to its name.
	 */
	public String getBitSetPropertyName(int index);

	/**
	 * Names of all bitset properties, where the position in the array is the pid.
	 */
	public String[] getBitSetPropertyNames();
	
	/**
	 * Return the count (index range) of int properties
	 * @return 
	 */
	public int getIntPropertyCount();
	/**
	 * Return the count (index range) of double properties
	 * @return 
	 */
	public int getDoublePropertyCount();
	/**
	 * Return the count (index range) of string properties
	 * @return 
	 */
	public int getStringPropertyCount();
	/**
	 * Return the count (index range) of object properties
	 * @return 
	 */
	public int getObjectPropertyCount();
	/**
	 * Return the count (index range) of int bitset properties
	 * @return 
	 */
	public int getBitSetPropertyCount();

	/**
	 * Number of bits reserved for the bitset property with the given pid, as set by
	 * addBitSetProperties.
	 */
	public int getBitSetPropertyBitCount(int pid);

	/**
	 * Bit counts of all bitset properties, indexed by pid.
	 */
	public int[] getBitSetPropertyBitCounts();

	/**
	 * Add new properties to this store.
	 * The accepted property ids are <tt>{a,b}</tt> where <tt>a=pIndex.length</tt>, <tt>b=pIndex[a-1]</tt>.
	 * The final step will increase the range of <tt>{0..Nmax)</tt> to <tt>{0..(Nmax+1))</tt>
	 * i.e. adding a single new property with pid=Nmax to this call a new property of <tt>{0..Nmax}</tt>
	 * the returned pIndex[] arrays give the index for each pIndex[i] eidRef as for which physical property
	 * they were written in the current store.
	 * @param props
	 * @return pIndex[] in the same order as <tt>props[]</tt>
	 */
	public int[] addIntProperties(String[] props);

	/**
	 * Adds double properties with the same pid assignment rules as addIntProperties, in the double
	 * pid sequence.
	 */
	public int[] addDoubleProperties(String[] props);

	/**
	 * Creates a new bitset property and sets it up to handle the given number of bits.
	 * The index range of the bits will be <tt>{0..Nmax}</tt>
	 * @param props
	 * @param nBits
	 * @return pIndex[] in the same order as <tt>props[]</tt>
	 */
	public int[] addBitSetProperties(String[] props, int[] nBits);

	/**
	 * Add new properties to this store. Same as <tt>addIntProperties()</tt>
	 * @param props
	 * @return pIndex[] in the same order as <tt>props[]</tt>
	 */
	public int[] addStringProperties(String[] props);
	/**
	 * Add new properties to this store. Same as <tt>addIntProperties()</tt>
	 * @param props
	 * @return pIndex[] in the same order as <tt>props[]</tt>
	 */
	public int[] addObjectProperties(String[] props);

	/**
	 * Use this to add and remove listeners for the entity store implementation object.
	 * @return StoreEventHandler
	 */
	public Events.StoreEventHandler getStoreEventHandler();

	/**
	 * Use this to retrieve a storing mechanism for the entity store implementation object.
	 * It provides get and set properties, for properties needed to run the whole entity group hierarchically.
	 * Not the entity properties.
	 * @return StoreProperties
	 */
	public StoreProperties properties();
}
