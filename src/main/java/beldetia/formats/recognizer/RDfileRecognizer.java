package beldetia.formats.recognizer;

/**
 * Recognizes MDL RDfiles by their "$RDFILE" header line.
 */
public class RDfileRecognizer extends Recognizer {
    private boolean needsMore = true;

    public RDfileRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.startsWith("$RDFILE ")) {
            reclist.removeAllExcept("rdf");
        } else {
            reclist.remove("rdf");
            reclist.remove("csrdf");
        }
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }
}
