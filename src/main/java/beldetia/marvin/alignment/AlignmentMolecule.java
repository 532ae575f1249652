/*
 * Holds one 3D molecule during flexible alignment: its coordinates, the rotatable dihedrals that
 * move them, and the ring and proximity constraints attached to those dihedrals. The constructor
 * classifies the molecule (not 3D, rigid, several fragments, triple bonds) and finds large rings
 * that may be opened. setUpFindFirst then marks the rings touched by the assigned internal and
 * external constraints and turns them into ring constraints. It also walks the shortest path
 * between each constrained atom pair, creating or reusing a Dihedral for every acceptable central
 * bond on it. Proximity constraints come from a lazily built store of distant atom pairs, added
 * either from the start or after checkConformation finds a clash. Ring-constraint creation and
 * restore receive btabMod and ctab, and spmod is recomputed on btabMod afterwards, before dihedral
 * paths are searched again.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.util.BitSet;
import java.util.Random;
import java.util.Vector;

/**
 * Molecule representation for alignment algorithm
 */
class AlignmentMolecule<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> {
    /**
     * Scaling factor applied to the sum of the van der Waals radii in proximity constraints.
     */
    public static final double VDW_RADIUS_SCALE = 1.1;
    /**
     * If a ring constraint is not fulfillable, then the weight of
     * the ring constraints of the molecule is increased with multiplying with this factor.
     */
    public static final double WEIGHT_INCREASE_AT_RING_CONSTRAINT_VIOLATION = 10d;
    /**
     * Collects the classification flags set here (not 3D, rigid, several fragments, triple bond,
     * violations) and the dihedral count; most entry points return early when it reports a rigid
     * molecule or a rigid path.
     */
    private StatusMol status;
    /**
     * Only read here; getAlignedMolecule clones it and writes crd into the clone.
     */
    private Molecule m;
    /**
     * Working coordinates, one row per atom. The array is handed to every Dihedral and its rows to
     * each ProximityConstraint. The field is never reassigned after the constructor;
     * resetCoordinates and copyCrd pass the existing array to MolGeom instead of replacing it.
     */
    private double[][] crd;
    /**
     * Dihedrals to rotate during alignment.
     */
    Vector<Dihedral> rotatableDiheds;
    /**
     * Scratch buffer that getAtomsToRotate and traverseOnBonds fill with the atoms on one side of
     * an axis; visitedCount is its fill level.
     */
    private int[] atomsToRotate;
    /**
     * Separate from path because addConstraintToDihedrals is still iterating path while
     * getAtomsToRotate searches its own path.
     */
    private int[] pathForRot;
    /**
     * Neighbor atoms per atom, as read by traverseOnBonds, which skips entries equal to -2.
     * Replaced by a copy in the constructor when rings may be flexible, since FlexibleRing methods
     * receive this array.
     */
    private int[][] ctab;
    /**
     * Bond index for each atom pair, -1 when the atoms are unbonded; used unchanged for
     * conformation checks, the proximity store and sp.
     */
    private int[][] btab;
    /**
     * Same array as btab when rings stay rigid, otherwise a private copy passed to the
     * FlexibleRing calls; ring setup, isAcceptablebond and spmod read it.
     */
    private int[][] btabMod;
    /**
     * Shortest paths on the unmodified btab; used to find rings lying on a constraint path and, in
     * test mode, to decide whether a proximity pair has a dihedral between its atoms.
     */
    private ShortestPath sp = new ShortestPath();
    /**
     * Shortest paths on btabMod; recalculated after each change of ring state, so dihedral
     * building follows the current tables.
     */
    private ShortestPath spmod = new ShortestPath();
    /**
     * Filled by sp or spmod, one entry longer than the atom count; pathLen is the number of valid
     * entries.
     */
    private int[] path;
    private int pathLen;
    private TopologyAnalyser top;
    /**
     * Atoms of triple bonds; getNeigh skips them when it picks dihedral atoms along a path.
     */
    private BitSet sp1;
    /**
     * Bond indices that the topology analyser reports as rotatable.
     */
    private BitSet rotBond;
    /**
     * Per atom pair: -1 when no dihedral exists on that axis; otherwise the Dihedral index in
     * rotatableDiheds at the cell matching the dihedral's atom order, and -(index) - OFFSET at the
     * mirrored cell.
     */
    private int[][] btabForRotD;
    /**
     * Set from rotatableBondsInRings != -1; decides whether twRings, the table copies and ring
     * constraints take part.
     */
    private boolean treatRingAsFlexible;
    /**
     * For each twRings index, the indices of the other flexible rings that share at least two
     * atoms with it.
     */
    private int[][] twrCtab;
    /**
     * A ring is flexible only if it has more rotatable bonds than this value.
     */
    private int rotatableBondsInRings = 4;
    /**
     * Rings larger than this size may be treated as flexible.
     */
    private int rotatableRingSize = 8;
    /**
     * Read only by createProximityStore when the store is built.
     */
    private double weightProx = 10.0;
    /**
     * Passed to each FlexibleRing during setup and written back by restoreRingWeights.
     */
    private double weightRing = 20.0;
    /**
     * Rings that passed setUpTweakableRings; set only when treatRingAsFlexible was true in the
     * constructor.
     */
    private FlexibleRing[] twRings;
    /**
     * Atoms already reached while collecting one side of an axis.
     */
    private BitSet visited;
    /**
     * Stored ring constraints.
     */
    private ConstraintList<RingConstraint> ringConstraints;
    /**
     * Stored proximity constraints.
     */
    private ConstraintList<ProximityConstraint> proximityConstraints;
    /**
     * True once rebuildProximities has turned every ring not already affected into constraints
     * too; traverseOnRingsBonds then steps through all rings, and resetRings recomputes spmod.
     */
    private boolean useAllRings = false;
    /**
     * Number of atoms placed in atomsToRotate.
     */
    private int visitedCount;
    private int pathLenForRot;
    /**
     * Five-by-three scratch buffer shared by all Dihedral objects of this molecule.
     */
    private double[][] tmp;
    /**
     * Shift for the mirrored entry in btabForRotD, so an encoded index is at most -2 and never
     * equals -1; index 0 becomes -2.
     */
    private int OFFSET = 2;
    private int molID;
    /**
     * Set by collectActiveRings when a ring lies on a constrained path; setUpFindNext changes
     * rings only when it is true.
     */
    private boolean areThereUserConstraintAffectedRings = false;
    /**
     * Seeded from molID, so a given molecule gets the same sequence of random torsions each time.
     */
    private Random rand;
    private boolean use180atRandomize = false;
    /**
     * Built once by createProximityStore; proximityConstraints holds the entries currently in use.
     */
    private Vector<ProximityConstraint> proximityStore;
    /**
     * Bits indexed like proximityStore; set for pairs that coincide with a ring constraint's atom
     * pair, so the pair is not constrained twice.
     */
    private BitSet disableProximityByRingConstraints;
    /**
     * Potential type given to new ProximityConstraint objects; set by setUpFindFirst.
     */
    private int proximityPotType = FlexibleAlignmentBase.PROX_POT_SIMPLE;

    /**
     * Creates an alignment molecule from a marvin structure data.
     *
     * @param molID id of the molecule
     * @param m marvin structure data object
     * @param treatRigid if true, then the molecule treat as rigid
     */
    AlignmentMolecule(int molID, Molecule m, boolean treatRigid) {
        // Defaults of four rotatable bonds and ring size eight, the same as the field
        // initializers.
        this(molID, m, 4, 8, treatRigid);
    }

    /**
     * Creates an alignment molecule from a marvin structure data.
     *
     * @param molID id of the molecule
     * @param m marvin structure data object
     * @param rotatableBondsInRings a flexible ring must have more rotatable bonds than this value, -1 keeps rings rigid
     * @param rotatableRingSize rings larger than this size may be flexible
     * @param treatRigid if true, then the molecule treat as rigid
     */
    AlignmentMolecule(int molID, Molecule m, int rotatableBondsInRings, int rotatableRingSize, boolean treatRigid) {

        this.m = m;
        status = new StatusMol(molID);
        // Returns before molID and crd are set, so a non-3D molecule gets only its status.
        if (m.getDim() != 3) {
            status.setStatus(StatusMol.MOL_IS_NOT_3D);
            return;
        }
        this.molID = molID;
        crd = MolGeom.getCoordniates(m);
        disableProximityByRingConstraints = null;
        proximityStore = null;
        // A rigid or multi-fragment molecule keeps its coordinates but gets no constraint lists,
        // tables or dihedrals, which is why several methods check for null lists or rigidity
        // first.
        if (treatRigid) {
            status.setStatus(StatusMol.MOL_IS_RIGID);
            return;
        }
        if (m.getFragCount() > 1) {
            status.setStatus(StatusMol.MOL_IS_NOT_ONE_FRAGMENT);
            return;
        }
        this.rotatableBondsInRings = rotatableBondsInRings;
        this.rotatableRingSize = rotatableRingSize;
        tmp = new double[5][3];
        top = new TopologyAnalyser();
        proximityConstraints = new ConstraintList<>();
        ringConstraints = new ConstraintList<>();
        rotatableDiheds = new Vector<>();
        // Passing -1 as rotatableBondsInRings turns ring flexibility off.
        treatRingAsFlexible = (rotatableBondsInRings != -1);
        rand = new Random(molID * 50);
        atomsToRotate = new int[m.getAtomCount()];
        pathForRot = new int[m.getAtomCount()];
        ctab = m.getCtab();
        btab = m.getBtab();
        btabMod = btab;
        sp.setNNodes(m.getAtomCount());
        sp.calculate(btab);
        spmod.setNNodes(m.getAtomCount());
        spmod.calculate(btab);
        // The copies let ring handling edit btabMod and ctab without touching the Molecule's own
        // tables; spmod keeps following btab until a ring change triggers a recalculation.
        if (treatRingAsFlexible) {
            btabMod = MolGeom.arrayCopy(btab);
            int[][] ctmp = MolGeom.arrayCopy(ctab);
            ctab = ctmp;
        }
        path = new int[m.getAtomCount() + 1];
        pathLen = 0;
        top.setMolecule(m);
        visited = new BitSet();
        sp1 = new BitSet(m.getAtomCount());
        rotBond = new BitSet(m.getBondCount());
        // Visits each atom pair once (upper triangle) to mark triple-bond atoms and rotatable
        // bonds.
        for (int i = 0; i < btabMod.length - 1; i++) {
            for (int j = i + 1; j < btabMod[i].length; j++) {
                if (btabMod[i][j] != -1) {
                    // triple bond
                    if (m.getBond(btabMod[i][j]).getType() == 3) {
                        sp1.set(i, true);
                        sp1.set(j, true);
                    }
                    if (top.isRotatableBond(btabMod[i][j])) {
                        rotBond.set(btabMod[i][j], true);
                    }
                }
            }
        }
        if (sp1.cardinality() > 0) {
            status.setStatus(StatusMol.TRIPLEBOND_PRESENT);
        }
        // Starts with -1 in every cell: no dihedral exists yet.
        btabForRotD = new int[m.getAtomCount()][m.getAtomCount()];
        for (int k = 0; k < btabForRotD.length; k++) {
            for (int j = k; j < btabForRotD.length; j++) {
                btabForRotD[k][j] = -1;
                btabForRotD[j][k] = -1;
            }
        }
        // Flexible rings alone make a molecule non-rigid, even when it has no rotatable bond.
        boolean rigidRings = true;
        if (treatRingAsFlexible) {
            setUpTweakableRings();
            if (twRings.length > 0) {
                rigidRings = false;
            }
        }
        if (rigidRings && top.rotatableBondCount() == 0) {
            status.setStatus(StatusMol.MOL_IS_RIGID);
        }
    }

    /**
     * Checks for ring constraint violations.
     * @return true if a ring constraint violated
     */
    boolean areRingsViolated() {
        // Each call multiplies the weight of every unmatched ring constraint by 10, so repeated
        // violations compound (20, 200, 2000 with the default weight) until restoreRingWeights
        // sets them back.
        status.cleanRingViolation();
        if (ringConstraints == null) {
            return false;
        }
        for (RingConstraint r : ringConstraints) {
            if (r.isMatch() == false) {
                r.setWeight(r.getWeight() * WEIGHT_INCREASE_AT_RING_CONSTRAINT_VIOLATION);
                status.setStatus(StatusMol.RING_VIOLATION);
            }
        }
        return status.isRingViolated();
    }

    /**
     * Rotates each dihedral not disabled for randomizing (those carrying ring constraints) by a
     * uniform angle in [-π, π), or by a fixed angle when use180atRandomize is set, then calls
     * resetMyDist after the coordinates have moved.
     */
    void randomizeDihedrals() {
        if (status.isRigidMol() || status.isRigidPath()) {
            return;
        }
        double rd;
        for (Dihedral rot : rotatableDiheds) {
            if (rot.isDisableForRandomize() == true) {
                continue;
            }
            if (use180atRandomize) {
                rd = 3.1101767270538954;
            } else {
                rd = (rand.nextDouble() - 0.5d) * 2d * Math.PI;
            }
            rot.rotateBy(rd);
        }
        resetMyDist();
    }

    /**
     * Returns the ID of this molecule.
     * @return the ID of this molecule
     */
    int getMolID() {
        return molID;
    }

    /**
     * Selects SSSR rings larger than rotatableRingSize with more than rotatableBondsInRings
     * rotatable single bonds and at least one deletable bond. It then repeatedly drops rings whose
     * bonds are shared with non-qualifying rings, and finally builds twRings and their adjacency
     * twrCtab.
     */
    private void setUpTweakableRings() {
        int[][] sssr = m.getSSSR();
        int[][] sssri = m.getSSSRIdxesForAtoms();
        // tweakableSSSR is indexed by SSSR ring index, tweakableEnabled by position in rings.
        BitSet tweakableSSSR = new BitSet(sssr.length);
        BitSet tweakableEnabled = new BitSet(sssr.length);
        BitSet atom1SSSRi = new BitSet(sssr.length);
        BitSet atom2SSSRi = new BitSet(sssr.length);
        Vector rings = new Vector();

        for (int i = 0; i < sssr.length; i++) {
            if (sssr[i].length <= rotatableRingSize) {
                continue;
            }
            //check rotbonds
            int bondCount = sssr[i].length;
            BitSet rotatable = new BitSet(bondCount);
            BitSet notDeletable = new BitSet(bondCount);
            // Bond j joins ring atom j and the next one, wrapping from the last atom back to index
            // 0.
            for (int j = 0; j < bondCount; j++) {
                int a1 = sssr[i][j];
                int j2 = j + 1;
                if (j2 == bondCount) {
                    j2 = 0;
                }
                int a2 = sssr[i][j2];
                // single bond required
                if (top.isBarredAtom(a1) && top.isBarredAtom(a2) || m.getBond(btabMod[a1][a2]).getType() != 1) {
                    notDeletable.set(j, true);
                    continue;
                }
                // Both atoms aromatic counts as an aromatic bond here.
                if (aromaticBond(a1, a2)) {
                    notDeletable.set(j, true);
                    continue;
                }
                rotatable.set(j, true);
                // A bond whose atoms share two or more SSSR rings stays rotatable but may not be
                // deleted.
                if (!deletable(sssri[a1], sssri[a2])) {
                    notDeletable.set(j, true);
                }
            }
            //examine the ring
            if (rotatable.cardinality() > rotatableBondsInRings && notDeletable.cardinality() < sssr[i].length) {
                tweakableEnabled.set(rings.size(), true);
                tweakableSSSR.set(i, true);
                rings.add(new FlexibleRing(i, sssr[i], rotatable, notDeletable, weightRing, crd));
            }
        }
        boolean changed = true;

        // Repeats until a pass disables no ring: disabling one ring can strip rotatable flags from
        // bonds of a neighboring ring, which can in turn push that ring down to the threshold.
        while (changed) {
            changed = false;
            int a1, a2;
            for (int j = 0; j < rings.size(); j++) {
                FlexibleRing t = (FlexibleRing) rings.get(j);
                if (tweakableEnabled.get(j) == false) {
                    continue;
                }
                // An enabled ring keeps more rotatable bonds than the threshold, because it is
                // disabled as soon as it drops to it.
                if (t.numberOfRotBondInRing() <= rotatableBondsInRings) {
                    throw new UnsupportedOperationException("ERROR:  Rotatable ring has a few rotatableBonds");
                }
                for (int i = 0; i < t.getAtoms().length; i++) {
                    if (t.isRotatable(i) == false) {
                        continue;
                    }
                    a1 = t.getAtoms()[i];
                    a2 = t.getAtoms()[t.getNextAtomIndex(i)];
                    // Intersecting both atoms' SSSR sets gives the rings that contain the bond;
                    // intersecting again with the still-tweakable rings shows whether any of those
                    // rings is not flexible.
                    intArrayToBitSet(sssri[a1], atom1SSSRi);
                    intArrayToBitSet(sssri[a2], atom2SSSRi);
                    atom1SSSRi.and(atom2SSSRi);
                    int commonRingCount = atom1SSSRi.cardinality();
                    atom1SSSRi.and(tweakableSSSR);
                    int commonTWRingCount = atom1SSSRi.cardinality();
                    // A bond shared with a ring that is not flexible loses its rotatable flag.
                    if (commonTWRingCount < commonRingCount) {
                        t.removeRotatableFlag(i);
                        if (t.numberOfRotBondInRing() <= rotatableBondsInRings) {
                            tweakableSSSR.set(t.getRingID(), false);
                            tweakableEnabled.set(j, false);
                            changed = true;
                            // Leaves this ring; changed forces another pass over all rings.
                            break;
                        }
                    }
                }
            }
        }
        // Compacts the enabled rings into twRings, keeping their order.
        twRings = new FlexibleRing[tweakableEnabled.cardinality()];
        if (twRings.length == 0) {
            return;
        }
        int c = 0;
        for (int j = 0; j < rings.size(); j++) {
            if (tweakableEnabled.get(j) == true) {
                twRings[c] = (FlexibleRing) rings.get(j);
                c++;
            }
        }
        // Built in two passes: first each ring's neighbor count, then exact-size rows filled with
        // ctabTmp, reset to 0, as the cursor. Example: if ring 0 shares atoms with rings 1 and 2
        // only, twrCtab[0] = {1, 2}, and twrCtab[1] and twrCtab[2] each contain 0.
        twrCtab = new int[twRings.length][];
        int[] ctabTmp = new int[twRings.length];

        for (int j = 0; j < twRings.length; j++) {
            for (int i = j + 1; i < twRings.length; i++) {
                if (hasMinimumOneCommonBond(twRings[j], twRings[i])) {
                    ctabTmp[i]++;
                    ctabTmp[j]++;
                }
            }
        }
        for (int j = 0; j < twRings.length; j++) {
            twrCtab[j] = new int[ctabTmp[j]];
            ctabTmp[j] = 0;
        }
        for (int j = 0; j < twRings.length; j++) {
            for (int i = j + 1; i < twRings.length; i++) {
                if (hasMinimumOneCommonBond(twRings[i], twRings[j])) {
                    twrCtab[i][ctabTmp[i]++] = j;
                    twrCtab[j][ctabTmp[j]++] = i;
                }
            }
        }
    }

    /**
     * Counts atoms present in both rings and returns true at the second shared atom; those two
     * atoms are taken as the common bond.
     */
    private boolean hasMinimumOneCommonBond(FlexibleRing t1, FlexibleRing t2) {
        int foundCount = 0;
        int[] a1 = t1.getAtoms();
        int[] a2 = t2.getAtoms();
        for (int i = 0; i < a1.length; i++) {
            for (int j = 0; j < a2.length; j++) {
                if (a1[i] == a2[j]) {
                    foundCount++;
                }
                if (foundCount == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears b first so the same BitSet can be reused for every bond.
     */
    private static void intArrayToBitSet(int[] a, BitSet b) {
        b.clear();
        for (int i = 0; i < a.length; i++) {
            b.set(a[i], true);
        }
    }

    /**
     * Judged by the aromaticity of both atoms, not by the bond type.
     */
    private boolean aromaticBond(int i, int j) {
        if (top.isAromaticAtom(i) && top.isAromaticAtom(j)) {
            return true;
        }
        return false;
    }

    /**
     * Is the bond deletable
     * @param a1 atom1
     * @param a2 atom2
     * @return true if the bond deletable
     */
    private boolean deletable(int[] a1, int[] a2) {
        // a1 and a2 hold the SSSR ring indices of the two bond atoms; the bond is deletable when
        // they have at most one ring in common, so a bond shared by two fused rings is not.
        int found = 0;
        for (int i = 0; i < a1.length; i++) {
            for (int j = 0; j < a2.length; j++) {
                if (a1[i] == a2[j]) {
                    found++;
                    if (found == 2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Accepts the axis if the bond is rotatable or already has a dihedral; otherwise the first
     * flexible ring answering 1 rejects it and the first answering 2 accepts it, and with rigid
     * rings or no answer it is rejected. Callers pass only bonded pairs, since rotBond.get with a
     * -1 bond index would throw.
     */
    private boolean isAcceptablebond(int atom1, int atom2) {
        if (rotBond.get(btabMod[atom1][atom2]) == false) {
            if (btabForRotD[atom1][atom2] == -1) {
                if (treatRingAsFlexible) {
                    for (int i = 0; i < twRings.length; i++) {
                        int a = twRings[i].isAcceptableBond(atom1, atom2);
                        if (a == 1) {
                            return false;
                        }
                        if (a == 2) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the path of each internal constraint and of every pair of assigned external
     * constraints, attaching constraints to dihedrals on the way; if no path yields a dihedral,
     * the status becomes PATH_IS_RIGID.
     */
    private void fillDihedralsWithAssignedConstraints(AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals) {
        boolean ret = false, added;
        for (InternalLikeConstraint in : internals) {
            added = addConstraintToDihedrals(in.getAtomD(), in.getAtomE(), in);
            if (ret == false) {
                ret = added;
            }
        }
        // For n externals this visits n(n-1)/2 pairs; an external without an assigned atom (-1) is
        // skipped in both roles. Both constraints of a pair go on the same path, from a2 to a1.
        for (int i = 0; i < externals.size() - 1; i++) {
            ExternalLikeConstraint p = externals.get(i);
            int a1 = p.getAssignedAtomSeq(molID);
            if (a1 == -1) {
                continue;
            }
            for (int j = i + 1; j < externals.size(); j++) {
                ExternalLikeConstraint p2 = externals.get(j);
                int a2 = p2.getAssignedAtomSeq(molID);
                if (a2 == -1) {
                    continue;
                }
                added = addConstraintToDihedrals(a2, a1, p);
                if (ret == false) {
                    ret = added;
                }
                added = addConstraintToDihedrals(a2, a1, p2);
                if (ret == false) {
                    ret = added;
                }
            }
        }
        if (ret == false) {
            status.setStatus(StatusMol.PATH_IS_RIGID);
        }
    }

    /**
     * Adds the ring's non-null constraints and disables any internal constraint on the same atom
     * pair, in either order, so the pair is not held by both. Returns false only when the ring
     * gives no array.
     */
    private boolean createConstraintsForThisRing(FlexibleRing fr, AssignedConstraintList<INT> internals) {
        RingConstraint[] rcs = fr.createConstraintsForThisRing(btabMod, ctab);
        if (rcs != null) {
            for (int i = 0; i < rcs.length; i++) {
                if (rcs[i] != null) {
                    ringConstraints.add(rcs[i]);
                    for (InternalLikeConstraint inter : internals) {
                        if (inter.getAtomD() == rcs[i].getAtomD() && inter.getAtomE() == rcs[i].getAtomE() || inter.getAtomE() == rcs[i].getAtomD() && inter.getAtomD() == rcs[i].getAtomE()) {
                            inter.setDisabledByRing(true);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Order matters: rings are restored and unmarked, marked from paths on the unmodified graph,
     * spread to adjacent rings, converted into constraints, and only then is spmod recomputed and
     * ring constraints attached to dihedrals.
     */
    private void collectActiveRings(AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals) {
        FlexibleRing t;
        resetRings();
        for (int i = 0; i < twRings.length; i++) {
            t = twRings[i];
            t.setCurrentlyAffected(false);
        }

        for (InternalLikeConstraint in : internals) {
            setActiveRingsOnPath(in.getAtomD(), in.getAtomE());
        }

        for (int i = 0; i < externals.size() - 1; i++) {
            ExternalLikeConstraint p = externals.get(i);
            int a1 = p.getAssignedAtomSeq(molID);
            if (a1 == -1) {
                continue;
            }
            for (int j = i + 1; j < externals.size(); j++) {
                ExternalLikeConstraint p2 = externals.get(j);
                int a2 = p2.getAssignedAtomSeq(molID);
                if (a2 == -1) {
                    continue;
                }
                setActiveRingsOnPath(a1, a2);
            }
        }

        // Spreading: if ring 0 is marked, twrCtab[0] = {2} and twrCtab[2] = {3}, rings 2 and 3
        // become marked as well.
        for (int i = 0; i < twRings.length; i++) {
            if (twRings[i].isCurrentlyAffected()) {
                traverseOnActiveRings(i);
            }
        }
        areThereUserConstraintAffectedRings = false;
        for (int i = 0; i < twRings.length; i++) {
            if (twRings[i].isCurrentlyAffected()) {
                if (createConstraintsForThisRing(twRings[i], internals) == false) {
                    throw new UnsupportedOperationException("ring init error");
                }
                areThereUserConstraintAffectedRings = true;
            }
        }
        if (areThereUserConstraintAffectedRings) {
            spmod.setNNodes(m.getAtomCount());
            spmod.calculate(btabMod);
            fillMyRingConstraints();
        }
    }

    /**
     * Restores every flexible ring in the tables, then requires that no ctab entry stays negative;
     * traverseOnBonds skips entries of -2, and any leftover negative entry throws here.
     */
    void restoreRings() {
        if (twRings == null) {
            return;
        }
        for (int i = 0; i < twRings.length; i++) {
            twRings[i].restore(btabMod, ctab);
        }
        for (int i = 0; i < ctab.length; i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                if (ctab[i][j] < 0) {
                    throw new UnsupportedOperationException("ctab");
                }
            }
        }
    }

    /**
     * Checks the conformation of the molecule and if necessary creates
     * proximity constraints.
     * @param internals internal constraints
     * @param externals external constraints
     * @param proximityScheme proximity scheme during optimization
     * @return true if the proximity constraint store is not empty after rebuilding
     */
    boolean checkConformationAndBuildProx(AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, int proximityScheme) {
        // confOK stays false unless the scheme is PROXIMITY_IF_NEEDED, so other schemes rebuild
        // whenever no proximity constraint is active yet.
        boolean confOK = false;
        boolean has = false;

        if (proximityScheme == FlexibleAlignmentBase.PROXIMITY_IF_NEEDED) {
            confOK = checkConformation();
        }
        if (!confOK && proximityConstraints.size() == 0) {
            rebuildProximities(internals, externals);
            if (getProximityStoreSize() != 0) {
                has = true;
                status.setStatus(StatusMol.REOPTIMIZED);
            }
        }
        return has;
    }

    /**
     * Checks the bond lengths and the distances of non-bonded atoms.
     * @return true if the conformation is acceptable
     */
    boolean checkConformation() {
        // Returns at the first problem. Bonded pairs must lie between 5% and 105% of the summed
        // covalent radii: a sum of 1.5 gives limits 0.075 and 1.575. Only proximity failures set
        // PROXIMITY_VIOLATION, and only success clears it.
        final double tolerenceBond = 0.05d;
        final double toleranceVDWClose = 0.30d;

        // Fresh path data on btab, so ring changes in btabMod play no part in the check.
        ShortestPath sp2 = new ShortestPath();
        sp2.setNNodes(btab.length);
        sp2.calculate(btab);

        Vector proxim = null;
        double r;
        for (int i = 0; i < btab.length - 1; i++) {
            for (int j = i + 1; j < btab[i].length; j++) {
                r = MolGeom.getLength(crd[i], crd[j]);
                if (btab[i][j] != -1) {
                    double r0 = PeriodicSystem.getCovalentRadius(m.getAtom(j).getAtno());
                    r0 += PeriodicSystem.getCovalentRadius(m.getAtom(i).getAtno());
                    if (r > (1d + tolerenceBond) * r0 || r < tolerenceBond * r0) {
                        // bond is too short or too long
                        return false;
                    }

                } else {
                    // Pairs fewer than four bonds apart use atomic radii, the rest van der Waals
                    // radii; they fail below 70% of the sum, for example below 2.1 when the sum is
                    // 3.0.
                    double r0;
                    if (sp2.minDist(i, j) < 4) {
                        r0 = PeriodicSystem.getAtomicRadius(m.getAtom(j).getAtno()) + PeriodicSystem.getAtomicRadius(m.getAtom(i).getAtno());
                    } else {
                        r0 = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).getAtno()) + PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
                    }
                    if (r < (1.0d - toleranceVDWClose) * r0) { // a little tolerance
                        double rr = 1.0d - r / r0;
                        status.setStatus(StatusMol.PROXIMITY_VIOLATION);
                        return false;
                    }
                }
            }
        }
        status.cleanProxViolation();
        return true;
    }

    /**
     * Depth-first; each ring is marked before descending, so it is entered once. Recursion depth
     * is bounded by the number of flexible rings.
     */
    private void traverseOnActiveRings(int i) {
        for (int j = 0; j < twrCtab[i].length; j++) {
            if (twRings[twrCtab[i][j]].isCurrentlyAffected() == false) {
                twRings[twrCtab[i][j]].setCurrentlyAffected(true);
                traverseOnActiveRings(twrCtab[i][j]);
            }
        }
    }

    /**
     * Uses sp on the unmodified graph and overwrites path and pathLen. A ring becomes affected
     * once two of its atoms appear on the path, counted over all its atoms; rings already affected
     * are skipped.
     */
    private void setActiveRingsOnPath(int a1, int a2) {
        pathLen = sp.getPath(a1, a2, path);
        for (int i = 0; i < twRings.length; i++) {
            FlexibleRing t = twRings[i];
            if (t.isCurrentlyAffected() == true) {
                continue;
            }
            int count = 0;
            for (int k = 0; k < t.getAtoms().length && t.isCurrentlyAffected() == false; k++) {
                int a = t.getAtoms()[k];
                for (int l = 0; l < pathLen; l++) {
                    if (a == path[l]) {
                        count++;
                    }
                    if (count == 2) {
                        t.setCurrentlyAffected(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Takes each unbonded pair more than four bonds apart on btab, with a target of 1.1 times the
     * summed van der Waals radii (3.0 gives 3.3). A pair is kept only if a test-only walk finds a
     * dihedral axis between the atoms, so pairs joined only through fixed bonds are left out.
     */
    private void createProximityStore() {
        disableProximityByRingConstraints = new BitSet();
        proximityStore = new Vector<>(m.getAtomCount() * m.getAtomCount());
        for (int i = 0; i < btab.length - 1; i++) {
            for (int j = i + 1; j < btab[i].length; j++) {
                if (btab[i][j] == -1 && sp.minDist(i, j) > 4) {
                    double r = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
                    r += PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).getAtno());
                    r *= VDW_RADIUS_SCALE;
                    ProximityConstraint pc = new ProximityConstraint(weightProx, r, proximityPotType);
                    pc.setD(crd[i], i);
                    pc.setE(crd[j], j);
                    boolean canAdd = addConstraintToDihedrals(i, j, pc, true);
                    if (canAdd) {
                        proximityStore.add(pc);
                    }
                }
            }
        }
    }

    /**
     * Returns with the size of the proximity constraint store for this molecule.
     * @return size of the proximity constraint store
     */
    int getProximityStoreSize() {
        // Builds the store on first use.
        if (proximityStore == null) {
            createProximityStore();
        }
        return proximityStore.size();
    }

    /**
     * Rebuilds the proximity constraint store and stores it internaly.
     * @param internals internal constraints
     * @param externals external constraints
     */
    void rebuildProximities(AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals) {
        // Replaces the active proximity list with the unmasked store entries, attaching each to
        // its dihedrals.
        proximityConstraints.removeAllElements();
        if (proximityStore == null) {
            createProximityStore();
        } else {
            //if proximityStore is not null then disableProximityByRingConstraints as well.
            disableProximityByRingConstraints.clear();
        }

        // With flexible rings, every ring not already affected is turned into constraints too, and
        // useAllRings is set; the new ring constraints go on dihedrals only after spmod is
        // recomputed.
        if (treatRingAsFlexible) {
            useAllRings = true;
            int start = ringConstraints.size();
            for (int i = 0; i < twRings.length; i++) {
                if (twRings[i].isCurrentlyAffected() == false) {
                    createConstraintsForThisRing(twRings[i], internals);
                    if (start == ringConstraints.size()) {
                        throw new UnsupportedOperationException("[BUG] ");
                    }
                }
            }
            if (ringConstraints.size() - start > 0) {
                spmod.calculate(btabMod);
                for (int j = start; j < ringConstraints.size(); j++) {
                    RingConstraint rc = ringConstraints.get(j);
                    addConstraintToDihedrals(rc.getAtomD(), rc.getAtomE(), rc);
                }
            }
            // Masks store entries whose atom pair matches any ring constraint.
            disableRing(ringConstraints);
        }
        // On UnsupportedOperationException prints the stack trace and every flexible ring to
        // standard error, then throws a new exception without message.
        try {
            int stop = proximityStore.size();
            ProximityConstraint pc;
            for (int i = 0; i < stop; i++) {
                pc = proximityStore.get(i);
                if (disableProximityByRingConstraints.get(i) == false) {
                    proximityConstraints.add(pc);
                    addConstraintToDihedrals(pc.getAtomD(), pc.getAtomE(), pc);
                }
            }
        } catch (UnsupportedOperationException e) {
            e.getMessage();
            e.printStackTrace();
            for (int i = 0; i < twRings.length; i++) {
                System.err.println(twRings[i].toString());
            }
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Compares each ring constraint with each store entry, in either atom order.
     */
    private void disableRing(ConstraintList<RingConstraint> constraints) {
        for (int i = 0; i < constraints.size(); i++) {
            RingConstraint r = constraints.get(i);
            for (int j = 0; j < proximityStore.size(); j++) {
                ProximityConstraint pr = proximityStore.get(j);
                if (pr.getAtomD() == r.getAtomD() && pr.getAtomE() == r.getAtomE() || pr.getAtomE() == r.getAtomD() && pr.getAtomD() == r.getAtomE()) {
                    disableProximityByRingConstraints.set(j, true);
                }
            }
        }
    }

    /**
     * btabForRotD is null only when the constructor returned early, where rotatableDiheds is null
     * as well, so one check covers both. Afterwards new dihedral indices start again at 0.
     */
    void removeAllDihedrals() {
        if (btabForRotD != null) {
            rotatableDiheds.removeAllElements();
            for (int k = 0; k < btabForRotD.length; k++) {
                for (int j = k; j < btabForRotD.length; j++) {
                    btabForRotD[k][j] = -1;
                    btabForRotD[j][k] = -1;
                }
            }
        }
    }

    /**
     * Undoes the multiplications of areRingsViolated, using the current weightRing.
     */
    void restoreRingWeights() {
        if (ringConstraints == null) {
            return;
        }
        for (RingConstraint r : ringConstraints) {
            r.setWeight(weightRing);
        }
    }

    /**
     * Restores and resets every flexible ring and clears both ring flags; spmod is recomputed only
     * when rings had been turned into constraints before.
     */
    void resetRings() {
        boolean wasAffected = areThereUserConstraintAffectedRings;
        boolean wasAllRings = useAllRings;
        useAllRings = false;
        areThereUserConstraintAffectedRings = false;
        if (twRings == null) {
            return;
        }
        for (int i = 0; i < twRings.length; i++) {
            twRings[i].restore(btabMod, ctab);
            twRings[i].reset();
        }
        // Recalculation uses the flags as they were before they were cleared above.
        if (twRings.length > 0 && wasAffected || wasAllRings) {
            spmod.calculate(btabMod);
        }
    }
    //changing the toRotate or toKeepFixed properties of a bond, causes all dihedrals being deleted

    //and the currently used ring is restored.
    //after this method , fillMyRingConstraints or fillDihedralsWithAssignedConstraints
    //must be called for the new dihedrals to work on

    private void traverseOnRingsBonds(AssignedConstraintList<INT> internals) {
        // Steps the ring constraints on, then recomputes spmod for the resulting tables.
        traverseOnRingsBonds(0, internals);
        spmod.calculate(btabMod);
    }

    /**
     * Works like a counter with carry over the affected rings (all rings when useAllRings is set):
     * the first one from pos is restored, its constraints dropped and created again. If creation
     * returns false, the ring is reset, created once more, and the step carries to the next ring.
     * Returns false when the carry runs past the last ring, true otherwise.
     */
    private boolean traverseOnRingsBonds(int pos, AssignedConstraintList<INT> internals) {
        boolean ret = true;
        if (useAllRings == false) {
            for (; pos < twRings.length && twRings[pos].isCurrentlyAffected() == false; pos++);
        }
        if (pos == twRings.length) {
            return false;
        }

        twRings[pos].restore(btabMod, ctab);
        deleteConstraintsOfThisRing(twRings[pos]);
        if (createConstraintsForThisRing(twRings[pos], internals) == false) {
            twRings[pos].reset();
            createConstraintsForThisRing(twRings[pos], internals);
            if (twRings.length - 1 == pos) {
                return false;
            }
            pos++;
            ret = traverseOnRingsBonds(pos, internals);
        }
        return ret;
    }

    private void deleteConstraintsOfThisRing(FlexibleRing fr) {
        // The index advances only when nothing was removed, since removal shifts the later
        // elements down.
        int i = 0;
        while (i < ringConstraints.size()) {
            RingConstraint r = ringConstraints.get(i);
            if (r.getRingId() == fr.getRingID()) {
                ringConstraints.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Returns a marvin structure object for the molecule with the refined coordinates.
     * @return a marvin structure object for the molecule with the refined coordinates
     */
    Molecule getAlignedMolecule() {
        // Clones so the input Molecule keeps its own coordinates.
        Molecule ret = (Molecule) m.clone();
        MolGeom.putCoordinates(ret, crd);
        return ret;
    }

    /**
     * Reads the first visitedCount + 1 entries of atomsToRotate, drops those equal to a3, and
     * writes the rest into an array of visitedCount entries; getAtomsToRotate leaves visitedCount
     * one below the number of atoms it collected.
     */
    private int[] copyAtomsToRotate(int a3) {
        int[] rot = new int[visitedCount];
        int c = 0;
        for (int i = 0; i < visitedCount + 1; i++) {
            if (atomsToRotate[i] != a3) {
                rot[c++] = atomsToRotate[i];
            }
        }
        return rot;
    }

    /**
     * Depth-first spread through ctab, appending each atom not yet visited; atoms already marked
     * act as walls, and -2 entries are skipped. Recursion depth can reach the atom count.
     */
    private void traverseOnBonds(int atom) {
        for (int i = 0; i < ctab[atom].length; i++) {
            if (ctab[atom][i] == -2) {
                continue;
            }
            int neigh = ctab[atom][i];
            if (!visited.get(neigh)) {
                atomsToRotate[visitedCount++] = neigh;
                visited.set(neigh, true);
                traverseOnBonds(neigh);
            }
        }
    }

    /**
     * Marks the path atoms after atom1 as visited and collects those lying before atom2, then
     * spreads from atom3, which cannot cross back through atom2. Example: path a1, a2, a3 with a3
     * also bonded to x and y: nothing comes from the path, and the spread collects x, y and
     * everything hanging from them.
     */
    private void getAtomsToRotate(int atom1, int atom2, int atom3) {
        visitedCount = 0;
        visited.clear();
        pathLenForRot = spmod.getPath(atom1, atom3, pathForRot);
        boolean canAdd = true;
        for (int i = 1; i < pathLenForRot; i++) {
            visited.set(pathForRot[i], true);
            if (pathForRot[i] == atom2) {
                canAdd = false;
            }
            if (canAdd) {
                atomsToRotate[visitedCount++] = pathForRot[i];
            }
        }
        traverseOnBonds(atom3);
        visitedCount--;
    }

    /**
     * Example: path atoms A, B, C, D with B and C in a triple bond: getNeigh(0) returns 3.
     */
    private int getNeigh(int atomSeq) {
        do {
            atomSeq++;
            if (atomSeq == pathLen) {
                return -1;
            }
        } while (sp1.get(path[atomSeq]));
        return atomSeq;
    }

    /**
     * Normal mode: follows spmod and creates or updates dihedrals.
     */
    private boolean addConstraintToDihedrals(int atom1, int atom2, Constraint c) {
        return addConstraintToDihedrals(atom1, atom2, c, false);
    }

    /**
     * Walks the path in windows of four atoms outside triple bonds. For each window whose central
     * pair a2–a3 is an acceptable bond or unbonded in btabMod, c is attached to the dihedral on
     * that axis, created first if btabForRotD has none. In test mode it follows sp and returns
     * true at the first such window without changing anything.
     */
    private boolean addConstraintToDihedrals(int atom1, int atom2, Constraint c, boolean testonly) {
        ShortestPath spMy = spmod;
        if (testonly) {
            spMy = sp;
        }
        pathLen = spMy.getPath(atom1, atom2, path);
        boolean ret = false;
        int a1 = -1;
        int a2 = -1;
        int a3 = -1;
        int a4 = -1;
        Dihedral rge;
        int j;
        loop:
        for (int step = 0; step < pathLen - 3; step++) {
            a1 = path[step];
            j = getNeigh(step);
            if (j == -1) {
                break loop;
            }
            // Setting step to j - 1 makes the loop increment land on a2's position, so windows
            // slide by one usable atom.
            step = j - 1;
            a2 = path[j];
            j = getNeigh(j);
            if (j == -1) {
                break loop;
            }
            a3 = path[j];
            int b = btabMod[a2][a3];
            // b is -1, for example, when triple-bond atoms between a2 and a3 were skipped; such a
            // pair is still taken as an axis.
            if (b != -1 && isAcceptablebond(a2, a3) || b == -1) {
                j = getNeigh(j);
                // When no usable atom follows, j moves to the last path index: if that atom is a3
                // the window is dropped, otherwise that last atom, itself in a triple bond,
                // becomes a4.
                if (j == -1 && (j != -1 || path[j = pathLen - 1] == a3)) {
                    break loop;
                }
                a4 = path[j];

                if (testonly) {
                    return true;
                }

                rge = null;
                boolean isMinus = true;
                if (btabForRotD[a2][a3] == -1) {
                    getAtomsToRotate(a1, a2, a3);

                    int[] atomsTmp = copyAtomsToRotate(a3);
                    // otherPossible counts the a2 side: all atoms minus a2 and a3, minus the a3
                    // side, plus the atoms between a2 and a3. Example: 20 atoms, a2 bonded to a3,
                    // 5 atoms on the a3 side give 13 ≥ 5, so the a3 side moves; with 14, 4 < 14,
                    // so the dihedral is reversed and the a2 side, which must count exactly 4,
                    // moves.
                    int bondAtomsCount = spMy.minDist(a2, a3);
                    int otherPossible = (m.getAtomCount() - 2) - visitedCount + (bondAtomsCount - 1);
                    int visTmp = visitedCount;
                    if (otherPossible >= visitedCount) {
                        rge = new Dihedral(molID, new int[]{a1, a2, a3, a4}, atomsTmp, crd, tmp);
                        getAtomsToRotate(a4, a3, a2);
                        rge.setAtomsToRotateB(copyAtomsToRotate(a2));
                        // Forward order stores the index at [a2][a3] and -(index) - OFFSET at
                        // [a3][a2]; index 3 gives -5.
                        btabForRotD[a2][a3] = rotatableDiheds.size();
                        btabForRotD[a3][a2] = -1 * rotatableDiheds.size() - OFFSET;
                    } else {
                        isMinus = false;
                        getAtomsToRotate(a4, a3, a2);
                        rge = new Dihedral(molID, new int[]{a4, a3, a2, a1}, copyAtomsToRotate(a2), crd, tmp);
                        btabForRotD[a3][a2] = rotatableDiheds.size();
                        btabForRotD[a2][a3] = -1 * rotatableDiheds.size() - OFFSET;
                        if (otherPossible != visitedCount) {
                            System.err.println("");
                            System.err.println("Between atoms: " + atom1 + " " + atom2);
                            MolGeom.wr(path);
                            System.err.println("PathLen: " + pathLen);
                            System.err.println("");
                            System.err.println("VisitedCount new: " + visitedCount + " Old: " + visTmp + " otherPossible " + otherPossible);
                            System.err.println("getAtomCount " + m.getAtomCount() + " bondAtomsCount " + bondAtomsCount);
                            System.err.println("Dihedral atoms: " + a1 + " " + a2 + " " + a3 + " " + a4);
                            System.err.println("AtomsTo rotate");
                            MolGeom.wr(copyAtomsToRotate(a2));
                            System.err.println("other side to rotate");
                            MolGeom.wr(atomsTmp);
                            System.err.println("ERROR");
                            throw new UnsupportedOperationException("BUG: atoms to rotate mismatch");
                        }
                        rge.setAtomsToRotateB(atomsTmp);
                    }
                    rotatableDiheds.add(rge);
                } else {
                    // Decoding: -5 becomes (-5 + 2) * -1 = 3 and marks the reverse orientation, so
                    // isMinus is false.
                    int pos = btabForRotD[a2][a3];
                    if (pos < -1) {
                        isMinus = false;
                        pos = (pos + OFFSET) * -1;
                    }
                    rge = rotatableDiheds.get(pos);
                }
                // For external constraints the sign comes from the side that holds the
                // constraint's atom, overriding the orientation.
                if (c instanceof ExternalLikeConstraint) {
                    ExternalLikeConstraint ext = (ExternalLikeConstraint) c;
                    isMinus = getSign(rge, ext);
                }
                // Dihedrals carrying a ring constraint are left out of randomizeDihedrals.
                if (c instanceof RingConstraint) {
                    rge.setDisableForRandomize(true);
                }

                rge.addConstraint(c, isMinus);

                ret = true;
            }
        }
        return ret;
    }

    /**
     * Switches the dihedrals without external constraints to one-side rotation,
     * based on the atoms assigned to the external constraints.
     * @param externals external constraints
     */
    void prepareDihedralsWithInternalOnly(AssignedConstraintList<EXT> externals) {
        if (rotatableDiheds == null) {
            return;
        }
        BitSet externalAtoms = new BitSet();
        for (ExternalLikeConstraint e : externals) {
            int i = e.getAssignedAtomSeq(molID);
            if (i != -1) {
                externalAtoms.set(i);
            }
        }
        if (externalAtoms.cardinality() == 0) {
            return;
        }
        // Only dihedrals without external constraints change; each gets one-side rotation, with
        // setAtomsToRotate called for every non-central external atom, and all such calls must
        // lead to the same first rotated atom, otherwise it throws.
        for (Dihedral d : rotatableDiheds) {
            boolean wasExternal = false;
            for (Constraint c : d.constraints) {
                if (c instanceof ExternalLikeConstraint) {
                    wasExternal = true;
                    break;
                }
            }
            if (wasExternal == true) {
                continue;
            }
            d.setOneSideRotation(true);
            int pos = -1;
            // BitSet.size() is at least one past the highest set bit, so every external atom is
            // reached.
            for (int i = 0; i < externalAtoms.size(); i++) {
                boolean isCentral = d.atomsOfDihedral[1] == i || d.atomsOfDihedral[2] == i;
                if (externalAtoms.get(i) && isCentral == false) {
                    d.setAtomsToRotate(i);
                    if (pos == -1) {
                        pos = d.getAtomsToRotate()[0];
                    } else if (pos != d.getAtomsToRotate()[0]) {
                        System.err.println("pos :" + pos);
                        System.err.println(d.getAtomsToRotate()[0]);
                        throw new UnsupportedOperationException();
                    }
                }
            }
        }
    }

    /**
     * True when the external atom moves with the dihedral, false when it is on the fixed side; an
     * atom on neither side throws.
     */
    private boolean getSign(Dihedral rge, ExternalLikeConstraint ext) {
        int atom = ext.getAssignedAtomSeq(molID);
        int[] a = rge.getAtomsToRotate();
        for (int i = 0; i < a.length; i++) {
            if (a[i] == atom) {
                return true;
            }
        }
        a = rge.getAtomsToKeepFixed();
        for (int i = 0; i < a.length; i++) {
            if (a[i] == atom) {
                return false;
            }
        }
        throw new UnsupportedOperationException("[BUG] ");
    }

    boolean isRigidMol() {
        return status.isRigidMol();
    }

    boolean isRigidPath() {
        return status.isRigidPath();
    }

    /**
     * Passes the existing crd array, which dihedrals and proximity constraints hold as well.
     */
    public void resetCoordinates() {
        MolGeom.getCoordniates(m, crd);
    }

    /**
     * Rings come first because their constraints may change btabMod and spmod, which the dihedral
     * walk then follows; proximities from the start are added after the assigned constraints and
     * reuse the same dihedrals.
     */
    void setUpFindFirst(int proximityScheme, int proximityPotType, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals) {
        if (status.isRigidMol()) {
            return;
        }
        this.proximityPotType = proximityPotType;
        if (treatRingAsFlexible) {
            collectActiveRings(internals, externals);
        }
        fillDihedralsWithAssignedConstraints(internals, externals);
        if (proximityScheme == FlexibleAlignmentBase.PROXIMITY_FROM_THE_BEGINNING) {
            rebuildProximities(internals, externals);
        }
        status.setDihedralCount(rotatableDiheds.size());
    }

    void setUpFindNext(int proximityScheme, boolean modifyRings, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals) {
        status.resetForFindNext();
        if (status.isRigidMol() || status.isRigidPath()) {
            return;
        }
        boolean rebuildDihedrals = false;
        // Active proximities are dropped, together with all dihedrals and the constraints of rings
        // opened only for proximities, unless the scheme is PROXIMITY_FROM_THE_BEGINNING without a
        // ring change.
        if (proximityConstraints.size() > 0 && (proximityScheme != FlexibleAlignmentBase.PROXIMITY_FROM_THE_BEGINNING
            || (proximityScheme == FlexibleAlignmentBase.PROXIMITY_FROM_THE_BEGINNING && areThereUserConstraintAffectedRings && modifyRings))) {
            removeAllDihedrals();
            proximityConstraints.removeAllElements();
            removeProximityAffectedRingConstraints();
            rebuildDihedrals = true;
        }
        // With constraint-affected rings and modifyRings, the ring constraints step on and are
        // re-attached, and proximities follow when built from the start; any rebuild ends by
        // re-attaching the assigned constraints.
        if (areThereUserConstraintAffectedRings && modifyRings) {
            rebuildDihedrals = true;
            removeAllDihedrals();
            traverseOnRingsBonds(internals);
            fillMyRingConstraints();
            if (proximityScheme == FlexibleAlignmentBase.PROXIMITY_FROM_THE_BEGINNING) {
                rebuildProximities(internals, externals);
            }
        }
        if (rebuildDihedrals) {
            fillDihedralsWithAssignedConstraints(internals, externals);
        }
        status.setDihedralCount(rotatableDiheds.size());
    }

    /**
     * Undoes what rebuildProximities added for rings not on a constraint path, then recomputes
     * spmod.
     */
    private void removeProximityAffectedRingConstraints() {
        if (treatRingAsFlexible) {
            useAllRings = false;
            for (int i = 0; i < twRings.length; i++) {
                if (twRings[i].isCurrentlyAffected() == false) {
                    twRings[i].restore(btabMod, ctab);
                    twRings[i].reset();
                    deleteConstraintsOfThisRing(twRings[i]);
                }
            }
            spmod.calculate(btabMod);
        }
    }

    /**
     * Returns with the collected dihedrals for the molecule.
     * @return the collected dihedrals for the molecule
     */
    Vector<Dihedral> getRotatableDiheds() {
        return rotatableDiheds;
    }

    ConstraintList<ProximityConstraint> getProximityConstraints() {
        return proximityConstraints;
    }

    ConstraintList<RingConstraint> getRingConstraints() {
        return ringConstraints;
    }

    /**
     * Read later by setUpFindFirst, isAcceptablebond, rebuildProximities and
     * removeProximityAffectedRingConstraints; twRings, the table copies and the ring lists are set
     * up only by the constructor.
     */
    void setTreatRingAsFlexible(boolean treatRingAsFlexible) {
        this.treatRingAsFlexible = treatRingAsFlexible;
    }

    boolean isTreatRingAsFlexible() {
        return treatRingAsFlexible;
    }

    /**
     * Attaching ring constraints also excludes their dihedrals from randomizeDihedrals.
     */
    private void fillMyRingConstraints() {
        for (RingConstraint rc : ringConstraints) {
            addConstraintToDihedrals(rc.getAtomD(), rc.getAtomE(), rc);
        }
    }

    StatusMol getStatus() {
        return status;
    }

    double[][] getCrd() {
        return crd;
    }

    /**
     * Passes the existing this.crd to MolGeom.arrayCopy instead of replacing the field, so
     * dihedrals and proximity constraints keep pointing at it.
     */
    void copyCrd(double[][] crd) {
        MolGeom.arrayCopy(crd, this.crd);
    }

    void setOneSideRot(boolean oneSideRot) {
        if (isRigidMol() == false) {
            for (Dihedral dihedral : rotatableDiheds) {
                dihedral.setOneSideRotation(oneSideRot);
            }
        }
    }

    /**
     * resetRings runs first so the tables are restored; molecules that left the constructor early
     * have null lists, which the rigid check skips.
     */
    void removeMyConstraints() {
        resetRings();
        if (isRigidMol() == false) {
            ringConstraints.removeAllElements();
            proximityConstraints.removeAllElements();
        }
    }

    /**
     * The rigid check covers the constructor's early return for rigid input, where these lists are
     * never allocated.
     */
    void resetMyDist() {
        if (isRigidMol() == false) {
            ringConstraints.resetDist();
            proximityConstraints.resetDist();
        }
    }

    /**
     * Only setUpTweakableRings reads these thresholds, and it runs from the constructor.
     */
    void setRingFlexibilityProperties(int rotBond, int ringSize) {
        this.rotatableBondsInRings = rotBond;
        this.rotatableRingSize = ringSize;
    }

    double getWeightProx() {
        return weightProx;
    }

    /**
     * Affects only a proximity store built after this call.
     */
    void setWeightProx(double weightProx) {
        this.weightProx = weightProx;
    }

    double getWeightRing() {
        return weightRing;
    }

    /**
     * Used by restoreRingWeights; the flexible rings received the value during construction.
     */
    void setWeightRing(double weightRing) {
        this.weightRing = weightRing;
    }

    boolean isUse180atRandomize() {
        return use180atRandomize;
    }

    void setUse180atRandomize(boolean use180atRandomize) {
        this.use180atRandomize = use180atRandomize;
    }

    Molecule getM() {
        return m;
    }
}
