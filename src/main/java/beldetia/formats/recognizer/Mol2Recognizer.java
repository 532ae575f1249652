package beldetia.formats.recognizer;

/**
 * Recognizes Tripos Mol2 files: after comments and blank lines comes a "@&lt;TRIPOS&gt;" record.
 */
public class Mol2Recognizer extends Recognizer {
    private boolean needsMore = true;

    public Mol2Recognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        String s = line.trim();
        if (s.startsWith("@<TRIPOS>")) {
            reclist.removeAllExcept("mol2");
            needsMore = false;
        } else if ((s.length() != 0 && !s.startsWith("#")) || isLastLine()) {
            reclist.remove("mol2");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }
}
