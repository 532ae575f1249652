/*
 * Recognizes a chain of at least six six-membered rings in which each inner ring is fused at
 * neighbouring bonds, and names it as a helicene with a Greek-numeral prefix. create takes the
 * linear ring order from the ring system, then follows bonds between consecutive fusion bonds:
 * each next fusion bond must contain an atom bonded to the one found before. From the two end
 * fusions it derives a start atom and a direction on the first and last ring. recognize passes
 * these to RingSystem.fusedNumbering to build one candidate numbering from each end.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class Polyhelicene extends SpecialFusedRingSystem {
    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[] ringOrder = rs.getLinearFusedRings();
        if (ringOrder==null) return null;
        int nrings = ringOrder.length;
        if (nrings<6) return null;
        for (int r = ringOrder.length;--r>=0;) {
            if (rs.getRing(r).length!=6) return null;
        }
        int firstAtom,fusion0[]=rs.getFusion(ringOrder[0],ringOrder[1]);
        int[] fusion = rs.getFusion(ringOrder[1],ringOrder[2]);
        firstAtom = fusion0[0];
        // Picks the atom of the first fusion bond that is bonded to an atom of the second fusion
        // bond; if neither atom is, ring 1 is not fused at neighbouring bonds and the candidate is
        // rejected.
        int atom = hasBond(m, firstAtom, fusion);
        if (atom==-1) {
            firstAtom = fusion0[1];
            atom = hasBond(m, firstAtom, fusion);
        }
        if (atom==-1) {
            return null;
        }
        // Walks on from the atom found: in each following ring, the next fusion bond must contain
        // a neighbour of that atom.
        for (int i = 2;i<ringOrder.length-1;i++) {
            fusion = rs.getFusion(ringOrder[i],ringOrder[i+1]);
            atom = hasBond(m, atom, fusion);
            if (atom==-1) return null;
        }
        int firstDir = getStartDir(rs.getRing(ringOrder[0]),firstAtom,fusion0);
        int lastDir = getStartDir(rs.getRing(ringOrder[nrings-1]),atom,fusion);
        int lastAtom = Util.indexOf(atom,rs.getRing(ringOrder[nrings-1]));
        firstAtom = Util.indexOf(firstAtom,rs.getRing(ringOrder[0]));
        // Moves one step from the fusion atom away from its partner; e.g. fusion atom at index 0
        // and partner at index 5 give dir -5, and (0-5+6)%6 = 1.
        firstAtom = (firstAtom+firstDir+6)%6;
        lastAtom = (lastAtom+lastDir+6)%6;
        return new Polyhelicene(m, atomIndexMap, rs, ringOrder, firstAtom, firstDir, lastAtom, lastDir);
    }
    /**
     * Returns the first atom of atoms2, scanned from the end, that shares a bond with atom1, or -1
     * if none does.
     */
    static int hasBond(Molecule m, int atom1, int atoms2[]) {
        MolAtom a1 = m.getAtom(atom1);
        for (int i=atoms2.length;--i>=0;) {
            int atom2 = atoms2[i];
            if (a1.getEdgeTo(m.getAtom(atom2))!=null) return atom2;
        }
        return -1;
    }
    /**
     * Returns the difference of ring positions between a fusion atom and its partner, which for
     * neighbours in a six-ring is ±1, or ±5 at the wrap; callers use it as a numbering direction.
     */
    static int getStartDir(int ring[], int atom, int fusion[]) {
        int other = ((atom==fusion[0])?fusion[1]:fusion[0]);
        atom = Util.indexOf(atom,ring);
        other = Util.indexOf(other,ring);
        return atom-other;
    }

    // start atom & start dir for left and right side
    int numberingStart1, numberingStart2, numberingDir1, numberingDir2;
    int[] ringOrder;

    private Polyhelicene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, int numberingStart1, int numberingDir1, int numberingStart2, int numberingDir2) {
        super(m, atomIndexMap, rs);
        this.ringOrder = ringOrder;
        this.numberingStart1 = numberingStart1;
        this.numberingDir1 = numberingDir1;
        this.numberingStart2 = numberingStart2;
        this.numberingDir2 = numberingDir2;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        return Chem.greek(ringOrder.length)+"helicene";
    }

    @Override
    int[][][] recognize() {
        // Only slot [k][1] of each of the two entries is filled, with one numbering from each end
        // ring; slot [k][0] stays zero.
        int[][][] res = new int[2][2][originalMolecule.getAtomCount()];
        rs.fusedNumbering(ringOrder[0], numberingStart1, numberingDir1, res[0][1]);
        rs.fusedNumbering(ringOrder[ringOrder.length-1], numberingStart2, numberingDir2, res[1][1]);
        return res;
    }
}
