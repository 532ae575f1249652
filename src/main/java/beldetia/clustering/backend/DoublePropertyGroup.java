package beldetia.clustering.backend;

/**
 * The double property values of the entities of a group.
 */
public interface DoublePropertyGroup {
}
