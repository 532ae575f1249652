package beldetia.formats.recognizer;

/**
 * Recognizes Chime strings: long words of letters, digits and the characters + / = $ only.
 */
public class ChimeRecognizer extends Recognizer {
    private boolean needsMore = true;

    public ChimeRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (line.length() == 0) {
            return;
        }
        if (!canBeChime(line)) {
            reclist.remove("chime");
        }
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the string can be a Chime string: at least 16 characters of letters, digits,
     * '+', '/', '=' and '$', with upper case, lower case letters and digits all present.
     */
    public static boolean canBeChime(String s) {
        if (s.length() < 16) {
            return false;
        }
        boolean upper = false, lower = false, digit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else if ("+/=$".indexOf(c) < 0) {
                return false;
            }
        }
        return upper && lower && digit;
    }
}
