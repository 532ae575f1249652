/*
 * Represents a selection of nodes and edges taken from other graphs, as a MoleculeGraph that
 * reports it is not their real parent. The add methods and setEdge reset the connection table, and
 * regenCtabs rebuilds it using only the edges and neighbours that lie inside the selection. A 2D
 * clean works on the selected atoms inside their parent molecules while the other atoms stay
 * fixed. Fragment ids are merged for atoms tied together by multicenter S-groups of type 14.
 */
package beldetia.struc;

import beldetia.marvin.util.MProgressMonitor;

public class SelectionMolecule
    extends MoleculeGraph
{
    protected boolean isRealNodeParent() {
        return false;
    }

    
    public SelectionMolecule() {
        super();
    }

    
    /**
     * The connection table is reset here because btab stores edge indexes that may now refer to a
     * different edge.
     */
    public void setEdge(int i, CEdge edge) {
        edges[i] = edge;
        resetCtab();
    }

    
    public void add(CEdge edge) {
        addEdge0(edge);
        resetCtab();
    }

    
    public void swapNodes(int i, int j) {
        CNode a = nodes[i];
        nodes[i] = nodes[j];
        nodes[j] = a;
    }

    
    
    /**
     * These shortcuts pass cleanup flags of 0.
     */
    public void removeNode(CNode node) {
        removeNode(node, 0);
    }
    
    
    public void removeNode(int indexOf) {
        removeNode(indexOf, 0);
    }
    
    
    public void removeEdge(CEdge edge) {
        removeEdge(edge, 0);
    }

    public void removeEdge(int index) {
        removeEdge(index, 0);
    }
    
    protected void addNode0(CNode node) {
        addNodeWithoutChangingIt(node);
        resetCtab();
    }
    
    protected void setNode0(int i, CNode node) {
        nodes[i] = node;
    }
        
    protected void addEdge0(CEdge edge) {
        addEdgeWithoutChangingIt(edge);
        resetCtab();
    }
    
    /**
     * Builds ctab[i] as the indexes of node i's neighbours, and btab[i][j] as the index of the
     * edge joining nodes i and j, or -1 when there is none. An edge is skipped if it is not in the
     * selection or if it leads to a node outside it. Example: with selected nodes A=0, B=1, C=2, a
     * selected A-B edge at index 0 and an unselected A-C edge, ctab[0] is {1}, btab[0][1] is 0 and
     * btab[0][2] is -1.
     */
    protected void regenCtabs() {
        int nodeTotal = nodeCount;
        ctab = new int[nodeTotal][];
        btab = new int[nodeTotal][];
        int[] neighbours = new int[nodeTotal];
        // Row 0 is filled with -1 while the rows are allocated, then copied into every other row,
        // giving a nodeTotal by nodeTotal table of -1.
        for (int i = 0; i < nodeTotal; ++i) {
            btab[i] = new int[nodeTotal]; 
            btab[0][i] = -1;
        }
        for (int i = 1; i < nodeTotal; ++i) { 
            System.arraycopy(btab[0], 0, btab[i], 0, nodeTotal);
        }

        
        for (int i = 0; i < nodeTotal; ++i) {
            CNode node = nodes[i];
            int count = 0;
            int edgeTotal = node.getEdgeCount();
            for (int j = 0; j < edgeTotal; ++j) {
                CEdge edge = node.getEdge(j);
                CNode other = edge.getOtherNode(node); 
                int edgeIndex = findEdge(edge); 
                if (edgeIndex < 0) { 
                    // edge is not part of the selection
                    continue;
                }
                int otherIndex = findNode(other);
                if (otherIndex < 0) {
                    // neighbour is not part of the selection
                    continue;
                }
                neighbours[count++] = otherIndex;
                btab[i][otherIndex] = edgeIndex;
            }
            // neighbours is scratch space; only its first count entries are copied into an exactly
            // sized row.
            System.arraycopy(neighbours, 0, ctab[i] = new int[count], 0, count);
        }
    }

    /**
     * With check set, nodes and edges that indexOf already finds are skipped; without check, every
     * node and edge of g is appended.
     */
    protected void fuse0(CGraph g, boolean check) {
        if (g instanceof MoleculeGraph) {
            updateDim((MoleculeGraph)g);
        }
        int oldNodeCount = nodeCount;
        int oldEdgeCount = edgeCount;
        for (int i = 0; i < g.getNodeCount(); ++i) {
            CNode node = g.getNode(i);
            int j = check ? indexOf(node) : -1;
            if (j < 0) {
                addNode0(node);
            }
        }
        for (int i = 0; i < g.getEdgeCount(); ++i) {
            CEdge edge = g.getEdge(i);
            int j = check ? indexOf(edge) : -1;
            if (j < 0) {
                addEdge0(edge);
            }
        }        
        if (nodeCount !=  oldNodeCount || edgeCount !=  oldEdgeCount) {
            resetCtab();
        }
    }
    
    
    public void transform(CTransform3D t) {
        transform(t, true);
    }

    
    /**
     * fixParents then runs on the copy, setting each node's parentGraph and index, and each edge's
     * parent and index, to the copy and to its position in the copy.
     */
    public void clonecopy(CGraph graph) {
        super.clonecopy(graph);
        fixParents(graph);
    }

    
    protected boolean clonecopyCGraphWithoutSgroups(int[] iatoms,
        CEdge[] cedges, int nb, CGraph g) 
    {
        boolean xbondFound =
            super.clonecopyCGraphWithoutSgroups(iatoms, cedges, nb, g);
        fixParents(g);
        return xbondFound;
    }

    private void fixParents(CGraph graph) {
        for (int i = 0; i < graph.getNodeCount(); ++i) {
            CNode node = graph.getNode(i);
            node.parentGraph = graph;
            node.index = i;
        }
        for (int i = 0; i < graph.getEdgeCount(); ++i) {
            CEdge edge = graph.getEdge(i);
            edge.setParent(graph);
            edge.setIndex(i);
        }
    }

    
    public Object clone() {
        SelectionMolecule copy = new SelectionMolecule();
        clonecopy(copy);
        return copy;
    }

    
    /**
     * In 2D, fuses the parent of every selected atom into one selection and lists as fixed every
     * fused atom that is not in this selection, so partialClean moves only the selected atoms; 3
     * selected atoms in a 10-atom parent yield 7 fixed indexes. If any atom has no parent, this
     * selection is cleaned on its own with nothing fixed. Other dimensions go to the base clean.
     */
    public boolean clean(int dim, String opts, MProgressMonitor pMonitor) {
        dim &= DIM_MASK;
        if (dim == 2) {
            
            // Avoid regularizing the whole molecule parent!
            boolean parentNull = false;
            int[] fixed = null;
            SelectionMolecule fusedmol = new SelectionMolecule();
            // Try to reuse coordinates from smallest possible parent molecule
            for (int i = getAtomCount() - 1; i >= 0; --i) {
                MolAtom atom = getAtom(i);
                if (atom.getParent() == null) {
                    parentNull = true;
                    break;
                }
                fusedmol.fuse(atom.getParent());
            }

            if (parentNull) {
                fusedmol = this;
            }
            else {
                fixed = new int[fusedmol.getAtomCount() - getAtomCount()];
                int fixedCount = 0;
                for (int i = fusedmol.getAtomCount() - 1; i >= 0; --i) {
                    MolAtom atom = fusedmol.getAtom(i);
                    if (!contains(atom)) {
                        fixed[fixedCount++] = i;
                    }
                }
            }
            // Restore 2D parities of moved stereocenters
            for (int i = 0; i < fusedmol.getAtomCount(); ++i) {
                MolAtom atom = fusedmol.getAtom(i);
                atom.setFlags(fusedmol.getLocalParity(i), PARITY_MASK);
            }
            // "2" is appended to the options, so null gives "2" and "abc" gives "abc2".
            opts = opts == null ? "2" : opts+"2";
            return fusedmol.partialClean(2, fixed, opts);
        }
        else {
            return super.clean(dim, opts, pMonitor);
        }
    }

    
    protected final void regenFragIds() {
        super.regenFragIds();
        // Merging is needed only when the base pass has found more than one fragment.
        if (nFrags > 1) {
            mergeFrags();
        }
    }

    /**
     * Merges fragments whose atoms belong to the same multicenter
     * S-group of type 14, so they are kept in the same component.
     */
    private final void mergeFrags() {
        int newNFrags = nFrags;
        for (int k = 0; k < getAtomCount(); ++k) {
            MolAtom center = getAtom(k);
            // Only atoms whose getAtno() is 118 and whose parent is a Molecule are examined.
            if (center.getAtno() == 118 && center.getParent() instanceof Molecule) {
                Sgroup sg = ((Molecule) center.getParent()).findContainingMulticenterSgroup(center);
                if (sg == null || sg.getType() != 14) {
                    continue;
                }
                for (int i = 0; i < sg.getAtomCount(); ++i) {
                    int atomIndex = indexOf(sg.getAtom(i));
                    // Each S-group atom that is in this selection but in a different fragment from
                    // the center merges the two fragments and lowers the count by one.
                    if (atomIndex != -1 && fragIds[k] != fragIds[atomIndex]) {
                        --newNFrags;
                        mergeFrags(fragIds[k], fragIds[atomIndex]);
                    }
                }
            }
        }
        nFrags = newNFrags;
    }

    
    protected boolean isGrinvCCValid() {
        return false;
    }

    protected void checkEdgeConsistency() {
        // Skip 
    }
}
