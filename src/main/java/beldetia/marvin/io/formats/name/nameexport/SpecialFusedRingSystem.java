package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Fused ring systems with names of their own series: acenes and aphenes, helicenes, alenes and
 * phenylenes.
 */
abstract class SpecialFusedRingSystem extends SimplePart {

    RingSystem rs;

    SpecialFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs) {
        super(m, atomIndexMap);
        this.rs = rs;
    }

    /**
     * @return the part of the first series that the ring system belongs to, or null
     */
    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        SpecialFusedRingSystem res = Polyacene.create(m, atomIndexMap, rs);
        if (res == null) {
            res = Polyhelicene.create(m, atomIndexMap, rs);
        }
        if (res == null) {
            res = Polyalene.create(m, atomIndexMap, rs);
        }
        if (res == null) {
            res = Polyphenylene.create(m, atomIndexMap, rs);
        }
        return res;
    }
}
