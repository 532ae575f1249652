package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Recognizes abbreviated group files. Each line is a group: its name, a tab, its SMILES, and
 * optionally tab separated attachment atom indices and name=value settings.
 */
public class AbbrevGroupRecognizer extends Recognizer {
    private static final int MAX_LINES = 5;
    private boolean needsMore = true;

    public AbbrevGroupRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.trim().length() == 0) {
            return;
        }
        if (testLine(line) == 0) {
            reclist.remove("abbrevgroup");
            needsMore = false;
        } else if (linenum >= MAX_LINES) {
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tests whether the line is an abbreviated group definition.
     * @return the number of attachment indices (plus one) if it is, 0 if it is not
     */
    public static int testLine(String line) {
        int tab = line.indexOf('\t');
        if (tab <= 0) {
            return 0;
        }
        String name = line.substring(0, tab);
        if (name.trim().length() == 0 || name.indexOf(' ') >= 0) {
            return 0;
        }
        StringTokenizer st = new StringTokenizer(line.substring(tab + 1), "\t");
        if (!st.hasMoreTokens()) {
            return 0;
        }
        String smiles = st.nextToken().trim();
        if (smiles.length() == 0 || !SMILESRecognizer.canBeSMILES(smiles)) {
            return 0;
        }
        int n = 1;
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (RecognizerUtil.isInteger(s)) {
                n++;
            } else if (s.indexOf('=') <= 0) {
                return 0;
            }
        }
        return n;
    }
}
