package beldetia.clustering.backend;

/**
 * The int property values of the entities of a group.
 */
public interface IntPropertyGroup {
}
