package beldetia.formats.recognizer;

import beldetia.formats.MFileFormatUtil;

/**
 * Recognizes JTF (quoted, delimited table) files by their header line of quoted field names.
 */
public class JTFRecognizer extends Recognizer {
    private boolean needsMore = true;

    public JTFRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (canBeJTFHeader(line)) {
            reclist.removeAllExcept("jtf");
        } else {
            reclist.remove("jtf");
        }
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Tells whether the line can be a JTF header: quoted field names separated by delimiters.
     */
    public static boolean canBeJTFHeader(String line) {
        if (line == null || line.length() == 0
                || (line.charAt(0) != '"' && line.charAt(0) != '\'')) {
            return false;
        }
        String[] fields = MFileFormatUtil.getJTFFields(line);
        if (fields == null || fields.length == 0) {
            return false;
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null || fields[i].length() == 0) {
                return false;
            }
        }
        return true;
    }
}
