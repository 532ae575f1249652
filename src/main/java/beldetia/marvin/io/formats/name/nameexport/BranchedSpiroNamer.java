package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * The namer of branched polyspiro systems: ring systems joined by spiro atoms where one ring
 * system carries more than two spiro unions. Unbranched systems are left to
 * UnbranchedSpiroNamer.
 */
class BranchedSpiroNamer {

    /**
     * @return null for an unbranched spiro system, which the unbranched namer names
     * @throws UnsupportedOperationException for a branched one, which has no naming rule here
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
        for (int i = 0; i < tree.size; i++) {
            if (tree.ringSystems[i].connections.size() > 2) {
                throw new UnsupportedOperationException("Branched spiro ring systems cannot be named");
            }
        }
        return null;
    }
}
