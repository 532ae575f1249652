/*
 * Recognizes a central ring with single six-membered rings fused to it, and names it from a
 * multiplying prefix plus phenylene. create checks this shape and records the number of fusions
 * and the index of the central ring. recognize then builds two numberings for each outer ring.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

public class Polyphenylene extends SpecialFusedRingSystem {
    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[][] rings = rs.getRings();
        if (rings.length<3) return null;
        int center = 0;
        int[] centerRing = rings[center];
        int[][] fusions = rs.getFusions(center);
        // Ring 0 is taken as the center unless it has exactly one fusion; in that case it is an
        // outer ring, and the ring it is fused to is tried as the center.
        if (fusions.length==1) {
            center = fusions[0][0];
            centerRing = rings[center];
            fusions = rs.getFusions(center);
        }
        if (fusions.length!=rings.length-1) {
            return null;
        }
        // Each fusion uses two atoms of the center, so the center must consist of fusion atoms
        // only, e.g. a six-membered ring with three fusions.
        if (fusions.length*2!=centerRing.length) {
            return null;
        }
        for (int r = rings.length; --r>=0;) {
            if (r==center) continue;
            if (rings[r].length!=6) return null;
            if (rs.getFusions(r).length!=1) return null;
        }
        return new Polyphenylene(m, atomIndexMap, rs, fusions.length, center);
    }
    // size >= 2
    int size;
    int center;

    private Polyphenylene(Molecule m, int[] atomIndexMap, RingSystem rs, int size, int center) {
        super(m, atomIndexMap, rs);
        this.size = size;
        this.center = center;
    }
    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer();
        res.append(Chem.multiplier(size));
        Util.appendRemovingVowel("phenylene",res);
        return res.toString();
    }
    @Override
    int[][][] recognize() {
        int[][][] res = new int[size*2][2][originalMolecule.getAtomCount()];
        int n = 0;
        // The system has size+1 rings; each non-central ring yields one numbering in each
        // direction, which fills all size*2 slots.
        for (int i = size+1;--i>=0;) {
            if (i==center) continue;
            rs.fusedNumberingFromNextFusionNeighbourAtom(i,0,1,res[n++][1]);
            rs.fusedNumberingFromNextFusionNeighbourAtom(i,-1,-1,res[n++][1]);
        }
        return res;
    }
}
