package beldetia.struc;

/**
 * Remembers which graph owns each atom and bond of a molecule, and at which index, so that the
 * ownership can be restored after the atoms and bonds were moved into other graphs (for example
 * into the components of a temporary reaction).
 */
public class MoleculeResurrector {
    private final CNode[] nodes;
    private final CGraph[] nodeParents;
    private final int[] nodeIndices;
    private final CEdge[] edges;
    private final CGraph[] edgeParents;
    private final int[] edgeIndices;

    public MoleculeResurrector(MoleculeGraph mol) {
        MoleculeGraph u = mol.getGraphUnion();
        int n = u.getAtomCount();
        nodes = new CNode[n];
        nodeParents = new CGraph[n];
        nodeIndices = new int[n];
        for (int i = 0; i < n; i++) {
            CNode a = u.getNode(i);
            nodes[i] = a;
            nodeParents[i] = a.parentGraph;
            nodeIndices[i] = a.index;
        }
        int m = u.getBondCount();
        edges = new CEdge[m];
        edgeParents = new CGraph[m];
        edgeIndices = new int[m];
        for (int i = 0; i < m; i++) {
            CEdge b = u.getEdge(i);
            edges[i] = b;
            edgeParents[i] = b.getParent();
            edgeIndices[i] = b.getIndex();
        }
    }

    /**
     * Gives the atoms and bonds back to the graphs that owned them.
     */
    public void resurrect() {
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].parentGraph = nodeParents[i];
            nodes[i].index = nodeIndices[i];
        }
        for (int i = 0; i < edges.length; i++) {
            edges[i].setParent(edgeParents[i]);
            edges[i].setIndex(edgeIndices[i]);
        }
    }
}
