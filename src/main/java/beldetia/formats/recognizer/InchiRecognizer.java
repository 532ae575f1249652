/*
 * Recognizes InChI lines. "InChI=" followed by a digit leaves only inchi, an "AuxInfo=" line
 * decides nothing, and any other line removes inchi.
 */
package beldetia.formats.recognizer;

public class InchiRecognizer extends Recognizer {
	
	private boolean needsMore = true;

	public InchiRecognizer(String fmt) {
	}

	public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
		if (isInchiLine(line)) {
			reclist.removeAllExcept("inchi");
			needsMore = false;
		} else {
			if (!line.startsWith("AuxInfo=")) {
				reclist.remove("inchi");
				needsMore = false;
			}
		}
	}

	public boolean needsMore() {
		return needsMore;
	}

	public static boolean isInchiLine(String s) {
		boolean r = s.startsWith("InChI=");
		// A line of exactly "InChI=" throws here and yields false.
		try {
			r &= (s.charAt(6) >= '0' && s.charAt(6) <= '9');
		} catch (IndexOutOfBoundsException e) {
			r = false;
		}
		return r;
	}

}
