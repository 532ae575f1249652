package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Splits a string into tokens at a separator character. An escape character
 * (if not '\0') makes the character after it part of the token, so it can
 * escape the separator and itself.
 * <p>With the separator ' ' any run of whitespace separates two tokens;
 * with another separator every separator ends a token, so tokens can be
 * empty.
 */
public class MStringTokenizer {

    private final String str;
    private final char separator;
    private char escape;
    private int position;
    private int lastPosition = -1;

    /**
     * Creates a tokenizer without escape character. If the string starts with
     * a character other than a letter or digit, that character is the
     * separator (as in ":2:1:M" or "*My Templates*"); else whitespace
     * separates the tokens.
     */
    public MStringTokenizer(String s) {
        this(s, s.length() > 0 && !Character.isLetterOrDigit(s.charAt(0))
                ? s.charAt(0) : ' ', '\0');
        if (separator != ' ') {
            position = 1;
        }
    }

    /**
     * Creates a tokenizer.
     * @param s   the string
     * @param sep the separator character
     * @param esc the escape character, or '\0' for none
     */
    public MStringTokenizer(String s, char sep, char esc) {
        this.str = s;
        this.separator = sep;
        this.escape = esc;
        skipWhitespace();
    }

    private boolean isSeparator(char c) {
        return separator == ' ' ? Character.isWhitespace(c) : c == separator;
    }

    private void skipWhitespace() {
        if (separator == ' ') {
            while (position < str.length() && Character.isWhitespace(str.charAt(position))) {
                position++;
            }
        }
    }

    public char getSeparatorChar() {
        return separator;
    }

    public char getEscapeChar() {
        return escape;
    }

    public void setEscapeChar(char esc) {
        this.escape = esc;
    }

    /**
     * Returns the index in the string where the next token starts.
     */
    public int getPosition() {
        return position;
    }

    public boolean hasMoreTokens() {
        return position < str.length();
    }

    /**
     * Returns the next token, or null if there are no more.
     */
    public String nextToken() {
        return nextToken(0);
    }

    /**
     * Returns the next token, which takes in the next <code>nsep</code>
     * separators as well, so it spans <code>nsep + 1</code> simple tokens.
     * Returns null if there are no more tokens.
     */
    public String nextToken(int nsep) {
        // A read past the end is stepped back to the end, not to the token before it.
        lastPosition = position;
        if (!hasMoreTokens()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int i = position;
        int n = str.length();
        while (i < n) {
            char c = str.charAt(i);
            if (escape != '\0' && c == escape && i + 1 < n) {
                sb.append(str.charAt(i + 1));
                i += 2;
                continue;
            }
            if (isSeparator(c)) {
                if (nsep > 0) {
                    nsep--;
                } else {
                    break;
                }
            }
            sb.append(c);
            i++;
        }
        position = i < n ? i + 1 : n;
        skipWhitespace();
        return sb.toString();
    }

    /**
     * Steps back before the token read last, so that it is read again.
     */
    public void back() {
        if (lastPosition >= 0) {
            position = lastPosition;
            lastPosition = -1;
        }
    }

    /**
     * Returns the next token without leading and trailing whitespace, or
     * null if there are no more tokens.
     */
    public String trimNextToken() {
        String s = nextToken();
        return s != null ? s.trim() : null;
    }

    /**
     * Returns the next token without leading and trailing whitespace, or
     * <code>def</code> if there are no more tokens.
     */
    public String trimNextToken(String def) {
        String s = trimNextToken();
        return s != null ? s : def;
    }

    /**
     * Parses the next token as an integer; returns <code>def</code> if there
     * are no more tokens or the token is empty.
     */
    public int nextIntDefault(int def) {
        String s = trimNextToken();
        if (s == null || s.length() == 0) {
            return def;
        }
        return Integer.parseInt(s);
    }

    /**
     * Splits the string at its leading separator, or at whitespace.
     */
    public static String[] convertToArray(String s) {
        return toArray(new MStringTokenizer(s));
    }

    /**
     * Splits the string at the separator, using the escape character.
     */
    public static String[] convertToArray(String s, char sep, char esc) {
        return toArray(new MStringTokenizer(s, sep, esc));
    }

    private static String[] toArray(MStringTokenizer mst) {
        ArrayList list = new ArrayList();
        String t;
        while ((t = mst.nextToken()) != null) {
            list.add(t);
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Reads a list from a resource bundle: the value of the key holds the
     * items separated by commas; a backslash escapes a comma.
     */
    public static String[] getStringArrayRC(String key, ResourceBundle rb) {
        String[] items = convertToArray(rb.getString(key), ',', '\\');
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }
}
