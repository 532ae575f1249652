package beldetia.formats.recognizer;

/**
 * Recognizes ChemDraw binary (CDX) files by their "VjCD" magic bytes.
 */
public class CDXRecognizer extends Recognizer {
    private boolean needsMore = true;

    public CDXRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.startsWith("VjCD")) {
            reclist.removeAllExcept("cdx");
        } else {
            reclist.remove("cdx");
        }
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }
}
