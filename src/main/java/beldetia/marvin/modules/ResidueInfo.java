package beldetia.marvin.modules;

/**
 * Standard atom names of the residues. A residue atom ID is the 1-based index of the atom name
 * in the name list of the residue type (the residue types are those of MolAtom.residueTypeOf:
 * 1 Ala ... 22 Val, 23 A, 24 C, 25 G, 26 I, 27 T, 28 U). ID 0 means no name.
 */
public final class ResidueInfo {

    private static final String[] BACKBONE = {"N", "CA", "C", "O", "OXT"};

    private static final String[] SUGAR_PHOSPHATE = {
        "P", "OP1", "OP2", "O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "O2'", "C1'"
    };

    /** Side chain (amino acids) or base (nucleotides) atom names by residue type. */
    private static final String[][] SIDE = {
        null,
        {"CB"},                                                             // Ala
        {"CB", "CG", "CD", "NE", "CZ", "NH1", "NH2"},                       // Arg
        {"CB", "CG", "OD1", "ND2"},                                         // Asn
        {"CB", "CG", "OD1", "OD2"},                                         // Asp
        {"CB", "CG", "XD1", "XD2"},                                         // Asx
        {"CB", "SG"},                                                       // Cys
        {"CB", "CG", "CD", "OE1", "NE2"},                                   // Gln
        {"CB", "CG", "CD", "OE1", "OE2"},                                   // Glu
        {"CB", "CG", "CD", "XE1", "XE2"},                                   // Glx
        {},                                                                 // Gly
        {"CB", "CG", "ND1", "CD2", "CE1", "NE2"},                           // His
        {"CB", "CG1", "CG2", "CD1"},                                        // Ile
        {"CB", "CG", "CD1", "CD2"},                                         // Leu
        {"CB", "CG", "CD", "CE", "NZ"},                                     // Lys
        {"CB", "CG", "SD", "CE"},                                           // Met
        {"CB", "CG", "CD1", "CD2", "CE1", "CE2", "CZ"},                     // Phe
        {"CB", "CG", "CD"},                                                 // Pro
        {"CB", "OG"},                                                       // Ser
        {"CB", "OG1", "CG2"},                                               // Thr
        {"CB", "CG", "CD1", "CD2", "NE1", "CE2", "CE3", "CZ2", "CZ3", "CH2"}, // Trp
        {"CB", "CG", "CD1", "CD2", "CE1", "CE2", "CZ", "OH"},               // Tyr
        {"CB", "CG1", "CG2"},                                               // Val
        {"N9", "C8", "N7", "C5", "C6", "N6", "N1", "C2", "N3", "C4"},       // A
        {"N1", "C2", "O2", "N3", "C4", "N4", "C5", "C6"},                   // C
        {"N9", "C8", "N7", "C5", "C6", "O6", "N1", "C2", "N2", "N3", "C4"}, // G
        {"N9", "C8", "N7", "C5", "C6", "O6", "N1", "C2", "N3", "C4"},       // I
        {"N1", "C2", "O2", "N3", "C4", "O4", "C5", "C7", "C6"},             // T
        {"N1", "C2", "O2", "N3", "C4", "O4", "C5", "C6"},                   // U
    };

    private static final int FIRST_NUCLEOTIDE = 23;

    private ResidueInfo() {
    }

    private static String[] names(int type) {
        if (type <= 0 || type >= SIDE.length) {
            return null;
        }
        String[] head = type < FIRST_NUCLEOTIDE ? BACKBONE : SUGAR_PHOSPHATE;
        String[] side = SIDE[type];
        String[] all = new String[head.length + side.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(side, 0, all, head.length, side.length);
        return all;
    }

    /**
     * Returns the atom name of the residue atom, or null if the residue type or the ID is unknown.
     */
    public static String getAtomName(int residueType, int atomId) {
        String[] n = names(residueType);
        return n != null && atomId > 0 && atomId <= n.length ? n[atomId - 1] : null;
    }

    /**
     * Returns the residue atom ID of the atom name (case insensitive, surrounding blanks
     * ignored), or 0 if the residue type or the name is unknown.
     */
    public static int getAtomId(int residueType, String atomName) {
        String[] n = names(residueType);
        if (n == null || atomName == null) {
            return 0;
        }
        String s = atomName.trim();
        for (int i = 0; i < n.length; i++) {
            if (n[i].equalsIgnoreCase(s)) {
                return i + 1;
            }
        }
        return 0;
    }
}
