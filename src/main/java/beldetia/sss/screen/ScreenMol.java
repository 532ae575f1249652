package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Chemical hashed fingerprint of a molecule: every linear path of atoms and bonds up to a given
 * number of bonds (and every ring, if the rings are given) is hashed to a few bits of a bit
 * string. A substructure has no bit that its superstructures do not have, so the fingerprint
 * screens out targets that cannot contain a query. Paths through hydrogens, query atoms (other
 * than elements of known aromaticity) and query bonds are left out, so a query sets no bit that a
 * matching target may lack.
 */
public class ScreenMol {

    private static final int MAX_RING_SIZE = 14;
    private static final int RING_LIMIT = 1000;

    private final Molecule mol;
    private final int bytes;
    private int[][] aliphaticRings = null;
    private int[][] aromaticRings = null;

    /**
     * @param mol the molecule
     * @param bytes the length of the fingerprint in bytes
     */
    public ScreenMol(Molecule mol, int bytes) {
        this.mol = mol;
        this.bytes = bytes;
    }

    /**
     * Sets the rings (as atom index arrays) that the ring fingerprint hashes.
     */
    public void setRings(int[][] aliphaticRings, int[][] aromaticRings) {
        this.aliphaticRings = aliphaticRings;
        this.aromaticRings = aromaticRings;
    }

    /**
     * Computes the fingerprint of a molecule.
     * @param mol the molecule
     * @param bytes the length in bytes
     * @param bondCount the number of bonds in the longest path
     * @param bitCount the number of bits set for each path
     * @param aromatizationType the aromatization model for finding the aromatic rings
     * @param withRings true to hash the rings too
     * @return the fingerprint
     */
    public static byte[] fingerprint(Molecule mol, int bytes, int bondCount, int bitCount,
            int aromatizationType, boolean withRings) {
        ScreenMol sm = new ScreenMol(mol, bytes);
        if (withRings && mol.getAtomCount() > 0) {
            int[][][] r = mol.getAromaticAndAliphaticRings(aromatizationType, false, false,
                    MAX_RING_SIZE, RING_LIMIT);
            sm.setRings(r[1], r[0]);
        }
        return sm.getFingerprints(bondCount, bitCount)[withRings ? 1 : 0];
    }

    /**
     * Returns the fingerprints: [0] of the paths only, [1] of the paths and the rings set by
     * {@link #setRings}.
     * @param bondCount the number of bonds in the longest path
     * @param bitCount the number of bits set for each path
     */
    public byte[][] getFingerprints(int bondCount, int bitCount) {
        byte[] paths = new byte[bytes];
        int ac = mol.getAtomCount();
        int[] atoms = new int[bondCount + 1];
        int[] bonds = new int[bondCount];
        boolean[] onPath = new boolean[ac];
        for (int i = 0; i < ac; i++) {
            if (isPlainAtom(mol.getAtom(i))) {
                atoms[0] = i;
                onPath[i] = true;
                walk(paths, atoms, bonds, 0, bondCount, bitCount, onPath);
                onPath[i] = false;
            }
        }
        byte[] withRings = paths.clone();
        addRings(withRings, aliphaticRings, bitCount);
        addRings(withRings, aromaticRings, bitCount);
        return new byte[][] {paths, withRings};
    }

    /**
     * An element atom without an atom list or query string; one with SMARTS query properties only
     * if its aromaticity is known (as the SMARTS reader marks C, N, O, c, ...), since its other
     * properties only narrow it down.
     */
    private static boolean isPlainAtom(MolAtom a) {
        int z = a.getAtno();
        return z > 1 && z < 110 && a.getList() == null
            && (a.getQuerystr() == null || a.getQuerystr().length() == 0)
            && (!a.isQProp() || a.getQueryAromaticity() != 0);
    }

    private static int plainBondType(MolBond b) {
        int t = b.getType() & MolBond.TYPE_MASK;
        return t >= MolBond.SINGLE && t <= MolBond.AROMATIC ? t : -1;
    }

    /** Hashes the path of length bonds, then extends it by one bond in every way. */
    private void walk(byte[] fp, int[] atoms, int[] bonds, int length, int maxLength,
            int bitCount, boolean[] onPath) {
        hashPath(fp, atoms, bonds, length, bitCount);
        if (length == maxLength) {
            return;
        }
        MolAtom a = mol.getAtom(atoms[length]);
        for (int j = 0; j < a.getEdgeCount(); j++) {
            MolBond b = (MolBond) a.getEdge(j);
            MolAtom o = (MolAtom) b.getOtherNode(a);
            int oi = mol.indexOf(o);
            int bt = plainBondType(b);
            if (oi < 0 || onPath[oi] || bt < 0 || !isPlainAtom(o)) {
                continue;
            }
            atoms[length + 1] = oi;
            bonds[length] = bt;
            onPath[oi] = true;
            walk(fp, atoms, bonds, length + 1, maxLength, bitCount, onPath);
            onPath[oi] = false;
        }
    }

    private void hashPath(byte[] fp, int[] atoms, int[] bonds, int length, int bitCount) {
        // the path is read in the direction giving the smaller sequence, so both ends give the
        // same hash
        int dir = 0;
        for (int k = 0; k <= length && dir == 0; k++) {
            int f = mol.getAtom(atoms[k]).getAtno();
            int r = mol.getAtom(atoms[length - k]).getAtno();
            if (f == r && k < length) {
                f = bonds[k];
                r = bonds[length - 1 - k];
            }
            dir = Integer.compare(f, r);
        }
        long h = 1469598103934665603L;
        for (int k = 0; k <= length; k++) {
            int ai = dir <= 0 ? k : length - k;
            h = mix(h, mol.getAtom(atoms[ai]).getAtno());
            if (k < length) {
                h = mix(h, 200 + bonds[dir <= 0 ? k : length - 1 - k]);
            }
        }
        setBits(fp, h, bitCount);
    }

    private void addRings(byte[] fp, int[][] rings, int bitCount) {
        if (rings == null) {
            return;
        }
        int[][] btab = mol.getBtab();
        for (int i = 0; i < rings.length; i++) {
            int[] r = rings[i];
            int[] labels = new int[r.length * 2];
            boolean plain = true;
            for (int j = 0; j < r.length && plain; j++) {
                MolAtom a = mol.getAtom(r[j]);
                int b = btab[r[j]][r[(j + 1) % r.length]];
                int bt = b < 0 ? -1 : plainBondType(mol.getBond(b));
                plain = isPlainAtom(a) && bt >= 0;
                labels[2 * j] = a.getAtno();
                labels[2 * j + 1] = 200 + bt;
            }
            if (!plain) {
                continue;
            }
            // the ring is hashed from its size and its sorted atom and bond labels, so the
            // starting atom and the direction do not count
            Arrays.sort(labels);
            long h = mix(1469598103934665603L, 1000 + r.length);
            for (int j = 0; j < labels.length; j++) {
                h = mix(h, labels[j]);
            }
            setBits(fp, h, bitCount);
        }
    }

    private static long mix(long h, int v) {
        h ^= v;
        h *= 1099511628211L;
        return h ^ (h >>> 29);
    }

    private void setBits(byte[] fp, long h, int bitCount) {
        int bits = bytes * 8;
        if (bits == 0) {
            return;
        }
        long x = h;
        for (int k = 0; k < bitCount; k++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
            int bit = (int) ((x >>> 33) % bits);
            fp[bit >> 3] |= (byte) (1 << (bit & 7));
        }
    }
}
