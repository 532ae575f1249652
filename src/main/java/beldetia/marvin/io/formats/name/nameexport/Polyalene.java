/*
 * Recognises two fused rings of equal size, excluding six-membered pairs and five-membered pairs
 * that contain heteroatoms. It names them from the ring size plus "alene" and numbers them as a
 * linear fusion of rings 0 and 1.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyalene extends SpecialFusedRingSystem {

    //////////////////////////////////////// STATIC METHODS ////////////////////////////////////////////////////////////////////////////

    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[][] rings = rs.getRings();
        if (rings.length != 2) {
            return null;
        }
        if (rings[0].length != rings[1].length) {
            return null;
        }
        int len = rings[0].length;
        // A pair of six-membered rings gets no instance here.
        if (len == 6) {
            return null;
        }
        if (len == 5 && HeteroAnalyser.hasHeteroAtoms(m)) {
            return null;
        }
        return new Polyalene(m, atomIndexMap, rs, len);
    }

    //////////////////////////////// BEGIN NON-STATIC PART /////////////////////////////////////////////////////////////////////////////

    int size;

    private Polyalene(Molecule m, int[] atomIndexMap, RingSystem rs, int size) {
        super(m, atomIndexMap, rs);
        this.size = size;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer();
        // Only the ring size is used; the descriptor arguments play no part in the name.
        res.append(Chem.greek(size));
        Util.appendRemovingVowel("alene", res);
        return res.toString();
    }

    int[][][] recognize() {
        // The two rings are taken in the order 0, 1. Each numbering is stored as {null, numbering}
        // in a four-slot array, and unused slots stay null.
        int[][] numberings = rs.linearFusedNumberings(new int[] {0, 1}, originalMolecule.getAtomCount());
        int[][][] res = new int[4][][];
        for (int i = numberings.length; --i >= 0; ) {
            res[i] = new int[][] {null, numberings[i]};
        }
        return res;
    }

}
