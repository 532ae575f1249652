package beldetia.marvin.util.text;

import beldetia.marvin.io.Encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.StringTokenizer;

/** provides a utility method for retrieving the encoding attribute
 * of a XML header of a XML document.
 */
public final class EncodingUtil {

    // options for escape()
    public static final int ESC_NL = 1;
    /**
     * Flag bits for escape(); combine them with |.
     */
    public static final int ESC_COMMA = 2;

    // constants defining context of Strings
    public static final int XML_NAME = 0;
    public static final int XML_TEXT = 1;
    public static final int XML_ATTR = 2;

    /**
     * Lookup tables indexed by character code for 0-255; escapeXML writes codes outside this range
     * as numeric references.
     */
    private static final String[] XML_NAME_CODES = new String[256];
    private static final String[] XML_TEXT_CODES = new String[256];
    private static final String[] XML_ATTR_CODES = new String[256];
    static {
	for (int c = 0; c < 256; c++) {
	    // Letters, digits and these symbols pass through unchanged; everything else becomes a
	    // numeric reference such as "&#38;" for '&'.
	    if (c >= 'a' && c <= 'z' ||
		c >= 'A' && c <= 'Z' ||
		c >= '0' && c <= '9' ||
		"!@#$%()[]{}.,:/\\?|-+*^_~= ".indexOf(c) >= 0) {
		XML_ATTR_CODES[c] = Character.toString((char) c);
	    } else {
		XML_ATTR_CODES[c] = "&#"+Integer.toString(c)+";";
	    }
	}
	// These entries are overwritten by the copy below, so text escaping uses the numeric
	// references.
	XML_TEXT_CODES['&'] = "&amp;";
	XML_TEXT_CODES['<'] = "&lt;";
	XML_TEXT_CODES['>'] = "&gt;";
	XML_TEXT_CODES['\"'] = "&quot;";
	XML_TEXT_CODES['\''] = "&apos;";

	// name == attr
	System.arraycopy(XML_ATTR_CODES, 0, XML_NAME_CODES, 0, 256);
	// text == attr except linebreak
	System.arraycopy(XML_ATTR_CODES, 0, XML_TEXT_CODES, 0, 256);
	// Text keeps newlines literally; names and attributes write them as "&#10;".
	XML_TEXT_CODES['\n'] = "\n";
    }


    /**
     * try to determine the encoding of the byte string, first from its
     * leading bytes, then from the encoding attribute of the XML header
     * read as US-ASCII.
     * Returns null if the encoding cannot be determined.
     */
    public static Encoding getEncoding(byte[] buf, int off, int len) {

	// Leading bytes are checked first; only when they say nothing is the XML declaration read.
	Encoding encoding = Encoding.recognize(buf, off, len);
	if (encoding != null) return encoding;

	try {
	    // The declaration itself is ASCII, so decoding as US-ASCII is enough to find the encoding
	    // attribute.
	    String str = new String(buf, off, len, "US-ASCII");
	    String enc = getEncoding(str);
	    if (enc == null) return null;
	    return Encoding.forName(enc);

	} catch (UnsupportedEncodingException ex) {
            // should never happen - US-ASCII must be built-in
	    return null;
	}
    }
    /**
     * try to determine the name of the encoding.
     * <ul>
     *  <li>search the XML declaration tag <i>&lt;?xml ... encoding=...</i>
     *      and return its value that should contain the name of the encoding
     * </ul>
     * Return null if the string does not contain encoding.
     */
    public static String getEncoding(String str) {
	str = str.trim();
	String lstr = str.toLowerCase();
	// Only a declaration at the very start, after trimming, is looked at, and it must be followed
	// by a space.
	if (lstr.startsWith("<?xml ")) {
	    int i = lstr.indexOf("?>");
	    if (i >= 0) {	// search "encoding"
		// The search stops at "?>", so an "encoding=" later in the document is never picked up.
		str = str.substring(0, i);
		lstr = lstr.substring(0, i);
		i = lstr.indexOf("encoding=");
		if (i >= 0) {
		    // Skips the 9 characters of "encoding=" and strips quotes and whitespace, so
		    // encoding="UTF-8" gives UTF-8.
		    StringTokenizer st = new StringTokenizer(
			str.substring(i+9), "\"\' \t\n\r");
		    if (st.hasMoreTokens()) {
			String name = st.nextToken();
			try {
			    return Encoding.canonicalName(name);
			} catch (IllegalCharsetNameException ex) {
			    // not in the charsets found in the java
			} catch (UnsupportedCharsetException ex) {
			    // not in the charsets found in the java
			}
		    	// A name Java does not recognise is still returned as written.
		    	return name;
		    }
		}
	    }
	}

	return null;
    }

    /**
     * convert the string to a byte array using the default platform encoding.
     * if the string contains an xml header with the encoding name, then the
     * name of the encoding is used for the conversion
     * @see getEncoding method
     */
    public static byte[] getBytes(String str) throws UnsupportedEncodingException {
	String enc = getEncoding(str);
	// An encoding name not supported by Java makes getBytes throw UnsupportedEncodingException.
	return enc == null ? str.getBytes() : str.getBytes(enc);
    }

    /**
     * escape the text.
     * <P>
     * For example:
     * <PRE>
     * escape(text, EncodingUtil.ESC_NL | EncodingUtil.ESC_COMMA)
     * </PRE>
     * replaces backslash and non-ASCII characters with  safe escape sequences,
     * and also escapes all comma (',') newline (<TT>\n</TT>) and carriage
     * return (<TT>\r</TT>) characters.
     * @param opts an OR combination of ESC_* constants.
     */
    public static String escape(String text, int opts) {

	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < text.length(); i++) {

	    char c = text.charAt(i);
	    // The backslash is escaped first so that the escape sequences written here can be told
	    // apart from literal text.
	    if (c == '\\') {
		sb.append("\\\\");
	    } else if ((c == '\n' || c == '\r') && (opts&ESC_NL) != 0) {
		sb.append(c == '\n' ? "\\n" : "\\r");
	    } else if (c == ',' && (opts&ESC_COMMA) != 0) {
		sb.append("\\,");
	    } else if (c != (c&0x7f)) {
		sb.append("\\u");
		String s = "000"+Integer.toString(c, 16);
		sb.append(s.substring(s.length()-4));
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * unescape the text.
     */
    public static String unescape(String text) {

	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < text.length(); i++) {
	    char c0 = text.charAt(i);
	    // A trailing lone backslash, or one before an unknown character, is copied as is.
	    if (c0 == '\\' && i + 1 < text.length()) {
		char c1 = text.charAt(i+1);
		if (c1 == '\\') {
		    sb.append('\\'); i++; continue;
		}
		if (c1 == 'n') {
		    sb.append('\n'); i++; continue;
		}
		if (c1 == 'r') {
		    sb.append('\r'); i++; continue;
		}
		if (c1 == 'u' && i + 2 <= text.length()-4) {
		    String s = text.substring(i+2, i+6);
		    try {
			int hex = Integer.parseInt(s, 16);
			sb.append((char)hex);
			i += 5;
			continue;
		    } catch (NumberFormatException ex) {}
		}
		if (c1 == ',') {
		    sb.append(','); i++; continue;
		}
	    }
	    sb.append(c0);
	}
	return sb.toString();
    }

    /**
     * decodes string from javascript.
     */
    public static String decodeJs(String s) {
        if (s == null || !s.startsWith("@javascript")) {
            return s;
        }

        if (s.startsWith("@javascript-escape-encoded@")) {
            return unescapeJs(s);
        }
        else
        if (s.startsWith("@javascript-URI-encoded@")) {
            try {
                // 24 is the length of the "@javascript-URI-encoded@" prefix.
                String ss = s.substring(24);
                return URLDecoder.decode(ss, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }

        return s;
    }

    /**
     * unescapes string from javascript.
     */
    public static String unescapeJs(String s) {
        if (s == null || !s.startsWith("@javascript-escape-encoded@")) {
            return s;
        }

        // 27 is the length of the "@javascript-escape-encoded@" prefix.
        s = s.substring(27);
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                try {
                    // A '%' with fewer than two following characters throws
                    // StringIndexOutOfBoundsException; bad hex returns null for the whole string.
                    if (i + 1 < s.length() && s.charAt(i+1) == 'u') {
                        sb.append((char)Integer.parseInt(s.substring(i+2, i+6), 16));
                        i += 5;
                        continue;
                    }
                    sb.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
                } catch(NumberFormatException nfe) {
                    return null;
                }
                i += 2;
            } else {
                sb.append(c);
            }
        }

        String result = sb.toString();
        return result;
         
    }

    /**
     * type selects the table; any value other than XML_NAME or XML_ATTR uses the text table.
     */
    public static String escapeXML(String s, int type) {
        StringBuffer sb = new StringBuffer();
	String[] codes = XML_TEXT_CODES;
	if (type == XML_NAME) {
	    codes = XML_NAME_CODES;
	} else if (type == XML_ATTR) {
	    codes = XML_ATTR_CODES;
	}
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // NUL and characters above 255 become numeric references.
            if (c > 0 && c < codes.length) {
                sb.append(codes[c]);
            } else {
                sb.append("&#" + Integer.toString(c) + ";");
            }
        }

        return sb.toString();
    }


    /**
     * Returns the first line break found, treating CR LF or LF CR as one two-character separator;
     * defaults to "\n" when there is none.
     */
    public static String findLineSeparator(String s) {
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c != '\r' && c != '\n') continue;
	    if (i < s.length()-1) {
		char cc = s.charAt(i+1);
		// c != cc keeps "\n\n" as two single breaks instead of one pair.
		if ((cc == '\r' || cc == '\n') && c != cc) {
		    // \r\n or \n\r
		    char[] eol = new char[2];
		    eol[0] = c;
		    eol[1] = cc;
		    return new String(eol);
		}
	    }
	    // single \r or \n
	    return Character.toString(c);
	}
	// no newline found return default \n
	return "\n";
    }


    /**
     * replaces eol to UNIX eol
     */
    public static String eolToUnix(String s) {
	String eol = findLineSeparator(s);
	// With a single-character separator, every such character is replaced, so a mix of CR and LF
	// all becomes LF.
	if (eol.length() == 1) {
	    if (eol.equals("\n")) {
		return s;
	    } else {
		return s.replace(eol.charAt(0), '\n');
	    }
	}
	// Only the detected pair is turned into LF; other lone CR or LF characters are copied as they
	// are.
	char[] cc = eol.toCharArray();
	StringBuffer sb = new StringBuffer();
	int i = 0;
	for (; i < s.length()-1;) {
	    char c0 = s.charAt(i);
	    char c1 = s.charAt(i+1);
	    if (cc[0] == c0 && cc[1] == c1) {
		sb.append('\n');
		i += 2;
	    } else {
		sb.append(c0);
		i++;
	    }
	}
	// The loop stops one character early, so the last character is added here if no pair used it.
	if (i < s.length()) {
	    sb.append(s.charAt(i));
	}
	return sb.toString();
    }
}
