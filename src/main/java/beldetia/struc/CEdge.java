package beldetia.struc;

import java.io.Serializable;

/**
 * An edge of a {@link CGraph} between two nodes. The edge knows its end nodes, its parent graph
 * and its index in the parent graph's edge array.
 */
public abstract class CEdge implements Cloneable, Serializable {
    private static final long serialVersionUID = 4917352212316834113L;

    /**
     * first end node
     */
    protected CNode node1;

    /**
     * second end node
     */
    protected CNode node2;

    /**
     * index of the edge in its parent graph, or -1
     */
    int index = -1;

    /**
     * the graph owning this edge
     */
    private CGraph parentGraph = null;

    protected CEdge(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    /**
     * Copy constructor: the end nodes are shared, the parent and the index are not copied.
     */
    protected CEdge(CEdge e) {
        this(e.node1, e.node2);
    }

    public final CNode getNode1() {
        return node1;
    }

    public final CNode getNode2() {
        return node2;
    }

    public void setNode1(CNode n) {
        node1 = n;
    }

    public void setNode2(CNode n) {
        node2 = n;
    }

    /**
     * returns the end node other than the given one
     */
    public final CNode getOtherNode(CNode n) {
        return n == node1 ? node2 : node1;
    }

    public final CGraph getParent() {
        return parentGraph;
    }

    public final void setParent(CGraph g) {
        parentGraph = g;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int i) {
        index = i;
    }

    /**
     * checks whether the given node is an end node of this edge
     */
    public final boolean isBoundTo(CNode n) {
        return n == node1 || n == node2;
    }

    /**
     * compares the edge properties (not the end nodes)
     */
    public boolean haveEqualProperties(CEdge e) {
        return e != null && getClass() == e.getClass();
    }

    /**
     * Two edges are equal when they connect the same two nodes.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CEdge)) {
            return false;
        }
        CEdge e = (CEdge) o;
        return (node1 == e.node1 && node2 == e.node2) || (node1 == e.node2 && node2 == e.node1);
    }

    public int hashCode() {
        return System.identityHashCode(node1) ^ System.identityHashCode(node2);
    }

    /**
     * decides which of two parallel edges survives when nodes are merged
     */
    protected boolean overridesAtMerge(CEdge e) {
        return false;
    }

    /**
     * makes a copy of this edge between the given nodes
     */
    public abstract CEdge cloneEdge(CNode n1, CNode n2);

    public abstract Object clone();

    /**
     * resets the graph invariants of the graphs containing this edge
     */
    protected final void resetGrinv() {
        if (parentGraph != null) {
            parentGraph.resetGrinvInParents();
        }
    }
}
