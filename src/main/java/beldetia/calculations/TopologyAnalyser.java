/*
 * Computes topological descriptors of one molecule graph: ring sets (SSSR, aromatic, aliphatic,
 * hetero, fused, ring systems), bond classes (rotatable, terminal, barred, hindered biaryl),
 * distance-matrix indices such as Wiener, Harary, Balaban and Szeged, and stereo labels.
 * setMolecule must come before any query, because it creates the per-atom and per-bond flag
 * arrays, loads the bond table and clears the `initialized` bitmask. Most queries test a bit in
 * `initialized` and, if it is clear, run a private find method that ORs flag bits into atoms[] or
 * bonds[] and then sets that bit, so later queries reuse the result. Find methods call their own
 * prerequisites, so public methods can be called in any order. The distance matrix is cached
 * separately in dtab, which setMolecule resets to null.
 */
package beldetia.calculations;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Holds the state of one molecule at a time; setMolecule makes every cached result stale by
 * clearing `initialized` and dtab, and the find methods then rebuild what they need on demand.
 */
public class TopologyAnalyser implements Licensable {
    /**
     * Passed with the feature group name to the license handler by both isLicensed and
     * checkLicense.
     */
    private String licenseEnvironment = "";

    /**
     * The low three bits of each bonds[] entry hold the bond type: the molecule's own type value,
     * or 4 for aromatic bonds. In `initialized` all three bits are set together to mean bond types
     * are done.
     */
    private static final int BONDTYPEMASK = 7;

    /**
     * Each mask from here on is a single bit above the three bond-type bits, so a flag never
     * overlaps the type value. The same mask serves as a per-atom or per-bond flag and as the
     * "already computed" marker in `initialized`.
     */
    private static final int RINGMASK = 16;
    private static final int AROMATICMASK = 32;
    private static final int AROMATICRINGMASK = 64;
    private static final int ALIPHATICRINGMASK = 128;
    private static final int HYDROGENMASK = 256;
    private static final int ROTATABLEMASK = 512;
    private static final int TERMINALMASK = 1024;
    private static final int BARREDMASK = 2048;
    private static final int BIARYLMASK = 4096;
    /**
     * The fused-ring masks, like the graph-invariant, table, ring-connection, ring-system and
     * hetero-ring masks below, are only set in `initialized` and never in atoms[] or bonds[].
     */
    private static final int FUSEDRINGMASK = 8192;
    private static final int FUSEDALIPHATICRINGMASK = 16384;
    private static final int FUSEDAROMATICRINGMASK = 32768;
    private static final int GRAPHINVARIANTMASK = 65536;
    private static final int ASYMMETRYMASK = 131072;
    private static final int ATOMTABLEMASK = 262144;
    private static final int BONDTABLEMASK = 524288;
    private static final int RINGCONNECTIONMASK = 1048576;
    private static final int RINGSYSTEMMASK = 2097152;
    private static final int HETERORINGMASK = 4194304;

    private static final int CONNECTION_NONE = 0;
    private static final int CONNECTION_SPIRO = 1;
    private static final int CONNECTION_FUSED = 2;

    private MoleculeGraph mol;
    /**
     * Value 1 selects aromatization mode 1 in findAromatic; any other value falls through to mode
     * 2.
     */
    private int aromatizationMode;
    /**
     * Bitmask of finished computations, using the same mask constants as the flag arrays; zero
     * right after setMolecule.
     */
    private int initialized = 0;

    /**
     * One int of flag bits per bond index, and per atom index below; the indices follow the
     * molecule's own bond and atom order.
     */
    private int bonds[];
    private int atoms[];

    /**
     * Atom-by-atom matrix whose entry is the index of the bond joining two atoms, or -1 if they
     * are not bonded; it is used both as an adjacency test and as an index into bonds[].
     */
    private int[][] btab;
    /**
     * Per-atom neighbour lists: ctab[a] holds the indices of the atoms bonded to a, so
     * ctab[a].length is its degree.
     */
    private int[][] ctab;
    /**
     * Shortest bond-count distances between all atoms; null until distanceMatrix runs. Rows and
     * columns of explicit hydrogens are 0 and unreachable pairs hold Integer.MAX_VALUE.
     */
    private int[][] dtab;

    /**
     * Rings from aromatic perception, each an atom list in ring order, where neighbouring entries
     * and the last/first pair are bonded.
     */
    private int arings[][];
    private int aromaticRings[][];
    private int aliphaticRings[][];
    private int heteroAliphaticRings[];
    private int heteroAromaticRings[];
    /**
     * Indices into rings[] of rings holding at least one non-carbon atom, in ascending order.
     */
    private int heteroRings[];
    /**
     * SSSR rings as ordered atom lists; the other ring arrays either reuse these arrays or hold
     * indices into a ring array.
     */
    private int rings[][];
    /**
     * Each entry lists the indices into rings[] of the rings joined, directly or through other
     * rings, by shared atoms.
     */
    private int ringSystems[][];
    private int fusedAliphaticRings[];
    private int fusedAromaticRings[];
    /**
     * The fused arrays hold indices into rings[], aliphaticRings or aromaticRings respectively,
     * not atom indices.
     */
    private int fusedRings[];

    /**
     * Square matrix of shared-atom counts between ring pairs; both findRingConnections (uncapped,
     * over rings[]) and findFused (capped at 2, over the ring set it is given) write it.
     */
    private int ringConnections[][];

    /**
     * Number of atoms with atomic number 1, recomputed from zero on every findHydrogens run.
     */
    private int explicitHydrogenCount;
    private int graphInvariant[];
    /**
     * Loaded by name on the first findRings call and kept across molecules, so the module is
     * loaded at most once per instance.
     */
    private CallbackIface sssrModule = null;

    /**
     * Meaningful only after distanceMatrix has run; false when some pair of atoms has no path
     * between them.
     */
    private boolean connected = false;

    public MoleculeGraph getMolecule() {
        return mol;
    }

    public void setMolecule(MoleculeGraph mol) {
        // Uses aromatization mode 2, the same mode findAromatic falls back to for any value other
        // than 1.
        setMolecule(mol, 2);
    }

    public void setMolecule(MoleculeGraph mol, int aromatizationMode) {
        this.mol = mol;
        initialized = 0;
        atoms = new int[mol.getAtomCount()];
        bonds = new int[mol.getBondCount()];
        // btab is loaded here rather than lazily, because findAromatic, findRings, findHydrogens
        // and the distance code index into it directly.
        btab = mol.getBtab();
        // Setting dtab to null makes the next distance-based query rebuild the matrix, and with it
        // `connected`, for the new molecule.
        dtab = null;
        this.aromatizationMode = aromatizationMode;
    }

    public int aliphaticAtomCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }
        // Explicit hydrogens and aromatic atoms are subtracted from the total; for benzene drawn
        // with six explicit hydrogens this gives 12 - 6 - 6 = 0.
        return atoms.length - explicitHydrogenCount - aromaticAtomCount();
    }

    public int aliphaticBondCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }
        // Each explicit hydrogen is taken to carry one bond, so benzene with explicit hydrogens
        // gives 12 bonds - 6 - 6 aromatic = 0.
        return bonds.length - explicitHydrogenCount - aromaticBondCount();
    }

    public int aliphaticRingCount() {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }
        return aliphaticRings.length;
    }

    public int aliphaticRingCount(int size) {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        int c = 0;

        for (int i = 0; i < aliphaticRings.length; i++) {
            if (aliphaticRings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] aliphaticRings() {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        // No rings yields null rather than an empty array, as in every ring-list getter here.
        if (aliphaticRings.length == 0) {
            return null;
        }

        // clone copies only the outer array, so the returned rings are the cached int[] objects,
        // while the size-filtered overload clones each ring.
        return aliphaticRings.clone();
    }

    public int[][] aliphaticRings(int size) {
        // The count call also triggers ring perception, so aliphaticRings is filled before the
        // loop below reads it.
        int c = aliphaticRingCount(size);
        if (c == 0) {
            return null;
        }
        int[][] result = new int[c][];
        int j = 0;
        for (int i = 0; i < aliphaticRings.length; i++) {
            if (aliphaticRings[i].length == size) {
                result[j] = aliphaticRings[i].clone();
                j++;
            }
        }
        return result;
    }

    public int aromaticAtomCount() {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        int c = 0;

        for (int i = 0; i < atoms.length; i++) {
            // Counts the aromatic flag that findAromatic sets on every atom of each perceived
            // aromatic ring.
            if ((atoms[i] & AROMATICMASK) == AROMATICMASK) {
                c++;
            }
        }

        return c;
    }

    public int aromaticBondCount() {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        int c = 0;

        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & AROMATICMASK) == AROMATICMASK) {
                c++;
            }
        }

        return c;
    }

    public int aromaticRingCount() {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        return aromaticRings.length;
    }

    public int aromaticRingCount(int size) {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        int c = 0;
        for (int i = 0; i < aromaticRings.length; i++) {
            if (aromaticRings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] aromaticRings() {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        if (aromaticRings.length == 0) {
            return null;
        }

        return aromaticRings.clone();
    }

    public int[][] aromaticRings(int size) {
        int c = aromaticRingCount(size);
        if (c == 0) {
            return null;
        }
        int[][] result = new int[c][];
        int j = 0;
        for (int i = 0; i < aromaticRings.length; i++) {
            if (aromaticRings[i].length == size) {
                result[j] = aromaticRings[i].clone();
                j++;
            }
        }
        return result;
    }

    public int asymmetricAtomCount() {
        if ((initialized & ASYMMETRYMASK) == 0) {
            // Marks each atom that passes isAsymmetricAtom; since flags are ORed, running this
            // marking again leaves the count below unchanged.
            for (int i = 0; i < atoms.length; i++) {
                if (isAsymmetricAtom(i)) {
                    atoms[i] |= ASYMMETRYMASK;
                }
            }
        }

        int result = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & ASYMMETRYMASK) == ASYMMETRYMASK) {
                result++;
            }
        }

        return result;
    }

    public int atomCount() {
        // Counted by a fresh ElementalAnalyser on the same molecule rather than from atoms.length.
        ElementalAnalyser ea = new ElementalAnalyser();
        ea.setMolecule(mol);
        return ea.atomCount();
    }

    private int[][] atomTable() {
        // The neighbour table is fetched from the molecule once per molecule and reused by
        // isAsymmetricAtom, plattIndex and randicIndex.
        if ((initialized & ATOMTABLEMASK) == 0) {
            ctab = mol.getCtab();
            initialized |= ATOMTABLEMASK;
        }

        return ctab;
    }

    public double balabanIndex() {
        if (dtab == null) {
            distanceMatrix();
        }

        // A disconnected molecule has no finite Balaban value, so positive infinity is returned
        // before any summing.
        if (!connected) {
            return Double.POSITIVE_INFINITY;
        }

        double b = 0;

        // Sums (D_i * D_j)^-0.5 over bonded atom pairs, where D is the distance degree (row sum of
        // dtab). For propane without explicit hydrogens D is 3, 2, 3, giving 2 * (3*2)^-0.5 ≈
        // 0.8165.
        for (int i = 0; i < dtab.length; i++) {
            for (int j = i + 1; j < dtab[i].length; j++) {
                if (dtab[i][j] == 1) {
                    b += Math.pow(distanceDegree(i) * distanceDegree(j), -0.5);
                }
            }
        }

        // Scales the sum by bonds / (cyclomatic number + 1), with explicit-hydrogen bonds left
        // out; propane gives 2 / (0 + 1) * 0.8165 ≈ 1.633.
        b = (double) (bonds.length - explicitHydrogenCount) / (cyclomaticNumber() + 1) * b;

        return b;
    }

    public int bondCount() {
        // Adds the molecule's implicit hydrogen count, counting one bond per implicit hydrogen on
        // top of the explicit bonds.
        return bonds.length + mol.getImplicitHcount();
    }

    private int[][] bondTable() {
        if ((initialized & BONDTABLEMASK) == 0) {
            btab = mol.getBtab();
            initialized |= BONDTABLEMASK;
        }

        return btab;
    }

    public int bondType(int b) {
        if ((initialized & BONDTYPEMASK) == 0) { // bond types are not calculated yet
            findBondTypes();
        }

        // Returns only the low three bits: the molecule's bond type, or 4 for a bond marked
        // aromatic.
        return bonds[b] & BONDTYPEMASK;
    }

    public int carboRingCount() {
        // SSSR rings made of carbon atoms only, found as all rings minus those holding a
        // non-carbon atom.
        return ringCount() - heteroRingCount();
    }

    public int carboRingCount(int size) {
        if ((initialized & HETERORINGMASK) == 0) {
            findHeteroRings();
        }

        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            boolean hetero = false;
            // heteroRings holds ring indices, so each ring is looked up by a linear scan of that
            // list.
            for (int j = 0; j < heteroRings.length; j++) {
                if (heteroRings[j] == i) {
                    hetero = true;
                    break;
                }
            }
            if (!hetero && rings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] carboRings() {
        if ((initialized & HETERORINGMASK) == 0) {
            findHeteroRings();
        }

        // Returns null when every ring is a hetero ring or there are no rings at all.
        if ((rings.length - heteroRings.length) == 0) {
            return null;
        }

        int[][] result = new int[rings.length - heteroRings.length][];
        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            boolean hetero = false;
            for (int j = 0; j < heteroRings.length; j++) {
                if (heteroRings[j] == i) {
                    hetero = true;
                    break;
                }
            }
            if (!hetero) {
                result[c] = rings[i].clone();
                c++;
            }
        }

        return result;
    }

    public int[][] carboRings(int size) {
        if (carboRingCount(size) == 0) {
            return null;
        }

        // The first carboRingCount call has already run findHeteroRings, so rings and heteroRings
        // are filled for the loop below.
        int[][] result = new int[carboRingCount(size)][];
        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            boolean hetero = false;
            for (int j = 0; j < heteroRings.length; j++) {
                if (heteroRings[j] == i) {
                    hetero = true;
                    break;
                }
            }
            if (!hetero && rings[i].length == size) {
                result[c] = rings[i].clone();
                c++;
            }
        }

        return result;
    }

    public int carboaromaticRingCount() {
        return aromaticRingCount() - heteroaromaticRingCount();
    }

    public int chainAtomCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // Ring perception never flags explicit hydrogens, so chain atoms are the atoms that are
        // neither explicit hydrogens nor ring members.
        return atoms.length - explicitHydrogenCount - ringAtomCount();
    }

    public int chainBondCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        return bonds.length - explicitHydrogenCount - ringBondCount();
    }

    public int chiralCenterCount() {
        int p = 0;
        for (int i = 0; i < atoms.length; i++) {
            // A nonzero parity from the molecule counts as a chiral center; no flag is cached, so
            // each call scans all atoms again.
            if (mol.getParity(i) != 0) {
                p++;
            }
        }
        return p;
    }

    public int cyclomaticNumber() {
        // Bonds minus atoms plus one: benzene gives 6 - 6 + 1 = 1 and naphthalene 11 - 10 + 1 = 2.
        // A hydrogen bonded once adds one atom and one bond and leaves the value unchanged.
        return bonds.length - atoms.length + 1;
    }

    public int distanceCount(int a, int d) {
        if (dtab == null) {
            distanceMatrix();
        }

        int c = 0;
        // The diagonal of dtab is 0 and explicit-hydrogen entries are 0 too, so d = 0 counts a
        // itself plus every explicit hydrogen; unreachable atoms hold Integer.MAX_VALUE and match
        // no ordinary d.
        for (int i = 0; i < dtab.length; i++) {
            if (dtab[a][i] == d) {
                c++;
            }
        }
        return c;
    }

    public int distanceDegree(int a) {
        if (dtab == null) {
            distanceMatrix();
        }

        // A disconnected molecule yields Integer.MAX_VALUE instead of a sum, and the other
        // distance indices follow the same rule.
        if (!connected) {
            return Integer.MAX_VALUE;
        }

        int d = 0;
        for (int i = 0; i < dtab.length; i++) {
            // Row sum of shortest distances from a; hydrogen entries add 0. For propane the end
            // carbons get 1 + 2 = 3 and the middle one 1 + 1 = 2.
            d += dtab[a][i];
        }

        return d;
    }

    private void distanceMatrix() {
        // LicenseException must be unchecked, since callers do not declare it, so it propagates
        // out of every public method that first builds the matrix.
        checkLicense();

        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // c is the atom count; no shortest path is longer than c - 1 bonds, so c is used as the
        // "no path" value during the search.
        final int c = btab.length;
        dtab = new int[c][c];
        final int[][] pred = new int[c][c];

        for (int i = 0; i < c; i++) {
            for (int j = i + 1; j < c; j++) {
                if (btab[i][j] != -1) {
                    dtab[i][j] = 1;
                    dtab[j][i] = 1;
                    pred[i][j] = i;
                    pred[j][i] = j;
                } else {
                    dtab[i][j] = c;
                    dtab[j][i] = c;
                    pred[i][j] = -1;
                    pred[j][i] = -1;
                }
            }
        }

        // Floyd–Warshall relaxation: with k as the outer loop, after pass k every distance allows
        // paths through atoms 0..k. Sums of two c values stay far below int overflow for any
        // realistic atom count.
        for (int k = 0; k < c; k++) {
            for (int j = 0; j < c; j++) {
                for (int i = 0; i < c; i++) {
                    final int s = dtab[i][k] + dtab[k][j];
                    if (s < dtab[i][j]) {
                        dtab[i][j] = s;
                        pred[i][j] = pred[k][j];
                    }
                }
            }
        }

        // Starts at true and is cleared below as soon as one pair still holds the c sentinel.
        connected = true;
        for (int i = 0; i < c; i++) {
            // Zeroing hydrogen rows and columns makes explicit hydrogens add nothing to the
            // distance sums and indices built on dtab.
            if ((atoms[i] & HYDROGENMASK) == HYDROGENMASK) {
                for (int j = 0; j < c; j++) {
                    dtab[i][j] = 0;
                    dtab[j][i] = 0;
                }
            }

            for (int j = i + 1; j < c; j++) {
                // A c left after relaxation means no path exists; such pairs get
                // Integer.MAX_VALUE, which isConnected and shortestPath test for.
                if (dtab[i][j] == c) {
                    connected = false;
                    dtab[i][j] = Integer.MAX_VALUE;
                    dtab[j][i] = Integer.MAX_VALUE;
                }
            }
        }
    }

    public int eccentricity(int a) {
        if (dtab == null) {
            distanceMatrix();
        }

        if (!connected) {
            return Integer.MAX_VALUE;
        }

        int e = 0;
        // Largest distance from a; hydrogen entries are 0 and never raise the maximum.
        for (int i = 0; i < dtab.length; i++) {
            if (dtab[a][i] > e) {
                e = dtab[a][i];
            }
        }

        return e;
    }

    private void findAliphaticRings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if ((initialized & AROMATICRINGMASK) == 0) {
            // Aliphatic classification reads the per-atom aromatic flags, so aromatic perception
            // must have run first.
            findAromatic();
        }

        // With no aromatic rings every SSSR ring counts as aliphatic and the rings array itself is
        // reused.
        if (arings.length == 0) {
            aliphaticRings = rings;
        } else {
            int c = 0;
            boolean sssrRings[] = new boolean[rings.length];

            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    // A ring counts as aliphatic if even one atom lacks the aromatic flag; in
                    // tetralin the saturated ring qualifies and the benzene ring, with all six
                    // atoms aromatic, does not.
                    if ((atoms[rings[i][j]] & AROMATICMASK) == 0) {
                        sssrRings[i] = true;
                        c++;
                        break;
                    }
                }
            }

            // Second pass: the first loop only counted, so the result array can be sized exactly
            // before it is filled.
            aliphaticRings = new int[c][];

            c = 0;
            for (int i = 0; i < sssrRings.length; i++) {
                if (sssrRings[i] == true) {
                    aliphaticRings[c] = rings[i];
                    c++;
                }
            }
        }

        initialized |= ALIPHATICRINGMASK;
    }

    private void findAromatic() {
        switch (aromatizationMode) {
            case 1:
                // Element [0] of the returned pair holds the aromatic rings; the mode number picks
                // the aromatization method.
                arings = mol.getAromaticAndAliphaticRings(1, true, false, 24, 1000)[0];
                break;
            default:
                arings = mol.getAromaticAndAliphaticRings(2, true, false, 24, 1000)[0];
        }

        if (arings.length > 0) {
            for (int i = 0; i < arings.length; i++) {
                // Each ring is marked atom by atom, with the closing bond taken from the
                // last/first pair. If two listed neighbours were not bonded, btab would give -1
                // and bonds[-1] would throw ArrayIndexOutOfBoundsException.
                atoms[arings[i][0]] |= AROMATICMASK;
                bonds[btab[arings[i][0]][arings[i][arings[i].length - 1]]] |= AROMATICMASK;
                for (int j = 1; j < arings[i].length; j++) {
                    atoms[arings[i][j]] |= AROMATICMASK;
                    bonds[btab[arings[i][j]][arings[i][j - 1]]] |= AROMATICMASK;
                }
            }
        }

        initialized |= AROMATICMASK;
    }

    private void findAromaticRings() {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        // With no aromatic rings, aromaticRings becomes the same empty array as arings.
        if (arings.length == 0) {
            aromaticRings = arings;
        }


        if (arings.length > 0) {
            for (int i = 0; i < arings.length; i++) {
                atoms[arings[i][0]] |= AROMATICMASK;
                bonds[btab[arings[i][0]][arings[i][arings[i].length - 1]]] |= AROMATICMASK;
                for (int j = 1; j < arings[i].length; j++) {
                    atoms[arings[i][j]] |= AROMATICMASK;
                    bonds[btab[arings[i][j]][arings[i][j - 1]]] |= AROMATICMASK;
                }
            }


            // Keeps ring i unless every one of its atoms also lies in some strictly smaller
            // aromatic ring. If a naphthalene 10-ring and its two 6-rings were all listed, the
            // 10-ring would be dropped. Rings of equal size never remove each other.
            int c = 0;
            boolean sssrRings[] = new boolean[arings.length];

            for (int i = 0; i < arings.length; i++) {
                int[] ring = new int[arings[i].length];
                for (int j = 0; j < arings.length; j++) {
                    if (arings[i].length > arings[j].length) {
                        for (int k = 0; k < arings[i].length; k++) {
                            for (int m = 0; m < arings[j].length; m++) {
                                if (arings[i][k] == arings[j][m]) {
                                    // Covered positions become -1; the default 0 in the fresh
                                    // array marks atoms no smaller ring contains.
                                    ring[k] = -1;
                                }
                            }
                        }
                    }
                }
                for (int n = 0; n < ring.length; n++) {
                    if (ring[n] != -1) {
                        sssrRings[i] = true;
                        c++;
                        break;
                    }
                }
            }

            aromaticRings = new int[c][];

            c = 0;
            for (int i = 0; i < sssrRings.length; i++) {
                if (sssrRings[i] == true) {
                    aromaticRings[c] = arings[i];
                    c++;
                }
            }
        }


        initialized |= AROMATICRINGMASK;
    }

    private void findBarredGroups() {
        if ((initialized & BONDTYPEMASK) == 0) {
            // bond types are not calculated yet
            findBondTypes();
        }

        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // search N-C=X groups
        for (int i = 0; i < atoms.length; i++) {
            // Looks for N single-bonded to C or S that is double-bonded to N, O or S, as in the
            // N-C=O of an amide, and flags all three atoms and both bonds. Aromatic bonds carry
            // type 4, so ring bonds marked aromatic never match.
            if (mol.getAtom(i).getAtno() == 7) { // N
                for (int j = 0; j < btab[i].length; j++) {
                    if ((btab[i][j] > -1) &&
                            (bonds[btab[i][j]] & BONDTYPEMASK) == 1 &&
                            (mol.getAtom(j).getAtno() == 6 || mol.getAtom(j).getAtno() == 16)) { // C or S
                        for (int k = 0; k < btab[j].length; k++) {
                            if ((btab[j][k] > -1) &&
                                    (bonds[btab[j][k]] & BONDTYPEMASK) == 2 &&
                                    (mol.getAtom(k).getAtno() == 7 ||
                                            mol.getAtom(k).getAtno() == 8 ||
                                            mol.getAtom(k).getAtno() == 16)) { // N, O or S
                                atoms[i] |= BARREDMASK;
                                atoms[j] |= BARREDMASK;
                                atoms[k] |= BARREDMASK;
                                bonds[btab[i][j]] |= BARREDMASK;
                                bonds[btab[j][k]] |= BARREDMASK;
                            }
                        }
                    }
                }
            }
        }

        initialized |= BARREDMASK;
    }

    private void findBondTypes() {
        // Aromatic flags must exist first so that aromatic bonds get type 4; otherwise every bond
        // would keep the molecule's own type.
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & AROMATICMASK) == AROMATICMASK) {
                // Type 4 is ORed into bits that are still zero here, since setMolecule allocates
                // bonds[] fresh and no other pass writes the type bits.
                bonds[i] |= 4;
            } else {
                bonds[i] |= BONDTYPEMASK & mol.getBond(i).getType();
            }
        }

        initialized |= BONDTYPEMASK;
    }

    private int[] findFused(int r[][]) {
        // Overwrites the shared ringConnections with a matrix sized to r, and only the upper
        // triangle loop runs, so each ring pair is visited once.
        ringConnections = new int[r.length][r.length];

        for (int i = 0; i < r.length; i++) {
            for (int j = 0; j < r[i].length; j++) {
                for (int m = i + 1; m < r.length; m++) {
                    for (int n = 0; n < r[m].length; n++) {
                        // Counts shared atoms per ring pair but stops at 2, so 1 means a single
                        // shared atom (CONNECTION_SPIRO) and 2 means at least two shared atoms
                        // (CONNECTION_FUSED).
                        if (r[i][j] == r[m][n] && ringConnections[i][m] != 2) {
                            ringConnections[i][m]++;
                            ringConnections[m][i]++;
                        }
                    }
                }
            }
        }

        // A ring counts as fused if at least one partner shares two or more atoms with it; in
        // naphthalene both 6-rings share two atoms and the result is [0, 1], while a spiro pair
        // gives an empty result.
        int c = 0;
        for (int i = 0; i < ringConnections.length; i++) {
            for (int m = 0; m < ringConnections[i].length; m++) {
                if (ringConnections[i][m] == 2) {
                    c++;
                    break;
                }
            }
        }

        int d = 0;
        int result[] = new int[c];
        for (int i = 0; i < ringConnections.length; i++) {
            for (int m = 0; m < ringConnections[i].length; m++) {
                if (ringConnections[i][m] == 2) {
                    result[d] = i;
                    d++;
                    break;
                }
            }
        }

        return result;
    }

    private void findFusedAliphaticRings() {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        fusedAliphaticRings = findFused(aliphaticRings);
        initialized |= FUSEDALIPHATICRINGMASK;
    }

    private void findFusedAromaticRings() {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        fusedAromaticRings = findFused(aromaticRings);

        initialized |= FUSEDAROMATICRINGMASK;
    }

    private void findFusedRings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        fusedRings = findFused(rings);
        initialized |= FUSEDRINGMASK;
    }

    private void findHeteroRings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int r[] = new int[rings.length];
        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                // Any non-carbon atom makes the ring hetero; the break makes sure each ring index
                // is stored only once.
                if (mol.getAtom(rings[i][j]).getAtno() != 6) {
                    r[c] = i;
                    c++;
                    break;
                }
            }
        }

        heteroRings = new int[c];
        // r was sized for the worst case of every ring being hetero, so only the first c entries
        // are copied out.
        System.arraycopy(r, 0, heteroRings, 0, c);
        initialized |= HETERORINGMASK;
    }

    private void findHinderedBiarylBridgeBonds() {
        if ((initialized & BONDTYPEMASK) == 0) {
            // bond types are not calculated yet
            findBondTypes();
        }

        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        for (int i = 0; i < btab.length; i++) {
            for (int j = i + 1; j < btab[i].length; j++) {
                // Only single bonds (type 1) between two aromatic atoms are examined; bonds inside
                // aromatic rings carry type 4 and are skipped.
                if ((btab[i][j] != -1) &&
                        (atoms[i] & AROMATICMASK) == AROMATICMASK &&
                        (atoms[j] & AROMATICMASK) == AROMATICMASK &&
                        (bonds[btab[i][j]] & BONDTYPEMASK) == 1) {
                    int c = 0;
                    for (int k = 0; k < btab.length; k++) {
                        if (k != i && k != j) {
                            // A neighbour k of atom i counts once if it has at least two bonds,
                            // besides the one to i, that are not hydrogen-flagged. An
                            // unsubstituted ring carbon with implicit hydrogen has one such bond
                            // and does not count; a ring carbon with a substituent has two and
                            // does.
                            if (btab[i][k] != -1) {
                                int clocal = 0;
                                for (int m = 0; m < btab[k].length; m++) {
                                    if (m != i &&
                                            (btab[k][m] != -1) &&
                                            ((bonds[btab[k][m]] & HYDROGENMASK) == 0) &&
                                            ++clocal == 2) {
                                        c++;
                                        break;
                                    }
                                }
                            }
                            // The c < 3 guard skips the second test once three neighbours have
                            // already been counted.
                            if (c < 3 && (btab[j][k] != -1)) {
                                int clocal = 0;
                                for (int m = 0; m < btab[k].length; m++) {
                                    if (m != j &&
                                            (btab[k][m] != -1) &&
                                            ((bonds[btab[k][m]] & HYDROGENMASK) == 0) &&
                                            ++clocal == 2) {
                                        c++;
                                        break;
                                    }
                                }
                            }
                            // Three counted neighbours across both ends flag the bond: a biphenyl
                            // substituted at 2, 2' and 6 reaches c = 3, while 2,2'-substitution
                            // alone stops at c = 2.
                            if (c > 2) {
                                atoms[i] |= BIARYLMASK;
                                atoms[j] |= BIARYLMASK;
                                bonds[btab[i][j]] |= BIARYLMASK;
                            }
                        }
                    }
                }
            }
        }

        initialized |= BIARYLMASK;
    }

    private void findHydrogens() {
        // Reset to zero first, so repeated runs give the same count instead of adding up.
        explicitHydrogenCount = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (mol.getAtom(i).getAtno() == 1) { // hydrogen
                explicitHydrogenCount++;
                atoms[i] |= HYDROGENMASK;
                // mark the neighboring bonds as well
                for (int j = 0; j < btab.length; j++) {
                    if (btab[i][j] != -1) {
                        bonds[btab[i][j]] |= HYDROGENMASK;
                        break;
                    }
                }
            }
        }
    }

    private void findRingConnections() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        // Unlike findFused, counts are not capped here, so any positive entry means the two rings
        // share at least one atom, spiro or fused.
        ringConnections = new int[rings.length][rings.length];

        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                for (int m = i + 1; m < rings.length; m++) {
                    for (int n = 0; n < rings[m].length; n++) {
                        if (rings[i][j] == rings[m][n]) {
                            ringConnections[i][m]++;
                            ringConnections[m][i]++;
                        }
                    }
                }
            }
        }

        initialized |= RINGCONNECTIONMASK;
    }

    private void findRings() {
        if (sssrModule == null) {
            sssrModule = (CallbackIface) MarvinModule.load("SSSR", null);
        }

        // The module is given the graph first and then asked for the SSSR, which comes back as
        // int[][] of atom indices in ring order.
        sssrModule.callback("setGraph", mol);
        rings = (int[][]) sssrModule.callback("findSSSR", null);

        // Flags ring atoms and bonds the same way findAromatic does, including the closing bond
        // between the last and first atom of each ring.
        for (int i = 0; i < rings.length; i++) {
            atoms[rings[i][0]] |= RINGMASK;
            bonds[btab[rings[i][0]][rings[i][rings[i].length - 1]]] |= RINGMASK;
            for (int j = 1; j < rings[i].length; j++) {
                atoms[rings[i][j]] |= RINGMASK;
                bonds[btab[rings[i][j]][rings[i][j - 1]]] |= RINGMASK;
            }
        }

        initialized |= RINGMASK;
    }

    private void findRingSystems() {
        if ((initialized & RINGCONNECTIONMASK) == 0) {
            findRingConnections();
        }

        int systems[] = new int[rings.length];

        int c = 0;

        // Gives each ring a label from 1 up and merges labels when rings share atoms. With rings 0
        // and 1 both touching ring 2: ring 0 gets label 1 and passes it to ring 2, ring 1 gets
        // label 2, then every ring labelled 2 is relabelled 1, leaving [1, 1, 1].
        for (int i = 0; i < ringConnections.length; i++) {
            if (systems[i] == 0) {
                c++;
                systems[i] = c;
            }

            for (int j = i + 1; j < ringConnections[i].length; j++) {
                if (ringConnections[i][j] > 0) {
                    if (systems[j] == 0) {
                        systems[j] = systems[i];
                    } else {
                        // When j already has a label, every ring carrying i's label, ring i
                        // included, is moved to j's label, so two partial systems become one.
                        int m = systems[i];
                        for (int k = 0; k < systems.length; k++) {
                            if (systems[k] == m) {
                                systems[k] = systems[j];
                            }
                        }
                    }
                }
            }
        }

        // Labels run from 1 up to the ring count, so r[label - 1] marks the labels that survived
        // merging. Surviving labels are then taken in ascending order below, one system each.
        boolean r[] = new boolean[systems.length];

        for (int i = 0; i < systems.length; i++) {
            r[systems[i] - 1] = true;
        }

        c = 0;

        for (int i = 0; i < r.length; i++) {
            if (r[i]) {
                c++;
            }
        }

        ringSystems = new int[c][];

        int label = 0;
        // label ends each while loop as a 0-based index into r and is then incremented to the
        // 1-based label value. With r = [true, false, true] the labels collected are 1 and then 3.
        for (int i = 0; i < c; i++) {
            while (!r[label]) {
                label++;
            }
            label++;
            int d = 0;

            // Two passes again: count the rings with this label, then fill an exact-size array
            // with their indices in ascending order.
            for (int j = 0; j < systems.length; j++) {
                if (systems[j] == label) {
                    d++;
                }
            }

            ringSystems[i] = new int[d];

            d = 0;

            for (int j = 0; j < systems.length; j++) {
                if (systems[j] == label) {
                    ringSystems[i][d] = j;
                    d++;
                }
            }
        }

        initialized |= RINGSYSTEMMASK;
    }

    private void findRotatableBonds() {
        // Checks the license before any flag work, so an unlicensed call fails without changing
        // atoms[] or bonds[].
        checkLicense();

        if ((initialized & BONDTYPEMASK) == 0) { // bond types are not calculated yet
            findBondTypes();
        }

        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if ((initialized & TERMINALMASK) == 0) {
            findTerminalBonds();
        }

        if ((initialized & BARREDMASK) == 0) {
            findBarredGroups();
        }

        if ((initialized & BIARYLMASK) == 0) {
            findHinderedBiarylBridgeBonds();
        }

        // bonds in rings and barred groups are not rotatable
        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & BONDTYPEMASK) == 1 &&
                    (bonds[i] & RINGMASK) == 0 &&
                    (bonds[i] & TERMINALMASK) == 0 &&
                    (bonds[i] & BARREDMASK) == 0 &&
                    (bonds[i] & BIARYLMASK) == 0) {
                bonds[i] |= ROTATABLEMASK;
            }
        }

        // Each atom pair is visited once (j < i). For a triple bond flagged terminal, for example
        // the C≡N of a nitrile, every bond at either atom loses the rotatable flag, so the bond
        // from the chain to the nitrile carbon is not rotatable.
        final int c = btab.length;
        for (int i = 0; i < c; i++) {
            for (int j = 0; j < i; j++) {
                if (btab[i][j] != -1 &&
                        (bonds[btab[i][j]] & BONDTYPEMASK) == 3 &&
                        (bonds[btab[i][j]] & TERMINALMASK) != 0) {
                    for (int k = 0; k < c; k++) {
                        if (btab[i][k] != -1) {
                            bonds[btab[i][k]] = bonds[btab[i][k]] & (~ROTATABLEMASK);
                        }
                        if (btab[j][k] != -1) {
                            bonds[btab[j][k]] = bonds[btab[j][k]] & (~ROTATABLEMASK);
                        }
                    }
                }
            }
        }

        initialized |= ROTATABLEMASK;
    }

    private void findTerminalBonds() {
        for (int i = 0; i < bonds.length; i++) {
            // A bond is terminal if an end atom has one edge, or if its edge count minus its
            // explicit hydrogen count is below 2; for instance an edge count of 4 with an explicit
            // hydrogen count of 3 gives 1.
            if (mol.getBond(i).getAtom1().getEdgeCount() == 1 ||
                    mol.getBond(i).getAtom2().getEdgeCount() == 1 ||
                    mol.getBond(i).getAtom1().getEdgeCount() -
                            mol.getBond(i).getAtom1().getExplicitHcount() < 2 ||
                    mol.getBond(i).getAtom2().getEdgeCount() -
                            mol.getBond(i).getAtom2().getExplicitHcount() < 2) { //terminal
                bonds[i] |= TERMINALMASK;
            }
        }

        initialized |= TERMINALMASK;
    }

    public int fragmentCount() {
        return mol.getFragCount();
    }

    public int fusedAliphaticRingCount() {
        if ((initialized & FUSEDALIPHATICRINGMASK) == 0) {
            findFusedAliphaticRings();
        }
        return fusedAliphaticRings.length;
    }

    public int fusedAliphaticRingCount(int size) {
        if ((initialized & FUSEDALIPHATICRINGMASK) == 0) {
            findFusedAliphaticRings();
        }

        int c = 0;

        for (int i = 0; i < fusedAliphaticRings.length; i++) {
            // size 0 means any size; otherwise the ring is found through its index into
            // aliphaticRings and compared by atom count.
            if (size == 0 || aliphaticRings[fusedAliphaticRings[i]].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] fusedAliphaticRings() {
        return fusedAliphaticRings(0);
    }

    public int[][] fusedAliphaticRings(int size) {
        // The count call also runs the fused-ring search, so fusedAliphaticRings and
        // aliphaticRings are ready for the loop below.
        int c = fusedAliphaticRingCount(size);
        if (c == 0) {
            return null;
        }

        int[][] result = new int[c][];

        c = 0;

        for (int i = 0; i < fusedAliphaticRings.length; i++) {
            if (size == 0 ||
                    aliphaticRings[fusedAliphaticRings[i]].length == size) {
                // Each ring is cloned, so callers never get the cached atom arrays from this
                // method.
                result[c] = aliphaticRings[fusedAliphaticRings[i]].clone();
                c++;
            }
        }

        return result;
    }

    public int fusedAromaticRingCount() {
        if ((initialized & FUSEDAROMATICRINGMASK) == 0) {
            findFusedAromaticRings();
        }
        return fusedAromaticRings.length;
    }

    public int fusedAromaticRingCount(int size) {
        if ((initialized & FUSEDAROMATICRINGMASK) == 0) {
            findFusedAromaticRings();
        }

        int c = 0;

        for (int i = 0; i < fusedAromaticRings.length; i++) {
            // Indices in fusedAromaticRings point into aromaticRings; size 0 accepts rings of any
            // size.
            if (size == 0 || aromaticRings[fusedAromaticRings[i]].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] fusedAromaticRings() {
        return fusedAromaticRings(0);
    }

    public int[][] fusedAromaticRings(int size) {
        int c = fusedAromaticRingCount(size);
        if (c == 0) {
            return null;
        }

        int result[][] = new int[c][];

        c = 0;

        for (int i = 0; i < fusedAromaticRings.length; i++) {
            if (size == 0 || aromaticRings[fusedAromaticRings[i]].length == size) {
                result[c] = aromaticRings[fusedAromaticRings[i]].clone();
                c++;
            }
        }

        return result;
    }

    public int fusedRingCount() {
        if ((initialized & FUSEDRINGMASK) == 0) {
            findFusedRings();
        }
        // Counts SSSR rings that share at least two atoms with some other SSSR ring.
        return fusedRings.length;
    }

    public int[] graphInvariant() {
        if ((initialized & GRAPHINVARIANTMASK) == 0) {
            graphInvariant = new int[atoms.length];
            // The molecule fills the array in place with one value per atom index; the cached
            // array itself is returned below and isAsymmetricAtom reads it too.
            mol.calcDehydrogenizedGrinv(graphInvariant);
            initialized |= GRAPHINVARIANTMASK;
        }

        return graphInvariant;
    }

    public double hararyIndex() {
        if (dtab == null) {
            distanceMatrix();
        }

        if (!connected) {
            return Double.POSITIVE_INFINITY;
        }

        double h = 0;
        for (int i = 0; i < dtab.length; i++) {
            for (int j = i + 1; j < dtab[i].length; j++) {
                // Zero entries (a hydrogen, or i equal to j) are skipped to avoid division by
                // zero. Propane gives 1 + 1 + 1/2 = 2.5.
                if (dtab[i][j] != 0) {
                    h += 1 / (double) dtab[i][j];
                }
            }
        }

        return h;
    }

    public int heteroaliphaticRingCount() {
        return heteroaliphaticRingCount(0);
    }

    public int heteroaliphaticRingCount(int size) {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        int c = 0;

        for (int i = 0; i < aliphaticRings.length; i++) {
            // size 0 counts rings of every size; the break counts each ring once however many
            // non-carbon atoms it holds.
            if (size == 0 || aliphaticRings[i].length == size) {
                for (int j = 0; j < aliphaticRings[i].length; j++) {
                    if (mol.getAtom(aliphaticRings[i][j]).getAtno() != 6) {
                        c++;
                        break;
                    }
                }
            }
        }

        return c;
    }

    public int[][] heteroaliphaticRings() {
        return heteroaliphaticRings(0);
    }

    public int[][] heteroaliphaticRings(int size) {
        int c = heteroaliphaticRingCount(size);
        if (c == 0) {
            return null;
        }

        int[][] result = new int[c][];

        c = 0;

        for (int i = 0; i < aliphaticRings.length; i++) {
            if (size == 0 || aliphaticRings[i].length == size) {
                for (int j = 0; j < aliphaticRings[i].length; j++) {
                    if (mol.getAtom(aliphaticRings[i][j]).getAtno() != 6) {
                        // Two passes with the same test as heteroaliphaticRingCount, so the result
                        // array is filled exactly to size c.
                        result[c] = aliphaticRings[i].clone();
                        c++;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public int heteroaromaticRingCount() {
        return heteroaromaticRingCount(0);
    }

    public int heteroaromaticRingCount(int size) {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        int c = 0;

        for (int i = 0; i < aromaticRings.length; i++) {
            if (size == 0 || aromaticRings[i].length == size) {
                for (int j = 0; j < aromaticRings[i].length; j++) {
                    // A ring counts as heteroaromatic when any atom is not carbon;
                    // carboaromaticRingCount takes this count from the aromatic total.
                    if (mol.getAtom(aromaticRings[i][j]).getAtno() != 6) {
                        c++;
                        break;
                    }
                }
            }
        }

        return c;
    }

    public int[][] heteroaromaticRings() {
        return heteroaromaticRings(0);
    }

    public int[][] heteroaromaticRings(int size) {
        int c = heteroaromaticRingCount(size);
        if (c == 0) {
            return null;
        }

        int[][] result = new int[c][];

        c = 0;

        for (int i = 0; i < aromaticRings.length; i++) {
            if (size == 0 || aromaticRings[i].length == size) {
                for (int j = 0; j < aromaticRings[i].length; j++) {
                    if (mol.getAtom(aromaticRings[i][j]).getAtno() != 6) {
                        result[c] = aromaticRings[i].clone();
                        c++;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public int heteroRingCount() {
        return heteroRingCount(0);
    }

    public int heteroRingCount(int size) {
        if ((initialized & HETERORINGMASK) == 0) {
            findHeteroRings();
        }
        int c = 0;

        for (int i = 0; i < heteroRings.length; i++) {
            // heteroRings holds indices into rings[], so ring sizes are read through that
            // indirection; size 0 means any size.
            if (size == 0 || rings[heteroRings[i]].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] heteroRings() {
        return heteroRings(0);
    }

    public int[][] heteroRings(int size) {
        if (heteroRingCount(size) == 0) {
            return null;
        }

        // The first heteroRingCount call has already run findHeteroRings, so the second call only
        // counts again.
        int result[][] = new int[heteroRingCount(size)][];

        int j = 0;
        for (int i = 0; i < heteroRings.length; i++) {
            if (size == 0 || rings[heteroRings[i]].length == size) {
                result[j] = rings[heteroRings[i]].clone();
                j++;
            }
        }

        return result;
    }

    public int hyperWienerIndex() {
        if (dtab == null) {
            distanceMatrix();
        }

        if (!connected) {
            return Integer.MAX_VALUE;
        }

        int ww = 0;
        for (int i = 0; i < dtab.length; i++) {
            for (int j = i + 1; j < dtab[i].length; j++) {
                // Each pair adds d + d², and d(d + 1) is always even, so halving the total is
                // exact; propane gives (2 + 2 + 6) / 2 = 5.
                ww += dtab[i][j] + dtab[i][j] * dtab[i][j];
            }
        }

        return ww / 2;
    }

    public boolean isAliphaticAtom(int a) {
        // True for every atom without the aromatic flag, explicit hydrogens included.
        return !isAromaticAtom(a);
    }

    public boolean isAromaticAtom(int a) {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        return (atoms[a] & AROMATICMASK) == AROMATICMASK;
    }

    public boolean isAsymmetricAtom(int a) {
        checkLicense();

        atomTable();
        // The degree comes from the neighbour table; only atoms with 3 or 4 neighbours are
        // considered.
        int d = ctab[a].length;

        if (d < 3 || d > 4) {
            return false;
        }

        // an atom with three neighbors and no implicit H can't be asymmetric
        if (d == 3 && mol.getAtom(a).getImplicitHcount() == 0) {
            return false;
        }

        for (int i = 0; i < ctab[a].length; i++) {
            // Explicit hydrogens with mass number 0 are removed from the degree; if fewer than 3
            // neighbours remain, the atom is rejected, so for example a carbon with two such
            // hydrogens fails.
            if (mol.getAtom(ctab[a][i]).getAtno() == 1 && // hydrogen atom bound to this atom
                    mol.getAtom(ctab[a][i]).getMassno() == 0 && // not an isotope
                    --d < 3) {
                return false; //if this atom will have less than 3 neighbors it can't be asymmetric
            }
        }

        // neighbors are not symmetric?
        final int invariant[] = graphInvariant();
        // All neighbours must fall in different graph-invariant classes; a carbon carrying two
        // equivalent methyl groups is rejected here.
        for (int i = 0; i < ctab[a].length; i++) {
            for (int j = i + 1; j < ctab[a].length; j++) {
                if (invariant[ctab[a][i]] == invariant[ctab[a][j]]) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isBarredAtom(int a) {
        if ((initialized & BARREDMASK) == 0) {
            findBarredGroups();
        }

        return (atoms[a] & BARREDMASK) == BARREDMASK;
    }

    public boolean isChainAtom(int a) {
        // Every atom without a ring flag counts, explicit hydrogens included.
        return !isRingAtom(a);
    }

    public boolean isChainBond(int b) {
        return !isRingBond(b);
    }

    public boolean isChiralCenter(int a) {
        // Reads parity directly from the molecule, like chiralCenterCount, without using the ring
        // or flag caches.
        return mol.getParity(a) == 0 ? false : true;
    }

    public boolean isConnected() {
        if (dtab == null) {
            distanceMatrix();
        }

        return connected;
    }

    public boolean isConnected(int atom1, int atom2) {
        if (dtab == null) {
            distanceMatrix();
        }

        // Only the Integer.MAX_VALUE sentinel means unreachable; a pair involving an explicit
        // hydrogen reads 0 and so counts as connected.
        return dtab[atom1][atom2] != Integer.MAX_VALUE;
    }

    public boolean isRingAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        return (atoms[a] & RINGMASK) == RINGMASK;
    }

    public boolean isRingBond(int b) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        return (bonds[b] & RINGMASK) == RINGMASK;
    }

    public boolean isRotatableBond(int b) {
        if ((initialized & ROTATABLEMASK) == 0) {
            findRotatableBonds();
        }

        return (bonds[b] & ROTATABLEMASK) == ROTATABLEMASK;
    }

    public int[] largestRing() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if (rings.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < rings.length; i++) {
            // The strict comparison keeps the first ring of the largest size in SSSR order; a copy
            // of it is returned.
            if (s < rings[i].length) {
                s = rings[i].length;
                j = i;
            }
        }

        return rings[j].clone();
    }

    public int largestRingSize() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }
        int s = 0;

        for (int i = 0; i < rings.length; i++) {
            if (s < rings[i].length) {
                s = rings[i].length;
            }
        }

        // Returns 0 when the molecule has no rings.
        return s;
    }

    public int largestRingSizeOfAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }
        int s = 0;

        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                // Only rings containing atom a count; 0 means the atom is in no SSSR ring.
                if (rings[i][j] == a && s < rings[i].length) {
                    s = rings[i].length;
                }
            }
        }

        return s;
    }

    public int[] largestRingSystem() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        if (ringSystems.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            // A system's size is its number of rings, not atoms, and the result lists ring indices
            // into rings[].
            if (s < ringSystems[i].length) {
                s = ringSystems[i].length;
                j = i;
            }
        }

        return ringSystems[j].clone();
    }

    public int largestRingSystemSize() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }
        int s = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            if (s < ringSystems[i].length) {
                s = ringSystems[i].length;
            }
        }

        return s;
    }

    public int plattIndex() {
        atomTable();
        int p = 0;

        for (int i = 0; i < ctab.length; i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                // Each bond is seen from both ends, so the i < neighbour test counts it once. Each
                // bond adds deg(i) + deg(j) - 2; propane gives 1 + 1 = 2.
                if (i < ctab[i][j]) {
                    p += ctab[i].length + ctab[ctab[i][j]].length - 2;
                }
            }
        }
        return p;
    }

    public double randicIndex() {
        atomTable();
        double r = 0;

        for (int i = 0; i < ctab.length; i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                if (i < ctab[i][j]) {
                    // Adds 1/sqrt(deg(i) * deg(j)) per bond; bonded atoms have degree at least 1,
                    // so the product is never 0. Propane gives 2 / sqrt(2) ≈ 1.414.
                    r += Math.sqrt(1.0 / (ctab[i].length * ctab[ctab[i][j]].length));
                }
            }
        }

        return r;
    }

    public int ringAtomCount() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;

        for (int i = 0; i < atoms.length; i++) {
            // Ring atoms are atoms in at least one SSSR ring; chainAtomCount subtracts this count.
            if ((atoms[i] & RINGMASK) == RINGMASK) {
                c++;
            }
        }

        return c;
    }

    public int ringBondCount() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;

        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & RINGMASK) == RINGMASK) {
                c++;
            }
        }

        return c;
    }

    public int ringCount() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }
        return rings.length;
    }

    public int ringCount(int size) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            if (rings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    public int ringCountOfAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                if (rings[i][j] == a) {
                    // The break counts each ring once even if an atom index were listed twice in
                    // it.
                    c++;
                    break;
                }
            }
        }

        return c;
    }

    public int[][] rings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if (rings.length == 0) {
            return null;
        }

        // Shallow copy: the outer array is new but each ring is the cached int[].
        return rings.clone();
    }

    public int[][] rings(int size) {
        int c = ringCount(size);
        if (c == 0) {
            return null;
        }

        int result[][] = new int[c][];

        int j = 0;
        for (int i = 0; i < rings.length; i++) {
            if (rings[i].length == size) {
                result[j] = rings[i].clone();
                j++;
            }
        }

        return result;
    }

    public int ringSystemCount() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }
        return ringSystems.length;
    }

    public int ringSystemCount(int size) {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        int c = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            // size is the number of rings in a system, not the number of atoms.
            if (ringSystems[i].length == size) {
                c++;
            }
        }

        return c;
    }

    public int[][] ringSystems() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        if (ringSystems.length == 0) {
            return null;
        }

        return ringSystems.clone();
    }

    public int[][] ringSystems(int size) {
        int c = ringSystemCount(size);
        if (c == 0) {
            return null;
        }

        int[][] result = new int[c][];

        int j = 0;
        for (int i = 0; i < ringSystems.length; i++) {
            if (ringSystems[i].length == size) {
                result[j] = ringSystems[i].clone();
                j++;
            }
        }

        return result;
    }

    public int rotatableBondCount() {
        if ((initialized & ROTATABLEMASK) == 0) {
            findRotatableBonds();
        }

        int c = 0;
        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & ROTATABLEMASK) == ROTATABLEMASK) {
                c++;
            }
        }

        return c;
    }

    public int shortestPath(int atom1, int atom2) {
        if (dtab == null) {
            distanceMatrix();
        }

        // Returns 0 for the same atom or any explicit hydrogen, and Integer.MAX_VALUE when no path
        // exists.
        return dtab[atom1][atom2];
    }

    public int[] smallestRing() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if (rings.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < rings.length; i++) {
            // s == 0 marks "nothing seen yet", since ring sizes are positive; the first smallest
            // ring in SSSR order wins, and the cached array itself is returned.
            if (s == 0 || s > rings[i].length) {
                s = rings[i].length;
                j = i;
            }
        }

        return rings[j];
    }

    public int smallestRingSize() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int s = 0;

        for (int i = 0; i < rings.length; i++) {
            if (s == 0 || s > rings[i].length) {
                s = rings[i].length;
            }
        }

        // Returns 0 when the molecule has no rings.
        return s;
    }

    public int[] smallestRingSystem() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        if (ringSystems.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            // Size is counted in rings per system; the cached index array of the first smallest
            // system is returned.
            if (s == 0 || s > ringSystems[i].length) {
                s = ringSystems[i].length;
                j = i;
            }
        }

        return ringSystems[j];
    }

    public int smallestRingSystemSize() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        int s = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            if (s == 0 || s > ringSystems[i].length) {
                s = ringSystems[i].length;
            }
        }

        return s;
    }

    public int smallestRingSizeOfAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int s = 0;

        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                // Only rings containing atom a count; 0 means the atom is in no ring.
                if (rings[i][j] == a && (s == 0 || s > rings[i].length)) {
                    s = rings[i].length;
                }
            }
        }

        return s;
    }

    public String stereo(int a) {
        // The molecule's chirality code 128 maps to "R" and 256 to "S"; any other code gives an
        // empty string.
        switch (mol.getChirality(a)) {
            case 128:
                return "R";
            case 256:
                return "S";
            default:
                return "";
        }
    }

    public String stereo(int a1, int a2) {
        // Unbonded atom pairs give an empty string before the bond is looked up.
        if (btab[a1][a2] == -1) {
            return "";
        }

        // The molecule's double-bond stereo code 64 maps to "E" and 128 to "Z"; anything else
        // gives an empty string.
        switch (mol.getStereo2(mol.getBond(btab[a1][a2]))) {
            case 64:
                return "E";
            case 128:
                return "Z";
            default:
                return "";
        }
    }

    public int stereoDoubleBondCount() {
        int c = 0;
        for (int i = 0; i < btab.length; i++) {
            // j starts above i, so each bond is counted once and only E or Z codes count.
            for (int j = i + 1; j < btab.length; j++) {
                if (btab[i][j] != -1) {
                    final int s = mol.getStereo2(mol.getBond(btab[i][j]));
                    if (s == 128 || s == 64) {
                        c++;
                    }
                }
            }
        }
        return c;
    }

    public double stericEffectIndex(int a) {
        if (dtab == null) {
            distanceMatrix();
        }

        double h = 0;
        final double crad = PeriodicSystem.getCovalentRadius(6); //carbon

        for (int i = 0; i < dtab[a].length; i++) {
            // Skips a itself, unreachable atoms and explicit hydrogens, whose distances are 0.
            if (i != a && dtab[a][i] != Integer.MAX_VALUE && dtab[a][i] != 0) {
                double r = PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno()) / crad;
                // Adds (covalent radius relative to carbon)³ / distance³; a carbon two bonds away
                // contributes 1/8 = 0.125.
                h += (r * r * r) / (dtab[a][i] * dtab[a][i] * dtab[a][i]);
            }
        }

        return h;
    }

    public int szegedIndex() {
        if (dtab == null) {
            distanceMatrix();
        }

        int s = 0;
        for (int i = 0; i < dtab.length; i++) {
            for (int j = i + 1; j < dtab[i].length; j++) {
                // For each bond, counts the atoms strictly closer to one end than the other;
                // equidistant atoms count for neither end.
                if (dtab[i][j] == 1) {
                    // Both counts start at 1 for the bond atoms themselves. For propane each bond
                    // gives 1 * 2, so the index is 4.
                    int ni = 1;
                    int nj = 1;
                    for (int k = 0; k < dtab[i].length; k++) {
                        if (k != i && k != j) {
                            if (dtab[i][k] < dtab[j][k]) {
                                ni++;
                            } else if (dtab[i][k] > dtab[j][k]) {
                                nj++;
                            }
                        }
                    }
                    s += ni * nj;
                }
            }
        }

        return s;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        // Returns the license state without throwing, whereas checkLicense throws when the group
        // is not licensed.
        return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
    }

    public int wienerIndex() {
        if (dtab == null) {
            distanceMatrix();
        }

        if (!connected) {
            return Integer.MAX_VALUE;
        }

        int w = 0;
        for (int i = 0; i < dtab.length; i++) {
            for (int j = i + 1; j < dtab[i].length; j++) {
                // Sums distances over unordered pairs, with explicit hydrogens adding 0; propane
                // gives 1 + 1 + 2 = 4.
                w += dtab[i][j];
            }
        }

        return w;
    }

    public int wienerPolarity() {
        if (dtab == null) {
            distanceMatrix();
        }

        if (!connected) {
            return Integer.MAX_VALUE;
        }

        int p = 0;
        for (int i = 0; i < dtab.length; i++) {
            for (int j = i + 1; j < dtab[i].length; j++) {
                // Counts unordered atom pairs exactly three bonds apart; butane has one such pair,
                // its two end carbons.
                if (dtab[i][j] == 3) {
                    p++;
                }
            }
        }

        return p;
    }
}
