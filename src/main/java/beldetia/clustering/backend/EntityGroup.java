/*
 * Mutable collection of entities with indexed access, membership tests, add/remove events,
 * group-level properties and an explicit release that ends its use.
 */
package beldetia.clustering.backend;

public interface EntityGroup extends Iterable<Entity>, RandomAccess<Entity> {

    void add(Entity e);

    boolean remove(Entity e);

    boolean contains(Entity e);

    Events.GroupEventHandler getEventHandler();

    void releaseEntityGroup();
    
    boolean isReleased();

    IntPropertyGroup getIntPropertyGroup(int iPropIndex);

    DoublePropertyGroup getDoublePropertyGroup(int dPropIndex);

    BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex);

    ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex);

    EntityProperties properties();

    RAIterator<Entity> iterator();
}
