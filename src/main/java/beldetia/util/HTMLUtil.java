package beldetia.util;

import beldetia.marvin.io.formats.base64.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * HTML and JavaScript related string utilities.
 */
public final class HTMLUtil {
    /**
     * Replaces every occurrence of the query string in the input string with the replacement.
     * @param input The input string.
     * @param query The query string.
     * @param replacement The replacement string.
     * @return The input string with the query replaced by the replacement.
     */
    public static String replaceString(String input, String query, String replacement) {
        return StringUtil.replaceAll(input, query, replacement);
    }

    /**
     * Escapes text so that it can be placed in a JavaScript string literal.
     * Line breaks are normalized to "\n" and written as escape sequences;
     * backslashes and quotes are escaped.
     * @param input The original text
     * @return Altered text
     */
    public static String convertForJavaScript(String input) {
        String value = input;
        value = StringUtil.replaceAll(value, "\r\n", "\n"); // Windows
        // "\r\n" must be replaced before a lone "\r", or a Windows break would become two
        // newlines.
        value = StringUtil.replaceAll(value, "\r", "\n"); // MacOS
        // Backslashes are doubled before "\n" escapes are added, so the new escape backslashes are
        // not doubled again.
        value = StringUtil.replaceAll(value, "\\", "\\\\");
        value = StringUtil.replaceAll(value, "\n", "\\n");
        value = StringUtil.replaceAll(value, "\"", "\\\"");
        value = StringUtil.replaceAll(value, "'", "\\'");
        return value;
    }

    /** Converts Base64 String that contains gzip formated Text to a String that contains Text.
     * @param str Base64 String that contains gzip formated Text
     * @return the Text, or the original string if it can not be decoded
     */
    public static String convertBase64Gzip2Text(final String str) {
        // Uses the platform default charset. Each decompressed byte is mapped to one char, so
        // multibyte text is not decoded.
        ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes());
        Base64InputStream gin = new Base64InputStream(bin);
        InputStream in = null;
        try {
            in = new GZIPInputStream(gin);
        } catch (IOException e) {
            return str;
        }

        int b = -1;
        StringBuffer sb = new StringBuffer();
        try {
            while ((b = in.read()) != -1)
                sb.append((char) b);
        in.close();
        } catch (IOException e) {
            return str;
        }
        return sb.toString();
    }
}
