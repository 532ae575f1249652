package beldetia.formats.recognizer;

/**
 * Recognizes the MDL formats: Molfile (V2000 and V3000), RGfile, Rxnfile, SDfile and their
 * compressed forms (csmol, csrxn, cssdf).
 */
public class MDLRecognizer extends Recognizer {
    private static final String[] NAMES = {
        "mol", "rgf", "mol:V3", "rxn", "rxn:V3", "sdf", "csmol", "csrxn", "cssdf", "csmdl"
    };

    private boolean needsMore = true;
    private boolean v3 = false;
    private boolean compressed = false;
    private boolean ended = false;
    private int natoms = 0;

    public MDLRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (!needsMore) {
            return;
        }
        if (linenum == 1) {
            if (line.startsWith("$RXN")) {
                boolean rv3 = line.startsWith("$RXN V3000");
                decide(reclist, rv3 ? "rxn:V3" : "rxn");
                return;
            } else if (line.startsWith("$MDL ")) {
                decide(reclist, "rgf");
                return;
            } else if (line.startsWith("$RDFILE") || line.startsWith("$DATM")) {
                removeAll(reclist);
                return;
            }
        } else if (linenum == 4) {
            if (!isCountsLine(line)) {
                removeAll(reclist);
                return;
            }
            v3 = line.length() >= 39 && line.substring(34, 39).equals("V3000");
            natoms = Integer.parseInt(blankToZero(line.substring(0, 3)));
        } else if (linenum > 4) {
            if (ended) {
                if (line.startsWith("$$$$") || line.startsWith(">")) {
                    decide(reclist, compressed ? "cssdf" : "sdf");
                } else if (line.trim().length() == 0 && !isLastLine()) {
                    return; // blank lines after the molecule do not decide
                } else {
                    decideMol(reclist);
                }
                return;
            }
            if (linenum == 5 && !v3 && natoms > 0) {
                int len = line.length();
                compressed = len == 10 || len == 14;
            }
            if (line.startsWith("M  END")) {
                ended = true;
            } else if (line.startsWith("$$$$")) {
                decide(reclist, compressed ? "cssdf" : "sdf");
                return;
            }
        }
        if (isLastLine()) {
            if (linenum >= 4) {
                decideMol(reclist);
            } else {
                removeAll(reclist);
            }
        }
    }

    private void decideMol(RecognizerList reclist) {
        decide(reclist, compressed ? "csmol" : (v3 ? "mol:V3" : "mol"));
    }

    private void decide(RecognizerList reclist, String name) {
        reclist.removeAllExcept(name);
        needsMore = false;
    }

    private void removeAll(RecognizerList reclist) {
        for (int i = 0; i < NAMES.length; i++) {
            reclist.remove(NAMES[i]);
        }
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

    private static String blankToZero(String s) {
        s = s.trim();
        return s.length() == 0 ? "0" : s;
    }

    /**
     * A counts line starts with the atom and bond counts in 3-column fields; a V2000/V3000 tag
     * at column 35, if present, must be one of these two.
     */
    static boolean isCountsLine(String line) {
        if (line.length() < 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            char c = line.charAt(i);
            if (c != ' ' && (c < '0' || c > '9')) {
                return false;
            }
        }
        if (!RecognizerUtil.isInteger(blankToZero(line.substring(0, 3)))
                || !RecognizerUtil.isInteger(blankToZero(line.substring(3, 6)))) {
            return false;
        }
        if (line.length() >= 39) {
            String v = line.substring(34, 39);
            if (v.startsWith("V") && !v.equals("V2000") && !v.equals("V3000")) {
                return false;
            }
        }
        return true;
    }
}
