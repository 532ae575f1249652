package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * <p>Builds the expansion order of the expandable elements of a molecule.
 * 
 * <p>The processing of R-groups is based on <code>RgMolecule</code>.
 * 
 * <p>The <code>getGraphUnion</code> method of <code>Molecule</code> is
 * used to get the graph to be ordered.
 */
public class ExpansionHelper {

    /**
     * Possible containment relations between a sgroup and another sgroup .
     */
    private enum Containment {
        
        /**
         * Containment relation of finding the smallest repeating unit in a
         * sgroup hierarchy, which may be the sgroup itself.
         */
        SMALLEST,
        
        /**
         * Containment relation of finding the nearest repeating unit that
         * wraps the sgroup, not counting the sgroup itself. If there is
         * none, <code>null</code> is returned.
         */
        WRAPPER,
        
        /**
         * Containment relation of finding the largest sgroup in a sgroup 
         * hierarchy.
         */
        LARGEST
    }
    
    protected static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES; 
    
    /** RepeatingUnit query property. Repeating unit helper atoms have this
     * query property with value a <code>RepeatingUnitSgroup</code> instance. */ 
    protected static final String REPEATINGUNIT = "REPEATINGUNIT";
    
    /**
     * Root helper atom sequence value. Reserved values:
     * 1 - R-group expansion atoms
     * 2 - bond expansion atoms
     * 3 - root atoms
     */
    protected static final int HELPER_ROOT = 3;
    
    /**
     * Bond helper atom sequence value. Reserved values:
     * 1 - R-group expansion atoms
     * 2 - bond expansion atoms
     * 3 - root atoms
     */
    protected static final int HELPER_BOND = 2;
    
    /**
     * R-group helper atom sequence value. Reserved values:
     * 1 - R-group expansion atoms
     * 2 - bond expansion atoms
     * 3 - root atoms
     */
    protected static final int HELPER_RGROUP = 1;
    
    /**
     * helper atom sequence value for link node expansion. Reserved values:
     * 1 - R-group expansion atoms
     * 2 - bond expansion atoms
     * 3 - root atoms
     * 4 - multibond points
     */
    protected static final int HELPER_LINKNODE = 5;
    
    /**
     * helper atom sequence value for multiple bond expansion. Reserved values:
     * 1 - R-group expansion atoms
     * 2 - bond expansion atoms
     * 3 - root atoms
     * 4 - multibond points
     */
    protected static final int HELPER_MULTIBOND = 4;
    
    /**
     * Helper atom sequence value for repeating unit sgroup helpers, outside the reserved values 1
     * to 5 listed above. It is also the set sequence of the order bonds from such a helper to the
     * atoms of its sgroup.
     */
    protected static final int HELPER_REPEATINGUNIT = 6;
    
    /**
     * Maps each registered RepeatingUnitSgroup to its helper atom, and each atom of such sgroups
     * to the helper of the smallest one containing it. Filled in initExpansionGraph and cleared in
     * finishExpansionGraph, so it holds entries only while createExpansionGraph runs.
     */
    protected Hashtable helperTable = new Hashtable();
    
    protected Molecule mol = null;
    
    /**
     * The indexes returned by findExpansionSequence refer to the atoms of this graph.
     */
    protected MoleculeGraph union = null;
    
    protected RgMolecule rgmol = null;
    
    protected MulticenterSgroup[] multicenterSgroups = null;
    
    /**
     * Helper variables for expansion sequence ordering for atoms with link 
     * nodes. 
     */
    private MoleculeGraph orderGraph = null;
    /**
     * Per link node state set by the public addLinkNodeExpansion and read by the private
     * recursion. A second link node must not be processed while one is in progress, since these
     * fields would be overwritten.
     */
    private MolAtom orderAtom = null;
    private MolAtom orderOuter0Atom = null;
    private MolAtom orderOuter1Atom = null;
    /**
     * Atoms already reached in the current link node fragment.
     */
    private HashSet orderVisited = null;
    
    /**
     * Constructs an empty instance. 
     */
    public ExpansionHelper() {
    }
    
    /** 
     * Creates an instance for the passed molecule. 
     */
    public ExpansionHelper(Molecule mol) {
        setMolecule(mol);
    }
    
    /**
     * Sets the underlying molecule.
     */
    public void setMolecule(Molecule mol) {
        // The graph union and multicenter sgroups are cached here and are recomputed only by a
        // later call of this method.
        this.mol = mol;
        union = mol.getGraphUnion();
        rgmol = (mol instanceof RgMolecule) ? (RgMolecule)mol : null;
        multicenterSgroups = ExpansionUtil.getMulticenterSgroups(mol);
    }
    
    /**
     * Returns the underlying molecule.
     */
    public Molecule getMolecule() {
        return mol;
    }
    
    /**
     * Returns <code>true</code> if the bond expansions are implied. 
     * 
     * <p>The implementation returns <code>false</code> by default.
     * 
     * <p>The bond expansion, if implied, is done by calls of the
     * <code>addBondListExpansion</code> or <code>addMultiBondExpansion</code>
     * methods: by default these methods do nothing.
     */
    protected boolean areBondsIncluded() {
        return false;
    }
    
    /**
     * Finds an expansion sequence. The underlying <code>MoleculeGraph</code>
     * for ordering is created by the 
     * {@link #createExpansionGraph()} method. 
     *
     * @return ordered atom indexes to a <code>MoleculeGraph</code> obtained 
     * by the <code>getGraphUnion</code> method of
     * <code>Molecule</code>.
     * @throws ExpansionException 
     */
    public int[] findExpansionSequence() throws ExpansionException {
        MoleculeGraph graph = createExpansionGraph();
        // Order atoms taken from union map back to it by identity. Helper atoms are not in union
        // and are mapped to sgroup indexes by the two argument form.
        return findExpansionSequence(graph, union);
    }
    
    /**
     * Finds an expansion sequence of the elements of <code>union</code>. The 
     * order of the graph <code>graph</code> defines the ordering.
     *
     * @return ordered atom indexes to <code>union</code>.
     * @throws ExpansionException 
     */
    public int[] findExpansionSequence(
            MoleculeGraph graph, MoleculeGraph imol)
            throws ExpansionException {
        
        // Topological sort of graph. A bond from node1 to node2 means node1 must come before
        // node2, and each node counts its not yet emitted predecessors.
        int count = graph.getAtomCount();
        int[] predCounts = new int[count];
        IntVector[] successors = new IntVector[count];
        for (int i = graph.getEdgeCount()-1; i >= 0; i--) {
            CEdge edge = graph.getEdge(i);
            int atom1Index = graph.indexOf(edge.getNode1());
            int atom2Index = graph.indexOf(edge.getNode2());

            // successors stays null for nodes without outgoing order bonds.
            if (successors[atom1Index] == null) {
                successors[atom1Index] = new IntVector();
            }
            successors[atom1Index].addElement(atom2Index);
            predCounts[atom2Index]++;
        }
        
        int[] sequence = new int[count];
        int k = 0;
        while (k < count) {
            // Each pass emits every node whose predecessors are all emitted. A node freed by an
            // earlier node in the same pass is emitted in that pass too.
            int p = k;
            for (int h = 0; h < count; h++) {
                if (predCounts[h] == 0) {
                    int index = imol.indexOf(graph.getNode(h));
                    // Repeating unit helpers are not atoms of imol. They are encoded after the
                    // atom range as atom count plus sgroup index; e.g. with 10 union atoms, the
                    // helper of sgroup 2 yields 12.
                    if (index == -1) {
                        RepeatingUnitSgroup sgroup = (RepeatingUnitSgroup)
                                graph.getAtom(h).getQProp(REPEATINGUNIT);
                        index = getSgroupIndex(sgroup, mol);
                        assert index != -1;
                        index += imol.getAtomCount();
                    }
                    sequence[k++] = index;
                    // Leaves before updating the counts, because nothing is left to emit.
                    if (k == count) break;
                    if (successors[h] != null) {
                        for (int j = successors[h].size()-1; j >= 0; j--) {
                            predCounts[successors[h].elementAt(j)]--;
                        }
                    }
                    // Marks the node as emitted so that later passes skip it.
                    predCounts[h] = -1;
                }
            }
            
            // A pass that emits nothing means every remaining node still has an unemitted
            // predecessor, so the remaining nodes contain a cycle.
            if (p == k) {
                // Handle circular dependencies
                MolAtom[] cycle = findCycle(graph, predCounts, successors);
                StringBuffer text = new StringBuffer();
                for (int h = 0; h < cycle.length; h++) {
                    // Indexes in the message are 1 based.
                    text.append(" " + (imol.indexOf(cycle[h]) + 1));
                }
                throw new ExpansionException("Circular dependency in order graph.\n" +
                        "Cycle atom indexes:" + new String(text));
            }
        }
        
        return sequence;
    }
    
    /**
     * @param graph the order graph of expansions
     * @param predCounts the number of predecessor count for each atom of
     * <code>graph</code>
     * @param successors successors of each node. The elements are atom indexes
     * on the array of <code>MolAtom</code>s returned by 
     * <code>graph.getNode()</code>.
     * @return a circle of the given graph.
     */
    private static MolAtom[] findCycle(MoleculeGraph graph, int[] predCounts,
            IntVector[] successors) {
        
        // Called after a stalled pass, when every unemitted node has a positive count. The walk
        // goes backwards from such a node to an unemitted predecessor until it reaches an atom
        // already in the list.
        ArrayList list = new ArrayList();
        int k = -1;
        for (int h = 0; h < predCounts.length; h++) {
            if (predCounts[h] > 0) {
                k = h;
                break;
            }
        }
        list.add(graph.getAtom(k));
        for (int h = 0; h < predCounts.length; h++) {
            if (predCounts[h] > 0 && successors[h] != null && successors[h].contains(k)) {
                k = h;
                MolAtom atom = graph.getAtom(k);
                if (list.contains(atom)) {
                    // Reversed so that the atoms follow the bond direction of the order graph.
                    MolAtom[] cycle = new MolAtom[list.size()];
                    for (int i = 0; i < cycle.length; i++) {
                        cycle[i] = (MolAtom)list.get(cycle.length-1-i);
                    }
                    return cycle;
                }
                list.add(atom);
                // Restarts the scan from the first node for the new current node.
                h = -1;
            }
        }
        return null;
    }
    
    /**
     * Compares by identity, not by equals. Returns -1 when the sgroup is not in mol.
     */
    private static int getSgroupIndex(Sgroup sgroup, Molecule mol) {
        for (int i = mol.getSgroupCount()-1; i >= 0; i--) {
            if (mol.getSgroup(i) == sgroup) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Creates an order graph of the elements of the molecule. 
     * The graph is a <code>SelectionMolecule</code> that consists of order
     * atoms: expandable atoms of the molecule and helper atoms of repeating
     * unit sgroups. There is an order bond between two order atoms when
     * one expansion depends on the other.
     */
    public MoleculeGraph createExpansionGraph() throws ExpansionException {
        SelectionMolecule graph = new SelectionMolecule();
        initExpansionGraph(graph);
        
        // The count is fixed before the loop, so only the order atoms added by initExpansionGraph
        // are visited.
        int count = graph.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = graph.getAtom(i);
            // Repeating unit helpers are handled apart from atoms. A real atom may be both a link
            // node and an R-group atom, and then it gets both expansions.
            if (atom.getQProp(REPEATINGUNIT) != null) {
                addRepeatingUnitExpansion(graph, atom);
            } else {
                if (atom.isLinkNode()) {
                    addLinkNodeExpansion(graph, atom);
                }
                // R-group atom
                if (atom.getAtno() == 115) {
                    if (rgmol != null) {
                        addRgroupExpansion(graph, atom);
                    }
                }
            }
        }
        
        finishExpansionGraph(graph);
        
        return graph;
    }
    
    /**
     * Initializes the order graph. Adds expandable atoms of the molecule 
     * to the order graph.
     */
    protected void initExpansionGraph(MoleculeGraph graph) throws ExpansionException {
        int count = union.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = union.getAtom(i);
            if (isExpandable(atom)) {
                graph.add(atom);
            }
        }
        
        // Register sgroups.
        count = mol.getSgroupCount();
        for (int i = 0; i < count; i++) {
            Sgroup sgroup = mol.getSgroup(i);
            // Each expandable repeating unit gets one helper atom that stands for the sgroup in
            // the order graph. The extra label carries the sgroup index.
            if (sgroup instanceof RepeatingUnitSgroup && isExpandable((RepeatingUnitSgroup)sgroup)) {
                MolAtom helper = createHelperAtom(HELPER_REPEATINGUNIT);
                helper.setQProp(REPEATINGUNIT, sgroup);
                helper.setExtraLabel("sgroup: " + i);
                graph.add(helper);
                helperTable.put(sgroup, helper);
                
                // Map each atom to the helper of its smallest repeating unit.
                for (int j = sgroup.getAtomCount()-1; j >= 0; j--) {
                    MolAtom atom = sgroup.getAtom(j);
                    MolAtom sgHelper = (MolAtom)helperTable.get(atom);
                    if (sgHelper != null) {
                        Sgroup outer = (Sgroup)sgHelper.getQProp(REPEATINGUNIT);
                        // The smaller sgroup by atom count wins. On equal counts the earlier
                        // sgroup keeps the atom.
                        if (outer.getAtomCount() > sgroup.getAtomCount()) {
                            helperTable.put(atom, helper);
                        }
                    } else {
                        helperTable.put(atom, helper);
                    }
                }
            }
        }
    }
    
    /**
     * Returns a repeating unit sgroup of the sgroup hierarchy of
     * <code>sgroup</code> according to the given containment relation.
     */
    private static Sgroup getOuterRepeatingUnit(Sgroup sgroup, Containment type) {
        // Walks from sgroup itself up the parent chain. LARGEST ends with the outermost repeating
        // unit seen. SMALLEST and LARGEST give null when the chain has none.
        Sgroup outer = null;
        Sgroup parent = sgroup;
        do {
            if (parent instanceof RepeatingUnitSgroup) {
                outer = parent;
                if (type == Containment.SMALLEST) {
                    return outer;
                }
                if (type == Containment.WRAPPER && outer != sgroup) {
                    return outer;
                }
            }
            parent = parent.getParentSgroup();
        } while (parent != null);
        
        return (type == Containment.WRAPPER) ? null : outer;
    }
    
    /**
     * Finalizes the processing of the order graph. The helper table is cleared.
     */
    protected void finishExpansionGraph(MoleculeGraph graph) {
        // Clears both the sgroup and the atom mappings, so helper lookups work only during
        // createExpansionGraph.
        helperTable.clear();
    }

    /**
     * Mark this calculation as an approximate evaluation that involves
     * transformations of an approximate item.
     *
     * @param approx if <code>true</code> then the calculation is
     *      approximated.
     */
    protected void setApproximateCount(boolean approx) {
        // Empty body
    }
    
    /**
     * Adds a repeating unit expansion to the given expansion
     * graph.
     *
     * @param graph expansion graph near construction
     * @param atom atom with repeating unit query property
     */
    protected void addRepeatingUnitExpansion(MoleculeGraph graph,
            MolAtom atom) throws ExpansionException {
        
        // The query property holds the RepeatingUnitSgroup set in initExpansionGraph.
        Sgroup sgroup = (Sgroup)atom.getQProp(REPEATINGUNIT);
        
        if (areBondsIncluded()) {
            MolBond[] xbonds = sgroup.findCrossingBonds();
            for (int i = 0; i < xbonds.length; i++) {
                if (isExpandable(xbonds[i])) {
                    addBondListExpansion(graph, atom, xbonds[i]);
                    // Each expanded crossing bond marks the count as approximate.
                    setApproximateCount(true);
                }
            }
        }
        
        // The helper precedes every expandable atom of the sgroup. These order bonds carry the
        // repeating unit set sequence.
        for (int i = sgroup.getAtomCount()-1; i >= 0; i--) {
            MolAtom sgatom = sgroup.getAtom(i);
            if (isExpandable(sgatom)) {
                connect(graph, atom, sgatom, HELPER_REPEATINGUNIT);
            }
        }
 
        // Get the sgroup hierarchy and make suborder.
        Sgroup outer = getOuterRepeatingUnit(sgroup, Containment.WRAPPER);
        if (outer != null && helperTable.get(outer) != null) {
            connect(graph, 
                    (MolAtom)helperTable.get(outer), 
                    (MolAtom)helperTable.get(sgroup));
        }
    }
    
    /**
     * Adds expansion for a link node atom.
     *
     * @param graph expansion graph
     * @param atom atom with non-zero link node value
     */
    protected void addLinkNodeExpansion(MoleculeGraph graph,
            MolAtom atom) throws ExpansionException {
        
        // Indexes of the two bonds that lead out of the repeated fragment, or -1 when absent. The
        // outer atoms are the neighbours across these bonds.
        int idx0 = atom.getLinkNodeOuterAtom(0);
        int idx1 = atom.getLinkNodeOuterAtom(1);
        MolBond outer0Bond = (idx0 != -1) ? atom.getBond(idx0) : null; 
        MolBond outer1Bond = (idx1 != -1) ? atom.getBond(idx1) : null;
        MolAtom outer0Atom = (idx0 != -1) ? outer0Bond.getOtherAtom(atom) : null;
        MolAtom outer1Atom = (idx1 != -1) ? outer1Bond.getOtherAtom(atom) : null;
        
        if (areBondsIncluded()) {
            // Of the two outer bonds, the one with the lower type is used. On a tie, or when only
            // outer bond 0 exists, outer bond 0 is used.
            MolBond linkerBond = outer0Bond;
            if (linkerBond == null || (outer1Bond != null && linkerBond.getType() > outer1Bond.getType())) {
                linkerBond = outer1Bond;
            }
            if (linkerBond != null && isExpandable(linkerBond)) {
                addBondListExpansion(graph, atom, linkerBond);
            }
        }
        
        // Stored in fields for the recursive helpers below.
        orderGraph = graph;
        orderAtom = atom;
        orderOuter0Atom = outer0Atom;
        orderOuter1Atom = outer1Atom;
        
        if (orderVisited == null) {
            orderVisited = new HashSet();
        }
        // The link node itself may not be an R-group attachment point. Here both indexes in the
        // message are the link node's.
        if (atom.getAttach() != 0) {
            throw new ExpansionException("R-group attachment point within link "
                    + "node fragment.\nUnion atom indexes:\n" + "link node: " +
                    (union.indexOf(atom) + 1) + "\n" + "R-group attachment " +
                    "point: " + (union.indexOf(atom) + 1));
        }
        orderVisited.add(atom);
        // Starts the fragment walk from every neighbour except the outer atoms. Each expandable
        // atom reached is then ordered after the link node.
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = (MolAtom)atom.getLigand(i);
            if (ligand != orderOuter0Atom && ligand != orderOuter1Atom) {
                addExpansion(ligand, atom.getBond(i));
            }
        }
        // Emptied so that the next link node starts a fresh walk.
        orderVisited.clear();
    }
    
    private void addLinkNodeExpansion(MolAtom atom) throws ExpansionException {
        // Every atom inside the fragment is checked the same way. The message gives the link node
        // and the offending atom.
        if (atom.getAttach() != 0) {
            throw new ExpansionException("R-group attachment point within link "
                    + "node fragment.\nUnion atom indexes:\n" + "link node: " +
                    (union.indexOf(orderAtom) + 1) + "\n" + "R-group attachment " +
                    "point: " + (union.indexOf(atom) + 1));
        }
        orderVisited.add(atom);
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
            MolAtom ligand = (MolAtom)atom.getLigand(i);
            // Reaching an outer atom from inside means the fragment loops back beyond the link
            // node, so it cannot be repeated.
            if (ligand == orderOuter0Atom || ligand == orderOuter1Atom) {
                throw new ExpansionException("Circular dependency for link "
                        + "node.\n" + "Union atom index: " +
                        (union.indexOf(orderAtom) + 1));
            }
            if (!orderVisited.contains(ligand)) {
                addExpansion(ligand, atom.getBond(i));
            }
        }
        // multicenter central atom
        if (atom.getAtno() == 118) {
            // A central atom draws in all atoms of its multicenter sgroup. Any other atom draws in
            // the central atoms of every multicenter sgroup that contains it.
            Sgroup sg = getMulticenterSgroup(atom);
            for(int i = sg.getAtomCount() - 1; i >= 0; i--) {
                addExpansion(sg.getAtom(i));
            }
        } else {
            MolAtom[] multicenters = getMulticenters(atom);
            for(int i = 0; i < multicenters.length; i++) {
                addExpansion(multicenters[i]);
            }
        }
        // process Sgroups containing a given atom
        // hierarchical multiple sgroups
        MolAtom repUnitHelper = (MolAtom)helperTable.get(atom);
        if (repUnitHelper != null) {
            Sgroup sgroup = (Sgroup)repUnitHelper.getQProp(REPEATINGUNIT);
            MolAtom outerHelper = null;
            // Climbs from the smallest repeating unit containing the atom while the sgroup holds
            // neither outer atom. outerHelper ends as the helper of the largest such unit, so the
            // link node precedes the whole nested unit. If the smallest unit already holds an
            // outer atom, nothing is added.
            while (!sgroup.getSgroupGraph().contains(orderOuter0Atom) &&
                    !sgroup.getSgroupGraph().contains(orderOuter1Atom)) {
                outerHelper = (MolAtom)helperTable.get(sgroup);
                if ((sgroup = getOuterRepeatingUnit(sgroup, Containment.WRAPPER)) == null) {
                    break;
                }
            }
            if (outerHelper != null) {
                addExpansion(outerHelper);                                 
            }
        }
    }
    
    private void addExpansion(MolAtom ligand) throws ExpansionException {
        // Outer atoms reached through multicenter or repeating unit links are rejected like those
        // reached through bonds.
        if (ligand == orderOuter0Atom || ligand == orderOuter1Atom) {
            throw new ExpansionException("Circular dependency for link "
                    + "node.\n" + "Union atom index: " +
                    (union.indexOf(orderAtom) + 1));
        }        
        if (!orderVisited.contains(ligand)) {
            if (isExpandable(ligand)) {
                connect(orderGraph, orderAtom, ligand);
            }
            addLinkNodeExpansion(ligand);
        }        
    }
    
    /**
     * No visited check here. The callers pass either the direct neighbours of the link node or
     * atoms they have already checked.
     */
    private void addExpansion(MolAtom ligand, MolBond bond)
        throws ExpansionException {
        
        if (isExpandable(ligand)) {
            connect(orderGraph, orderAtom, ligand);
        }
        // Bond expansions found along the walk are also attached to the link node.
        if (areBondsIncluded()) {
            if (isExpandable(bond)) {
                addBondListExpansion(orderGraph, orderAtom, bond);
            }
            if (isExpandableMultiBond(bond)) {
                addMultiBondExpansion(orderGraph, orderAtom, bond);
            }
        }
        addLinkNodeExpansion(ligand);
    }
    
    /**
     * Adds expansion for an R-group atom. Does nothing if the R-group
     * is not defined.
     *
     * @param graph expansion graph
     * @param atom atom with non-zero rgroup atribute
     */
    private void addRgroupExpansion(MoleculeGraph graph, MolAtom atom)
        throws ExpansionException {
        
        // An unknown R-group number gives -1 and adds nothing.
        int rgindex = rgmol.findRgroupIndex(atom.getRgroup());
        if (rgindex != -1) {
            for (int i = rgmol.getRgroupMemberCount(rgindex)-1; i >= 0; i--) {
                Molecule rgroup = rgmol.getRgroupMember(rgindex, i);
                
                // A single atom member stands for the bare R atom and is not checked for
                // attachment points.
                if (rgroup.getAtomCount() > 1) { // Not the 'R' atom.
                    // The R atom's bond count plus its ExpansionUtil.countAttachments value must
                    // equal the member's count; e.g. 2 bonds and a count of 0 require a member
                    // count of exactly 2.
                    int outerCount = atom.getBondCount() +
                            ExpansionUtil.countAttachments(atom);
                    int innerCount = ExpansionUtil.countAttachments(rgroup);
                    
                    // An unattached R atom accepts members with any attachment data. These errors
                    // are unchecked IllegalArgumentExceptions, not ExpansionExceptions.
                    if (outerCount != 0) {
                        if (innerCount == 0) {
                            throw new IllegalArgumentException("No R-group " +
                                    "attachment point for atom: R" +
                                    atom.getRgroup());
                        } else if (innerCount != outerCount) {
                            throw new IllegalArgumentException("Inconsistent" +
                                    " R-group attachment data for atom: R" +
                                    atom.getRgroup());
                        }
                    }
                }
                
                if (atom.getBondCount() != 0 && rgroup.getAtomCount() > 1 &&
                        ExpansionUtil.countAttachments(rgroup) == 0) {
                    throw new IllegalArgumentException("No R-group " +
                            "attachment point for atom: R" + atom.getRgroup());
                }
                
                addRgroupMemberExpansion(graph, atom, rgroup);
            }
        }
    }
    
    /**
     * By default adds expansion for the given atom with respect to the <code>rgroup</code>
     * fragment.
     *
     * @param graph expansion graph
     * @param atom atom with non-zero rgroup atribute
     */
    protected void addRgroupMemberExpansion(MoleculeGraph graph,
            MolAtom atom, Molecule rgroup) {

        // The R atom precedes every expandable member atom and every member sgroup that got a
        // helper in initExpansionGraph.
        for (int i = rgroup.getAtomCount()-1; i >= 0; i--) {
            MolAtom depatom = rgroup.getAtom(i);

            if (isExpandable(depatom)) {
                connect(graph, atom, depatom);
            }
        }
        
        for (int i = rgroup.getSgroupCount()-1; i >= 0; i--) {
            Sgroup sgroup = rgroup.getSgroup(i);
            MolAtom sgroupHelper = (MolAtom)helperTable.get(sgroup);
            if (sgroupHelper != null) {
                connect(graph, atom, sgroupHelper);
            }
        }
        
        if (areBondsIncluded()) {
            for (int i = rgroup.getBondCount()-1; i >= 0; i--) {
                MolBond depbond = rgroup.getBond(i);
                if (isExpandable(depbond)) {
                    addBondListExpansion(graph, atom, depbond);
                }
                if (isExpandableMultiBond(depbond)) {
                    addMultiBondExpansion(graph, atom, depbond);
                }
            }
        }
    }
    
    /**
     * Adds expansion for the given bond with respect to the <code>atom</code>.
     * By default does nothing.
     * 
     * @param graph the graph to expand
     * @param atom the initial atom: the expansion must incorporate this
     * @param bond the bond to be expanded
     */
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom atom, MolBond bond) {
        
    }

    /**
     * Adds expansion for the given multiple bond with respect to the
     * <code>atom</code>. By default does nothing.
     * 
     * @param graph the graph to expand
     * @param atom the initial atom: the expansion must incorporate this
     * @param bond the multiple bond to be expanded
     */
    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom atom, MolBond bond) {

    }

    /**
     * Connects the two atoms with a bond.
     *
     * @param graph graph where the bond is added
     * @param atom atom incident to the bond being created
     * @param depatom dependent atom incident to the bond
     */
    protected static void connect(MoleculeGraph graph, MolAtom atom,
            MolAtom depatom) {
        // The direction matters: atom is ordered before depatom.
        graph.add(new MolBond(atom, depatom));
    }

    /**
     * Connects the two atoms with a bond of a given set sequence number.
     *
     * @param graph graph where the bond is added
     * @param atom atom incident to the bond being created
     * @param depatom dependent atom incident to the bond
     * @param set set sequence number of the bond
     */
    protected static void connect(MoleculeGraph graph, MolAtom atom,
            MolAtom depatom, int set) {
        MolBond b = new MolBond(atom, depatom);
        b.setSetSeq(set);
        graph.add(b);
    }

    /**
     * Returns <code>true</code> if the passed atom must be expanded.
     *
     * @param atom atom
     */
    public boolean isExpandable(MolAtom atom) {
        int atno = atom.getAtno();
        // && binds tighter than ||, so R-group atoms count only for an RgMolecule, and atoms with
        // atomic number 117 count only with a handled or convertible homology alias.
        return atno == 115 && rgmol != null ||
                atno == 110 ||
                atom.isLinkNode() ||
                atom.getQProp(REPEATINGUNIT) != null ||
                atno == 117 && (HomologyConstants.isHandledHomology(atom.getAliasstr()) || HomologyConstants.isConvertibleHomology(atom.getAliasstr()));
    }

    /**
     * Returns <code>true</code> if the passed bond must be expanded.
     * By default all query bonds are expanded. This behaviour may be
     * modified in derived classes.
     *
     * @param bond bond
     */
    public boolean isExpandable(MolBond bond) {
        return bond.isQuery();
    }
    
    /**
     * Returns <code>true</code> if the passed repeating unit sgroup must be expanded.
     * By default all repeating unit sgroups are expanded. This behaviour may be
     * modified in derived classes.
     * @param sgroup repeating unit sgroup
     */
    public boolean isExpandable(RepeatingUnitSgroup sgroup) {
        return true;
    }

    /**
     * Returns <code>true</code> if the passed multiple bond must be expanded.
     * By default bonds of type other than 9 that are incident to a
     * multicenter atom are expanded.
     */
    public boolean isExpandableMultiBond(MolBond bond) {
        return (bond.getType() != 9 && (bond.getAtom1().getAtno() == 118 || bond.getAtom2().getAtno() == 118));
    }
    
    /**
     * Creates a helper atom.
     */
    public static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom(); 
    }
    
    /**
     * Creates a helper atom with the given sequence number.
     *
     * @param set set sequence number corresponding to <code>MolAtom.getSetSeq()</code>
     * @return helper atom with the given sequence number
     */
    public static MolAtom createHelperAtom(int set) {
        return ExpansionUtil.createHelperAtom(set); 
    }
    
    /**
     * Returns <code>true</code> for helper atoms.
     *
     * @param atom any atom
     */
    public static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }
    
    /**
     * Returns null when no multicenter sgroup has this central atom.
     */
    private Sgroup getMulticenterSgroup(MolAtom centralAtom){
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getCentralAtom() == centralAtom) {
                return multicenterSgroups[i];
            }
        }
        return null;
    }
    
    private MolAtom[] getMulticenters(MolAtom sgroupAtom){
        ArrayList multicenters = new ArrayList();
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getSgroupGraph().contains(sgroupAtom)) {
                multicenters.add(multicenterSgroups[i].getCentralAtom());
            }
        }
        MolAtom[] result = new MolAtom[multicenters.size()]; 
        multicenters.toArray(result);
        return result;
    }
    
}
