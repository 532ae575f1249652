package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtil {
    private static final char[] hex = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Convenience utility function.
     * if the given string is null, null is returned
     */
    public static String[] split(String text, String pattern) {
        if (text == null)
            return null;

        // Every character of pattern is a separator. Empty tokens between adjacent separators are
        // dropped, and each token is trimmed.
        StringTokenizer tok = new StringTokenizer(text, pattern);
        int s = tok.countTokens();
        String[] ret = new String[s];

        for (int i = 0; i < s; i++) {
            ret[i] = tok.nextToken().trim();
        }
        return ret;
    }

    /**
     * Convenience function.
     * A method that helps inserting a new line every <code>lineLength</code>
     * characters. The words in the original String are not be cut.
     */
    public static String convertToMultiLine(String text, String separators, int lineLength) {
        // Separators come back as one-char tokens. Only tokens longer than one char can start a
        // new line, so a line may exceed lineLength and a long word stays whole. Example: "ab cd"
        // with length 4 gives "ab \ncd".
        StringTokenizer st = new StringTokenizer(text, separators, true);
        StringBuffer buf = new StringBuffer();
        StringBuffer line = new StringBuffer();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            if (token.length() > 1 && line.length() > 0 && line.length()+token.length() > lineLength) {
                buf.append(line.toString());
                buf.append("\n");
                line = new StringBuffer();
            }
            line.append(token);
        }
        buf.append(line.toString());
        return new String(buf);
    }

    public static String replaceFirst(String text, String substring, String replacement) {
        if( text.equals(substring) )
            return replacement;
        int fromindex = text.indexOf(substring);
        if( fromindex < 0 )
            return text;
        StringBuffer sb = new StringBuffer(text);
        // Only the first occurrence is replaced. An empty substring inserts replacement at the
        // start.
        sb.replace(fromindex, fromindex+substring.length(), replacement);
        return sb.toString();
    }

    public static String replaceAll(String text, String substring, String replacement) {
        if( text.equals(substring) )
            return replacement;
        if( text.indexOf(substring) == -1 )
            return text;
        StringBuffer sb = new StringBuffer();
        int fromindex = 0;
        int toindex = text.indexOf(substring, 0);
        int len = substring.length();
        while( toindex > -1 ) {
            sb.append(text.substring(fromindex,toindex));
            sb.append(replacement);
            fromindex = toindex + len;
            toindex = text.indexOf(substring, fromindex);
        }
        sb.append(text.substring(fromindex));
        return sb.toString();
    }


    /**
     * Parses a String that contains integers and separators (at least one
     * separator between two integers) into an array of int. It can be used
     * to process entries in SDF  values and atom and bond block as well.
     * @param intsString the string to parse
     * @return an int[] containing all integers found in the given
     * String or an empty array if no integers were found in the given String
     */
    public static int[] parseInts(String intsString)
    throws NumberFormatException {
        int len = intsString.length();
        // With a separator between integers there are at most len/2+1 of them, so len slots always
        // suffice.
        int[] ints = new int[len];
        int ind = 0;
        int from = getNextDigit(intsString, 0, len);
        int to = 0;

        // Only digits belong to a number. A sign is a separator, so "-5" yields 5.
        // Integer.parseInt throws for values beyond int range.
        while (from != len) {
            to = getNextSeparator(intsString, from, len);

            try {
                ints[ind++] = Integer.parseInt(intsString.substring(from, to));
            } catch (NumberFormatException e) {
                throw e;
            }
            from = getNextDigit(intsString, to, len);
        }

        int[] rints = new int[ind];
        System.arraycopy(ints, 0, rints, 0, ind);
        return rints;
    }

    private static int getNextSeparator(String str, int from, int limit) {
        for (int i = from; i < limit; i++) {
            if (! Character.isDigit(str.charAt(i))) {
                return i;
            }
        }
        return limit;
    }

    private static int getNextDigit(String str, int from, int limit) {
        for (int i = from; i < limit; i++) {
            if (Character.isDigit(str.charAt(i))) {
                return i;
            }
        }
        return limit;
    }

    public static String replaceString(String input, String query, String replacement) {
        StringBuffer sb = new StringBuffer();
        int pos;
        int from = 0;

        do {
            pos = input.indexOf(query, from);

            if (pos >= 0) {
                if (pos > from) {
                    sb.append(input.substring(from, pos));
                }

                sb.append(replacement);
                from = pos+query.length();
            }
        } while (pos >= 0);

        if (input.length() > from) {
            sb.append(input.substring(from, input.length()));
        }

        return sb.toString();
    }

    /**
     * converts line terminators in the input string to unix style line terminators
     *
     * @param input the input string
     * @return the output string with unix style EOLs
     */
    public static String convertToUNIXStyle(String input) {
        String value = input;

        // win style
        value = replaceString(value, "\r\n", "\n");

        //mac style
        value = replaceString(value, "\r", "\n");

        return value;
    }

    /**
     * finds the start of the line reached after skipping <code>count</code>
     * lines in <code>string</code> starting at <code>pos</code>
     *
     * @param string input string
     * @param delimiters string containing all possible line-end characters
     * @param count the desired number of lines
     * @param pos starting offset in <code>string</code>
     * @return the offset of the first character following the given number of
     * 	delimiter blocks, or -1 if the string does not contain the given number of delimiters
     */
    public static int skipDelimiters(String string, String delimiters, int pos, int count) {
        boolean inDelimBlock = (pos < string.length() && delimiters.indexOf(string.charAt(pos)) != -1) ? true : false;
        char ch;
        int skipped = 0;

        for (; pos < string.length(); pos++) {
            ch = string.charAt(pos);

            if (delimiters.indexOf(ch) != -1) {
                inDelimBlock = true;
            } else if (inDelimBlock) {
                inDelimBlock = false;

                if (++skipped >= count) {
                    return pos;
                }
            }
        }

        return -1;
    }

    /**
     * returns an encrypted string
     * @param string a string
     * @return the encrypted <code>string</code>
     */
    public static String encrypt(String string) {
        StringBuffer result = new StringBuffer("$CxCr$");

        byte[] key = new byte[20];

        for (int x = 0; x < key.length; x++) {
            // Key bytes fall in 32..126, the printable range.
            key[x] = (byte)(32+Math.random() * 95);
        }

        byte[] original = null;

        try {
            // String.getBytes maps characters outside ASCII to '?'.
            original = string.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
        }

        int size = original.length;
        byte[] encrypted = new byte[size];

        for (int x = 0; x < size; x++) {
            // The result lands in 32..127. Only characters in that range come back unchanged from
            // megfejt. Example: 'A'(65) with key ' '(32) gives 'a'(97). Output length is 32 plus
            // the input length.
            int nn = original[x]+key[x%key.length]-32;
            encrypted[x] = (byte)(32+(nn%96));
        }

        try {
            result.append(new String(key, "ASCII"));
            result.append(new String(encrypted, "ASCII"));
        } catch (UnsupportedEncodingException e) {
            // this should never happen!
        }

        result.append("$CxCr$");

        return result.toString();
    }

    /**
     * returns the MD5 hash of the given string as a 32 character string
     * @param input a string
     * @return the MD5 hash as a readable string
     */
    public static String getMD5String(String input) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        byte[] inb = new byte[0];

        try {
            inb = input.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
        }

        // MD5 gives 16 bytes, so the hex string is 32 lowercase characters.
        byte[] outb = md.digest(inb);

        return bytesToHexString(outb);
    }

    /**
     * converts an int array to a string, separating the elements with <code>sep</code>
     * @param arr the array
     * @param sep the separator
     * @return the string representation of the array
     */
    public static final String arrayToString(int[] arr, String sep) {
        StringBuffer b = new StringBuffer();
        int i;

        // Example: {1,2,3} with "," gives "1,2,3"; an empty array gives "".
        for (i=0; i<arr.length; i++) {
            if (i > 0) {
                b.append(sep);
            }

            b.append(arr[i]);
        }

        return new String(b);
    }

    /**
     * Converts a string into a list of Strings by tokenizing the string using the given delimiter
     * @param string a string
     * @return a list generated from the given <code>string</code>
     */
    public static final ArrayList tokenize(String string, String delimiter) {
        ArrayList result = new ArrayList();

        int pos = 0;
        int length = string.length();
        int delimLength = delimiter.length();

        // Unlike split, this keeps empty tokens between adjacent delimiters and before a leading
        // delimiter, but drops a trailing one. Example: "a,,b," with "," gives [a, "", b].
        while (true) {
            int idx = string.indexOf(delimiter, pos);

            if (idx == -1) {
                if (pos < length) {
                    result.add(string.substring(pos, length));
                }

                return result;
            }

            result.add(string.substring(pos, idx));

            pos = idx+delimLength;
        }
    }

    /**
     * Creates a hexadecimal character string out of a byte array.
     *
     * @param arr the byte array to be converted into a string
     */
    public static final String bytesToHexString(byte[] arr) {
        int len = arr.length;
        StringBuffer sb = new StringBuffer(len*2);

        for (int i = 0; i < len; i++) {
            // first Nibble
            int hi = (arr[i] >>> 4) & 0x0F;
            sb.append(hex[hi]);
            // second Nibble
            int low = arr[i] & 0x0F;
            sb.append(hex[low]);
        }
        return sb.toString();
    }
}
