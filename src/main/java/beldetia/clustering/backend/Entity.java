package beldetia.clustering.backend;

/**
 * An element of an EntityStore.
 */
public interface Entity {
    public EntityStore getStore();
    /**
     * @return the index of the entity in its store
     */
    public int getIndex();
    public EntityProperties properties();
    public FlatProperties flatProperties();
    /**
     * Detaches this handle from the store.
     */
    public void releaseEntity();
}
