package beldetia.clustering.backend;

/**
 * A node of a group tree: the entities of one cluster, with the group's own properties.
 */
public class TreeNodeEntityGroup extends ArbitraryEntityGroup {

    public TreeNodeEntityGroup(EntityStore store, EntityProperties p) {
        super(store, p);
    }
}
