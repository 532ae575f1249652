package beldetia.formats.recognizer;

/**
 * Tests shared by the recognizers.
 */
class RecognizerUtil {

    /** Tells whether the (trimmed, lower case) line begins with an XML declaration. */
    static boolean isXMLHeaderLine(String line) {
        return line.startsWith("<?xml ") || line.startsWith("<?xml?") || line.equals("<?xml");
    }

    /** Tells whether the string is a (signed) integer. */
    static boolean isInteger(String s) {
        int i = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        if (i >= s.length()) {
            return false;
        }
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** Tells whether the string is a decimal number (with optional exponent). */
    static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        char c = s.charAt(s.length() - 1);
        if (!(c >= '0' && c <= '9' || c == '.')) {
            return false;
        }
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
