package beldetia.formats.recognizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Recognizes Protein Data Bank files: every line must begin with a PDB record name, and an
 * ATOM or HETATM record proves the format.
 */
public class PDBRecognizer extends Recognizer {
    /** Record names that only tell that the line may be a PDB record. */
    private static final String[] RECORDS = {
        "HEADER", "OBSLTE", "TITLE", "SPLIT", "CAVEAT", "COMPND", "SOURCE", "KEYWDS", "EXPDTA",
        "NUMMDL", "MDLTYP", "AUTHOR", "REVDAT", "SPRSDE", "JRNL", "REMARK", "DBREF", "DBREF1",
        "DBREF2", "SEQADV", "SEQRES", "MODRES", "HET", "HETNAM", "HETSYN", "FORMUL", "HELIX",
        "SHEET", "SSBOND", "LINK", "CISPEP", "SITE", "CRYST1", "ORIGX1", "ORIGX2", "ORIGX3",
        "SCALE1", "SCALE2", "SCALE3", "MTRIX1", "MTRIX2", "MTRIX3", "MODEL", "ANISOU", "TER",
        "ENDMDL", "CONECT", "MASTER", "END", "COMPND", "FTNOTE", "SIGATM", "SIGUIJ", "TURN"
    };
    private static final Map<String, Integer> RECORD_MAP = new HashMap<String, Integer>();
    static {
        for (int i = 0; i < RECORDS.length; i++) {
            RECORD_MAP.put(RECORDS[i], new Integer(1));
        }
        RECORD_MAP.put("ATOM", new Integer(2));
        RECORD_MAP.put("HETATM", new Integer(2));
    }

    private boolean needsMore = true;

    public PDBRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        String rec = line.length() > 6 ? line.substring(0, 6) : line;
        int t = testRecord(rec.trim());
        if (t == 0) {
            if (line.trim().length() != 0) {
                reclist.remove("pdb");
                needsMore = false;
            }
        } else if (t == 2 && line.length() >= 54) {
            reclist.removeAllExcept("pdb");
            needsMore = false;
        } else if (isLastLine()) {
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the argument is a PDB record name.
     * @return 2 for an atom record (ATOM, HETATM), 1 for another record, 0 if it is none
     */
    public static int testRecord(String recName) {
        Integer t = RECORD_MAP.get(recName);
        return t != null ? t.intValue() : 0;
    }
}
