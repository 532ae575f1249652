package beldetia.clustering.backend;

/**
 * The object property values of the entities of a group.
 */
public interface ObjectPropertyGroup {
}
