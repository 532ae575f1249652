package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * A benzene ring fused to one heteromonocycle of five to seven atoms whose fusion atoms are
 * carbons: "1,4-benzodioxine", "1,3-benzoxazole", "1-benzofuran". The name is "benzo" and the
 * Hantzsch-Widman (or retained) name of the heteroring; the hetero atom locants stand before it.
 * The numbering starts in the heteroring next to a fusion atom, goes round the heteroring, over
 * the other fusion atom ("3a") and the benzene ring to the first fusion atom ("7a").
 */
class BenzoHeterocycle extends SimplePart {

    /** the heteroring, starting and ending at the fusion atoms */
    private int[] heteroRing;

    /** the benzene ring, starting and ending at the fusion atoms */
    private int[] benzoRing;

    static SimplePart create(Molecule m, int[] atomIndexMap) {
        int[][] rings = m.getSSSR();
        if (rings.length != 2) {
            return null;
        }
        for (int b = 0; b < 2; b++) {
            int[] benzo = rings[b];
            int[] hetero = rings[1 - b];
            if (benzo.length != 6 || hetero.length < 5 || hetero.length > 7 || heteroCount(m, benzo) > 0
                    || heteroCount(m, hetero) == 0) {
                continue;
            }
            int[] shared = Util.intersection(benzo, hetero, 2);
            if (shared[0] != 2 || m.getAtom(shared[1]).getAtno() != 6 || m.getAtom(shared[2]).getAtno() != 6) {
                continue;
            }
            return new BenzoHeterocycle(m, atomIndexMap, orient(hetero, shared[1], shared[2]),
                    orient(benzo, shared[2], shared[1]));
        }
        return null;
    }

    private static int heteroCount(Molecule m, int[] ring) {
        int n = 0;
        for (int i = 0; i < ring.length; i++) {
            if (m.getAtom(ring[i]).getAtno() != 6) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return the ring from atom "from" round to atom "to" the long way (not over their bond)
     */
    private static int[] orient(int[] ring, int from, int to) {
        int len = ring.length;
        int start = Util.indexOf(from, ring);
        int dir = ring[(start + 1) % len] == to ? -1 : 1;
        int[] res = new int[len];
        for (int i = 0; i < len; i++) {
            res[i] = ring[(start + dir * i + len) % len];
        }
        return res;
    }

    private BenzoHeterocycle(Molecule m, int[] atomIndexMap, int[] heteroRing, int[] benzoRing) {
        super(m, atomIndexMap);
        this.heteroRing = heteroRing;
        this.benzoRing = benzoRing;
    }

    /**
     * Two numberings: from either fusion atom round the heteroring.
     */
    int[][][] recognize() {
        int[] reversedHetero = reverse(heteroRing);
        int[] reversedBenzo = reverse(benzoRing);
        return new int[][][] {{null, numbering(heteroRing, benzoRing)}, {null, numbering(reversedHetero, reversedBenzo)}};
    }

    private static int[] reverse(int[] ring) {
        // the reversed ring starts at the other fusion atom
        int len = ring.length;
        int[] res = new int[len];
        for (int i = 0; i < len; i++) {
            res[i] = ring[len - 1 - i];
        }
        return res;
    }

    /**
     * @param hetero the heteroring from fusion atom f1 to fusion atom f2
     * @param benzo the benzene ring from f2 to f1
     */
    private int[] numbering(int[] hetero, int[] benzo) {
        int[] numbering = new int[originalMolecule.getAtomCount()];
        int loc = 0;
        for (int i = 1; i < hetero.length - 1; i++) {
            numbering[hetero[i]] = ++loc;
        }
        numbering[hetero[hetero.length - 1]] = Util.locant(loc, 0, 1, 0);
        for (int i = 1; i < benzo.length - 1; i++) {
            numbering[benzo[i]] = ++loc;
        }
        numbering[hetero[0]] = Util.locant(loc, 0, 1, 0);
        return numbering;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer("benzo");
        Util.appendRemovingVowel(heteroringName(), res);
        return res.toString();
    }

    /**
     * @return the name of the heteroring: "furan", "thiophene", "pyran" for one O or S, else its
     *         Hantzsch-Widman name
     */
    private String heteroringName() {
        int size = heteroRing.length;
        HeteroAnalyser.HeteroAtom[] atoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule,
                new int[originalMolecule.getAtomCount()], null);
        if (atoms.length == 1) {
            int atno = atoms[0].atno;
            if (size == 5 && atno == 8) {
                return "furan";
            } else if (size == 5 && atno == 16) {
                return "thiophene";
            } else if (size == 6 && atno == 8) {
                return "pyran";
            }
        }
        StringBuffer res = new StringBuffer();
        int i = 0;
        while (i < atoms.length) {
            int n = 1;
            while (i + n < atoms.length && atoms[i + n].atno == atoms[i].atno) {
                n++;
            }
            String prefix = Chem.greek(n) + Chem.aPrefixForAtom(atoms[i].atno, true, i + n == atoms.length);
            if (res.length() == 0) {
                res.append(prefix);
            } else {
                Util.appendRemovingVowel(prefix, res);
            }
            i += n;
        }
        Util.appendRemovingVowel(Chem.unsaturatedHantzschWidman(size, atoms), res);
        return res.toString();
    }

    /**
     * The hetero atoms are named in the descriptor; only their locants stand before it.
     */
    boolean ignoreHeteroAtoms() {
        return true;
    }

    /**
     * Named as a whole mancude system, like a fused ring system: saturation is told by hydro
     * prefixes, not by its bonds.
     */
    boolean hasRetainedName() {
        return true;
    }

    boolean hasSaturatedBase() {
        return false;
    }
}
