package beldetia.formats.recognizer;

import java.util.StringTokenizer;

/**
 * Recognizes XYZ files: an atom count line, a comment line, then one line per atom with the
 * element and three coordinates.
 */
public class XYZRecognizer extends Recognizer {
    private boolean needsMore = true;
    private int natoms = -1;

    public XYZRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (linenum == 1) {
            String s = line.trim();
            if (!RecognizerUtil.isInteger(s) || s.startsWith("-")) {
                remove(reclist);
                return;
            }
            try {
                natoms = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
            } catch (NumberFormatException ex) {
                remove(reclist);
                return;
            }
            if (isLastLine()) {
                remove(reclist);
            }
        } else if (linenum >= 3) {
            if (!isXYZAtomLine(line)) {
                remove(reclist);
            } else if (linenum - 2 >= Math.min(natoms, 3)) {
                reclist.removeAllExcept("xyz");
                needsMore = false;
            }
        } else if (isLastLine()) {
            remove(reclist);
        }
    }

    private void remove(RecognizerList reclist) {
        reclist.remove("xyz");
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the line is an XYZ atom line: an element symbol or atomic number followed by
     * three (or more) numbers.
     */
    public static boolean isXYZAtomLine(String line) {
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < 4) {
            return false;
        }
        String sym = st.nextToken();
        boolean ok = RecognizerUtil.isInteger(sym);
        if (!ok) {
            ok = Character.isUpperCase(sym.charAt(0)) && sym.length() <= 3;
            for (int i = 1; ok && i < sym.length(); i++) {
                ok = Character.isLowerCase(sym.charAt(i));
            }
        }
        for (int i = 0; ok && i < 3; i++) {
            ok = RecognizerUtil.isNumber(st.nextToken());
        }
        return ok;
    }
}
