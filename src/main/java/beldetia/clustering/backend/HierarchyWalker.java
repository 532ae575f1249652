package beldetia.clustering.backend;

/**
 * Visits the nodes of a hierarchic entity group.
 */
public interface HierarchyWalker {
    /**
     * Order of the visit: a node before or after its subtrees.
     */
    public enum WalkTypes {
        PREORDER,
        POSTORDER
    }
}
