package beldetia.clustering.backend;

/**
 * The bitset property values of the entities of a group.
 */
public interface BitSetPropertyGroup {
}
