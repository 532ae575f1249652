package beldetia.formats.recognizer;

/**
 * Recognizes Gaussian output (log) files by the program banner in their first lines.
 */
public class GoutRecognizer extends Recognizer {
    private static final int MAX_LINES = 20;
    private boolean needsMore = true;

    public GoutRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.indexOf("Entering Gaussian System") >= 0 || line.indexOf("Gaussian, Inc.") >= 0) {
            reclist.removeAllExcept("gout");
            needsMore = false;
        } else if (linenum >= MAX_LINES || isLastLine()) {
            reclist.remove("gout");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }
}
