package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A RgMolecule represents a molecule or reaction
 * that can have attached R-groups.
 *
 * <P> A "molecule with R-groups" contains a root (core)
 * Molecule, and the attached R-groups.
 * Each R-group is identified by its R# and can have several members.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface, MObjectContainer {

    private static final long serialVersionUID = -939153732283455787L;


    /**
     * Mask of the R-group ID in the R-logic flags (bits 0-14).
     */
    public static final int RG_ID_MASK = 0x00007FFF;

    /**
     * R-logic flag bit set if the R-group has a second ("then") R-group ID.
     */
    public static final int RG_ID2_FLAG = 0x00008000;

    /**
     * Bit offset of the second R-group ID in the R-logic flags.
     */
    public static final int RG_ID2_OFF = 16;

    /**
     * Mask of the second R-group ID in the R-logic flags (bits 16-30).
     */
    public static final int RG_ID2_MASK = 0x7FFF0000;

    /**
     * R-logic flag bit (bit 31) for "rest H".
     */
    public static final int RG_RESTH = 0x80000000;


/* * * * * * * * * *  M E M B E R S   * * * * * * * * * */

    private transient Molecule root;

    private transient RgroupContainer rgroupContainer = null;

    private transient int rgFlags = 0;
    private static final int REACTION_COMPLETE = 0x1;
    private static final int SETROOT_CALLED = 0x2;

/* * * * * * * * *  C O N S T R U C T O R S  * * * * * * * * */


    /**
     * Creates the RgMolecule with default root graph (Molecule)
     * For reactions, a different Molecule object (i.e. RxnMolecule) needs to be
     * added through setRoot after construction.
     */
    public RgMolecule() {
        this.root = new Molecule(this, 32, 32);
        this.root.setLocation(getLocation());
    }



    /**
     * Sets the root Molecule on which R-groups can be added.
     *
     * <p>Invalidates the molecule's ctab.
     *
     * @param mol the root Molecule
     */
    public void setRoot(Molecule mol) {
        // The new root is tied into this graph before the old root's sgroups are removed, so the
        // sgroup lists never hold both roots' groups.
        mol.superGraph = this.superGraph;
        mol.parentGraph = this;
        mol.setLocation(getLocation());

        resetCtab();

        // Only the old root's sgroups are removed; sgroups of R-group members stay.
        removeSgroupsOf(this.root, 3);
        addSgroupsOf(mol);

        this.root = mol;
        // Records that the root object came from outside, so clearForImport builds a new root
        // instead of clearing one it does not own.
        rgFlags |= SETROOT_CALLED;
    }



    /**
     * Returns the root Molecule object.
     */
    public Molecule getRoot() {
        // The root gets this molecule's input format each time it is read, so the two never differ
        // for callers.
        this.root.setInputFormat(this.getInputFormat());
        return this.root;
    }



    public final MoleculeGraph getRootG() {
        return this.getRoot();
    }



    /*
     * Methods related to R-groups
     */


    /**
     * Returns the number of R-groups.
     * A return value of 0 implies that the molecule has no R-groups.
     */
    public int getRgroupCount() {
        RgroupContainer r = this.rgroupContainer;
        return r != null ? r.getRgroupCount() : 0;
    }



    /**
     * Returns the number of members of the specified R-group of the molecule.
     *
     * @param i an integer in the range [0, getRgroupCount() - 1].
     * @throws ArrayIndexOutOfBoundsException if there are no R-groups.
     */
    public int getRgroupMemberCount(int i) {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            return r.getRgroupMemberCount(i);
        }
        // With no R-group container every index is out of range, so the same exception as a bad
        // index is thrown.
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-group member count for " + i);
    }



    /**
     * Returns the specified member of the specified R-group of the molecule.
     *
     * @param i an index between zero and the number of R-groups.
     * @param j an index between zero and the number of members of the specified R-group.
     * @return the member Molecule.
     * @throws ArrayIndexOutOfBoundsException if there are no R-groups.
     */
    public Molecule getRgroupMember(int i, int j) {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            return (Molecule) r.getRgroupMember(i, j);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-group member " + i + ", " + j);
    }


    /** equal to getRgroupMember(int, int) */
    public final MoleculeGraph getRgroupMemberG(int i, int j) {
        return this.getRgroupMember(i, j);
    }



    /**
     * Returns the ID of the specified R-group of the molecule.
     *
     * @param i an integer in the range [0, getRgroupCount() - 1].
     * @throws ArrayIndexOutOfBoundsException if there are no R-groups.
     */
    public int getRgroupId(int i) {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            return r.getRgroupId(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R# ID for " + i);
    }



    /**
     * Finds the index for an R-group of the specified ID.
     * @return an index between zero and the number of R-groups,
     *         or -1 if there is no attached R-group of the specified ID.
     */
    public int findRgroupIndex(int rgid) {
        RgroupContainer r = this.rgroupContainer;
        return r != null ? r.findRgroupIndex(rgid) : -1;
    }



    /**
     * Adds the specified new R-group member to this molecule.
     *
     * @param m the added R-group member Molecule
     * @return the index of the specified R-group member.
     */
    public int addRgroup(int rl, Molecule m) {
        // A new member is tied to this graph's parent and location before it is stored.
        m.superGraph = this.superGraph;
        m.parentGraph = this;
        m.setLocation(getLocation());

        RgroupContainer r = this.rgroupContainer;
        int i;
        if (r != null) {
            i = r.addRgroup(rl, m);
        } else {
            // The container is created on the first added member, so a molecule with no R-groups
            // has a null container.
            r = new RgroupContainer();
            i = r.addRgroup(rl, m);
            this.rgroupContainer = r;
        }
        this.addSgroupsOf(m);
        return i;
    }



    /**
     * Checks if this molecule contains any R-group
     * that has at least one node contained by the specified set.
     * @param c a set of CNode objects.
     * @return boolean
     */
    public boolean hasRgroupContainedBy(Set c) {
        RgroupContainer r = this.rgroupContainer;
        return r != null && r.hasRgroupContainedBy(c);
    }



    /**
     * Removes from this molecule the R-group members consisting of the specified atoms
     * and fuses them into the root.
     * The atoms of the removed members are also removed from the specified set.
     * @param c the set of atoms
     * @return the number of removed R-group members
    */
    public int unRgroupAtoms(Set c) {

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            // Each removed member is fused back into the root, and its atoms leave the set so the
            // caller does not handle them again.
            Iterator i = r.removeRgroupsConsistingOf(c);
            int n = 0;
            while (i.hasNext()) { // i: every removed R-group member
                MoleculeGraph m = (MoleculeGraph) i.next();
                for (int k = 0; k < m.getAtomCount(); k++) {
                    MolAtom a = m.getAtom(k);
                    c.remove(a);
                }
                this.root.fuse(m);
                n++;
            }
            return n;
        }
        return 0;
    }



    /**
     * Moves all atoms in <code>sel</code> into new members
     * of the R-group with the specified ID, one member per fragment.
     *
     * @param sel the selected atoms; afterwards it contains the new members
     * @param rgid the R-group ID
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule sel, int rgid) {

        Molecule m = new Molecule();
        // The selection is cloned and fused into m first, so atom i of sel matches atom i of m in
        // the loops below.
        m.fuse((CGraph)sel.clone());
        // Sgroups must move before the atoms are removed, since removing atoms can also drop their
        // sgroups.
        moveSgroupsTo(m, sel);
        for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            removeNode(sel.getAtom(i));
        }

        MDocument doc = getDocument();
        if (doc != null) {
            // Graphics objects that pointed at removed atoms are turned to the copies at the same
            // index.
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                doc.replaceAtomInGraphicsObjects(sel.getAtom(i), m.getAtom(i));
            }
        }

        m.setAbsStereo(sel.isAbsStereo());
        sel.removeAll();

        // Each connected fragment of the copy becomes its own member; the selection then holds the
        // new members.
        CGraph[] frags = m.findFrags(Molecule.class);
        for (int i = 0; i < frags.length; i++) {
            this.addRgroup(rgid, (Molecule)frags[i]);
            sel.fuse(frags[i]);

        }
    }



    /**
     * moves all sgroups that are related to the given selection
     * to the specified molecule
     * @param m
     * @param sel
     */
    private void moveSgroupsTo(Molecule m, SelectionMolecule sel) {
        // Result unused; the loop below calls getSgroupCount again.
        this.getSgroupCount();
        for (int i = this.getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sg = this.getSgroup(i);
            if (sg.isSelected(sel)) {
                m.addSgroup(sg, true);
                this.removeSgroupFromList(sg);
                // A moved sgroup is removed from both this list and the root list, since both can
                // hold it.
                this.root.removeSgroupFromList(sg);
            }
        }

        for (int i = this.getRgroupCount() - 1; i >= 0; --i) {
            for (int j = this.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                MoleculeGraph mg = this.getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    Molecule rgrMol = (Molecule)mg;
                    for (int k = rgrMol.getSgroupCount() - 1; k >= 0; --k) {
                        Sgroup sg = rgrMol.getSgroup(k);
                        if (sg.isSelected(sel)) {
                            m.addSgroup(sg, true);
                            rgrMol.removeSgroupFromList(sg);
                        }
                    }
                }
            }
        }

        // point the moved sgroups to the copied atoms
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            for (int j = m.getSgroupCount() - 1; j >= 0; --j) {
                Sgroup sg = m.getSgroup(j);
                sg.replaceAtom(sel.getAtom(i), m.getAtom(i));
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mSg = (MulticenterSgroup)sg;
                    mSg.replaceMulticenterAtom(sel.getAtom(i), m.getAtom(i));
                }
            }
        }
    }



    /**
     * Returns the R-logic flags of the specified R-group:
     * the R-group ID ({@link #RG_ID_MASK}), the second ID
     * ({@link #RG_ID2_MASK}, {@link #RG_ID2_FLAG}) and the rest H flag
     * ({@link #RG_RESTH}).
     *
     * @param i an index between zero and the number of R-groups.
     * @throws ArrayIndexOutOfBoundsException if there are no R-groups.
     */
    public int getRlogic(int i) {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            return r.getRlogic(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-logic " + i);
    }



    /**
     * see getRlogic()
     */
    public void setRlogic(int i, int f) {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.setRlogic(i, f);
        } else {
            r = new RgroupContainer();
            r.setRlogic(i, f);
            this.rgroupContainer = r;
        }
    }



    /**
     * get range logic
     * @param i
     * @return the range logic of the i-th R-group
     */
    public String getRlogicRange(int i) {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            return r.getRlogicRange(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-logic range " + i);
    }



    /**
     * Sets range logic for R-group
     * @param i
     * @param rrl a string description of the range logic
     * @throws IllegalArgumentException
     */
    public void setRlogicRange(int i, String rrl) throws IllegalArgumentException {
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.setRlogicRange(i, rrl);
        } else {
            r = new RgroupContainer();
            r.setRlogicRange(i, rrl);
            this.rgroupContainer = r;
        }
    }



    /**
     * Checks the syntax of the given range logic.
     * @param i
     * @param rrl a string description of the range logic
     * @return the checked range logic
     * @throws IllegalArgumentException
     */
    public String checkRlogicRange(int i, String rrl)
    throws IllegalArgumentException {
        return RgroupContainer.checkRlogicRange(i, rrl);
    }



    /*
     * End of Methods related to R-groups
     */


    /**
     * Clears the root and the R-groups before importing.
     */
    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);

        // A root given through setRoot is replaced by a new plain Molecule before clearing, so the
        // caller's root object stays untouched.
        if ((rgFlags & SETROOT_CALLED) != 0) {
            this.root = new Molecule(this, 32, 32);
        }

        this.root.clearForImport(fmt);
        this.root.removeAll();

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.clear();
        }
        // Clears SETROOT_CALLED and REACTION_COMPLETE, as the root is now the one built here.
        this.rgFlags = 0;
    }



    /**
     * Sets the name of the root molecule.
     */
    @Override
    public void setName(String name) {
        this.root.setName(name);
    }


    /**
     * Returns the name of the root molecule.
     */
    @Override
    public String getName() {
        return this.root.getName();
    }



    @Override
    public MPropertyContainer properties() {
        return this.root.properties();
    }



    /**
     * Recalculates property values that are dependent on the current
     * molecule geometry.
     */
    @Override
    public void revalidateCoordDependentProps() {
        this.root.revalidateCoordDependentProps();
        for (int i = 0; i < getRgroupCount(); i++) {
            int n = getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                Molecule m = getRgroupMember(i, j);
                m.revalidateCoordDependentProps();
            }
        }
    }


/* * * * * * *  basic graph extension * * * * * * */

    /* setup */

    @Override
    public void setInputFormat(String fmt) {
        super.setInputFormat(fmt);
        this.root.setInputFormat(fmt);
    }



    @Override
    public MolAtom reuseAtom(int a, int valreq) {
        return this.root.reuseAtom(a, valreq);
    }



    @Override
    public void endReuse(int valreq) {
        this.root.endReuse(valreq);
    }



    @Override
    public int[][] getCtab() {
        return this.root.getCtab();
    }



    @Override
    public int[][] getBtab() {
        return this.root.getBtab();
    }



    /* skeleton invariants */


    @Override
    public int getGrinv(int [] symmatx) {
        return this.root.getGrinv(symmatx);
    }

    @Override
    public int getGrinv(int [] symmatx, int options) {
        return this.root.getGrinv(symmatx, options);
    }

    @Override
    protected int[] getGrinv() {
        return this.root.getGrinv();
    }



/* * * * * * *  atom graph extension * * * * * * */

    /**
     * Returns the ID of the R-group containing the specified atom.
     * @return the R-group ID,
     *         or <code>-1</code> if the specified atom does not belong
     *         to any R-group.
     */
    public int rgroupIdOf(CNode node) {
        RgroupContainer r = this.rgroupContainer;
        return r != null ? r.rgroupIdOf(node) : -1;
    }



    public int rgroupIndexOf(CNode node) {
        RgroupContainer r = this.rgroupContainer;
        return r != null ? r.rgroupIndexOf(node) : -1;
    }



    public long getRgroupMemberID(CNode node) {
        RgroupContainer r = this.rgroupContainer;
        return r != null ? r.getRgroupMemberID(node) : -1;
    }



    public int getRgroupIndex(long rgMemberID) {
        return RgroupContainer.getRgroupIndex(rgMemberID);
    }



    public int getRgroupMemberIndex(long rgMemberID) {
        return RgroupContainer.getRgroupMemberIndex(rgMemberID);
    }



    @Override
    public void setDim(int dim) {
        // The low two flag bits hold the dimension; other flag bits are kept as they are.
        this.setFlags( (this.getFlags() & ~DIM_MASK) | (dim & DIM_MASK) );
        this.root.setDim(dim);

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.setDim(dim);
        }
    }

/* * * * * * *  molecule graph extension * * * * * * */

    @Override
    public int getFlags() {
        // Flags live in the root, so the dimension and other flags set here are the root's flags.
        return this.root.getFlags();
    }



    @Override
    protected void setFlags(int f) {
        this.root.setFlags(f);
    }


    /*
     * Special features: ABSSTEREO and DIM
     */

    /**
     * Sets the absolute stereo flag of the j-th member of the i-th
     * R-group, or of the root molecule if both indices are -1.
     * The flag of this molecule is set only if all parts have it set.
     */
    public void setAbsStereo(boolean c, int i, int j) {
        // Indices that match neither a member nor the (-1, -1) root pair change no part, but the
        // flag of the whole is still recomputed below.
        if (0 <= i && i < getRgroupCount() &&
            0 <= j && j < getRgroupMemberCount(i)) {
            getRgroupMember(i, j).setAbsStereo(c);
        } else if (i == -1 && j == -1) {
            this.root.setAbsStereo(c);
        }

        // Setting true reaches the whole only when the root and every member are flagged; setting
        // false always clears the whole.
        if (c) {
            if (this.root.isAbsStereo()) {
                RgroupContainer r = this.rgroupContainer;
                if (r != null && !r.isAbsStereo()) {
                    return;
                }
                super.setAbsStereo(c);
            }
        } else {
            super.setAbsStereo(c);
        }
    }



    /**
     * Sets the absolute stereo flag for this RgMolecule,
     * its root and all the R-group members.
     */
    @Override
    public void setAbsStereo(boolean c) {
        super.setAbsStereo(c);

        this.root.setAbsStereo(c);

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.setAbsStereo(c);
        }
    }

    /* END OF Special features: ABSSTEREO and DIM */

    /**
     * Adds a new node to the root molecule.
     */
    @Override
    public void add(CNode node) {
        this.root.add(node);
    }

    @Override
    protected void insertNullNodes(int index, int diff) {
        this.root.insertNullNodes(index, diff);
    }

    @Override
    protected void insertNullEdges(int index, int diff) {
        this.root.insertNullEdges(index, diff);
    }

    /**
     * @return the number of nodes in the root
     */
    @Override
    public int getNodeCount() {
        return this.root.getNodeCount();
    }



    /**
     * @return i'th node in the union
     */
    @Override
    public CNode getNode(int idx) {
        // Indices below the root node count address the root directly; higher indices go through
        // the union, where R-group member nodes follow the root nodes.
        if (idx < this.root.getNodeCount()) {
            return this.root.getNode(idx);
        } else {
            return getGraphUnion().getNode(idx);
        }
    }



    @Override
    public void setNode(int idx, CNode node) {
        if (idx < this.root.getNodeCount()) {
            this.root.setNode(idx, node);
        } else {
            // The index is moved into member space and matched against members in group order and
            // then member order; indexOf and getLonePairCount use the same layout.
            int i = idx - this.root.getNodeCount();
            for (int j = 0; j < getRgroupCount(); j++) {
                int n = getRgroupMemberCount(j);
                for (int k = 0; k < n; k++) {
                    Molecule m = getRgroupMember(j, k);
                    int na = m.getNodeCount();
                    if (i < na) {
                        m.setNode(i, node);
                        return;
                    }
                    i -= na;
                }
            }
            // Thrown when the index is past the root and past every member node.
            throw new ArrayIndexOutOfBoundsException("Invalid node index " + idx);
        }
    }


    /**
     * Adds a new edge to the root molecule.
     */
    @Override
    public void add(CEdge edge) {
        this.root.add(edge);
    }



    /**
     * @return the number of edges in the root
     */
    @Override
    public int getEdgeCount() {
        return this.root.getEdgeCount();
    }

    /**
     * @return i'th edge in the union
     */
    @Override
    public CEdge getEdge(int idx) {
        if (idx < this.root.getEdgeCount()) {
            return this.root.getEdge(idx);
        } else {
            return getGraphUnion().getEdge(idx);
        }
    }



    @Override
    public void setEdge(int idx, CEdge edge) {
        if (idx < this.root.getEdgeCount()) {
            this.root.setEdge(idx, edge);
        } else {
            int i = idx - this.root.getEdgeCount();
            for (int j = 0; j < getRgroupCount(); j++) {
                int n = getRgroupMemberCount(j);
                for (int k = 0; k < n; k++) {
                    Molecule m = getRgroupMember(j, k);
                    int na = m.getEdgeCount();
                    if (i < na) {
                        m.setEdge(i, edge);
                        return;
                    }
                    i -= na;
                }
            }
            throw new ArrayIndexOutOfBoundsException("Invalid edge index " + idx);
        }
    }



    /**
     * Replaces edge by newe in the root and in the R-groups.
     */
    @Override
    public void replaceEdge(CEdge olde, CEdge newe) {
        this.root.replaceEdge(olde, newe);
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.replaceEdge(olde, newe);
        }
    }



    /**
     * @return the index of node within the union, otherwise -1
     */
    @Override
    public int indexOf(CNode node) {
        int k = this.root.indexOf(node);
        if (k >= 0) {
            return k;
        }
        k = this.root.getNodeCount();
        CGraph p = node.getParent();
        for (int i = 0; i < getRgroupCount(); i++) {
            int n = getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                Molecule m = getRgroupMember(i, j);
                if (p == m) {
                    int l = m.indexOf(node);
                    // Index = root node count plus the nodes of all earlier members plus the index
                    // within the owning member; with a 10-atom root and a first member of 4 atoms,
                    // atom 2 of the second member gets 16.
                    return l >= 0 ? k + l : -1;
                }
                k += m.getNodeCount();
            }
        }
        return -1;
    }



    /**
     * @return the index of edge within the union, otherwise -1
     */
    @Override
    public int indexOf(CEdge edge) {
        int k = this.root.indexOf(edge);
        if (k >= 0) {
            return k;
        }
        k = this.root.getEdgeCount();
        CGraph p = edge.getParent();
        for (int i = 0; i < getRgroupCount(); i++) {
            int n = getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                Molecule m = getRgroupMember(i, j);
                if (p == m) {
                    int l = m.indexOf(edge);
                    return l >= 0 ? k + l : -1;
                }
                k += m.getEdgeCount();
            }
        }
        return -1;
    }



    /**
     * @return true if node is in the root or in any of its rgroups
     */
    @Override
    public boolean contains(CNode node) {
        if (this.root.contains(node)) {
            return true;
        }
        RgroupContainer r = this.rgroupContainer;
        return r != null && r.contains(node);
    }



    /**
     * @return true if edge is in the root or in any of its rgroups
     */
    @Override
    public boolean contains(CEdge edge) {
        if (this.root.contains(edge)) {
            return true;
        }
        RgroupContainer r = this.rgroupContainer;
        return r != null && r.contains(edge);
    }



    /*
     * Empty if the root graph is empty and no rgroup exists.
     */
    @Override
    public boolean isEmpty() {
        if (!this.root.isEmpty()) {
            return false;
        }
        return getRgroupCount() == 0;
    }

    /**
     * @return true for queries with R-groups, or no rgroups and 'query' root
     */
    @Override
    public boolean isQuery() {
        // Any R-group makes the molecule a query.
        if (getRgroupCount() > 0) {
            return true;
        }
        return this.root.isQuery();
    }

    /**
     * @return true if this molecule contains single atom and no R-group is added
     */
    @Override
    public boolean isAtom() {
        return getRgroupCount() == 0 && this.root.isAtom();
    }

    /**
     * @return true if this molecule is a single bond without any R-group
     */
    @Override
    public boolean isBond() {
        return getRgroupCount() == 0 && this.root.isBond();
    }

    /**
     * @return true if the root is a reaction
     */
    @Override
    public boolean isReaction() {
        return this.root.isReaction();
    }

    /**
     * RgMolecule does not belong to any reaction
     */
    @Override
    public boolean canBeReactionComponent() {
        // An RgMolecule is never placed inside a reaction.
        return false;
    }



    /*
     * @return true if at least one atom set exists (incl R-groups)
     */
    @Override
    public boolean hasAtomSet() {
        if (this.root.hasAtomSet()) {
            return true;
        }

        RgroupContainer r = this.rgroupContainer;
        return r != null && r.hasAtomSet();
    }



    /*
     * @return true if at least one bond set exists (incl R-groups)
     */
    @Override
    public boolean hasBondSet() {
        if (this.root.hasBondSet()) {
            return true;
        }

        RgroupContainer r = this.rgroupContainer;
        return r != null && r.hasBondSet();
    }


    @Override
    protected Molecule getMostSimplifiedMolecule() {
        // Without R-groups the root alone stands for this molecule.
        return this.getRgroupCount() == 0 ? this.getRoot() : this;
    }



    /**
     * Returns the document for this graph and its root, null for other graphs.
     */
    @Override
    protected MDocument getDocumentForChild(MoleculeGraph g) {
        // Only this graph and its root share the document; R-group members get none.
        return (g == this || g == this.getRoot()) ? this.theDocument : null;
    }


/* * * * * * *  structure changes * * * * * * */

    public RgMolecule addRgroupsTo(Molecule m) {
        // A graph that simplifies to an RgMolecule is returned as it is, without the R-groups of
        // this molecule.
        m = m.getSimplifiedMolecule();
        if (m instanceof RgMolecule) {
            return (RgMolecule)m;
        }

        RgMolecule rg = (RgMolecule)this.newInstance();
        rg.setRoot(m);

        RgroupContainer rgc0 = this.rgroupContainer;
        if (rgc0 != null) {
            RgroupContainer rgc = new RgroupContainer();
            // Only the lists are copied; the member molecules themselves are shared with this
            // molecule.
            rgc.rgroups = (ArrayList)rgc0.rgroups.clone();
            rgc.rlogic  = (ArrayList)rgc0.rlogic.clone();
            rgc.rranges = (ArrayList)rgc0.rranges.clone();
            rg.rgroupContainer = rgc;
        }

        return rg;
    }



/* * * * * * *  bond & atom structure changing * * * * * * */


    @Override
    public void removeNode(CNode node, int cleanupflags) {
        this.root.removeNode(node, cleanupflags);
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.removeNode(node, cleanupflags, this);
        }
    }



    @Override
    public void removeNode(int idx, int cleanupflags) {
        this.root.removeNode(idx, cleanupflags);
    }



    /**
     * Removes the sgroups of a removed R-group member if the cleanup flags require it.
     */
    public void cleanupRemovedRgroupMember(MoleculeGraph m, int cleanupflags) {
        // Bits 0x18 of the cleanup flags ask for removal of the member's sgroups.
        if ((cleanupflags & 0x18) != 0) {
            this.removeSgroupsOf((Molecule)m);
        }
    }



    @Override
    protected void removeEdge(CEdge edge, int cleanupflags) {
        this.root.removeEdge(edge, cleanupflags);
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.removeEdge(edge, cleanupflags);
        }
    }



    @Override
    protected void removeEdge(int idx, int cleanupflags) {
        this.root.removeEdge(idx, cleanupflags);
    }



    @Override
    public void removeAllEdges() {
        this.root.removeAllEdges();
        this.root.resetCtab();
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.removeAllEdges();
        }
    }



    @Override
    public void removeAll() {
        super.removeAll();
        this.root.removeAll();

        this.root.resetCtab();

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.removeAll();
            // The container is dropped after clearing, so R-group queries take their no-R-group
            // paths again.
            this.rgroupContainer = null;
        }
    }



    /**
     * Returns false.
     */
    @Override
    protected boolean isRealNodeParent() {
        return false;
    }



    @Override
    public void regenEdges() {
        this.root.regenEdges();
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.regenEdges();
        }
    }



    @Override
    public void sortEdgesAccordingTo(CEdge[] order) {
        this.root.sortEdgesAccordingTo(order);
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.sortEdgesAccordingTo(order);
        }
    }



    @Override
    public void setLocation(DPoint3 pc) {
        super.setLocation(pc);
        // setLocation can run from the superclass constructor before root is assigned.
        if (this.root != null) { // initially it is null
            this.root.setLocation(pc);
        }
        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.setLocation(pc);
        }
    }

    /**
     * Merges the specified graph with this one.
     * R-group members of the graph are fused into the matching members
     * of this molecule or added as new members.
     */
    @Override
    public void fuse(CGraph g, boolean addInvisibleNodes) {
        // An empty graph is ignored, including its R-groups.
        if (g.isEmpty()) {
            return;
        }

        if (g instanceof RgMoleculeGraphIface) {
            final RgroupContainer rgc = this.rgroupContainer;
            RgMoleculeGraphIface rgm = (RgMoleculeGraphIface) g;
            fuse0(rgm.getRootG(), addInvisibleNodes);
            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                int rgid = rgm.getRgroupId(i);
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
                    MoleculeGraph rg1 = rgm.getRgroupMemberG(i, j);
                    final MoleculeGraph rg0;
                    // A member of g is fused into the matching member here if there is one;
                    // otherwise it becomes a new member.
                    if (rgc != null) {
                        rg0 = rgc.findRgroupMemberFor(rg1, rgid);
                    } else {
                        rg0 = null;
                    }
                    if (rg0 != null) {
                        rg0.fuse0(rg1, addInvisibleNodes);
                    } else {
                        // Selections cannot be stored as members, so their atoms are first copied
                        // into a new Molecule.
                        if (rg1 instanceof SelectionMolecule) {
                            Molecule m = new Molecule();
                            m.fuse(rg1, addInvisibleNodes);
                            rg1 = m;
                        }
                        addRgroup(rgid, (Molecule) rg1);
                        fixRgroup(rg1.getNode(0), rgid);
                    }
                }
            }
        } else {
            super.fuse(g, addInvisibleNodes);
        }
    }



    @Override
    public void checkConsistency() {
        this.root.checkConsistency();
        int nr = this.getRgroupCount();
        for (int i = 0; i < nr; i++) {
            int nrm = this.getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                this.getRgroupMember(i, j).checkConsistency();
            }
        }
    }



    /**
     * Fuses the fragments of the graph into the containing structures (root or R-group members).
     */
    @Override
    protected void fuse0(CGraph g, boolean addImplicitHydrogens) {
        if (g instanceof MoleculeGraph) {
            updateDim((MoleculeGraph) g);
        }

        CGraph[] frags = g.findFrags(SelectionMolecule.class);
        for (int i = 0; i < frags.length; i++) {
            Molecule selm = whichStructureShouldContain(frags[i]);
            boolean toRoot = false;
            if (selm == null) {
                selm = this.root;
                toRoot = true;
            }
            // already contained as a whole
            if (selm.contains(frags[i]) && selm.getNodeCount() == frags[i].getNodeCount()) {
                continue;
            }
            selm.fuse0(frags[i], addImplicitHydrogens);

            if (!toRoot) {
                // Sgroups of the changed member are removed from the root's list so that each
                // sgroup is owned by only one structure.
                this.root.removeSgroupsOf(selm, 3);
            }

            Molecule rootNewOrRgroup = selm;
            resetCtab();

            // After fusing into the root, an atom of the union that an R-group member still holds
            // is regrouped, so the whole fragment ends up in one member.
            if (toRoot || (rootNewOrRgroup == this.root)) {
                // fix the R-group of the first root atom that belongs to an R-group
                MoleculeGraph mg = this.root.getGraphUnion();
                boolean found = false;
                for (int j = 0; j < mg.getAtomCount() && !found; j++) {
                    MolAtom a = mg.getAtom(j);
                    RgroupContainer r = this.rgroupContainer;
                    Molecule rg = r != null ? (Molecule) r.whichRgroupContains(a) : null;
                    if (rg != null) {
                        int rgid = r != null ? r.getRgroupId(rg) : -1;
                        fixRgroup(a, rgid);
                        found = true;
                    }
                }
            }
            else {
                RgroupContainer r = this.rgroupContainer;
                int rgid = r != null ? r.getRgroupId(rootNewOrRgroup) : -1;
                int k = findRgroupIndex(rgid);
                int rl;
                // The loop index i is never negative here, so rl always comes from getRlogic(k).
                if (i >= 0) {
                    rl = getRlogic(k);
                } else {
                    rl = rgid;
                }

                // Moves the fragment holding the first node of the changed member into a fresh
                // member with the same R-logic.
                fixRgroup(rootNewOrRgroup.getNode(0), rl);

                if (!toRoot) {
                    for (int m = 0; m < this.getRgroupMemberCount(k); m++) {
                        if (r.getRgroupMember(k, m) instanceof Molecule) {
                            this.root.removeSgroupsOf((Molecule) r.getRgroupMember(k, m), 3);
                        }
                    }
                }
            }
        }

        /* if the fused molecule is a reaction, then we turn the root to a RxnMolecule */
        RxnMolecule rxmol = RxnMolecule.getReaction(g);
        // Fusing a reaction into a plain root turns the root into an RxnMolecule holding the same
        // atoms, then installs it through setRoot.
        if (rxmol != null && !(this.root instanceof RxnMolecule)) {
            Molecule m = RxnMolecule.createReaction(this.root, rxmol.getReactionArrow(), rxmol.getReactionArrowType());
            this.setRoot(m);
        }

        resetCtab();
    }

    /**
     * Merges node <code>a</code> into <code>that</code> in the structure
     * containing them, then removes <code>a</code> if it differs from <code>that</code>.
     * If <code>a</code> was in another R-group member, the R-group of
     * <code>that</code> is fixed.
     */
    @Override
    public void mergeNodes(CNode that, CNode a) {

        Molecule m = whichStructureContains(that);
        Molecule ma = whichStructureContains(a);

        if (m == null) {
            m = ma;
        }
        // The target is chosen in order: structure of that, structure of a, structure of a
        // neighbour of that, then the root.
        if (m == null  && (m = whichStructureShouldContain(that)) == null) {
            m = this.root;
        }

        int rl = -1;
        // Only when a comes from an R-group member other than the target is the R-logic kept, so
        // the merged fragment can be moved back into a member after the merge.
        if (ma != m && ma != null && ma != this.root) {
            // ma is an R-group
            RgroupContainer r = this.rgroupContainer;
            int rgid = r != null ? r.getRgroupId(ma) : -1;
            if (rgid >= 0) {
                int k = findRgroupIndex(rgid);
                rl = k >= 0 ? getRlogic(k) : rgid;
            }

        }
        m.mergeNodes(that, a);
        // Merging a node with itself only merges; removing it would delete the node that is kept.
        if (that != a) {
            removeNode(a);
        }
        if (rl >= 0) {
            fixRgroup(that, rl);
        }
    }



    @Override
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean cleanc) {
        Molecule m = whichStructureContains(a);
        if (m != null) {
            Sgroup[] oldsgroups = m.getSgroupArray();
            m.setSgroupParent(a, sg, cleanc);
            Sgroup[] newsgroups = m.getSgroupArray();
            for (int i = 0; i < oldsgroups.length; i++) {
                Sgroup oldsg = oldsgroups[i];
                // find it in newsgroups
                boolean found = false;
                for (int j = 0; j < newsgroups.length && !found; j++) {
                    if (oldsg == newsgroups[j]) {
                        found = true;
                    }
                }
                if (!found) {
                    removeSgroupFromList(oldsg);
                }
            }
        } else {
            throw new IllegalArgumentException("Neither root, nor any R-group contains atom " + a);
        }
    }



    /**
     * Copy all the data to g.
     * Data is copied, not shared (clone).
     */
    @Override
    public void clonecopy(CGraph g) {

        if (g instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)g;

            // Sgroups are cleared first and cloned per part later, so the clones refer to the
            // copied atoms.
            rmol.removeAllSgroups();
            super.clonecopyWithoutSgroups(rmol);

            // A reaction root needs a reaction root in the target, or the reaction parts would be
            // lost in the copy.
            if (this.root instanceof RxnMolecule && !(rmol.root instanceof RxnMolecule)) {
                rmol.setRoot(new RxnMolecule());
            }

            this.root.clonecopy(rmol.root);


            rmol.addSgroupClones(this, this.root, rmol.root);

            final RgroupContainer rgc = this.rgroupContainer;
            if (rgc != null && rgc.getRgroupCount() != 0) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }
                for (int i = 0; i < rgc.getRgroupCount(); i++) {
                    final List v = (List) rgc.rgroups.get(i);
                    List gv = new ArrayList();

                    rmolrgc.rgroups.add(gv);
                    // Members are deep-cloned while R-logic and range entries are copied by
                    // reference.
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));

                    for (int j = 0; j < v.size(); j++) {
                        Molecule m = (Molecule)v.get(j);
                        Molecule gm = m.cloneMolecule();

                        gm.superGraph = rmol.superGraph;
                        gm.parentGraph = rmol;
                        gv.add(gm);

                        rmol.addSgroupClones(this, m, gm);
                    }
                }
            } else {
                rmol.rgroupContainer = null;
            }
        }
        else if (g instanceof RgMoleculeGraphIface) {
            // Other R-group graph types cannot take an RgMolecule copy.
            throw new RuntimeException("RgMolecule.clonecopy to " + g.getClass() + " not implemented");
        }
        else {
            // A plain target receives only the root; R-groups are not copied.
            this.root.clonecopy(g);
        }
    }



    /** Clonecopies the specified atoms of the root molecule
     *  (not taking into account the R-group container)
     * to the specified molecule g.
     * @param atoms the atom indices
     * @param g the result molecule, must be an RgMolecule
    */
    @Override
    public void clonecopy(int[] atoms, MoleculeGraph g) {
        g.removeAll();
        if (g instanceof RgMolecule) {
            RgMolecule m = (RgMolecule)g;
            // Only graph settings are copied here; no atoms, bonds or sgroups.
            super.clonecopyCGraphWithoutSgroups(null, new MolBond[0], 0, m);
            this.root.clonecopy(atoms, m.root);
        }
        else {
            throw new IllegalArgumentException("Cannot clonecopy RgMolecule into " + g.getClass());
        }
    }



    /**
     * Checks for self-referencing property values, including the root Molecule
     * (returns <code>true</code> in this case).
     */
    @Override
    public boolean isSelfReference(MProp p) {
        return super.isSelfReference(p) || p.getPropValue() == this.root;
    }



    /**
     * Replaces a self-referring property with a property referring to the root Molecule.
     */
    @Override
    protected boolean fixSelfReferringProperty(MProp prop) {
        if (super.fixSelfReferringProperty(prop)) {
            return true;
        }

        // Anything the superclass does not fix is replaced with a property holding the root.
        MProp newprop = new MMoleculeProp(this.root);
        this.propertyContainer.replace(prop, newprop);
        return true;
    }



    @Override
    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if (g instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)g;
            if (this.root instanceof RxnMolecule && !(rmol.root instanceof RxnMolecule)) {
                rmol.setRoot(new RxnMolecule());
            }
            this.root.clonelesscopy(rmol.root);
            // The copied root must point back to its new owner, not to this molecule.
            rmol.root.parentGraph = rmol;

            final RgroupContainer rgc = this.rgroupContainer;
            if (rgc != null && rgc.getRgroupCount() != 0) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }
                for (int i = 0; i < rgc.getRgroupCount(); i++) {
                    final List v = (List) rgc.rgroups.get(i);
                    List gv = new ArrayList();

                    rmolrgc.rgroups.add(gv);
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));

                    for (int j = 0; j < v.size(); j++) {
                        CGraph m = (CGraph) v.get(j);
                        CGraph gm = m.newInstance();

                        m.clonelesscopy(gm);
                        gm.superGraph = rmol.superGraph;
                        gm.parentGraph = rmol;
                        gv.add(gm);
                    }
                }
            } else {
                rmol.rgroupContainer = null;
            }
        } else {
            this.root.clonelesscopy(g);
        }
    }



    /**
     * Returns a new instance with all data copied from this graph.
     */
    @Override
    public Molecule cloneMolecule() {
        RgMolecule m = new RgMolecule();
        this.clonecopy(m);
        return m;
    }



/* * * * * * *  molecule graph properties * * * * * * */

    /**
     * @return the formula of the root Molecule.
     */
    @Override
    public String getFormula() {
       return this.root.getFormula();
    }


    /**
     * @return the mass of the root Molecule, or 0 if there are R-groups.
     */
    @Override
    public double getMass() {
        // Mass is undefined while R-groups are open, so 0 is returned instead.
        if (getRgroupCount() == 0) {
           return this.root.getMass();
        } else {
            return 0;
        }
    }



/* * * * * * *  others * * * * * * */

    /**
     * Returns an empty RgMolecule instance;
     * no structure is copied from the calling instance.
     */
    @Override
    public CGraph newInstance() {
        RgMolecule m = new RgMolecule();
        this.makeItSimilar(m);
        return m;
    }



    /**
     * Makes the specified graph similar to this one,
     * including the root of an RgMolecule.
     */
    @Override
    protected void makeItSimilar(CGraph g) {
        super.makeItSimilar(g);
        if (g instanceof RgMolecule) {
            RgMolecule m = (RgMolecule)g;
            this.root.makeItSimilar(m.getRoot());
        }
    }



    @Override
    public SelectionMolecule newSelectionMolecule() {
        if (getRgroupCount() == 0) {
            return new SelectionMolecule();
        }
        return new SelectionRgMolecule();
    }



    /** Moves the fragment of the specified node into a new member of an R-group.
     */
    private void fixRgroup(CNode node, int rl) {
        MoleculeGraph umol = getGraphUnion();
        int i = umol.indexOf(node);
        if (i >= 0) {
            // Initial capacities are capped at 32 atoms and 32 bonds; the fragment can still grow
            // beyond that.
            Molecule frag = new Molecule(this, Math.min(umol.getAtomCount(), 32), Math.min(umol.getBondCount(), 32));
            frag.setDim(this.getDim());
            umol.findFrag(i, frag);

            // take the stereo flag from the old R-group member or the root
            long index = getRgroupMemberID(node);
            if (index >= 0) {
                int rgindex = getRgroupIndex(index);
                int mindex = getRgroupMemberIndex(index);
                Molecule mol = getRgroupMember(rgindex, mindex);
                frag.setAbsStereo(mol.isAbsStereo());
            } else {
                frag.setAbsStereo(getRoot().isAbsStereo());
            }

            // remove the fragment from the graph
            for (int j = frag.getNodeCount() - 1; j >= 0; j--) {
                removeNode(frag.getNode(j), 0);
            }
            for (int j = frag.getEdgeCount() - 1; j >= 0; j--) {
                removeEdge(frag.getEdge(j), 0);
            }

            // Sgroups must be reparented before addRgroup, which copies the sgroups of the member
            // into this molecule's list.
            reparentSgroups(frag);

            addRgroup(rl, frag);
        }
    }



    /**
     * Returns the root or the R-group member containing the specified node,
     * or null if none contains it.
     */
    private Molecule whichStructureContains(CNode node) {

        if (node == null) {
            return null;
        }

        if (this.root.contains(node)) {
            return this.root;
        }

        final RgroupContainer r = this.rgroupContainer;
        return  r != null ? (Molecule)r.whichRgroupContains(node) : null;
    }



    /**
     * Returns the root or the R-group member containing the specified edge,
     * or null if none contains it.
     */
    private Molecule whichStructureContains(CEdge edge) {

        if (edge == null) {
            return null;
        }

        if (this.root.contains(edge)) {
            return this.root;
        }

        final RgroupContainer r = this.rgroupContainer;
        return  r != null ? (Molecule)r.whichRgroupContains(edge) : null;
    }



    /**
     * Does the same as <code>whichStructureContains(node)</code>,
     * but if no structure contains the node, then returns
     * the structure containing one of its ligands.
     */
    private Molecule whichStructureShouldContain(CNode node) {

        Molecule g = whichStructureContains(node);
        if (g != null) {
            return g;
        }

        // The first ligand found in a structure decides, scanning edges from last to first.
        for (int i = node.getEdgeCount() - 1; i >= 0; i--) {
            CNode a = node.getLigand(i);
            g = whichStructureContains(a);
            if (g != null) {
                return g;
            }
        }

        return null;
    }



    /**
     * Returns the structure that should contain the first node of the graph
     * not belonging to the root, or null.
     */
    private Molecule whichStructureShouldContain(CGraph graph) {

        for (int i = 0; i < graph.getNodeCount(); i++) {
            Molecule gi = whichStructureShouldContain(graph.getNode(i));
            // The first node not in the root decides; if every node maps to the root, null is
            // returned and the caller fuses into the root.
            if (gi != this.root) {
                return gi;
            }
        }

        return null;
    }



    /**
     * Checks whether the root is an incomplete reaction.
     */
    public boolean isIncompleteReaction() {
        boolean res = false;
        Molecule mol = getRoot();
        if (mol instanceof RxnMolecule) {
            res = ((RxnMolecule)mol).isIncompleteReaction();
            if (res) {
                rgFlags &= ~REACTION_COMPLETE;
            } else {
                rgFlags |= REACTION_COMPLETE;
            }
        }
        return res;
    }



    @Override
    public void transform(CTransform3D t, boolean onlySelection) {
        super.transform(t, onlySelection);

        this.root.transform(t, onlySelection);

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.transform(t, onlySelection);
        }
    }


    public static Molecule createMol(String format) {

        if(format == null) return null;

        Molecule mol;

        // Formats that can carry R-groups get an RgMolecule; reaction-only formats get an
        // RxnMolecule.
        if (    format.equals("rgf")    || format.equals("csrgf")    ||
                format.equals("rdf")    || format.equals("csrdf")    ||
                format.equals("smiles") || format.startsWith("smiles:") ||
                format.equals("smarts") || format.startsWith("smarts:") ||
                format.equals("mol:V3") || format.equals("rxn:V3")      ) {
            mol = new RgMolecule();
        } else if(format.equals("rxn")  || format.equals("csrxn")) {
            mol = new RxnMolecule();
        } else {
            mol = new Molecule();
        }
        mol.setInputFormat(format);

        return  mol;
    }


    /**
     * Returns the graph union of the subgraphs:
     * a selection of all atoms and bonds if there is at least one R-group,
     * otherwise the graph union of the root.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
       // A selection is built only when R-groups exist; otherwise the root union is returned as it
       // is.
       return getRgroupCount() != 0 ? getGraphUnionAsSelection() : this.root.getGraphUnion();
    }



    /** @return the number of subgraphs of the root and its R-group members */
    @Override
    protected final int getSubGraphCount() {
        int n = this.root.getSubGraphCount();
        int nr = getRgroupCount();
        for (int i = 0; i < nr; i++) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                n += getRgroupMember(i, j).getSubGraphCount();
            }
        }
        return n;
    }



    /** @param arr array to fill in, must be large enough to store the subgraphs
     * @param off offset for putting the subgraphs to the arr */
    @Override
    protected final void getSubGraphs(final MoleculeGraph[] arr, int off) {
        // Subgraphs go root first and then members in group and member order; arr must be sized
        // from getSubGraphCount().
        this.root.getSubGraphs(arr, off);
        int nr = getRgroupCount();
        off += this.root.getSubGraphCount();
        for (int i = 0; i < nr; i++) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                Molecule m = getRgroupMember(i, j);
                m.getSubGraphs(arr, off);
                off += m.getSubGraphCount();
            }
        }
    }



    /**
     * Fills the specified selection with the root and all R-group members.
     *
     * @param s  the selection to fill.
     */
    @Override
    protected void fillSelectionMolecule(SelectionMolecule s) {
        this.root.fillSelectionMolecule(s);

        int n = getRgroupCount();
        for (int k = 0; k < n; k++) {
            int m = getRgroupMemberCount(k);
            for (int l = 0; l < m; l++) {
                Molecule r = getRgroupMember(k, l);
                r.fillSelectionMolecule(s);
            }
        }
    }



    /** Implicitizes hydrogens in the root and in the R-groups. */
    @Override
    public void implicitizeHydrogens(int type, MolAtom[] exclude) {
        if (exclude != null) {
            for (int i = 0; i < exclude.length; i++) {
                // Atoms are checked over the root and all members before any change, so a bad atom
                // changes nothing.
                if (indexOf(exclude[i]) == -1) {
                    throw new RuntimeException("Atom " + i + " does not belong to molecule.");
                }
            }
        }

        getRoot().implicitizeHydrogens(type, exclude, false);

        RgroupContainer r = this.rgroupContainer;
        if (r != null) {
            r.implicitizeHydrogens(type, exclude);
        }
    }



    /**
     * Returns the number of lone pairs for the <code>i</code>th atom,
     * with atoms indexed first in the root, then in the R-group members.
     */
    @Override
    public int getLonePairCount(int i) {
        int na = this.root.getNodeCount();
        if (i < na) {
            return this.root.getLonePairCount(i);
        } else {
            int ng = getRgroupCount();
            for (int k = 0; k < ng; k++) {
                int m = getRgroupMemberCount(k);
                for (int l = 0; l < m; l++) {
                    Molecule r = getRgroupMember(k, l);
                    int nl = r.getNodeCount();
                    int nextna = na + nl;
                    if (i < nextna) {
                        // With a 10-atom root and members of 4 and 3 atoms, i = 15 falls in the
                        // second member as its atom 1.
                        return r.getLonePairCount(i - na);
                    }
                    na = nextna;
                }
            }
            // na now holds the total atom count over root and all members.
            throw new ArrayIndexOutOfBoundsException("atom index " + i + " greater than or equals to the total number of atoms (" + na + ")");
        }
    }



    /**
     * Aromatizes the root and the R-group members.
     * @param aromatizeType the aromatization method
    */
    @Override
    public void aromatize(int aromatizeType) {
        aromatize(aromatizeType, true);
    }



    /**
     * Aromatizes the root and the R-group members.
     * @param aromatizeType the aromatization method
     * @param checkAmbiguity passed to the aromatization of the R-group members
    */
    @Override
    public void aromatize(int aromatizeType, boolean checkAmbiguity) {
        getRoot().aromatize(aromatizeType);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).aromatize(aromatizeType, checkAmbiguity);
            }
        }
    }





    /**
     * applies additional post-cleaning for Molecule
     */
    @Override
    protected void postClean() {
        contractExpandedSgroups();

        // Peptide roots are laid out as a chain; reaction roots get their own post-cleaning.
        if (isPeptideChain(this.root)) {
            makeBiopolymerSnake(this.root);
        } else if (this.root instanceof RxnMolecule) {
            this.root.postClean();
        }
    }



    /**
     * Checks the sgroup consistency of the root and the R-group members.
     */
    @Override
    protected void checkSgroupConsistency() {
        this.root.checkSgroupConsistency();
        int nr = this.getRgroupCount();
        for (int i = 0; i < nr; i++) {
            int nrm = this.getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                Molecule m = this.getRgroupMember(i, j);
                m.checkSgroupConsistency();
            }
        }
    }



    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        boolean empty = true;
        int na = this.getRootG().getAtomCount();
        int nb = this.getRootG().getBondCount();
        if (na != 0) {
            if (na == 1 && nb == 0) {
                sb.append(this.getRootG().getAtom(0).getSymbol());
                sb.append(",");
            } else {
                sb.append(na);
                sb.append("a,");
            }
            empty = false;
        }
        if (nb != 0) {
            sb.append(nb);
            sb.append("b,");
            empty = false;
        }
        int nr = this.getRgroupCount();
        // Up to three R-group IDs are listed; more are shown only as a count.
        if (nr <= 3) {
            for (int i = 0; i < nr; i++) {
                int id = this.getRgroupId(i);
                sb.append('R');
                sb.append(id);
                sb.append(',');
                empty = false;
            }
        } else {
            sb.append(nr);
            sb.append("R,");
            empty = false;
        }
        if (!empty) {
            // Drops the trailing comma after the last part.
            sb.setLength(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }



    @Override
    protected void sumConservedQuantities(MolAtom a, int[] atoms, int sign) {
        int atno = a.getAtno();
        int ri;
        // an R-group atom counts the atoms of the first member of its R-group
        if (atno == 115 && (ri = findRgroupIndex(a.getRgroup())) >= 0) {
            Molecule m = getRgroupMember(ri, 0);
            int j = m.getAtomCount() - 1;
            while (j >= 0) {
                MolAtom aa = m.getAtom(j);
                m.sumConservedQuantities(aa, atoms, sign);
                j--;
            }
        } else {
            super.sumConservedQuantities(a, atoms, sign);
        }
    }



/* * * * * * * * * * *  S E R I A L I Z A T I O N * * * * * * * * * * */

	// All fields are transient; only the root and the R-groups are written.
	private void writeObject(ObjectOutputStream oos) throws IOException {

		// serial version of RgMolecule
	    oos.writeByte(2);

	    Molecule mroot = getRoot();
		oos.writeObject(mroot);

	    int n = getRgroupCount();
	    oos.writeInt(n);
	    for (int i = 0; i < n; i++) {
	        // writing attached rgroup Molecules (member molecule objects)
	        int nm = getRgroupMemberCount(i);
	        oos.writeInt(nm);

	        for (int j = 0; j < nm; j++) {
	            Molecule m = getRgroupMember(i, j);
	            oos.writeObject(m);
	        }

	        // writing the R-logic bits of the rgroup
	        int f = getRlogic(i);
	        final int rg = f & RG_ID_MASK;
	        final boolean thenR = (f & RG_ID2_FLAG) != 0;
	        // Bits 16-30 are shifted down to a plain number; bit 31 (RG_RESTH) is masked off
	        // first, so the result is never negative.
	        final int rg2 = (f & RG_ID2_MASK) >> RG_ID2_OFF;
	        final boolean restH = (f & RG_RESTH) != 0;

	        // writeShort keeps the low 16 bits, which is enough for IDs limited to 15 bits by
	        // their masks.
	        oos.writeShort(rg);
	        oos.writeShort(rg2);
	        // Bit 0 holds rest H and bit 1 the "then" flag; readObject decodes the same bits, so
	        // both must change together.
	        oos.writeByte((restH?0x1:0)|(thenR?0x2:0));
	        String range = getRlogicRange(i);
	        oos.writeObject(range);
	    }

	    // rgFlags is written last; readObject reads it after all R-groups, so the order must
	    // match.
	    oos.writeInt(this.rgFlags);

	}


	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

	    int version = ois.readByte();
	    // Versions 0 to 2 are readable; a higher version byte means a layout this reader does not
	    // know.
	    if (version > 2) {
	        throw new IOException("Cannot deserialize RgMolecule with future version (" + version + ")");
	    }

	    this.root = (Molecule) ois.readObject();


	    int n = ois.readInt();
	    if (n != 0) {

	        this.rgroupContainer = new RgroupContainer();

	        List mrg = null;
	        Molecule m = null;
	        for (int i = 0; i < n; i++) {
	            // reading attached rgroup Molecules (member molecule objects)
	            mrg = new ArrayList();
	            this.rgroupContainer.rgroups.add(mrg);
	            int nm = ois.readInt();
	            for (int j = 0; j < nm; j++) {
	                m = (Molecule) ois.readObject();
	                mrg.add(m);
	            }

	            // reading the R-logic bits of the rgroup
	            int rg = ois.readShort();
	            int rg2 = ois.readShort();
	            int bits = ois.readByte();

	            // Rebuilds the R-logic word from the stored fields; rg=3, rg2=5 with both bits set
	            // gives 3 | (5<<16) | RG_ID2_FLAG | RG_RESTH.
	            int f = rg & RG_ID_MASK | (rg2<<RG_ID2_OFF)&RG_ID2_MASK;
	            if ((bits&0x1) != 0) f |= RG_RESTH;
	            // Streams of version 0 or 1 carry no "then" bit, so a positive second ID alone
	            // sets RG_ID2_FLAG for them.
	            if ((bits&0x2) != 0  ||
	        	    /* older versions did not store the flag */
	        	    (version < 2 && (rg2 > 0)) ) f |= RG_ID2_FLAG;
	            this.rgroupContainer.rlogic.add(new Integer(f));
	            String range = (String) ois.readObject();
	            this.rgroupContainer.rranges.add(range);
	        }
	    }

	    this.rgFlags = ois.readInt();
	    // Version 0 streams hold one extra long after the flags; it is read only to keep the
	    // stream position right and is discarded.
	    if (version == 0) {
	        ois.readLong();
	    }
	}

	//implements MObjectContainer
	public void clearObjects() {
	    if(root instanceof MObjectContainer){
	        ((MObjectContainer)root).clearObjects();
	    }
	}

	public MObject getObject(int index) {
	    int count=0;
	    if(root instanceof MObjectContainer){
	        // Indices go straight to the root, the only object container counted here.
	        return ((MObjectContainer)root).getObject(index - count);
	    }
	    return null;
	}
	public int getObjectCount() {
	    int count=0;
	    if(root instanceof MObjectContainer){
	        count+=((MObjectContainer)root).getObjectCount();
	    }
	    return count;
	}
	public void removeObject(MObject mo) {
	    if(root instanceof MObjectContainer){
	        ((MObjectContainer)root).removeObject(mo);
	    }
	}
	public void selectAllObjects(boolean b) {
	    if(root instanceof MObjectContainer){
	        ((MObjectContainer)root).selectAllObjects(b);
	    }
	}

	public int indexOf(MObject mo) {
	    int index=-1;
		// Only the root is searched, so -1 means not in the root.
		if(index==-1 && root instanceof MObjectContainer){
		    index=((MObjectContainer)root).indexOf(mo);
		}
		return index;
	}


}
