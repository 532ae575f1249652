package beldetia.util;

import java.io.UnsupportedEncodingException;

public class StringConverter {
	public static String replaceString(String input, String query, String replacement) {
		StringBuffer sb = new StringBuffer();
		int pos;
		int from = 0;

		do {
			// Matches are taken left to right without overlap, and inserted replacement text is
			// never searched again.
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

		// mac style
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
		// If pos starts inside a delimiter run, that run counts toward count.
		boolean inDelimBlock = (pos < string.length() && delimiters.indexOf(string.charAt(pos))!=-1)?true:false;
		char ch;
		int skipped = 0;

		for (; pos < string.length(); pos++) {
			ch = string.charAt(pos);

			// A run of consecutive delimiters counts as one line end, so blank lines are not
			// counted. count <= 1 stops at the first non-delimiter after the first run.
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
	 * decrypts an earlier encrypted string
	 *
	 * @param string the encrypted string
	 * @return the decrypted string
	 */
	public static String megfejt(String string) {
		// Layout is a 6-char marker, a 20-char key, the payload and a 6-char marker, so anything
		// shorter than 32 is returned unchanged. The trailing marker is stripped but not compared.
		if (!string.startsWith("$CxCr$") || !string.startsWith("$CxCr$") || string.length() < 32) {
			return string;
		}

		String result = null;

		try {
			byte[] key = string.substring(6, 26).getBytes("ASCII");
			byte[] code = string.substring(26, string.length()-6).getBytes("ASCII");

			for (int x=0; x<code.length; x++) {
				// Reverses encrypt within 32..127. Example: 'a'(97) with key ' '(32) gives 33,
				// then 33+32=65, which is 'A'.
				int nn = code[x]-32-key[x%key.length];

				while (nn < 0) {
					nn += 96;
				}

				nn += 32;
				code[x] = (byte)nn;
			}

			result = new String(code, "ASCII");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}
}
