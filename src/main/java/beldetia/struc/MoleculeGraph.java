package beldetia.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.util.ArrayTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This class represents a molecular graph by using an atom/bond
 * list, where each atom and bond may have assigned properties.
 * <p>
 *
 * The MoleculeGraph class handles the following atomic properties: ccolor, flags,
 * radical, charge, valence, massno, fclass, setseq, hcount and 3D coordinates.
 */
public class MoleculeGraph extends CGraph implements ReadableMolecule, MTransformable, StereoConstants {
    private static final long serialVersionUID = -4663655945908176002L;
    /**
     * Indicates that basic aromatization should be used to aromatize the molecule.
     */
    public static final int AROM_BASIC = 1;

    /**
     * Indicates that BeldeTia aromatization should be used to aromatize the molecule.
     */
    public static final int AROM_BELDETIA = 1;

    /**
     * Indicates that general aromatization should be used to aromatize the molecule.
     */
    public static final int AROM_GENERAL = 2;

    /**
     * Indicates that Daylight aromatization should be used to aromatize the molecule.
     */
    public static final int AROM_DAYLIGHT = 2;

    /**
     * Indicates that MDL (loose) aromatization should be used to aromatize the molecule.
     */
    public static final int AROM_LOOSE = 3;

    public static final String INVALID_LINKNODE_MESSAGE = "Link node cannot be created from the specified configuration!";

    transient MDocument theDocument = null;

    protected static final int DIM_MASK = 1 | 2;
    /**
     * Indicates whether the absolute stereo configuration of the
     * molecule is known.
     */
    private static final int ABS_STEREO_FLAG = 4;

    /**
     * Indicates whether multiple chiral centers are present in the molecule.
     */
    private static final int MULTICHIRAL_FLAG = 0x8;

    /**
     * Remove stereo when cleaning up
     */
    public static final int RMCLEANUP_STEREO = 0x02;

    /**
     * Remove the actual MolObject when cleaning up
     */
    public static final int RMCLEANUP_MOBJECT = 0x04;

    /**
     * Remove parent document as well when cleaning up
     */
    public static final int RMCLEANUP_PARENTDOC = 0x40;

    /**
     * Ignore hydrogen atoms during invariant calculation
     */
    public static final int GRINV_NOHYDROGEN = 0x01;

    /**
     * Calculates stereo information in invariant calculation
     */
    public static final int GRINV_STEREO = 0x02;

    /**
     * Calculates only partial and obsolete stereo information in invariant calculation.
     */
    public static final int GRINV_OLDSTEREO = 0x04;

    /**
     * Uses the atom maps information for the grinv calculation
     */
    public static final int GRINV_USEMAPS = 0x20;

    /**
     * Used to determine the flags that are made as grinv options
     */
    public static final int GRINV_VALUE_OPTIONS = (GRINV_NOHYDROGEN | GRINV_STEREO | GRINV_OLDSTEREO | GRINV_USEMAPS);

    /**
     * The calculated grinv values won't be stored together with the grinv options used for calculation.
     */
    public static final int GRINV_DONT_STORE = 0x08;

    /**
     * Removes the GraphInvariants module.
     */
    public static final int CACHE_REMOVE_GRINVMODULE = 0x02;

    /**
     * Removes the Parity module.
     */
    public static final int CACHE_REMOVE_PARITYMODULE = 0x04;

    /**
     * Removes the Aromata module.
     */
    public static final int CACHE_REMOVE_AROMATAMODULE = 0x08;

    /**
     * Removes the SSSR module and the SSSR bond set.
     */
    public static final int CACHE_REMOVE_SSSRMODULE = 0x10 | CACHE_REMOVE_GRINVMODULE;

    public static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * Omit the postclean procedure (for internal use only)
     */
    public static final int OMIT_POSTCLEAN = 0x01;

    private transient MarvinModule grinvModule = null;

    protected transient double orix, oriy, oriz;
    private transient int flags = GRINV_STEREO;
    private transient MarvinModule parityModule = null;
    private transient CallbackIface aromataModule = null;
    private transient CallbackIface sssrModule = null;
    private transient long[] sssrBondSetInLong = null;
    private transient ElementalAnalyser elemanal;
    private transient int[] lonePairCounts = null;
    private transient long lonePairCountsGrinvCC = 0;

    private transient int[] explicitLonePairCounts = null;

    /**
     * Property container for properties defined on the entire graph.
     */
    protected transient MPropertyContainer propertyContainer;

    /**
     * If this property is true, then the second atom of the ring link node atoms must be ignored
     */
    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;

    /**
     *  Creates a graph with the given parent graph and initial atom and bond capacities.
     *  The location is copied from the parent.
     */
    public MoleculeGraph(MoleculeGraph parent, int na, int nb) {
        // This copies the parent's location and gives the graph its own property container that
        // points back to it.
        super(parent, na, nb);
        if (parent != null) {
            setLocation(parent.getLocation());
        }
        propertyContainer = new MPropertyContainer();
        this.propertyContainer.molecule = this;
    }

    /**
     *  Creates an empty molecule graph.
     */
    public MoleculeGraph() {
        this(null, 32, 32);
    }

    /**
     * Returns with the document "owning" this graph that is the root document.
     */
    public MDocument getDocument() {
        MDocument doc = theDocument;
        if (doc == null) {
            MoleculeGraph parentGraph = (MoleculeGraph) getParent();
            if (parentGraph != null) {
                doc = parentGraph.getDocumentForChild(this);
            }
        }
        return doc;
    }

    /**
     * Return the MDocument of the closest ancestor graph, or null if none defined or found.
     * For sub-molecules this may need the parent's parent's document.
     */
    protected MDocument getParentDocument() {
        MDocument doc = theDocument;
        CGraph ancestor = this;

        // The search climbs the parents until a MoleculeGraph with a document is found.
        // Non-molecule ancestors are passed over.
        while (doc == null) {
            ancestor = ancestor.getParent();
            if (ancestor == null) {
                return null;
            } else if (ancestor instanceof MoleculeGraph) {
                MoleculeGraph mAncestor = (MoleculeGraph) ancestor;

                doc = mAncestor.theDocument;
            }
        }
        return doc;
    }

    /**
     * Returns with the document "owning" this graph that is the root document.
     * The argument is the child that defines the dimensionality of the doc to be queried.
     * Applicable in the hierarchical case of molecule graphs.
     */
    protected MDocument getDocumentForChild(MoleculeGraph g) {
        if (g == this) {
            return theDocument;
        } else {
            MoleculeGraph parentGraph = (MoleculeGraph) getParent();

            if (parentGraph != null) {
                return parentGraph.getDocumentForChild(g);
            } else {
                return null;
            }
        }
    }

    /**
     *  Sets the dimension of the molecule. When switching to 0D, the
     *  cis/trans and parity information is stored in the bond and atom flags.
     */
    public void setDim(int d) {
        if (d != 0 && d != 2 && d != 3) {
            throw new IllegalArgumentException("Unknown molecule dimension in" + " setDim: " + d);
        }
        // When dropping to 0D, cis/trans and parity are frozen into the flag bits first, because
        // they can no longer be derived from coordinates afterwards.
        if (getDim() != d && d == 0 && getBondCount() > 0 && getAtomCount() > 0) {
            int[][] btab = getBtab();
            int[][] ctab = getCtab();
            for (int i = 0; i < getBondCount(); i++) {
                MolBond b = getBond(i);
                int f = 0;

                if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
                    // CTUMASK (0x1c0) holds the cis/trans bits, which is why it is the mask used below.
                    // 0xc0 == 192 means unknown, and that value is kept as is.
                    f = b.getFlags() & CTUMASK;
                    if ((f & 0xc0) != 192) {
                        int idx2 = indexOf(b.getNode1());
                        int idx3 = indexOf(b.getNode2());

                        if (canBeCTNode(getAtom(idx2), ctab[idx2], btab[idx2], idx3, false) && canBeCTNode(getAtom(idx3), ctab[idx3], btab[idx3], idx2, false)) {
                            if (getDim() != 0) {
                                if (hasBondWigglyNeighbour(b) || isDegenerateCTBond(b)) {
                                    f = 192;//unknown
                                } else {
                                    f = b.calcStereo2() | (f & CTUNSPEC);
                                }
                            }
                        } else if (getDim() == 0) {
                            f = 0;
                        }
                    }
                    b.setFlags(f, CTUMASK);
                }
            }

            if (getDim() != 0) {
                for (int i = 0; i < getAtomCount(); i++) {
                    MolAtom atom = getAtom(i);
                    int bc = atom.getEdgeCount();

                    // Only atoms that can be stereocenters get a parity: three bonds plus one
                    // implicit H, or four or more bonds. All other atoms have the parity bits
                    // (PARITY_MASK) cleared.
                    if (((bc == 3) && (atom.getImplicitHcount() == 1)) || bc >= 4) {
                        int parity = getParity(i);
                        atom.setFlags(parity, PARITY_MASK);
                    } else {
                        atom.setFlags(0, PARITY_MASK);
                    }
                } // for (i)
            } // if (getDim() != 0)
        }
        // Only the low two dimension bits change; the other flags are kept. The grinv values are
        // reset in parents, since stereo-dependent invariants depend on the dimension.
        setFlags((getFlags() & (~DIM_MASK)) | (d & DIM_MASK));
        resetGrinvInParents();
    }

    /**
     * Returns the number of dimensions in which coordinates are
     * specified for the atoms in the molecule.
     *
     * @return One of {@link beldetia.struc.MoleculeConstants#DIM_3D DIM_3D},
     *         {@link beldetia.struc.MoleculeConstants#DIM_2D DIM_2D}, or
     *         {@link beldetia.struc.MoleculeConstants#DIM_0D DIM_0D}
     */
    public int getDim() {
        return getFlags() & DIM_MASK;
    }

    /**
     * Returns the attribute flags that are specific
     * for molecule graphs.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the attribute flags that are specific
     * for molecule graphs.
     */
    protected void setFlags(int f) {
        flags = f;
    }

    /**
     * Returns true if the molecule represents its
     * absolute stereo configuration, that is,
     * it is an original (non-deduced) chemical structure.
     */
    public boolean isAbsStereo() {
        return (getFlags() & ABS_STEREO_FLAG) != 0;
    }

    /**
     * Sets the absolute stereo configuration flag.
     */
    public void setAbsStereo(boolean c) {
        int f = getFlags();
        setFlags(c ? (f | ABS_STEREO_FLAG) : (f & ~ABS_STEREO_FLAG));
    }

    /**
     * Removes all atoms and bonds from the molecule
     * and resets the flags and cached data.
     */
    public void clear() {
        nodes = new CNode[32];
        nodeCount = 0;
        clearForImport(null);
    }

    /**
     * Removes all bonds, drops the Btab and Ctab arrays and resets the
     * flags, the location and the cached data. The format argument is not used.
     */
    public void clearForImport(String format) {
        //clear the edge list
        edges = new CEdge[32];
        edgeCount = 0;

        //reset the connection and bond tables
        ctab = (int[][]) null;
        btab = (int[][]) null;

        fragIds = null;
        nFrags = 0;

        incGrinvCC();

        orix = 0;
        oriy = 0;
        oriz = 0;

        setFlags(GRINV_STEREO);
        aromataModule = null;
        lonePairCounts = null;
        lonePairCountsGrinvCC = 0;
        explicitLonePairCounts = null;
    }

    /**
     * Removes a specified atom from the molecule.
     * <b>If the atom is a root of a component in Set of Fragments document, then all
     * the component must be deleted outside this method.</b>
     *
     * @param node The atom to be deleted.
     * @see #removeNode(int, int)
     */
    @Override
    public void removeNode(CNode node, int cleanupFlags) {
        int i = indexOf(node);

        if (i >= 0) {
            removeNode0(i, cleanupFlags);
        }
    }

    /**
     * Removes the atom specified by the index from the molecule.
     * <b>If the atom is a root of a component in Set of Fragments document, then all
     * the component must be deleted outside this method.</b>
     *
     * @param i The index of the atom to be deleted.
     */
    @Override
    public void removeNode(int i, int cleanupFlags) {
        removeNode0(i, cleanupFlags);
    }

    private void removeNode0(int i, int cleanupFlags) {
        MolAtom a = getAtom(i);

        // A hydrogen with a neighbour is removed specially. Below 3D, removeH keeps the
        // neighbour's cis/trans and parity. With OMIT_POSTCLEAN, the lost H is added back as an
        // implicit H, using the count read before removal.
        if ((a.getAtno() == 1) && (a.getEdgeCount() != 0)) {
            MolAtom neib = (MolAtom) a.getLigand(0);
            int iHcount = neib.getImplicitHcount();

            if (getDim() < 3) {
                removeH(i, cleanupFlags);
            } else {
                super.removeNode(i, cleanupFlags);
            }

            if ((cleanupFlags & OMIT_POSTCLEAN) != 0) {
                neib.setImplicitHcount(iHcount + 1);
            }
        } else {
            super.removeNode(i, cleanupFlags);
        }

        MDocument doc = getParentDocument();

        if (doc != null) {
            if ((cleanupFlags & RMCLEANUP_PARENTDOC) != 0) {
                doc.removeAtom(a, cleanupFlags);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void removeEdge(int i, int cleanupFlags) {
        CEdge e = edges[i];
        e.getParent();

        super.removeEdge(i, cleanupFlags);
    }

    @Override
    protected void setNode0(int i, CNode node) {
        CNode old = getNode(i);
        CGraph oldParent = (old != null) ? old.getParent() : null;

        super.setNode0(i, node);

        // An atom replaced in this graph is also dropped from the document, so graphics objects do
        // not keep referring to it.
        if ((oldParent == this) && (node != old)) {
            MDocument doc = getParentDocument();

            if (doc != null) {
                doc.removeAtom((MolAtom) old, 0);
            }
        }
    }

    @Override
    public void setEdge(int i, CEdge edge) {
        MolAtom a1 = (MolAtom) edge.getNode1();
        MolAtom a2 = (MolAtom) edge.getNode2();
        // The implicit H counts of both ends are saved and restored around the superclass call,
        // because setting an edge can recompute them. A bond new to its atoms changes them.
        int h1 = a1.getNonQueryImplicitHcount();
        int h2 = a2.getNonQueryImplicitHcount();
        boolean known = a1.indexOf(edge) >= 0 && a2.indexOf(edge) >= 0;

        super.setEdge(i, edge);
        if (known) {
            a1.setNonQueryImplicitHcount(h1);
            a2.setNonQueryImplicitHcount(h2);
        }
    }

    /*------------------------ SetSeq~ -----------------------------*/

    /**
     * Sets the set sequence number of all atoms.
     *
     * @param id integer
     */
    public final void setAtomSetSeqs(int id) {
        MoleculeGraph u = getGraphUnion();

        for (int i = u.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = u.getAtom(i);

            a.setSetSeq(id);
        }
    }

    /**
     * Sets the set sequence number of all bonds.
     *
     * @param id integer
     */
    public final void setBondSetSeqs(int id) {
        MoleculeGraph u = getGraphUnion();

        for (int i = u.getBondCount() - 1; i >= 0; i--) {
            MolBond b = u.getBond(i);

            b.setSetSeq(id);
        }
    }

    /**
     * Sets the set sequence number of all atoms.
     *
     * @param id integer
     */
    public final void setSetSeqs(int id) {
        setAtomSetSeqs(id);
    }

    /*------------------------ Grinv -----------------------------*/

    private MarvinModule getGrinvModule() {
        MarvinModule m = grinvModule;

        if (m == null) {
            m = (MarvinModule) MarvinModule.load("GraphInvariants", null);
            grinvModule = m;
        }
        return m;
    }

    /**
    * Builds explicit hydrogen atoms into the molecule.
    *
    * @param f Option flags passed to the hydrogenizer module.
    * @return true if successful, false otherwise
    */
    public boolean addExplicitHydrogens(int f) {
        return callHydrogenize("add", null, f);
    }

    /**
    * Builds explicit hydrogen atoms into the molecule for the specified atoms.
    *
    * @param f The parameter values are the same as explained in
    * {@link #addExplicitHydrogens(int)}.
    * @param atoms The selected atoms.
    * @return true if successful, false otherwise
    */
    public boolean addExplicitHydrogens(int f, MolAtom[] atoms) {
        return callHydrogenize("add", atoms, f);
    }

    /**
    * Builds explicit hydrogen atoms into the entire molecule
    * or removes them from the molecule.
    *
    * @param add true if hydrogen atoms should be added;<br>
    *            false in other cases.
    * @return true if successful, false otherwise
    */
    public boolean hydrogenize(boolean add) {
        return callHydrogenize((add ? "add" : "rm"), null, 0x1 | 0x20);
    }

    /**
     * Add all explicit lone pairs for those atoms that have lone pairs
     */
    public void addExplicitLonePairs() {
        callHydrogenize("addLP", null, 0);
    }

    /**
     * Remove all explicit lone pairs
     */
    public void removeExplicitLonePairs() {
        callHydrogenize("rmLP", null, 0);
    }

    /**
     * Removes all explicit hydrogen atoms from the entire molecule.
     */
    public final void implicitizeHydrogens(int f) {
        implicitizeHydrogens(f, null);
    }

    /**
     * Removes the explicit hydrogen atoms, restricted to the specified atoms.
     *
     * @param f The parameter values are the same as explained in
     * {@link #addExplicitHydrogens(int)}.
     * @param atoms The selected atoms.
     */
    public void implicitizeHydrogens(int f, MolAtom[] atoms) {
        callHydrogenize("rm", atoms, f);
    }

    public void implicitizeHydrogens(int f, MolAtom[] atoms, boolean check) {
        callHydrogenize("rm", atoms, f, check);
    }

    private boolean callHydrogenize(String cmd, MolAtom[] atoms, int f) {
        return callHydrogenize(cmd, atoms, f, true);
    }

    private boolean callHydrogenize(String cmd, MolAtom[] atoms, int f, boolean check) {
        // Security exceptions are passed on. Other load failures are printed, and the method
        // returns false.
        CallbackIface mod = null;

        try {
            mod = (CallbackIface) MarvinModule.load("Hydrogenize", null);
        } catch (SecurityException sex) {
            throw sex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mod != null) {
            Object[] args = new Object[4];

            args[0] = this;
            args[1] = new Integer(f);
            args[2] = atoms;
            args[3] = check ? Boolean.TRUE : Boolean.FALSE;
            return (mod.callback(cmd, args) != null);
        }
        return false;
    }

    /**
     * Returns the integer invariant array of atoms.
     *
     * @param gi An array to store the invariant values in.
     * @return The number of distinct invariants.
     */
    @Override
    public int getGrinv(int[] gi) {
        if (grinv == null) {
            return getGrinv(gi, grinvOptions);
        } else {
            if (gi != null) {
                System.arraycopy(grinv, 0, gi, 0, grinv.length);
            }
            return nGrinv;
        }
    }

    public int getGrinv(int[] gi, boolean uniqueFlag) {
        return getGrinv(gi, uniqueFlag ? 4 : 0);
    }

    /**
     * Gives back the grinv array using the specified options.
     *
     * @param gi The returned invariants, may be null.
     * @param options The options bit array, see the GRINV_ constants.
     * @return  the number of distinct invariants
     */
    public int getGrinv(int[] gi, int options) {
        // The cached grinv is reused only if the option bits that affect the values match.
        // GRINV_DONT_STORE is outside that mask, so it never forces a recomputation.
        if ((grinv == null) || ((grinvOptions & GRINV_VALUE_OPTIONS) != (options & GRINV_VALUE_OPTIONS))) {
            if (gi == null) {
                gi = new int[getNodeCount()];
            }
            MarvinModule gm = getGrinvModule();
            Object[] args = new Object[3];

            args[0] = this;
            args[1] = gi;
            args[2] = new Integer(options);

            int grinvNum = ((Integer) (gm.modfunc(args))).intValue();

            if ((options & GRINV_DONT_STORE) == 0) {//store this grinv values
                if (grinv == null) {
                    grinv = new int[getNodeCount()];
                }
                // The copy uses grinv.length. If the graph grew since grinv was allocated, the
                // cache is shorter than the node count.
                System.arraycopy(gi, 0, grinv, 0, grinv.length);
                grinvOptions = options;
                nGrinv = grinvNum;
            }
            return grinvNum;
        } else {
            if (gi != null) {
                System.arraycopy(grinv, 0, gi, 0, grinv.length);
            }
            return nGrinv;
        }
    }

    /**
     * Calculates the invariants ignoring the non-isotope hydrogen atoms,
     * which get -1.
     *
     * @param gi A result array, must be the size is the same as the atom
     * count of the molecule
     * @return the number of the distinct invariants
     */
    public int calcDehydrogenizedGrinv(int[] gi) {
        MoleculeGraph m = createDehydrogenizedReadOnlyGraph();
        int[] gi0 = new int[m.getNodeCount()];
        int n = m.getGrinv(gi0);

        for (int i = 0, j = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);

            // Non-isotope hydrogens get -1. Every other atom takes the next value from the
            // dehydrogenized graph, which keeps those atoms in the same order.
            gi[i] = ((a.getAtno() == 1) && (a.getMassno() == 0)) ? (-1) : gi0[j++];
        }
        return n;
    }

    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph m = new MoleculeGraph();

        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);

            if ((a.getAtno() != 1) || (a.getMassno() != 0)) {
                m.addNodeWithoutChangingIt(a);
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();

            if (((a1.getAtno() != 1) || (a1.getMassno() != 0))
                && ((a2.getAtno() != 1) || (a2.getMassno() != 0))) {
                m.addEdgeWithoutChangingIt(b);
            }
        }
        return m;
    }


    /*------------------------- fusion -----------------------------*/

    @Override
    protected void fuse0(CGraph g, boolean check) {
        if (g instanceof MoleculeGraph) {
            updateDim((MoleculeGraph) g);
        }
        super.fuse0(g, check);
    }

    protected final void updateDim(MoleculeGraph m) {
        int d = m.getDim();

        // An empty graph takes over the other graph's dimension and abs-stereo flag. Otherwise the
        // dimension only ever goes up.
        if (isEmpty()) {
            setDim(d);
            setAbsStereo(m.isAbsStereo());
        } else if (d > getDim()) {
            setDim(d);
        }
    }

    /**
     * Merges the nodes, keeping the link node outer bonds and repetition
     * ranges of a link node atom.
     */
    @Override
    public void mergeNodes(CNode that, CNode a) {
        MolBond outer0 = null;
        MolBond outer1 = null;
        int maxRep = 0;
        int minRep = 0;

        if (that instanceof MolAtom) {
            MolAtom maThat = (MolAtom) that;

            if (maThat.isLinkNode()) {
                outer0 = maThat.getBond(maThat.getLinkNodeOuterAtom(0));
                outer1 = maThat.getBond(maThat.getLinkNodeOuterAtom(1));
                minRep = maThat.getMinRepetitions();
                maxRep = maThat.getMaxRepetitions();
            }
        }
        if (a instanceof MolAtom) {
            MolAtom maA = (MolAtom) a;

            if (maA.isLinkNode()) {
                outer0 = maA.getBond(maA.getLinkNodeOuterAtom(0));
                outer1 = maA.getBond(maA.getLinkNodeOuterAtom(1));
                minRep = maA.getMinRepetitions();
                maxRep = maA.getMaxRepetitions();
            }
        }

        MDocument doc = getDocument();

        if ((doc != null) && (that instanceof MolAtom) && (a instanceof MolAtom)) {
            doc.replaceAtomInGraphicsObjects((MolAtom) a, (MolAtom) that);
        }
        super.mergeNodes(that, a);
        // After the merge, the link node's outer bonds are found again by index on the surviving
        // atom, and the repetition ranges are restored. This happens only if both bonds are still
        // there.
        if (outer0 != null) {
            int i0 = that.indexOf(outer0);
            int i1 = that.indexOf(outer1);

            if ((i0 != -1) && (i1 != -1)) {
                MolAtom ma = (MolAtom) that;
                ma.setLinkNodeOuterAtom(0, i0);
                ma.setLinkNodeOuterAtom(1, i1);
                ma.setMinRepetitions(minRep);
                ma.setMaxRepetitions(maxRep);
            }
        }
    }

    /*------------------------- properties -----------------------------*/

    /**
     * Returns true, if there is (at least one) valence errors on an atom.
     */
    public boolean hasValenceError() {
        MoleculeGraph mg = getGraphUnion();

        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);

            if (a.hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the valence check on all atoms.
     */
    public void valenceCheck() {
        MoleculeGraph mg = getGraphUnion();

        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);

            a.valenceCheck();
        }
    }

    /**
     * Runs the valence check on the supplied atoms.
     *
     * @param v A vector of {@link beldetia.struc.MolAtom}.
     *          If v is null, then works on all atoms in the molecule.
     *
     */
    public void valenceCheck(Vector v) {
        if (v == null) {
            valenceCheck();
        } else {
            Iterator it = v.iterator();

            while (it.hasNext()) {
                MolAtom a = (MolAtom) it.next();

                a.valenceCheck();
            }
        }
    }

    /**
     * Runs the query property check on the supplied atoms.
     *
     * @param v A vector of {@link beldetia.struc.MolAtom}
     *          If v is null, then works on all atoms in the molecule.
     */
    public void qpropCheck(Vector v) {
        if (v == null) {
            for (int i = 0; i < nodeCount; i++) {
                MolAtom a = (MolAtom) nodes[i];

                a.qpropCheck();
            } // for (i)
        } else {
            for (int i = 0; i < v.size(); i++) {
                MolAtom a = (MolAtom) v.elementAt(i);

                a.qpropCheck();
            }
        }
    }

    @Override
    public final boolean contains(CGraph a) {
        if (a instanceof MoleculeGraph) {
            a = ((MoleculeGraph) a).getGraphUnion();
        }
        return super.contains(a);
    }

    @Override
    public boolean isSimilarTo(CGraph g) {
        if (!(g instanceof MoleculeGraph)) {
            return false;
        }
        MoleculeGraph u = getGraphUnion();
        MoleculeGraph u2 = ((MoleculeGraph) g).getGraphUnion();

        return (u == this) ? super.isSimilarTo(u2) : u.isSimilarTo(u2);
    }

    public boolean isAtom() {
        return getNodeCount() == 1;
    }

    public boolean isBond() {
        if (getEdgeCount() == 1) {
            if (getNodeCount() == 0) {
                return true;
            } else {
                if (getNodeCount() == 2) {
                    MolAtom a1 = getAtom(0);
                    MolAtom a2 = getAtom(1);
                    int z1 = a1.getAtno();
                    int z2 = a2.getAtno();
                    int h1 = a1.getImplicitHcount();
                    int h2 = a2.getImplicitHcount();

                    // This only counts as a bare bond when both atoms are the same, either atomic
                    // number 0 or carbon, and have no implicit H and no query properties.
                    if ((z1 == z2) && ((z1 == 0) || (z1 == 6))) {
                        if (h1 == 0 && h2 == 0) {
                            return !(a1.hasQProps() || a2.hasQProps());
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of the graph, which is empty here.
     */
    public String getName() {
        return "";
    }

    /**
     * Returns the property container of the molecule.
     */
    public MPropertyContainer properties() {
        return propertyContainer;
    }

    public void revalidateCoordDependentProps() {
        properties().revalidateCoordDependents();
    }

    /*-------------------- Implements ReadableMolecule --------------------*/

    public final int getAtomCount() {
        return getNodeCount();
    }

    public final int getBondCount() {
        return getEdgeCount();
    }

    /**
     * Returns the formal charge on an atom.
     *
     * @param k Index of atom whose charge is to be returned.
     */
    public int getCharge(int k) {
        return getAtom(k).getCharge();
    }

    /**
     * Returns the total formal charge of the molecule.
     */
    public int getFormalCharge() {
        int totalCharge = 0;

        for (int i = 0; i < getAtomCount(); i++) {
            totalCharge += getCharge(i);
        }
        return totalCharge;
    }

    /**
     * Synonym for <b>getFormalCharge</b>
     */
    public int getTotalCharge() {
        return getFormalCharge();
    }

    /**
     * Returns the radical of the given atom.
     * @param k The index of the atom.
     */
    public int getRadical(int k) {
        return getAtom(k).getRadical();
    }

    /**
     * Returns the Hybridization state of the given atom.
     * @param k The index of the atom.
     */
    public int getHybridizationState(int k) {
        return getAtom(k).getHybridizationState();
    }

    /**
     * Returns the mass number of the given atom.
     * @param k The index of the atom.
     */
    public int getMassno(int k) {
        return getAtom(k).getMassno();
    }

    public int getNeighborCount(int k) {
        int[][] ctab = getCtab();

        return ctab[k].length;
    }

    public int getNeighbor(int k, int i) {
        int[][] ctab = getCtab();

        return ctab[k][i];
    }

    /*-------------------- End ReadableMolecule --------------------*/

    /**
     * Returns the atom specified by the index.
     */
    public MolAtom getAtom(int n) {
        return (MolAtom) getNode(n);
    }

    /**
     * Returns the bond specified by the index.
     */
    public MolBond getBond(int n) {
        return (MolBond) getEdge(n);
    }

    /** {@inheritDoc} */
    @Override
    public Vector getNodeVector() {
        MoleculeGraph u = getGraphUnion();

        return (u != this) ? u.getNodeVector() : super.getNodeVector();
    }

    /** {@inheritDoc} */
    @Override
    public Vector getEdgeVector() {
        MoleculeGraph u = getGraphUnion();

        return (u != this) ? u.getEdgeVector() : super.getEdgeVector();
    }

    public MolAtom[] getAtomArray() {
        MoleculeGraph u = getGraphUnion();
        MolAtom[] arr = new MolAtom[u.getAtomCount()];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = u.getAtom(i);
        }
        return arr;
    }

    @Override
    public final CEdge[] getEdgeArray() {
        return getBondArray();
    }

    public MolBond[] getBondArray() {
        MoleculeGraph u = getGraphUnion();
        MolBond[] arr = new MolBond[u.getBondCount()];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = u.getBond(i);
        }
        return arr;
    }

    /**
     * Calculates the base point of all atoms.
     *
     * @param p A pre-allocated point.
     */
    public void calcCenter(DPoint3 p) {
        double x = 0, y = 0, z = 0;
        MoleculeGraph u = getGraphUnion();
        int n = u.getNodeCount();

        for (int i = 0; i < n; i++) {
            MolAtom a = u.getAtom(i);

            x += a.xCoordinate;
            y += a.yCoordinate;
            z += a.zCoordinate;
        }
        if (n != 0) {
            p.x = x / n;
            p.y = y / n;
            p.z = z / n;
        } else {
            p.x = 0;
            p.y = 0;
            p.z = 0;
        }
    }

    /**
     * Calculates the outrect of the molecule.
     *
     * @return A new DPoint3 object holding the extent of the molecule
     *         along the x, y and z axes.
     */
    public DPoint3 calcOutRect() {
        DPoint3 c = new DPoint3();

        calcOutRect(c);
        return c;
    }

    public void calcOutRect(DPoint3 p) {
        // With no atoms, every extent comes out as -2 * Double.MAX_VALUE.
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE;

        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = getAtom(i);
            double x = atom.getX();

            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);

            double y = atom.getY();

            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);

            double z = atom.getZ();

            zmin = Math.min(z, zmin);
            zmax = Math.max(z, zmax);
        }

        p.x = xmax - xmin;
        p.y = ymax - ymin;
        p.z = zmax - zmin;
    }

    public DPoint3 calcOutRectCenter() {
        DPoint3 c = new DPoint3();

        calcOutRectCenter(c);
        return c;
    }


    public void calcOutRectCenter(DPoint3 p) {
        double xMin = 0.0, xMax = 0.0;
        double yMin = 0.0, yMax = 0.0;
        double zMin = 0.0, zMax = 0.0;

        for (int i = getNodeCount() - 1; i >= 0; i--) {
            MolAtom a = getAtom(i);

            // The first atom visited, which is the last index, seeds the min and max. With no
            // atoms, p is left unchanged.
            if (i == getNodeCount() - 1) {
                xMin = xMax = a.getX();
                yMin = yMax = a.getY();
                zMin = zMax = a.getZ();
            } else {
                if (a.getX() < xMin) {
                    xMin = a.getX();
                }
                if (a.getX() > xMax) {
                    xMax = a.getX();
                }

                if (a.getY() < yMin) {
                    yMin = a.getY();
                }
                if (a.getY() > yMax) {
                    yMax = a.getY();
                }

                if (a.getZ() < zMin) {
                    zMin = a.getZ();
                }
                if (a.getZ() > zMax) {
                    zMax = a.getZ();
                }
            }

            p.x = (xMax + xMin) / 2.0;
            p.y = (yMax + yMin) / 2.0;
            p.z = (zMax + zMin) / 2.0;
        }
    }

    /**
     * Returns with the geometrical center (base point) of the coordinates of the atoms.
     */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();

        calcCenter(c);
        return c;
    }

    /**
     * Returns with the width of the molecule (length of the outrect along the x-axis).
     */
    public double calcWidth() {
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;

        for (int i = getAtomCount() - 1; i >= 0; i--) {
            double x = getAtom(i).getX();

            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
        }

        return xmax - xmin;
    }

    /**
     * Returns with the height of the molecule (length of the outrect along the y-axis).
     */
    public double calcHeight() {
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;

        for (int i = getAtomCount() - 1; i >= 0; i--) {
            double y = getAtom(i).getY();

            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }
        return ymax - ymin;
    }

    public double getDesiredLength(int atno1, int atno2, int type) {
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }

    public double getDesiredLength(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        if (a1 != null && a2 != null) {
            return getDesiredLength(a1.getAtno(), a2.getAtno(), b.getType());
        } else {
            return 0.0;
        }
    }

    /**
     * Returns the median of the bond lengths scaled to the C-C bond length,
     * C-C bonds weighted four times.
     * If the molecule has not any bond or the dimension is 0, then
     * the standard Carbon-Carbon bond length (1.54 A) is returned.
     */
    public double bondlength() {
        int i, j, jnext, k, nl, t, nb = edgeCount;

        if ((nb == 0) || (getDim() == 0)) {
            return 1.54;
        } else {
            MolAtom a1, a2;
            MolBond b;
            double l, d;
            // Each bond may take up to four slots, since C-C bonds are entered four times to
            // weight them, so 4 * nb is the upper bound.
            double[] blens = new double[4 * nb];
            boolean isCC;

            for (i = 0, nl = 0; i < nb; i++) {
                b = (MolBond) edges[i];
                a1 = b.getAtom1();
                a2 = b.getAtom2();
                t = b.getType();
                l = b.getLength();
                if (l != 0) {
                    d = getDesiredLength(a1.getAtno(), a2.getAtno(), t);
                    // Each length is normalized to C-C scale. For example, a bond 1.2 long whose
                    // desired length is 1.0 counts as 1.848.
                    l *= (1.54 / d);
                    blens[nl] = l;
                    isCC = ((a1.getAtno() == 6) && (a2.getAtno() == 6));

                    if (isCC) {
                        blens[nl + 1] = l;
                        blens[nl + 2] = l;
                        blens[nl + 3] = l;
                    }
                    // This is an insertion sort that keeps blens ascending. If no larger element
                    // is found, the value already written at position nl is left as the tail.
                    for (j = 0; j < nl; j++) {
                        if (l < blens[j]) {
                            jnext = isCC ? j + 4 : j + 1;
                            System.arraycopy(blens, j, blens, jnext, nl - j);
                            blens[j] = l;
                            if (isCC) {
                                blens[j + 1] = l;
                                blens[j + 2] = l;
                                blens[j + 3] = l;
                            }
                            break;
                        }
                    }
                    if (isCC) {
                        nl += 4;
                    } else {
                        nl++;
                    }
                }
            }
            // This takes the median of the sorted, weighted list. For example, with nl = 5 it
            // returns blens[2]; with nl = 4 it returns (blens[1] + blens[2]) / 2. When every bond
            // length is 0, nl stays 0 and blens[0] is 0.0.
            k = nl >> 1;
            return ((nl & 1) == 0 && (k > 0)) ? (blens[k - 1] + blens[k]) / 2.0 : blens[k];
        }
    }

    /**
     * Returns with the location of the molecule.
     */
    public DPoint3 getLocation() {
        return new DPoint3(orix, oriy, oriz);
    }

    /**
     * Sets the new location of the molecule.
     */
    public void setLocation(DPoint3 o) {
        orix = o.x;
        oriy = o.y;
        oriz = o.z;
    }

    /**
     * Moves the molecule to the given location.
     */
    public void moveTo(DPoint3 o) {
        CTransform3D t = new CTransform3D();

        t.setTranslation(o.x - orix, o.y - oriy, o.z - oriz);
        transform(t);
    }

    /*-------------------- Implements MTransformable --------------------*/

    /**
     * Transforms the 2D or 3D coordinates of the molecular atoms and bonds
     * by applying the specified matrix transformation.
     *
     * @param t The transformation matrix.
     */
    public void transform(CTransform3D t) {
        // By default, grinv values are reset only for transforms with a negative 2D determinant,
        // that is, mirroring ones that change the stereo.
        transform(t, t.determinant2D() < 0);
    }

    /**
     * Transforms the 2D or 3D coordinates of the molecular atoms and bonds
     * by applying the specified matrix transformation.
     *
     * @param t The transformation matrix.
     * @param incg whether the graph invariants are reset
     */
    public void transform(CTransform3D t, boolean incg) {
        if (getDim() < 3 && t.is3d()) {
            setDim(3);
        }
        DPoint3 p = getLocation();

        t.transform(p);
        orix = p.x;
        oriy = p.y;
        oriz = p.z;
        for (int i = 0; i < nodeCount; i++) {
            MolAtom a = (MolAtom) nodes[i];

            a.transform(t, incg);
        }
        // A negative m22 mirrors the molecule, so the wedge (UP) and hatch (DOWN) directions in the
        // bond flags are swapped to keep the stereo the same.
        if (t.m22 < 0) {// swap the wedge directions
            for (int i = 0; i < edgeCount; i++) {
                MolBond b = (MolBond) edges[i];
                final int f = b.getFlags();

                if ((f & MolBond.STEREO1_MASK) == MolBond.UP) {
                    b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                } else if ((f & MolBond.STEREO1_MASK) == MolBond.DOWN) {
                    b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                }
            }
        }
        propertyContainer.transform(t);

        if (incg) {
            resetGrinvInParents();
        }
    }

    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[nodeCount];

        for (int i = 0; i < p.length; i++) {
            p[i] = ((MolAtom) nodes[i]).getLocation();
        }
        return p;
    }

    /*-------------------- Clone related --------------------*/

    /**
     * Copies the information stored in this graph to variable 'g'.
     * Called by the clone() method.
     */
    @Override
    public void clonecopy(CGraph g) {
        super.clonecopy(g);

        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph) g;

            m.orix = orix;
            m.oriy = oriy;
            m.oriz = oriz;

            Set xprops = new HashSet();
            Iterator it = this.propertyContainer.getPropList().iterator();

            while (it.hasNext()) {
                MProp prop = (MProp) it.next();

                // Properties whose value is this graph itself are passed separately, so the copy
                // can repoint them to the new graph.
                if (isSelfReference(prop)) {
                    xprops.add(prop);
                }
            }

            m.propertyContainer = this.propertyContainer.clonePropertyContainer(xprops);

            it = xprops.iterator();
            while (it.hasNext()) {
                MProp prop = (MProp) it.next();

                m.fixSelfReferringProperty(prop);
            }

            m.propertyContainer.molecule = m;
        }
    }

    /**
     * Copies the specified atoms of this graph into 'g'.
     *
     * @param iatoms indices of the atoms to be copied.
     * @param g the target graph.
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        clonecopyCGraphWithoutSgroups(iatoms, null, 0, g);
    }

    @Override
    protected boolean clonecopyCGraphWithoutSgroups(int[] cnodes, CEdge[] cedges, int nb, CGraph g) {
        boolean xbondFound = super.clonecopyCGraphWithoutSgroups(cnodes, cedges, nb, g);

        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph) g;

            m.orix = 0;
            m.oriy = 0;
            m.oriz = 0;

            m.flags = this.flags;
            m.parityModule = null;
            m.aromataModule = null;
            m.lonePairCounts = null;
            m.lonePairCountsGrinvCC = 0;
            m.explicitLonePairCounts = null;
            if (m.propertyContainer != null) {
                m.propertyContainer.molecule = m;
            }
        }
        return xbondFound;
    }

    public final boolean hasSelfReferringProperty() {
        Iterator it = this.propertyContainer.getPropList().iterator();

        while (it.hasNext()) {
            MProp prop = (MProp) it.next();

            if (isSelfReference(prop)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelfReference(MProp p) {
        return p.getPropValue() == this;
    }

    protected boolean fixSelfReferringProperty(MProp prop) {
        return false;
    }

    /**
     * Same as clonecopy(g), but does not clone properties, just copies
     * references and other properties to the new graph object.
     * Note that if g is a MoleculeGraph, then it is completely equal
     * (==) with this on properties.
     */
    @Override
    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph) g;

            m.orix = orix;
            m.oriy = oriy;
            m.oriz = oriz;

            m.flags = this.flags;
            m.parityModule = this.parityModule;
            m.aromataModule = this.aromataModule;
            m.lonePairCounts = null;
            m.lonePairCountsGrinvCC = 0;
            m.explicitLonePairCounts = null;

            // The property container is shared, not copied. Its owner pointer now refers to m, so
            // the container no longer points back to this graph.
            m.propertyContainer = this.propertyContainer;
            m.propertyContainer.molecule = m;
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        int na = getNodeCount();
        int nb = getEdgeCount();

        if (na == 1 && nb == 0) {
            if (s.endsWith("]")) {
                int i = s.lastIndexOf('[');

                if (i >= 0) {
                    StringBuffer sb = new StringBuffer(s.substring(0, i + 1));

                    sb.append(getAtom(0));
                    sb.append(']');
                    s = sb.toString();
                }
            }
        }

        return s.toString();
    }

    /**
     * Clone, returns a copy of the graph including nodes/edges.
     */
    @Override
    public Object clone() {
        // A graph that is its own supergraph is cloned without a parent.
        MoleculeGraph m = new MoleculeGraph((this.superGraph == this) ? null : (MoleculeGraph) this.superGraph,
                nodeCount, edgeCount);

        clonecopy(m);

        return m;
    }

    /*---------------------- Parity ----------------------*/

    /**
     * Returns with the parity of a 2d or 3d stereocenter.
     *
     * @param i the index of the stereocenter
     */
    public int getParity(int i) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            // The module is handed this graph when it is first loaded, and again whenever grinvCC
            // changed since its last calculation.
            parityModule.modfunc(this);
        }

        if (isParityRecalculationNeeded()) {
            parityModule.modfunc(this);
        }
        // The ring link node setting is pushed before every query, because the module is shared
        // state.
        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        int[] arg = new int[2];

        arg[0] = 1;
        arg[1] = i;

        Integer par = (Integer) parityModule.modfunc(arg);

        return par.intValue();
    }

    /**
     * Returns the parity of the given stereocenter from its local environment.
     * Note: the returned parity is a local one, i.e higher level concepts like ring link nodes
     * are not considered
     * @param i the atom index
     */
    public int getLocalParity(int i) {
        final MolAtom a = getAtom(i);
        final int atno = a.getAtno();

        if (atno == 1) {
            return 0;
        }

        final int ec = a.getBondCount();

        // Only three- or four-bonded atoms with at most one hydrogen, implicit plus explicit, can
        // be local stereocenters.
        if (ec < 3 || ec > 4) {
            return 0;
        }

        if (getExplicitLonePairCount(i) > 1) {
            return 0;
        }

        final int impH = a.getImplicitHcount();

        if (impH > 1) {
            return 0;
        }
        if ((ec == 3) && (impH == 0)) {
            if (!(atno == 16 || (atno == 7 && a.twicesumbonds(true, false) == 6))) {
                return 0;
            }
        }
        int expH = 0;
        final boolean centerS = atno == 16 || atno == 15;
        int dbbc = 0;//double bond count
        int t;

        for (int j = ec - 1; j >= 0; j--) {
            MolAtom l = (MolAtom) a.getLigand(j);

            if (l.getAtno() == 1 && l.getMassno() == 0) {
                expH++;
            }
            MolBond b = a.getBond(j);

            t = b.getType();
            if (t == MolBond.DOUBLE) {
                dbbc++;
                if (centerS) {
                    CNode n = a.getLigand(j);

                    //non-terminal double bonded ligand without charge is not allowed on the local scale
                    if (dbbc > 1 || n.getEdgeCount() != 1 && ((MolAtom) n).getCharge() == 0) {
                        return 0; //unknown
                    }
                }
            } else if (t > MolBond.DOUBLE) {//triple, aromatic or query
                return 0; //unknown
            }
            int f = b.getFlags();

            // A wiggly bond (WAVY) starting at this atom marks it as having either configuration.
            if (((f & MolBond.STEREO1_MASK) == MolBond.WAVY) && (b.getNode1() == a)) {
                return PARITY_EITHER;
            }
        } // for (j)

        if (impH + expH > 1) {
            return 0;
        }

        if (getDim() == 0) {
            return (getAtom(i).getFlags() & PARITY_MASK);
        }

        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }

        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
        Object[] par = new Object[2];

        par[0] = this;
        par[1] = a;

        final int p = ((Integer) parityModule.modfunc(par)).intValue();
        // A module result of PARITY_EITHER is reported as 0 here.
        return p == PARITY_EITHER ? 0 : p;
    }


    /**
     * Sets the parity of a 2d or 3d stereocenter.
     *
     * @param i The atom index of the stereocenter.
     * @param p the parity value
     */
    public boolean setParity(int i, int p) {
        return setParity(2, i, p);
    }

    /**
     * Sets the parity flags of the stereocenters depending on the wedge/hatch bits.
     * @param p the parity values
     * @return True if the parity information was correct, false if not.
     */
    public boolean setParity(int[] p) {
        return setParity(p, true);
    }

    public boolean setParity(int[] p, boolean useActualWedges) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);

        final int[] arg = new int[p.length + 1];

        if (useActualWedges) {
            arg[0] = 8;
        } else {
            arg[0] = 6;
        }
        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
        System.arraycopy(p, 0, arg, 1, p.length);

        final Boolean rep = (Boolean) (parityModule.modfunc(arg));

        return rep.booleanValue();
    }

    /**
     * Sends a parity or chirality setting request of the given type to the parity module.
     * @param type the request type
     * @param i The atom index of the stereocenter.
     * @param p the value to set
     */
    private final boolean setParity(int type, int i, int p) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);

        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        final int[] arg = new int[3];

        arg[0] = type;
        arg[1] = i;
        arg[2] = p;
        final Boolean rep = (Boolean) (parityModule.modfunc(arg));

        return rep.booleanValue();
    }

    /**
     * Sets the parities to the given values.
     * This function uses only the parity bits, i.e some higher level structural
     * rules, such as ring link node conditions are not investigated.
     * Returns false without setting anything if useOnlyFirstAtomInStereoCalculation is false.
     * @param p the parity values
     * @return True if the values were (can be) set
     */
    public boolean setLocalParity(int[] p, boolean useActualWedges) {
        if (!useOnlyFirstAtomInStereoCalculation) {
            return false;
        }
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }

        final Object[] arg = new Object[3];

        arg[0] = this;
        arg[1] = new Boolean(useActualWedges);
        arg[2] = p;
        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        final Boolean rep = (Boolean) (parityModule.modfunc(arg));

        return rep.booleanValue();
    }

    /*--------------------- Chirality ---------------------*/
    /**
     * Returns with the absolute configuration of a stereocenter.
     * This value is <b>NOT</b> equivalent
     * to the parity flags of the molecular atom at the stereocenter.
     *
     * @param i Atom index of the stereocenter.
     */
    public int getChirality(int i) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }

        if (isParityRecalculationNeeded()) {
            parityModule.modfunc(this);
        }
        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        int[] arg = new int[2];

        arg[0] = 3;
        arg[1] = i;

        Integer par = (Integer) parityModule.modfunc(arg);

        return par.intValue();
    }

    public boolean setChirality(int i, int c) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(this);

        return setParity(4, i, c);
    }

    /**
     * Returns with the cis/trans stereochemistry of a double bond.
     *
     * @param idx1 The first ligand atom on the left.
     * @param idx2 The double bond atom on the left.
     * @param idx3 The double bond atom on the right.
     * @param idx4 The second ligand atom on the right.
     * @return The type of cis/trans stereo.
     */
    public int getStereo2(int idx1, int idx2, int idx3, int idx4) {
        int i = getBtab()[idx2][idx3];

        if (i >= 0) {
            MolBond b = getBond(i);

            if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
                CNode a1 = getNode(idx1);
                CNode a4 = getNode(idx4);

                // The ligands are reordered so that the first ligand is always on the bond's node1
                // side.
                if (b.getNode1() == getNode(idx3)) {
                    return getStereo2(b, a4, idx3, idx2, a1);
                } else {
                    return getStereo2(b, a1, idx2, idx3, a4);
                }
            }
        }

        return 0;
    }

    /**
     * As {@link #getStereo2(int, int, int, int)}, but the ligands are given
     * as atoms and the double bond atoms by their indices.
     *
     * @return See {@link #getStereo2(int, int, int, int)}.
     */
    public int getStereo2(CNode a1, int idx2, int idx3, CNode a4) {
        int i = getBtab()[idx2][idx3];

        if (i >= 0) {
            MolBond b = getBond(i);

            if (MolBond.CAN_BE_CTDOUBLE[b.getType()] || b.isConjugated()) {
                if (b.getNode1() == getNode(idx3)) {
                    return getStereo2(b, a4, idx3, idx2, a1);
                } else {
                    return getStereo2(b, a1, idx2, idx3, a4);
                }
            }
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public int getStereo2(MolBond b, CNode a1, CNode a4) {
        return getStereo2(b, a1, a4, false);
    }

    /**
     * {@inheritDoc}
     */
    public int getStereo2(MolBond b, CNode a1, CNode a4, boolean grcheck) {
        if ((a1 == null) || (a4 == null)) {
            return 0;
        }
        if (!MolBond.CAN_BE_CTDOUBLE[b.getType()] && (!b.isConjugated())) {
            return 0;
        }
        CNode a2 = b.getNode1();
        CNode a3 = b.getNode2();
        int idx2 = indexOf(a2);
        int idx3 = indexOf(a3);

        // If the ligands are given in the swapped order (a1 on a3's side), they are exchanged so
        // that a1 pairs with node1 and a4 with node2.
        if (a1.isBoundTo(a3) && a4.isBoundTo(a2)) {
            CNode t = a1;

            a1 = a4;
            a4 = t;
        }
        return getStereo2(b, a1, idx2, idx3, a4, grcheck);
    }

    /**
     * Returns the cis/trans stereo flag on the bond.
     */
    public int getStereo2(MolBond b) {
        if (getBondCount() < 3) {
            return 0;
        }
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        Object[] s = new Object[2];

        s[0] = this;

        s[1] = new Integer(indexOf(b));

        int ez = ((Integer) parityModule.modfunc(s)).intValue();

        return ez;
    }

    /**
     * Calculates the cis/trans stereo of the bond with the given ligands.
     */
    protected final int getStereo2(MolBond b, CNode a1, int idx2, int idx3, CNode a4) {
        return getStereo2(b, a1, idx2, idx3, a4, false);
    }

    protected final int getStereo2(MolBond b, CNode a1, int idx2, int idx3, CNode a4, boolean grcheck) {
        int f = b.getFlags();

        if (!MolBond.CAN_BE_CTDOUBLE[f & MolBond.TYPE_MASK] && (!b.isConjugated())) {
            return 0;
        }
        f &= CTUMASK;

        if (getDim() != 0) {
            int bi1, bi3, stereo;

            if (!canBeCT(idx2, idx3, grcheck)
                || indexOf(a1) < 0 || indexOf(a4) < 0
                || (bi1 = getBtab()[indexOf(a1)][idx2]) < 0
                || (bi3 = getBtab()[idx3][indexOf(a4)]) < 0
                || !MolBond.CAN_BE_CTSINGLE[getBond(bi1).getType()]
                || !MolBond.CAN_BE_CTSINGLE[getBond(bi3).getType()]) {
                return 0;
            }
            // A stored unknown value (192) is kept instead of being recomputed from coordinates.
            if ((f & 0xc0) == 192) {
                return f;
            }
            if (hasBondWigglyNeighbour(b)
                || isDegenerateCTBond(b)) {
                stereo = 192;//unknown
            } else {
                stereo = b.calcStereo2((MolAtom) a1, (MolAtom) a4);
            }
            return stereo | (f & CTUNSPEC);
        } else {
            f = b.transformCT(a1, a4, f);
            if (f == 0) {
                // In 0D, no stored value means unknown if the bond can be cis/trans, and 0
                // otherwise.
                return canBeCT(idx2, idx3, grcheck) ? 192 : 0;
            }
            if (grcheck) {
                return canBeCT(idx2, idx3) ? f : 0;
            }
            return f;
        }
    }

    /**
     * Examines in 2D whether the double bond is degenerate, i.e. a ligand is
     * collinear with the bond or the two ligands on one side are cis.
     */
    private boolean isDegenerateCTBond(MolBond b) {
        if (getDim() != 2) {
            return false;
        }

        final MolAtom atom1 = b.getAtom1();
        final MolAtom atom2 = b.getAtom2();

        for (int i = 0; i < atom1.getBondCount(); i++) {
            final MolAtom ligand = (MolAtom) atom1.getLigand(i);

            if (ligand != atom2 && b.isCollinear(ligand)) {
                return true;
            }
        }
        for (int i = 0; i < atom2.getBondCount(); i++) {
            final MolAtom ligand = (MolAtom) atom2.getLigand(i);

            if (ligand != atom1 && b.isCollinear(ligand)) {
                return true;
            }
        }
        if (atom1.getBondCount() == 3) {
            MolAtom ligand1 = (MolAtom) atom1.getLigand(0);
            MolAtom ligand2 = (MolAtom) atom1.getLigand(1);

            if (ligand1 == atom2) {
                ligand1 = (MolAtom) atom1.getLigand(2);
            } else if (ligand2 == atom2) {
                ligand2 = (MolAtom) atom1.getLigand(2);
            }
            // Two ligands on the same side that come out as CIS make the bond degenerate.
            if (b.calcStereo2(ligand1, ligand2) == CIS) {
                return true;
            }
        }
        if (atom2.getBondCount() == 3) {
            MolAtom ligand1 = (MolAtom) atom2.getLigand(0);
            MolAtom ligand2 = (MolAtom) atom2.getLigand(1);

            if (ligand1 == atom1) {
                ligand1 = (MolAtom) atom2.getLigand(2);
            } else if (ligand2 == atom1) {
                ligand2 = (MolAtom) atom2.getLigand(2);
            }
            if (b.calcStereo2(ligand1, ligand2) == CIS) {
                return true;
            }
        }
        return false;
    }

    private boolean hasBondWigglyNeighbour(final MolBond bond) {
        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();

        return hasAtomWigglyBond(atom1) ||
            hasAtomWigglyBond(atom2);
    }

    private boolean hasAtomWigglyBond(final MolAtom atom1) {
        for (int i = 0; i < atom1.getBondCount(); i++) {
            final MolBond neighbourBond = atom1.getBond(i);
            final int stereo1 = neighbourBond.getStereo1(atom1);
            
            if (stereo1 == MolBond.WAVY) {
                if (atom1 == neighbourBond.getAtom1()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes a hydrogen atom from the graph, keeping the cis/trans and
     * parity information of its neighbour.
     */
    private void removeH(int i, int cleanupFlags) {
        MolAtom atom = getAtom(i);

        if (((cleanupFlags & RMCLEANUP_STEREO) != 0) && (atom.getEdgeCount() == 1)) {
            MolAtom otherAtom = (MolAtom) atom.getLigand(0);
            MolBond bond = atom.getBond(0);
            int otherIndex = indexOf(otherAtom);

            // A negative index means the neighbour lives in a supergraph. Its stereo cannot be
            // handled here, so the atom is just removed.
            if (otherIndex < 0) {//supergraph atom
                super.removeNode(i, cleanupFlags);
                return;
            }
            final int parity = getParity(otherIndex);

            int x = (parity & PARITY_EITHER);
            boolean parityIsSet = (x == PARITY_ODD) || (x == PARITY_EVEN);
            MolAtom a2 = otherAtom;
            MolAtom a1 = null;
            MolAtom a4 = null;
            MolBond otherBond = null;
            int stereo2 = 0;

            if (a2.getEdgeCount() == 3) {

                for (int k = 0; (k < otherAtom.getEdgeCount()) && (otherBond == null); k++) {
                    MolBond b = a2.getBond(k);

                    if (b != bond) {
                        stereo2 = (b.getFlags() & CTUMASK);
                        x = stereo2 & 0xc0;
                        MolAtom a3 = b.getOtherAtom(a2);//a2==otherAtom

                        if (((x == CIS) || (x == TRANS))
                            && (a3.getEdgeCount() >= 2)) {
                            otherBond = b;

                            a1 = b.getCTAtom1();
                            a4 = b.getCTAtom4();
                            if ((a1 == atom) || (a4 == atom)) {

                                // Flipping both 0xc0 bits swaps cis and trans (64 and 128),
                                // because the reference ligand being removed is replaced by the
                                // other one on the same atom.
                                stereo2 ^= 0xc0;
                                otherBond.setStereo2Flags(a1, a4, stereo2);
                            }
                        } // if2
                    } // if1
                } // for (k)
            }
            super.removeNode(i, cleanupFlags);
            // Removal can shift indices, so the neighbour's index is looked up again before its
            // parity is restored.
            otherIndex = indexOf(otherAtom); // the index may change after the removal
            if ((getDim() == 2)
                && parityIsSet
                && (otherAtom.getEdgeCount() == 3)) {
                setParity(2, otherIndex, parity);
            }
        } else {
            super.removeNode(i, cleanupFlags);
        }
    }

    private boolean canBeChiral(int i) {
        MolAtom atom = getAtom(i);
        int[] an = ctab[i];
        int[] g = getGrinv();

        if ((an.length == 3) && (atom.getImplicitHcount() == 1)) {
            final int a = g[an[0]];
            final int b = g[an[1]];
            final int c = g[an[2]];

            return (a != b) && (a != c) && (b != c);
        } else if (an.length == 4) {
            final int a = g[an[0]];
            final int b = g[an[1]];
            final int c = g[an[2]];
            final int d = g[an[3]];

            return (a != b) && (a != c) && (a != d) && (b != c) && (b != d) && (c != d);
        }
        return false;
    }

    /**
     * Checks if a cis/trans double bond can exist between two atoms,
     * checking the ligands' graph invariants as well.
     */
    public boolean canBeCT(int idx2, int idx3) {
        return canBeCT(idx2, idx3, true);
    }

    public boolean canBeCT(int idx2, int idx3, boolean grcheck) {
        int[][] btab = getBtab();
        int k = btab[idx2][idx3];

        if (k >= 0) {
            MolBond b = getBond(k);

            if (b.isConjugated()) {
                return true;
            }
            int t = b.getType();

            if (MolBond.CAN_BE_CTDOUBLE[t]) {
                int[][] ctab = getCtab();

                if (!canBeCTNode(getAtom(idx2), ctab[idx2], btab[idx2], idx3, grcheck)) {
                    return false;
                }
                if (!canBeCTNode(getAtom(idx3), ctab[idx3], btab[idx3], idx2, grcheck)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private boolean canBeCTNode(MolAtom a2, int[] an, int[] bn, int idx3, boolean grchk) {
        int i, nSingles = 0;

        for (i = 0; i < an.length; i++) {
            int j = an[i];

            if (j != idx3) {
                int t = getBond(bn[j]).getType();

                if (!MolBond.CAN_BE_CTSINGLE[t]) {
                    return false;
                }
                nSingles++;
            }
        }
        // A terminal double-bond atom with one single-bond ligand is counted as two, since the
        // implicit H acts as the second ligand.
        if (nSingles == 1) {
            nSingles = 2;
        }
        if (nSingles == 2) {
            if (grchk) {
                int j, k, l;
                int[] g = getGrinv();

                for (i = 1; i < an.length; i++) {
                    j = an[i];
                    if (j != idx3) {
                        for (k = 0; k < i; k++) {
                            l = an[k];
                            if (l != idx3) {
                                // With identical invariants on two ligands of the same atom, the
                                // cis and trans forms are equivalent.
                                if (g[an[i]] == g[an[k]]) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gives back the number of lone pair(s) on a defined atom.
     * @param i the index of the atom.
     */
    public int getLonePairCount(int i) {
        // Lone pair counts are cached and recomputed whenever grinvCC changes, that is, after any
        // structural change.
        if (lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
            callLonePairCounter();
        }
        return lonePairCounts[i];
    }

    private void callLonePairCounter() {
        CallbackIface mod = (CallbackIface) MarvinModule.load("LonePairCounter", null);

        lonePairCounts = (int[]) mod.callback("getLonePairCount", this);
        explicitLonePairCounts = (int[]) mod.callback("getExplicitLonePairCount", this);
        lonePairCountsGrinvCC = grinvCC;
    }

    public int getExplicitLonePairCount(int i) {
        if (explicitLonePairCounts == null) {
            setExistingLPCount();
        }
        // The array may be stale when atoms were added after it was computed. An out-of-range
        // index triggers one rebuild and a retry.
        try {
            return explicitLonePairCounts[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            setExistingLPCount();
            return explicitLonePairCounts[i];
        }
    }

    private void setExistingLPCount() {
        MoleculeGraph m = getGraphUnion();
        int atomCount = m.getAtomCount();
        int[][] ctab = m.getCtab();
        MolAtom[] atomArray = m.getAtomArray();

        explicitLonePairCounts = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                int nb = ctab[i][j];
                int protonCount = atomArray[nb].getAtno();

                // Atomic number 111 is used here as the marker for an explicit lone pair
                // pseudo-atom, as hasExplicitLonePairs also assumes.
                if (protonCount == 111) {
                    explicitLonePairCounts[i]++;
                }
            }
        }
    }

    /**
     * Aromatizes the molecule if the argument is true, dearomatizes it otherwise.
     */
    public void aromatize(boolean aromatic) throws SecurityException {
        if (aromatic) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    public final void aromatize() {
        aromatize(AROM_DAYLIGHT);
    }

    /**
     * Converts the aromatic bonds to their localized forms.
     * @return the result reported by the dearomatization module,
     * false if the module is not available.
     */
    public boolean dearomatize() {
        CallbackIface ci = (CallbackIface) MarvinModule.load("Dearomata", null);

        if (ci != null) {
            Boolean r = (Boolean) ci.callback(null, this);

            return r.booleanValue();
        }
        return false;
    }

    /**
     * Aromatizes the molecule with the given method.
     */
    public void aromatize(int method) {
        aromatize(method, true);
    }

    public void aromatize(int method, boolean checkAmbiguity) {
        if (aromataModule == null) {
            aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }
        aromataModule.callback("checkAmbiguity", checkAmbiguity);

        if ((method == AROM_GENERAL) || (method == AROM_DAYLIGHT)) {
            // Aromatization is skipped when the module already ran this method for the current
            // grinvCC.
            if (!isGrinvCCValid()
                || aromataModule == null
                || ((Long) aromataModule.callback("getDaylightGrinvCC", null)).longValue() != grinvCC) {
                aromataModule.callback("generalAromatize", this);
                aromataModule.callback("setDaylightGrinvCC",
                                       new Long(grinvCC));
            }
        } else if ((method == AROM_BASIC) || (method == AROM_BELDETIA)) {
            if (!isGrinvCCValid()
                || aromataModule == null
                || ((Long) aromataModule.callback("getGrinvCC", null)).longValue() != grinvCC) {
                aromataModule.callback("basicAromatize", this);
                aromataModule.callback("setGrinvCC",
                                       new Long(grinvCC));
            }
        } else if (method == AROM_LOOSE) {
            if (!isGrinvCCValid()
                || aromataModule == null
                || ((Long) aromataModule.callback("getMDLGrinvCC", null)).longValue() != grinvCC) {
                aromataModule.callback("mdlAromatize", this);
                aromataModule.callback("setMDLGrinvCC",
                                       new Long(grinvCC));
            }
        } else {
            throw new IllegalArgumentException("Unknown aromatization method " +
                                               method);
        }
    }

    /*---------------- Hybridize function -------------------*/
    /**
     * Calculates the hybridization states of the atoms in the molecule
     * from their bond types.
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);

            if (a.getAtno() <= 2) {//H, He
                a.setHybridizationState(1);
            } else if (a.hasQueryBonds()) {
                a.setHybridizationState(0);
            } else {
                if (a.hasAromaticBond()) {
                    a.setHybridizationState(3);
                } else {
                    int connNum = 4;

                    for (int j = 0; j < a.getBondCount(); j++) {
                        int bondType = a.getBond(j).getType();

                        if (bondType == MolBond.DOUBLE) {
                            connNum--;
                        }
                        if (bondType == MolBond.TRIPLE) {
                            connNum -= 2;
                        }
                    }
                    switch (connNum) {
                    case 2:
                        a.setHybridizationState(2);
                        break;
                    case 3:
                        a.setHybridizationState(3);
                        break;
                    case 4:
                        a.setHybridizationState(4);
                        break;
                    default:
                        a.setHybridizationState(0);
                        break;
                    }
                } // else
            } // else
        }
    }

    /**
     * Returns the molecular formula.
     */
    public String getFormula() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.formula();
    }

    public double getMass() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.mass();
    }

    public double getExactMass() {
        if (elemanal == null) {
            elemanal = new ElementalAnalyser();
        }
        elemanal.setMolecule(this);
        return elemanal.exactMass();
    }

    @Override
    protected void makeItSimilar(CGraph g) {
        if (g instanceof MoleculeGraph) {
            MoleculeGraph m = (MoleculeGraph) g;

            m.orix = orix;
            m.oriy = oriy;
            m.oriz = oriz;
            m.flags = flags;
        }
    }

    @Override
    public CGraph newInstance() {
        MoleculeGraph m = new MoleculeGraph();

        makeItSimilar(m);
        return m;
    }

    /**
     * Returns the molecule itself; subclasses may override it.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    final public MoleculeGraph[] getSubGraphs() {
        int n = getSubGraphCount();
        MoleculeGraph[] m = new MoleculeGraph[n];

        getSubGraphs(m, 0);
        return m;
    }

    protected int getSubGraphCount() {
        return 1;
    }

    protected void getSubGraphs(MoleculeGraph[] m, int off) {
        m[off] = this;
    }

    protected void addAtomsAndBondsTo(MoleculeGraph s) {
        for (int i = 0; i < getAtomCount(); i++) {
            s.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            s.add(getBond(i));
        }
    }

    /**
     * Tells whether the MoleculeGraph contains explicit lone pairs.
     * @return boolean
     */
    public boolean hasExplicitLonePairs() {
        MoleculeGraph m = getGraphUnion();

        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 111) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the molecule has implicit hydrogens on any atom.
     */
    public boolean hasImplicitH() {
        for (int x = 0; x < getAtomCount(); x++) {
            if (getAtom(x).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the molecule has atomsets.
     */
    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether this MoleculeGraph contains bondsets.
     * @return boolean
     */
    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); i++) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the MoleculeGraph has extra label on any of its atoms.
     * @return boolean
     */
    public boolean hasExtraLabelSet() {
        boolean hasSet = false;

        for (int i = 0; i < getAtomCount() && !hasSet; i++) {
            hasSet = getAtom(i).getExtraLabel() != null;
        }
        return hasSet;
    }

    /**
     * Calculates 2D/3D coordinates for the atoms.
     *
     * @param dim The requested dimension.
     * @param opts The user options.
     *
     * @return True if successful, else return false.
     */
    public boolean clean(int dim, String opts) {
        return clean(dim, opts, null);
    }

    /**
     * Cleans the molecule using the template defined by the second parameter.
     *
     * @param template The molecule template.
     * @param map The atom mapping to kept in this molecule as a fixed structural field.
     * @param opts Additional clean options.
     *
     * @return Returns true if successful, else return false.
     */
    public boolean partialClean(MoleculeGraph template, final int[] map, String opts) {
        // Each template atom needs one map entry. A negative entry excludes that atom, and it is
        // left out of the fixed list.
        if (map.length != template.getAtomCount()) {
            return false;
        }
        // Parities and cis/trans flags are saved before the coordinates change and reapplied
        // afterwards, so the clean keeps the stereo.
        final int[] parities = new int[getAtomCount()];

        for (int i = 0; i < parities.length; i++) {
            parities[i] = getParity(i);
        }
        for (int i = getBondCount() - 1; i >= 0; i--) {
            MolBond b = getBond(i);
            CNode a1 = b.getCTAtom1();
            CNode a4 = b.getCTAtom4();

            if (a1 != null && a4 != null) {
                int s = getStereo2(b, a1, a4, false);
                b.setFlags(s, CTUMASK);
            }
        }
        int excludedN = 0;

        for (int i = 0; i < template.getAtomCount(); i++) {
            final MolAtom t_a = template.getAtom(i);
            final int idx = map[i];

            if (idx >= 0) {
                final MolAtom a = getAtom(idx);

                a.setXYZ(t_a.getX(), t_a.getY(), 0);
            } else {
                excludedN++;
            }
        }

        int[] fixed = map;

        if (excludedN > 0) {
            int ml = map.length;

            fixed = new int[ml - excludedN];
            for (int i = 0, n = 0; i < ml; i++) {
                final int idx = map[i];

                if (idx >= 0) {
                    fixed[n++] = idx;
                }
            }
        }
        final boolean success = partialClean(2, fixed, opts);

        if (!setParity(parities)) {
            System.err.println("Warning: Partial parity information is applied.");
        }
        return success;
    }

    public boolean partialClean(int dim, int[] fixed, String opts) {
        dim &= DIM_MASK;

        MarvinModule mm = null;

        try {
            switch (dim) {
            case 2:
                String modName = "Clean2D";

                mm = (MarvinModule) MarvinModule.load(modName, null);
                break;

            default:
                return false;
            }
        } catch (SecurityException sex) {
            throw sex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mm != null) {
            Object[] args = new Object[3];

            args[0] = this;
            // The leading "f" is sent in front of any options for this fixed-atom clean.
            args[1] = "f" + (opts == null ? "" : opts);
            args[2] = fixed;
            if (mm.modfunc(args) != null) {
                setFlags((getFlags() & ~DIM_MASK) | dim);
                return true;
            }
        }
        return false;
    }

    /**
     * Cleans the molecule.
     *
     * @param dim The requested dimension.
     * @param opts The user options.
     * @param pmon Progress monitor.
     *
     * @return Returns true if successful, else return false.
     */
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        dim &= DIM_MASK;

        MarvinModule mm = null;

        try {
            String modName;

            switch (dim) {
            case 2:
                modName = "Clean2D";
                break;
            case 3:
                modName = "Clean3D";
                break;
            default:
                return false;
            }
            mm = (MarvinModule) MarvinModule.load(modName, null);
        } catch (SecurityException sex) {
            throw sex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mm != null) {
            Object[] args = new Object[3];

            args[0] = this;
            args[1] = opts;
            args[2] = pmon;

            Object r = null;

            if ((r = mm.modfunc(args)) != null) {
                // A null result means failure. A nonzero Integer signals a cleaning error; any
                // other result counts as success and sets the dimension.
                if (!(r instanceof Integer) || (((Integer) r).intValue() == 0)) { // a nonzero Integer means a cleaning error
                    setFlags((getFlags() & ~DIM_MASK) | dim);
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false; //no Clean module
    }

    public boolean stereoClean() {
        if (getDim() == 2) {
            if (parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
                parityModule.modfunc(this);
            }

            if (isParityRecalculationNeeded()) {
                parityModule.modfunc(this);
            }
            parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

            int[] arg = new int[1];

            arg[0] = 7;

            Boolean rep = (Boolean) parityModule.modfunc(arg);

            return rep.booleanValue();
        }
        return false;
    }

    public int[][] getAromrings() {
        return getAromrings(18);
    }

    public int[][] getNonAromrings() {
        return getNonAromrings(18);
    }

    public int[][] getAromrings(final int size) {
        return getAromaticAndAliphaticRings(AROM_BASIC, true, false, size, 1000)[0];
    }

    public int[][] getNonAromrings(final int size) {
        return getAromaticAndAliphaticRings(AROM_BASIC, false, false, size, 1000)[1];
    }

    public int[][][] getAromaticAndAliphaticRings(final int aromatizationType, boolean onlyAromrings, boolean aromatize, int maxRingSize, final int ringsLimit) {
        if (aromataModule == null) {
            aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }
        aromataModule.callback("setMol", this);

        int f = 0;

        f |= aromatize ? 1 : 0;
        f |= onlyAromrings ? 2 : 0;
        // Flag bits: 1 means aromatize, 2 means aromatic rings only, and the aromatization type is
        // shifted left by 2.
        f |= (aromatizationType << 2);
        aromataModule.callback("aromatize", new Integer[]{new Integer(f), new Integer(maxRingSize), new Integer(ringsLimit)});

        return (int[][][]) aromataModule.callback("getRings", null);
    }

    /**
     * Returns the SSSR bond set as computed by the SSSR module.
     */
    public int[] getSSSRBondSet() {
        boolean grinvChanged = false;

        if (sssrModule == null) {
            sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
            sssrModule.callback("setGraph", this);
        }
        sssrModule.callback("setMol", this);
        return (int[]) sssrModule.callback("getSSSRBondSetInt", null);
    }

    /**
     * Returns the SSSR bond set in the long form (bit array), cached
     * until the graph invariants change.
     */
    public long[] getSSSRBondSetInLong() {
        boolean grinvChanged = false;

        // The cached bit set is reused only while the module's recorded grinvCC equals ours.
        // Otherwise it is recomputed and the module is told to reset via setMol.
        if ((!isGrinvCCValid()) || (sssrModule == null)
            || ((grinvChanged =
                 ((Long) sssrModule.callback("getGrinvCC",
                                             null)).longValue() !=
                 grinvCC)) || (sssrBondSetInLong == null)) {
            if (sssrModule == null) {
                sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
                sssrModule.callback("setGraph", this);
            } else if (grinvChanged || grinvCC == 0) {
                sssrModule.callback("setMol", this);
            }

            sssrBondSetInLong =
                    (long[]) sssrModule.callback("getSSSRBondSet",
                                                 null);
            sssrModule.callback("setGrinvCC", new Long(grinvCC));
        }
        return sssrBondSetInLong;
    }


    public boolean isRingBond(final int idx) {
        boolean grinvChanged = false;

        if ((!isGrinvCCValid()) || (sssrModule == null)
            || ((grinvChanged =
                 ((Long) sssrModule.callback("getGrinvCC",
                                             null)).longValue() !=
                 grinvCC)) || (sssrBondSetInLong == null)) {
            getSSSRBondSetInLong();
        }
        // Bit layout of the SSSR set is most significant bit first within each long. For example,
        // bond 0 is bit 63 of word 0 and bond 65 is bit 62 of word 1.
        return (sssrBondSetInLong[idx / 64] & (1L << (63 - (idx % 64)))) !=
                0L;
    }

    /**
     * Returns the connection table extended with the implicit hydrogens,
     * which get the indices after the atoms.
     */
    public int[][] createCHtab() {
        int i, h, nn, na, hh, nh, t[];
        na = getNodeCount();
        nh = getImplicitHcount();

        final int[][] chtab = new int[na + nh][];

        h = na;
        for (i = 0; i < na; i++) {
            MolAtom a = getAtom(i);

            nn = a.getEdgeCount();

            hh = getAtom(i).getImplicitHcount();

            t = new int[nn + hh];
            chtab[i] = t;
            for (int j = 0; j < nn; j++) {
                t[j] = indexOf(a.getEdge(j).getOtherNode(a));
            }
            for (int j = nn; j < t.length; j++) {
                t[j] = h;
                // Each implicit H gets an index after the real atoms, and its only neighbour is
                // its parent atom.
                chtab[h] = new int[] {i};
                h++;
            }
        }

        return chtab;
    }

    /**
     * Returns the bond table extended with the implicit hydrogens,
     * which get the indices after the atoms.
     * ret[i][j] gives back:
     * -1: if there is no bond between i and j
     * -2: if one of them is an implicit hydrogen bound to the other
     * number: index of bond between i and j
     */
    public int[][] createBHtab() {
        int i, j, h, hh, na, nh, ib, idx1, idx2;

        na = getNodeCount();
        nh = getImplicitHcount();

        int n = na + nh;
        final int[][] bhtab = new int[n][n];
        CEdge b;

        if (n > 0) {
            for (i = 0; i < n; i++) {
                bhtab[0][i] = -1;
            }

            for (i = 1; i < n; i++) {
                System.arraycopy(bhtab[0], 0, bhtab[i], 0, n);
            }
        }
        n = getEdgeCount();

        for (i = 0; i < n; i++) {
            b = getEdge(i);

            ib = indexOf(b);
            idx1 = indexOf(b.getNode1());
            idx2 = indexOf(b.getNode2());
            bhtab[idx1][idx2] = ib;
            bhtab[idx2][idx1] = ib;
        }
        h = na;
        for (i = 0; i < na; i++) {

            hh = getAtom(i).getImplicitHcount();

            for (j = 0; j < hh; j++) {
                // -2 marks an implicit hydrogen bond; -1 means no bond.
                bhtab[i][h] = -2;
                bhtab[h][i] = -2;
                h++;
            }
        }
        return bhtab;
    }

    /**
     * Returns the number of implicit hydrogen-atoms in the molecule.
     */
    public int getImplicitHcount() {
        int i, hcount = 0;

        for (i = getNodeCount() - 1; i >= 0; i--) {
            hcount += getAtom(i).getImplicitHcount();
        }
        return hcount;
    }

    /**
     * Returns the number of explicit hydrogen-atoms in the molecule.
     */
    public int getExplicitHcount() {
        int hcount = 0;

        for (int i = getNodeCount() - 1; i >= 0; i--) {
            if (getAtom(i).getAtno() == 1) {
                hcount++;
            }
        }
        return hcount;
    }

    /**
     * Finds an atom in this graph object (that belongs to a clone of this molecule).
     */
    public MolAtom findAtomClone(MolAtom a) {
        final DPoint3 pa = a.getLocation();
        final DPoint3 paa = new DPoint3(0, 0, 0);
        final List v = new ArrayList();
        MoleculeGraph umol = getGraphUnion();

        for (int i = 0; i < umol.getAtomCount(); i++) {
            MolAtom aa = umol.getAtom(i);

            if (aa == a) {
                return a;
            }
            if (aa.haveEqualProperties(a)) {
                aa.getLocation(paa);
                if (paa.equals(pa)) {
                    v.add(aa);
                }
            }
        }

        if (v.size() == 1) {
            return (MolAtom) v.get(0);
        }

        for (int i = v.size() - 1; i >= 0; i--) {
            MolAtom aa = (MolAtom) v.get(i);

            if (!aa.haveSimilarEdges(a)) {
                v.remove(i);
            }
        }

        if (v.size() == 1) {
            return (MolAtom) v.get(0);
        }

        return null;
    }

    /**
     * The method expects a link atom to operate upon.
     * It checks if it is possible for linkatom to have the given outer atoms
     * as outer atoms.
     * @param linkAtomIdx index of linkatom to check
     * @param outer1 index of ligand of linkatom
     * @param outer2 index of another ligand of linkatom
     * @return true if link atom could have such an outer atoms, and false in other cases
     */
    public boolean isValidLinkNode(final int linkAtomIdx, final int outer1, final int outer2) {
        if ((outer1 == -1) || (outer2 == -1)) {
            return false;
        }
        final MolAtom linkAtom = getAtom(linkAtomIdx);
        final int[] outAtomIdx = new int[2];

        outAtomIdx[0] = indexOf(linkAtom.getLigand(outer1));
        outAtomIdx[1] = indexOf(linkAtom.getLigand(outer2));
        // With exactly two bonds, both ligands are outer atoms and no ring check is needed.
        if (linkAtom.getBondCount() == outAtomIdx.length) {
            return true;
        }

        final int[] inAtomIdx = new int[linkAtom.getBondCount() - outAtomIdx.length];

        for (int i = 0, j = 0; j < linkAtom.getBondCount(); j++) {
            final int ligand = indexOf(linkAtom.getLigand(j));

            if (ArrayTools.foundInArray(outAtomIdx, ligand)) {
                continue;
            }
            inAtomIdx[i] = ligand;
            i++;
        }

        final int[][] sssr = getSSSR();

        if (sssr == null) {
            return true;
        }

        for (int j = 0; j < inAtomIdx.length; j++) {
            final int inAtom = inAtomIdx[j];

            for (int k = 0; k < outAtomIdx.length; k++) {
                final int outAtom = outAtomIdx[k];

                for (int l = 0; l < sssr.length; l++) {
                    final int[] ring = sssr[l];

                    // An inner and an outer ligand that share a smallest ring are invalid, so this
                    // pair cannot be the outer pair.
                    if (ArrayTools.foundInArray(ring, inAtom) && ArrayTools.foundInArray(ring, outAtom)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets default outer atoms for the specified atom or throws exception if it's not possible.
     *
     * @param atom link atom
     */
    public void setLinkNodeDefaultOuters(final MolAtom atom) {
        final int bondCount = atom.getBondCount();

        if (bondCount == 2) {
            atom.setLinkNodeDefaultOuters();
            return;
        }

        boolean found = false;
        final int[] outers = new int[2];
        final int linkAtomIdx = indexOf(atom);

// The first valid pair in index order wins. If none is valid, the method throws.
outerCheck:
        for (outers[0] = 0; outers[0] < bondCount; outers[0]++) {
            for (outers[1] = outers[0] + 1; outers[1] < bondCount; outers[1]++) {
                if (isValidLinkNode(linkAtomIdx, outers[0], outers[1])) {
                    found = true;
                    break outerCheck;
                }
            }
        }
        if (found) {
            atom.setLinkNodeOuterAtom(0, outers[0]);
            atom.setLinkNodeOuterAtom(1, outers[1]);
        } else {
            throw new IllegalArgumentException(INVALID_LINKNODE_MESSAGE);
        }
    }

    /**
     *  Returns the coordinates of the atom.
     */
    public double[] getVisibleCoords(MolAtom ma) {
        return new double[] {ma.getX(), ma.getY(), ma.getZ()};
    }

    @Override
    protected Object[] saveCache(int n) {
        Object[] x = super.saveCache(5 + n);

        if (x != null) {
            // The superclass is asked for 5 + n slots, and this class fills 4 of them starting six
            // slots from the end, offset by n. restoreCache must use the same j formula, or the
            // casts there will fail.
            int j = x.length - 6 - n;

            x[j + 0] = sssrBondSetInLong;
            x[j + 1] = lonePairCounts;
            x[j + 2] = new Long(lonePairCountsGrinvCC);
            x[j + 3] = explicitLonePairCounts;
        }
        return x;
    }

    @Override
    protected Object[] restoreCache(int n) {
        // This must mirror saveCache exactly: same size request, same offset j, same slot order.
        Object[] x = super.restoreCache(5 + n);

        if (x != null) {
            int j = x.length - 6 - n;

            sssrBondSetInLong = (long[]) x[j + 0];
            lonePairCounts = (int[]) x[j + 1];
            lonePairCountsGrinvCC = ((Long) x[j + 2]).longValue();
            explicitLonePairCounts = (int[]) x[j + 3];
        }
        return x;
    }

    /**
     * Returns true if the multichiral flag is set.
     */
    public boolean isMultiChiral() {
        return (getFlags() & MULTICHIRAL_FLAG) > 0;
    }

    public void adjustMultiChiralFlag() {
        int atomIdx, atomCount, chiralCount;

        atomCount = getAtomCount();
        chiralCount = 0;

        // The count stops at two chiral centers, which is enough for the flag. The flag is only
        // ever set here, never cleared.
        for (atomIdx = 0; atomIdx < atomCount && chiralCount < 2; atomIdx++) {
            if (getParity(atomIdx) != 0) {
                chiralCount++;
            }
        }

        if (chiralCount > 1) {
            setFlags(getFlags() | MULTICHIRAL_FLAG);
        }
    }

    /**
     * Checks if the grinv changed since the last parity calculation
     * @return True if the grinv has changed (and thus a new parity calculation is needed) and false in other cases.
     */
    private final boolean isParityRecalculationNeeded() {
        if (parityModule == null) {
            return true;
        }

        final int[] p = new int[2];
        p[0] = 10;
        final long parityGrinvCC = ((Long) (parityModule.modfunc(p))).longValue();

        // A parity grinvCC of 0 means the module has never calculated for this graph.
        if (parityGrinvCC == 0 || parityGrinvCC != grinvCC) {
            return true;
        }
        return false;
    }

    /**
     * Returns with true if this graph is a molecule or false
     * if it is a query.
     */
    public boolean isMolecule() {
        return false;
    }

    /**
     * Returns with true if the molecule contains any query feature.
     */
    public boolean isQuery() {
        for (int x = 0; x < nodeCount; x++) {
            MolAtom atom = (MolAtom) nodes[x];

            if (atom.isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < edgeCount; i++) {
            MolBond bond = (MolBond) edges[i];

            if (bond.isQuery()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearCachedInfo(int options) {
        super.clearCachedInfo(options);

        if (options == 0 || (options & CACHE_REMOVE_GRINVMODULE) != 0) {
            grinvModule = null;
        }
        if (options == 0 || (options & CACHE_REMOVE_PARITYMODULE) != 0) {
            parityModule = null;
        }
        if (options == 0 || (options & CACHE_REMOVE_AROMATAMODULE) != 0) {
            aromataModule = null;
        }
        // CACHE_REMOVE_SSSRMODULE includes the grinv-module bit, so it also drops the grinv
        // module.
        if (options == 0 || (options & CACHE_REMOVE_SSSRMODULE) != 0) {
            sssrModule = null;
            sssrBondSetInLong = null;
        }
    }

    public int getLocalChirality(int i, int[] ch) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        final Object[] arg = new Object[3];

        arg[0] = this;
        arg[1] = new Integer(i);
        arg[2] = ch;

        final int p = ((Integer) parityModule.modfunc(arg)).intValue();

        return p;
    }

    public void arrangeComponents() {
        CleanUtil.arrangeComponents(this);
    }

    public void setGrinvOptions(int opt) {
        grinvOptions = opt;
    }

    public int getGrinvOptions() {
        return grinvOptions;
    }

    public void useOnlyFirstAtomInStereoCalculation(boolean f) {
        useOnlyFirstAtomInStereoCalculation = f;
    }

    public boolean isOnlyFirstAtomInStereoCalculation() {
        return useOnlyFirstAtomInStereoCalculation;
    }

    protected void sumConservedQuantities(final MolAtom a, final int[] atoms, final int sign) {
        final int atno = a.getAtno();

        // Atomic number 115 counts as an atom and is tallied at slot 117. Lone pairs (111) and
        // atomic numbers outside 1 .. atoms.length-2 are skipped.
        if (atno == 115) {
            atoms[0] += sign;
            atoms[117] += sign;
        } else if (atno != 111 && atno > 0 &&
                    atno < (atoms.length - 1)) {
            atoms[0] += sign;//atom count
            atoms[1] += a.getCharge() * sign;
            atoms[2] += a.getImplicitHcount() * sign;
            // Slot layout: 0 is the atom count, 1 is the charge sum, 2 is implicit H, and 2 + atno
            // is the per-element count.
            atoms[2 + atno] += sign;//individual elements
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The stream starts with a version byte. readObject rejects versions above 1 and reads the
        // options byte only when the version is above 0, so bump this together with readObject.
        oos.writeByte(1);// stream version
        int f = getDim() & DIM_MASK;

        if (isAbsStereo()) {
            f |= ABS_STEREO_FLAG;
        }
        oos.writeByte(f);
        oos.writeDouble(orix);
        oos.writeDouble(oriy);
        oos.writeDouble(oriz);

        byte opts = 0;
        MDocument doc = getDocument();

        // The document is written only when it is not already being serialized. This keeps
        // document and graph from writing each other recursively.
        if (doc != null && !doc.isBeingSerialized()) {
            opts |= 1;
        }
        if (propertyContainer.size() != 0) {
            opts |= 2;
        }
        oos.writeByte(opts);
        if ((opts & 1) != 0) {
            oos.writeObject(doc);
        }
        if ((opts & 2) != 0) {
            propertyContainer.writeExternal(oos);
        }
    }


    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();

        if (version > 1) {
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ')');
        }
        int f = ois.readByte();

        // Only the dimension and absolute-stereo bits are restored. GRINV_STEREO, which the
        // constructor and clearForImport set, and the multichiral bit are not read back, so they
        // are zero after deserialization.
        flags = (f & DIM_MASK) | (f & ABS_STEREO_FLAG);
        orix = ois.readDouble();
        oriy = ois.readDouble();
        oriz = ois.readDouble();
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;

        if (version > 0) {
            byte opts = ois.readByte();

            if ((opts & 1) != 0) {
                theDocument = (MDocument) ois.readObject();
            }
            if ((opts & 2) != 0) {
                propertyContainer.readExternal(ois);
            }
        }
    }
 }
