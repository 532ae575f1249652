package beldetia.clustering;

import beldetia.sss.search.MCS;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Hierarchical clustering of a structure library by maximum common substructures.
 * On each level the top-level structures are grouped: a structure is paired with the one it
 * shares the largest common substructure (MCS) with, the MCS becomes the new cluster's
 * structure, and every other top-level structure containing that MCS joins the cluster.
 * Structures without a partner stay on top. Levels are added until the required cluster count
 * or the maximum level count is reached, or no more clusters form. The graph keeps every leaf
 * on the same depth: a structure left on top of a level gets another instance on the next level
 * (MMultiMoleculeNode), holding it as its only child.
 */
public class LibraryMCS {

    public static final String TERMINATED_CLUSTER_COUNT = "Required cluster count reached";
    public static final String TERMINATED_LEVEL_COUNT = "Maximum level count reached";
    public static final String TERMINATED_NO_MCS = "No more common substructures found";

    private int mode = MCS.MODE_FAST;
    private int minimalMCSSize = 5;
    private boolean atomTypeMatch = true;
    private boolean bondTypeMatch = true;
    private boolean chargeMatch = false;
    private boolean hybridizationMatch = false;
    private boolean isotopeMatch = false;
    private boolean keepRings = true;
    private int requiredClusterCount = 1;
    private int maximumLevelCount = 10;

    /** Current top-level items. */
    private List top = new ArrayList();
    private int inputCount = 0;
    private int levelCount = 0;
    private int totalClusterCount = 0;
    private String terminationCause = null;
    private long runningTime = 0;
    private MGraph graph = null;

    /**
     * A structure of the hierarchy: an input structure or the MCS of a cluster.
     */
    private static class Item {
        Molecule mol;
        int inputIndex = -1;
        List children = new ArrayList();
        /** The item this one is another instance of (its only child), or null. */
        Item instanceOf = null;

        Item(Molecule mol) {
            this.mol = mol;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMinimalMCSSize(int size) {
        minimalMCSSize = size;
    }

    public void setAtomTypeMatch(boolean b) {
        atomTypeMatch = b;
    }

    public void setBondTypeMatch(boolean b) {
        bondTypeMatch = b;
    }

    public void setChargeMatch(boolean b) {
        chargeMatch = b;
    }

    public void setHybridizationMatch(boolean b) {
        hybridizationMatch = b;
    }

    public void setIsotopeMatch(boolean b) {
        isotopeMatch = b;
    }

    public void setKeepRings(boolean b) {
        keepRings = b;
    }

    public void setRequiredClusterCount(int n) {
        requiredClusterCount = n;
    }

    public void setMaximumLevelCount(int n) {
        maximumLevelCount = n;
    }

    /**
     * Adds an input structure.
     */
    public void addMolecule(Molecule m) {
        Item it = new Item(m);
        it.inputIndex = inputCount++;
        top.add(it);
        graph = null;
    }

    public int getInputCount() {
        return inputCount;
    }

    public int getLevelCount() {
        return levelCount;
    }

    public int getTopLevelClusterCount() {
        return top.size();
    }

    public int getTotalClusterCount() {
        return totalClusterCount;
    }

    public String getTerminationCause() {
        return terminationCause;
    }

    /**
     * @return the time of the clustering in milliseconds
     */
    public long getRunningTime() {
        return runningTime;
    }

    /**
     * Adds levels until a termination condition holds.
     */
    public void run() {
        long t = System.currentTimeMillis();
        while (true) {
            if (top.size() <= requiredClusterCount) {
                terminationCause = TERMINATED_CLUSTER_COUNT;
                break;
            }
            if (levelCount >= maximumLevelCount) {
                terminationCause = TERMINATED_LEVEL_COUNT;
                break;
            }
            if (!clusterNextLevel()) {
                terminationCause = TERMINATED_NO_MCS;
                break;
            }
        }
        runningTime += System.currentTimeMillis() - t;
    }

    /**
     * Groups the current top-level structures into one more level of clusters.
     * @return false if no cluster could be formed
     */
    public boolean clusterNextLevel() {
        MCS mcs = createMCS();
        int n = top.size();
        boolean[] used = new boolean[n];
        List next = new ArrayList();
        boolean clustered = false;
        for (int i = 0; i < n; i++) {
            if (used[i]) {
                continue;
            }
            Item a = (Item)top.get(i);
            int best = -1;
            int bestSize = 0;
            Molecule core = null;
            for (int j = i + 1; j < n; j++) {
                if (used[j]) {
                    continue;
                }
                Item b = (Item)top.get(j);
                int size = commonSize(mcs, a.mol, b.mol);
                if (size >= minimalMCSSize && size > bestSize) {
                    bestSize = size;
                    best = j;
                    core = mcs.getResultAsMolecule();
                }
            }
            if (best < 0 || core == null) {
                Item instance = new Item(a.mol);
                instance.children.add(a);
                instance.instanceOf = a;
                next.add(instance);
                continue;
            }
            Item cluster = new Item(core);
            cluster.children.add(a);
            cluster.children.add(top.get(best));
            used[i] = true;
            used[best] = true;
            int coreSize = core.getAtomCount();
            for (int k = i + 1; k < n; k++) {
                if (!used[k] && commonSize(mcs, core, ((Item)top.get(k)).mol) == coreSize) {
                    cluster.children.add(top.get(k));
                    used[k] = true;
                }
            }
            next.add(cluster);
            totalClusterCount++;
            clustered = true;
        }
        if (clustered) {
            top = next;
            levelCount++;
            graph = null;
        }
        return clustered;
    }

    private MCS createMCS() {
        MCS mcs = new MCS();
        mcs.setMode(mode);
        mcs.setMinimumCommonSize(minimalMCSSize);
        mcs.setIgnoreAtomType(!atomTypeMatch);
        mcs.setIgnoreBondType(!bondTypeMatch);
        mcs.setIgnoreCharge(!chargeMatch);
        mcs.setIgnoreHybridization(!hybridizationMatch);
        mcs.setIgnoreIsotopes(!isotopeMatch);
        mcs.setDontBreakRingBonds(keepRings);
        return mcs;
    }

    /**
     * @return the atom count of the maximum common substructure, 0 if none
     */
    private static int commonSize(MCS mcs, Molecule a, Molecule b) {
        mcs.setMolecules(a, b);
        return mcs.search() ? mcs.getResultSize() : 0;
    }

    /**
     * @return the hierarchy as a graph: clusters carry their MCS, leaves the input structures
     */
    public MGraph getGraph() {
        if (graph == null) {
            graph = new MGraph();
            for (int i = 0; i < top.size(); i++) {
                Item it = (Item)top.get(i);
                addToGraph(graph, null, null, it);
            }
            if (graph.getRootNode().hasChildren()) {
                graph.setNodeProperties();
            }
        }
        return graph;
    }

    private void addToGraph(MGraph g, MBaseNode parent, Item parentItem, Item it) {
        MBaseNode node;
        if (parentItem != null && parentItem.instanceOf == it) {
            node = new MMultiMoleculeNode((MultiNode)parent);
        } else if (it.instanceOf != null) {
            node = new MMultiMoleculeNode(it.mol);
        } else {
            node = new SimpleMoleculeNode(it.mol);
        }
        if (it.children.isEmpty()) {
            node.setID(it.inputIndex + 1);
            if (parent == null) {
                g.addNode(node);
            } else {
                g.addNode(parent, node);
            }
            return;
        }
        if (parent == null) {
            g.addCluster(node);
        } else {
            g.addCluster(parent, node);
        }
        for (int i = 0; i < it.children.size(); i++) {
            addToGraph(g, node, it, (Item)it.children.get(i));
        }
    }

    /**
     * @param bottom enumerate the input structures only
     * @param selected enumerate marked nodes only
     */
    public ClusterEnumerator getClusterEnumerator(boolean bottom, boolean selected) {
        return new ClusterEnumerator(bottom, selected, false);
    }

    /**
     * @param withInputs with selected, also enumerate the input structures under marked nodes
     */
    public ClusterEnumerator getClusterEnumerator(boolean bottom, boolean selected, boolean withInputs) {
        return new ClusterEnumerator(bottom, selected, withInputs);
    }

    /**
     * Enumerates the structures of the hierarchy level by level, with their properties.
     */
    public class ClusterEnumerator {
        private final List nodes = new ArrayList();
        private int pos = 0;

        ClusterEnumerator(boolean bottom, boolean selected, boolean withInputs) {
            MGraph g = getGraph();
            for (int level = 1; level <= g.getDepth(); level++) {
                MLevelEnumeration e = new MLevelEnumeration(g, level);
                while (e.hasMoreElements()) {
                    MBaseNode node = e.nextNode();
                    MBaseNode p = withInputs && !node.hasChildren() ? node.getParent() : null;
                    while (p != null && !p.isMarked()) p = p.getParent();
                    if ((!bottom || !node.hasChildren()) && (!selected || node.isMarked() || p != null)) {
                        nodes.add(node);
                    }
                }
            }
        }

        public boolean hasNext() {
            return pos < nodes.size();
        }

        public Molecule next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return ((MBaseNode)nodes.get(pos++)).getMoleculeWithProperty();
        }
    }
}
