package beldetia.util;

/**
 * Receives the events of a depth first search ({@link DFS}) on a graph.
 */
public interface DFSVisitor {

    /** Called before a search starts. */
    void init();

    /** Called when the arrays of the search are allocated for the given number of nodes. */
    void allocate(int capacity);

    /** Called when a node is reached. */
    void visit(int index);

    /** Called when an edge closes a ring at the given node. */
    void foundRing(int index);

    /** Called when all neighbors of a node are processed. */
    void finishProcessing(int index);
}
