package beldetia.struc;

import java.io.Serializable;

/**
 * A node of a {@link CGraph}. The node knows its edges, its parent graph and its index in the
 * parent graph's node array.
 */
public abstract class CNode implements Cloneable, Serializable {
    private static final long serialVersionUID = -2480893405377546484L;

    /**
     * index of the node in its parent graph, or -1
     */
    int index = -1;

    /**
     * the graph owning this node
     */
    CGraph parentGraph = null;

    /**
     * edges of the node; only the first nedges elements are used
     */
    CEdge[] edges;

    /**
     * number of edges
     */
    int nedges = 0;

    protected CNode() {
        edges = new CEdge[4];
    }

    /**
     * Copy constructor: the edges, the parent and the index are not copied.
     */
    protected CNode(CNode node) {
        this();
    }

    /**
     * returns the graph owning this node, or null
     */
    public CGraph getParent() {
        return parentGraph;
    }

    /**
     * returns the number of edges
     */
    public final int getEdgeCount() {
        return nedges;
    }

    /**
     * returns the edge specified by index i
     */
    public final CEdge getEdge(int i) {
        return edges[i];
    }

    /**
     * returns the node at the other end of the i-th edge
     */
    public final CNode getLigand(int i) {
        return edges[i].getOtherNode(this);
    }

    /**
     * returns the index of the edge (or of an edge equal to it, see {@link CEdge#equals}) in the
     * node's edge list, or -1
     */
    public final int indexOf(CEdge e) {
        for (int i = 0; i < nedges; i++) {
            if (edges[i] == e || e.equals(edges[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * adds the edge to the node's edge list if it is not there yet
     */
    public void add(CEdge e) {
        if (indexOf(e) >= 0) {
            return;
        }
        if (nedges >= edges.length) {
            CEdge[] w = new CEdge[2 * (nedges + 1)];
            System.arraycopy(edges, 0, w, 0, nedges);
            edges = w;
        }
        edges[nedges++] = e;
    }

    /**
     * removes the edge from the node's edge list
     */
    public void removeEdge(CEdge e) {
        int i = indexOf(e);
        if (i >= 0) {
            removeEdge(i);
        }
    }

    /**
     * removes the i-th edge from the node's edge list
     */
    public void removeEdge(int i) {
        --nedges;
        System.arraycopy(edges, i + 1, edges, i, nedges - i);
        edges[nedges] = null;
    }

    /**
     * removes all edges from the node's edge list
     */
    public void removeAllEdges() {
        for (int i = 0; i < nedges; i++) {
            edges[i] = null;
        }
        nedges = 0;
    }

    /**
     * returns the edge connecting this node with the given one, or null
     */
    public CEdge getEdgeTo(CNode other) {
        for (int i = 0; i < nedges; i++) {
            if (edges[i].getOtherNode(this) == other) {
                return edges[i];
            }
        }
        return null;
    }

    /**
     * checks whether this node is connected to the given one
     */
    public boolean isBoundTo(CNode other) {
        return getEdgeTo(other) != null;
    }

    /**
     * compares the node properties (not the edges)
     */
    public boolean haveEqualProperties(CNode node) {
        return node != null && getClass() == node.getClass();
    }

    /**
     * checks whether both nodes have the same number of edges with equal properties
     */
    public boolean haveSimilarEdges(CNode node) {
        if (nedges != node.nedges) {
            return false;
        }
        boolean[] used = new boolean[nedges];
        for (int i = 0; i < nedges; i++) {
            boolean found = false;
            for (int j = 0; j < nedges && !found; j++) {
                if (!used[j] && edges[i].haveEqualProperties(node.edges[j])) {
                    used[j] = found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * trims the edge array to the number of edges
     */
    public void pack() {
        if (edges.length != nedges) {
            CEdge[] w = new CEdge[nedges];
            System.arraycopy(edges, 0, w, 0, nedges);
            edges = w;
        }
    }

    /**
     * makes a copy of the node without its edges
     */
    public abstract Object clone();

    /**
     * resets the graph invariants of the graphs containing this node
     */
    protected final void resetGrinv() {
        if (parentGraph != null) {
            parentGraph.resetGrinvInParents();
        }
    }
}
