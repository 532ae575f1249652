/*
 * Represents a selection graph that pairs a root SelectionMolecule with optional R-group member
 * graphs. Most node, edge and table operations are forwarded to the root. Removal by object,
 * containment, transform and removeAll also reach the members, which live in an RgroupContainer.
 * The container is created by the first addRgroup and dropped by removeAll. Fusing another R-group
 * graph merges its root into this root and each of its members into a matching member or a new
 * one, and cloning rebuilds member copies parented to the target.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class SelectionRgMolecule extends SelectionMolecule implements RgMoleculeGraphIface {
    public static final int RG_ID_MASK = 0x7fff;
    /**
     * Holds the core atoms and bonds; created in the constructor, so it is never null for an
     * instance built that way.
     */
    private transient SelectionMolecule root;
    /**
     * Null means no R-groups; every R-group accessor checks it and returns a sentinel or throws
     * rather than dereferencing it.
     */
    private transient RgroupContainer rgroupContainer = null;

    public SelectionRgMolecule() {
        // The root's parentGraph points back here so the root can reach its owner.
        this.root = new SelectionMolecule();
        this.root.parentGraph = this;
    }

    public MoleculeGraph getRootG() {
        return this.root;
    }

    public int getRgroupCount() {
        // With no container there are no groups, so the count is 0 instead of an exception.
        return null != this.rgroupContainer ? this.rgroupContainer.getRgroupCount() : 0;
    }

    public int getRgroupMemberCount(int index) {
        if (null != this.rgroupContainer) {
            return this.rgroupContainer.getRgroupMemberCount(index);
        }
        // Index-based getters throw because, with no container, no index can be valid; count-style
        // and lookup methods return 0 or -1 instead.
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member count for " + index);
    }

    public MoleculeGraph getRgroupMemberG(int index, int memberIndex) {
        if (null != this.rgroupContainer) {
            return this.rgroupContainer.getRgroupMember(index, memberIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member " + index + ", " + memberIndex);
    }

    public int getRgroupId(int index) {
        if (null != this.rgroupContainer) {
            return this.rgroupContainer.getRgroupId(index);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R# ID for " + index);
    }

    public int findRgroupIndex(int rgroupId) {
        // Returns -1 when no container exists, the same not-found value used by rgroupIdOf and
        // rgroupIndexOf.
        return null != this.rgroupContainer ? this.rgroupContainer.findRgroupIndex(rgroupId) : -1;
    }

    public int getRlogic(int index) {
        if (null != this.rgroupContainer) {
            return this.rgroupContainer.getRlogic(index);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic " + index);
    }

    public String getRlogicRange(int index) {
        if (null != this.rgroupContainer) {
            return this.rgroupContainer.getRlogicRange(index);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic range " + index);
    }

    public int rgroupIdOf(CNode node) {
        return null != this.rgroupContainer ? this.rgroupContainer.rgroupIdOf(node) : -1;
    }

    public int rgroupIndexOf(CNode node) {
        return null != this.rgroupContainer ? this.rgroupContainer.rgroupIndexOf(node) : -1;
    }

    public long getRgroupMemberID(CNode node) {
        // The long member ID is -1 when there is no container.
        return null != this.rgroupContainer ? this.rgroupContainer.getRgroupMemberID(node) : -1;
    }

    public int getRgroupIndex(long id) {
        // Static decoding on RgroupContainer, so it works even while this graph has no container.
        return RgroupContainer.getRgroupIndex(id);
    }

    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    @Override
    public int[][] getCtab() {
        // Connection and bond tables come from the root alone, so R-group member atoms are not
        // part of them.
        return this.root.getCtab();
    }

    @Override
    public int[][] getBtab() {
        return this.root.getBtab();
    }

    public int getGrinv(int[] invariants) {
        return this.root.getGrinv(invariants);
    }

    protected int[] getGrinv() {
        return this.root.getGrinv();
    }

    public int getNodeCount() {
        return this.root.getNodeCount();
    }

    public CNode getNode(int index) {
        return this.root.getNode(index);
    }

    public void setNode(int index, CNode node) {
        this.root.setNode(index, node);
    }

    public void add(CNode node) {
        this.root.add(node);
    }

    protected void insertNullNodes(int index, int count) {
        this.root.insertNullNodes(index, count);
    }

    protected void insertNullEdges(int index, int count) {
        this.root.insertNullEdges(index, count);
    }

    public int getEdgeCount() {
        return this.root.getEdgeCount();
    }

    public CEdge getEdge(int index) {
        return this.root.getEdge(index);
    }

    public void setEdge(int index, CEdge edge) {
        this.root.setEdge(index, edge);
    }

    public void add(CEdge edge) {
        this.root.add(edge);
    }

    public int indexOf(CNode node) {
        return this.root.indexOf(node);
    }

    public int indexOf(CEdge edge) {
        return this.root.indexOf(edge);
    }

    public boolean contains(CNode node) {
        // Checks the root first and falls back to the members, so a node held only by an R-group
        // member still counts as contained.
        if (this.root.contains(node)) {
            return true;
        }
        return null != this.rgroupContainer && this.rgroupContainer.contains(node);
    }

    public boolean contains(CEdge edge) {
        if (this.root.contains(edge)) {
            return true;
        }
        return null != this.rgroupContainer && this.rgroupContainer.contains(edge);
    }

    public boolean isEmpty() {
        if (!this.root.isEmpty()) {
            return false;
        }
        // Empty only when the root is empty and no R-groups are held.
        return 0 == this.getRgroupCount();
    }

    public void removeNode(CNode node, int cleanupFlags) {
        this.root.removeNode(node, cleanupFlags);
        if (null != this.rgroupContainer) {
            // Removal by object reaches both the root and the members, passing this graph to the
            // container.
            this.rgroupContainer.removeNode(node, cleanupFlags, this);
        }
    }

    public void removeNode(int index, int cleanupFlags) {
        // The index addresses the root's node list, so only the root is touched.
        this.root.removeNode(index, cleanupFlags);
    }

    /**
     * Intentionally has no body: removed members need no extra cleanup here.
     */
    public void cleanupRemovedRgroupMember(MoleculeGraph member, int cleanupFlags) {
    }

    protected void removeEdge(CEdge edge, int cleanupFlags) {
        this.root.removeEdge(edge, cleanupFlags);
        if (null != this.rgroupContainer) {
            this.rgroupContainer.removeEdge(edge, cleanupFlags);
        }
    }

    protected void removeEdge(int index, int cleanupFlags) {
        this.root.removeEdge(index, cleanupFlags);
    }

    public void removeAllEdges() {
        this.root.removeAllEdges();
        if (null != this.rgroupContainer) {
            this.rgroupContainer.removeAllEdges();
        }
    }

    public void removeAll() {
        // Clears superclass state, the root and all members, then drops the container so
        // getRgroupCount returns 0 and a later addRgroup starts a fresh one.
        super.removeAll();
        this.root.removeAll();
        if (null != this.rgroupContainer) {
            this.rgroupContainer.removeAll();
            this.rgroupContainer = null;
        }
    }

    /**
     * The new member inherits this graph's superGraph and location and gets this graph as parent
     * before it is stored; the returned index is the one the container assigns.
     */
    public int addRgroup(int rlogic, SelectionMolecule selectionMolecule) {
        selectionMolecule.superGraph = this.superGraph;
        selectionMolecule.parentGraph = this;
        selectionMolecule.setLocation(this.getLocation());
        int index = 0;
        if (null != this.rgroupContainer) {
            index = this.rgroupContainer.addRgroup(rlogic, selectionMolecule);
        } else {
            // The container is filled before it is assigned to the field, creating it lazily on
            // the first R-group.
            RgroupContainer container = new RgroupContainer();
            index = container.addRgroup(rlogic, selectionMolecule);
            this.rgroupContainer = container;
        }
        return index;
    }

    @Override
    protected void fuse0(CGraph graph, boolean check) {
        // Low-level fusion goes into the root only; fuse handles R-group members.
        this.root.fuse0(graph, check);
    }

    @Override
    public void fuse(CGraph graph, boolean check) {
        // An empty graph contributes nothing, so nothing is merged.
        if (graph.isEmpty()) {
            return;
        }
        if (graph instanceof RgMoleculeGraphIface) {
            int j;
            int rgroupId;
            int i;
            MoleculeGraph member;
            // The container reference is read before the loop and read again after each addRgroup,
            // because addRgroup creates the container when this starts with no R-groups.
            RgroupContainer rgroupContainer = this.rgroupContainer;
            RgMoleculeGraphIface rgMoleculeGraphIface = (RgMoleculeGraphIface)graph;
            // The other graph's root merges into this root before its members are handled.
            this.fuse0(rgMoleculeGraphIface.getRootG(), check);
            for (i = 0; i < rgMoleculeGraphIface.getRgroupCount(); ++i) {
                rgroupId = rgMoleculeGraphIface.getRgroupId(i);
                for (j = 0; j < rgMoleculeGraphIface.getRgroupMemberCount(i); ++j) {
                    member = rgMoleculeGraphIface.getRgroupMemberG(i, j);
                    MoleculeGraph existing = null;
                    if (null != rgroupContainer) {
                        // Looks for a member of this graph with the same R-group ID that matches
                        // the incoming member; a match absorbs it instead of a new member being
                        // added.
                        existing = rgroupContainer.findRgroupMemberFor(member, rgroupId);
                    }
                    if (null != existing) {
                        existing.fuse0(member, check);
                        continue;
                    }
                    // Unmatched members are copied into a fresh SelectionMolecule. For example, if
                    // this graph has no R-groups and the input has R1 with two members, the first
                    // member creates the container and the second is matched against it.
                    SelectionMolecule selectionMolecule = new SelectionMolecule();
                    selectionMolecule.fuse(member, check);
                    this.addRgroup(rgroupId, selectionMolecule);
                    rgroupContainer = this.rgroupContainer;
                }
            }
        } else {
            // Graphs without R-groups use the superclass fusion unchanged.
            super.fuse(graph, check);
        }
    }

    @Override
    public void transform(CTransform3D transform, boolean incg) {
        // Applies the transform to superclass state, the root and every R-group member so their
        // coordinates stay consistent.
        super.transform(transform, incg);
        this.root.transform(transform, incg);
        if (null != this.rgroupContainer) {
            this.rgroupContainer.transform(transform, incg);
        }
    }

    public MoleculeGraph getGraphUnion() {
        // With R-groups present, the union is a new SelectionMolecule holding root atoms and bonds
        // plus those of every member; otherwise the root's own union is returned.
        if (this.getRgroupCount() != 0) {
            SelectionMolecule selectionMolecule = new SelectionMolecule();
            this.fillSelectionMolecule(selectionMolecule);
            return selectionMolecule;
        }
        return this.root.getGraphUnion();
    }

    protected void fillSelectionMolecule(SelectionMolecule selectionMolecule) {
        this.root.addAtomsAndBondsTo(selectionMolecule);
        int n = this.getRgroupCount();
        for (int i = 0; i < n; ++i) {
            int memberCount = this.getRgroupMemberCount(i);
            for (int j = 0; j < memberCount; ++j) {
                MoleculeGraph moleculeGraph = this.getRgroupMemberG(i, j);
                moleculeGraph.addAtomsAndBondsTo(selectionMolecule);
            }
        }
    }

    public String toString() {
        // The text is the superclass string followed by a bracketed summary of root atoms, bonds
        // and R-groups.
        StringBuffer stringBuffer = new StringBuffer(super.toString());
        stringBuffer.append('[');
        boolean empty = true;
        int atomCount = this.getRootG().getAtomCount();
        int bondCount = this.getRootG().getBondCount();
        if (atomCount != 0) {
            // A lone atom with no bonds shows its symbol; otherwise counts are shown, e.g. 4 atoms
            // and 3 bonds give "4a,3b".
            if (atomCount == 1 && 0 == bondCount) {
                stringBuffer.append(this.getRootG().getAtom(0).getSymbol());
                stringBuffer.append(",");
            } else {
                stringBuffer.append(atomCount);
                stringBuffer.append("a,");
            }
            empty = false;
        }
        if (bondCount != 0) {
            stringBuffer.append(bondCount);
            stringBuffer.append("b,");
            empty = false;
        }
        int rgroupCount = this.getRgroupCount();
        // Up to three R-groups are listed by ID, e.g. "R1,R2"; with five the summary is just "5R".
        if (rgroupCount <= 3) {
            for (int i = 0; i < rgroupCount; ++i) {
                int rgroupId = this.getRgroupId(i);
                stringBuffer.append('R');
                stringBuffer.append(rgroupId);
                stringBuffer.append(',');
                empty = false;
            }
        } else {
            stringBuffer.append(rgroupCount);
            stringBuffer.append("R,");
            empty = false;
        }
        if (!empty) {
            // Drops the trailing comma; when nothing was written the result is "[]".
            stringBuffer.setLength(stringBuffer.length() - 1);
        }
        stringBuffer.append(']');
        return stringBuffer.toString();
    }

    public void clonelesscopy(CGraph graph) {
        // Always throws for any argument.
        throw new RuntimeException("SelectionRgMolecule.clonelesscopy not implemented");
    }

    public void clonecopy(CGraph graph) {
        // The superclass part is copied first, even when the target type turns out to be
        // unsupported and an exception follows.
        super.clonecopy(graph);
        if (graph instanceof SelectionRgMolecule) {
            int j;
            int i;
            SelectionRgMolecule target = (SelectionRgMolecule)graph;
            this.root.clonecopy(target.root);
            RgroupContainer rgroupContainer = this.rgroupContainer;
            if (null != rgroupContainer && rgroupContainer.getRgroupCount() != 0) {
                RgroupContainer targetContainer = target.rgroupContainer;
                if (null != targetContainer) {
                    // The target's old R-groups are cleared, or a container is created, so copies
                    // do not mix with stale members.
                    targetContainer.clear();
                } else {
                    target.rgroupContainer = targetContainer = new RgroupContainer();
                }
                for (i = 0; i < rgroupContainer.getRgroupCount(); ++i) {
                    List members = (List)rgroupContainer.rgroups.get(i);
                    List copies = new ArrayList<>();
                    // Member lists, rlogic values and ranges are appended in parallel, so index i
                    // refers to the same group in all three lists.
                    targetContainer.rgroups.add(copies);
                    targetContainer.rlogic.add(rgroupContainer.rlogic.get(i));
                    targetContainer.rranges.add(rgroupContainer.getRlogicRange(i));
                    for (j = 0; j < members.size(); ++j) {
                        SelectionMolecule member = (SelectionMolecule)members.get(j);
                        SelectionMolecule copy = new SelectionMolecule();
                        member.clonecopy(copy);
                        // Each copy is reparented to the target and takes its superGraph, so
                        // copies never point back to the source graph.
                        copy.superGraph = target.superGraph;
                        copy.parentGraph = target;
                        copies.add(copy);
                    }
                }
            } else {
                // A source with no R-groups leaves the target with none.
                target.rgroupContainer = null;
            }
        } else {
            throw new RuntimeException("SelectionRgMolecule.clonecopy to " + graph.getClass() + " not implemented");
        }
    }

    public Object clone() {
        SelectionRgMolecule selectionRgMolecule = new SelectionRgMolecule();
        // The clone is a new instance filled by clonecopy, so root and members are copies, not
        // shared references.
        this.clonecopy(selectionRgMolecule);
        return selectionRgMolecule;
    }
}
