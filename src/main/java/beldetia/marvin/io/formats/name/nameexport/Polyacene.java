/*
 * Recognises a fused system of at least four six-membered rings in one linear chain, allowing at
 * most a single bend in the middle, which marks the aphene form. It names it from the ring count
 * and supplies numberings along the fused ring order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyacene extends SpecialFusedRingSystem {

    //////////////////////////////////////// STATIC METHODS ////////////////////////////////////////////////////////////////////////////

    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[][] rings = rs.getRings();
        int nrings = rings.length;
        if (nrings < 4) {
            return null;
        }
        for (int i = nrings; --i >= 0; ) {
            if (rings[i].length != 6) {
                return null;
            }
        }
        int[] ringOrder = rs.getLinearFusedRings();
        if (ringOrder == null) {
            return null;
        }
        boolean polyaphene = false;
        // Checks each run of three consecutive rings from the end. A bend is allowed only once,
        // and only at ringIndex 1+nrings/2 or 1+(nrings-1)/2. Example: with four rings the bend
        // may be at ringIndex 2 or 3, while with five rings only 3 passes.
        for (int ringIndex = nrings; --ringIndex >= 2; ) {
            if (rs.straight(ringOrder[ringIndex - 2], ringOrder[ringIndex - 1], ringOrder[ringIndex])) {
                continue;
            }
            if (polyaphene || ringIndex != (1 + nrings / 2) && ringIndex != (1 + (nrings - 1) / 2)) {
                return null;
            }
            polyaphene = true;
        }
        return new Polyacene(m, atomIndexMap, rs, ringOrder, polyaphene);
    }

    //////////////////////////////// BEGIN NON-STATIC PART /////////////////////////////////////////////////////////////////////////////

    int[] ringOrder;

    boolean polyaphene;

    private Polyacene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, boolean polyaphene) {
        super(m, atomIndexMap, rs);
        this.ringOrder = ringOrder;
        this.polyaphene = polyaphene;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer();
        res.append(Chem.greek(originalMolecule.getSSSR().length));
        // The descriptor ignores its arguments and depends only on the SSSR count and the bend
        // flag.
        Util.appendRemovingVowel(polyaphene ? "aphene" : "acene", res);
        return res.toString();
    }

    int[][][] recognize() {
        int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
        // Room for four numberings. Each is stored as {null, numbering}, and slots without a
        // numbering stay null.
        int[][][] res = new int[4][][];
        for (int i = numberings.length; --i >= 0; ) {
            res[i] = new int[][] {null, numberings[i]};
        }
        return res;
    }


}
