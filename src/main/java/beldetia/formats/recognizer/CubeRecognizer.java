package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Recognizes Gaussian cube files: two comment lines, then the atom count with the origin and the
 * three voxel axes (an integer and three numbers each), then one line per atom (atomic number,
 * charge and three coordinates).
 */
public class CubeRecognizer extends Recognizer {
    private boolean needsMore = true;

    public CubeRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (linenum >= 3 && linenum <= 6) {
            if (!isCubeLine(line, 4)) {
                reclist.remove("cube");
                needsMore = false;
            } else if (linenum == 6) {
                reclist.removeAllExcept("cube");
                needsMore = false;
            }
        } else if (isLastLine()) {
            reclist.remove("cube");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the line holds an integer followed by numbers, <code>count</code> fields in
     * all (more are allowed after them).
     */
    public static boolean isCubeLine(String line, int count) {
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < count) {
            return false;
        }
        if (!RecognizerUtil.isInteger(st.nextToken())) {
            return false;
        }
        for (int i = 1; i < count; i++) {
            if (!RecognizerUtil.isNumber(st.nextToken())) {
                return false;
            }
        }
        return true;
    }
}
