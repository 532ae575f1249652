package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Makes the screening fingerprint of a molecule, used to skip substructure searches that cannot
 * match.
 */
public interface FingerprintGenerator {

    int[] getFingerprint(Molecule mol);
}
