package beldetia.clustering.backend;

/**
 * Selects a group of entities of a store.
 */
public interface SelectionExpression {
    /**
     * @param leaves the store to select from
     * @param properties the properties of the new group, or null
     */
    public EntityGroup select(EntityStore leaves, EntityProperties properties);
}
