package beldetia.formats.recognizer;

/**
 * Recognizes one-letter nucleic acid sequences: DNA (A, C, G, T) and RNA (A, C, G, U).
 */
public class NucleicAcidRecognizer extends Recognizer {
    private boolean needsMore = true;
    private String format;

    /**
     * @param fmt "dna" or "rna"
     */
    public NucleicAcidRecognizer(String fmt) {
        format = fmt;
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.trim().length() == 0) {
            return;
        }
        boolean ok = "rna".equals(format) ? canBeRNASequence(line) : canBeDNASequence(line);
        if (!ok) {
            reclist.remove(format);
            needsMore = false;
        } else {
            // a sequence of nucleotide letters only is taken for a nucleic acid, not a peptide
            reclist.remove("peptide");
            reclist.remove("peptide:1");
            if (linenum > 5) {
                needsMore = false;
            }
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    public static boolean canBeDNASequence(String s) {
        return isSequence(s, "ACGT");
    }

    public static boolean canBeRNASequence(String s) {
        return isSequence(s, "ACGU");
    }

    /** Letters of the alphabet (either case) and blanks, with at least one letter. */
    private static boolean isSequence(String s, String alphabet) {
        boolean letter = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                continue;
            }
            if (alphabet.indexOf(Character.toUpperCase(c)) < 0) {
                return false;
            }
            letter = true;
        }
        return letter;
    }
}
