package beldetia.formats.recognizer;

public class Base64Recognizer extends Recognizer {
	
	private boolean needsMore = true;
	
	public Base64Recognizer(String fmt) {
	}

	public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
		if (linenum == 1) {
			if (canBeBase64(line)) {
				// check magic numbers
				if (line.length() > 2 && line.startsWith("H4")) {
					char c = line.charAt(2);
					if (c == 's' || c == 't' || c == 'u' || c == 'v') {
						reclist.removeAllExcept("base64");
						needsMore = false;
					}
				}
			} else {
				reclist.remove("base64");
				needsMore = false;
			}
		} else {
			if (canBeBase64(line)) {
				needsMore = false;
			} else {
				reclist.remove("base64");
				needsMore = false;
			}
		}
	}

	public boolean needsMore() {
		return needsMore;
	}

	public static boolean canBeBase64(String line) {
		// The length must be a multiple of 4, and '=' may appear only as the last one or two
		// characters. "QUI=" and "QU==" pass; "Q=I=" fails.
		if ((line.length() & 3) != 0) {
			return false;
		}
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '=') {
				if (i == line.length() - 1) {
					return true;
				} else if (i == line.length() - 2) {
					return line.charAt(i + 1) == '=';
				}
				return false;
			} else if (!(c >= 'A' && c <= 'Z' 	|| 
						c >= 'a' && c <= 'z' 	|| 
						c >= '0' && c <= '9' 	||
						c == '+' 				|| 
						c == '/')) {
				return false;
			}
		}
		return true;
	}

}
