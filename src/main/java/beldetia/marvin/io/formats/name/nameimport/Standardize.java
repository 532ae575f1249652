/*
 * Lowercases a name for dictionary lookup while keeping capitals that may carry meaning. Names of
 * four characters or fewer, and names with a lowercase letter directly followed by an uppercase
 * one, are returned unchanged. Otherwise each character is checked with keepCharUnchanged, which
 * keeps a capital that stands alone between non-letters or that belongs to a run of I, V and X.
 * For example, "Vitamin B" becomes "vitamin B": the V is followed by a lowercase i, so it is
 * neither single nor Roman, while the final B is single.
 */
package beldetia.marvin.io.formats.name.nameimport;

public class Standardize {
    public static String toLowerCase(String name) {
        int len = name.length();
        if (len <= 4) {
            //don't standardize short names (up to 4 characters)
            return name;
        }
        if (hasUpperAfterLower(name)) {
            //preserve names with an uppercase letter right after a lowercase one
            return name;
        }
        // The buffer is created only at the first character that changes, so a name that needs no
        // change is returned as the same string without copying.
        StringBuffer buff = null;
        for (int i = 0; i < len; ++i) {
            char c = name.charAt(i);
            if (keepCharUnchanged(c, i, len, name)) {
                //char is unchanged append only the buffer already exists.
                if (buff != null) {
                    buff.append(c);
                }
                continue;
            }
            if (buff == null) {
                // Copies the unchanged prefix before the first lowered character.
                buff = new StringBuffer(name.substring(0, i));
            }
            buff.append(Character.toLowerCase(c));
        }
        if (buff == null) {
            return name;
        }
        return buff.toString();
    }

    private static boolean hasUpperAfterLower(String name) {
        // yes: aB, sR
        // no: foo, H), 2B)
        int len = name.length();
        if (len == 0) {
            return false;
        }
        char prevChar = name.charAt(0);
        for (int i = 1; i < len; ++i) {
            char curChar = name.charAt(i);
            if (Character.isLowerCase(prevChar) && Character.isUpperCase(curChar)) {
                return true;
            }
            prevChar = curChar;
        }
        return false;
    }

    /**
     * Anything that is not an uppercase letter, such as a lowercase letter, a digit or
     * punctuation, is always kept.
     */
    static boolean keepCharUnchanged(char c, int i, int len, String name) {
        if (!Character.isUpperCase(c)) {
            return true;
        }

        if (isSingle(c, i, len, name)) {
            return true;
        }
        if (isRomanNumeral(c, i, len, name)) {
            /*
             *  don't convert letters that are probably roman numerals
             * iguanidine phosphate, syn. IV;
             */
            return true;
        }
        return false;
    }

    /**
     * True when neither neighbour is a letter, as with the B in "B)" or a capital at either end
     * next to a non-letter.
     */
    static boolean isSingle(char c, int i, int len, String name) {
        return (i == 0 || !Character.isLetter(name.charAt(i - 1)))
                && (i + 1 == len || !Character.isLetter(name.charAt(i + 1)));
    }

    static boolean isRomanNumeral(final char c, final int i, final int len,
            final String name) {

        if (!isRomanNumeral(c)) {
            return false;
        }
        // Scans left until a space or '(' marks the start of the numeral.
        for (int j = i; --j >= 0;) {
            final char prev = name.charAt(j);
            if (prev == ' ' || prev == '(') {
                break;
            }
            if (!isRomanNumeral(prev)) {
                return false;
            }

        }
        // Scans right until a space or ')' marks its end.
        for (int j = i; ++j < len;) {
            final char next = name.charAt(j);
            if (next == ' ' || next == ')') {
                break;
            }
            if (!isRomanNumeral(next)) {
                return false;
            }
        }

        return true;
    }

    static boolean isRomanNumeral(char c) {
        return (c == 'I') || (c == 'V') || (c == 'X');
    }
}
