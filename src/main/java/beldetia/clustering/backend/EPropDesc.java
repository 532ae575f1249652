package beldetia.clustering.backend;

/**
 * Describes a property of the entities of a store: its type, name and index among the
 * properties of that type.
 */
public interface EPropDesc {
    public PropertyTypes getType();
    public String getName();
    /**
     * @return the number of bits of a bit set property, -1 for other types
     */
    public int getBitSetBitCount();
    public int getPropertyIndex();
}
