package beldetia.formats.recognizer;

/**
 * Recognizes Tripos SYBYL molfiles: a header line with the atom count in columns 1-4 and the
 * name in columns 9-28, followed by fixed-column atom lines (index, type, x, y, z, symbol).
 */
public class SybylRecognizer extends Recognizer {
    private boolean needsMore = true;
    private int natoms = 0;

    public SybylRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (linenum == 1) {
            String n = line.length() >= 28 ? line.substring(0, 4).trim() : "";
            if (!RecognizerUtil.isInteger(n)) {
                remove(reclist);
                return;
            }
            natoms = Integer.parseInt(n);
            if (natoms == 0 || isLastLine()) {
                remove(reclist);
            }
        } else if (linenum == 2) {
            if (line.length() >= 36 && RecognizerUtil.isInteger(line.substring(0, 4).trim())
                    && RecognizerUtil.isNumber(line.substring(8, 17).trim())
                    && RecognizerUtil.isNumber(line.substring(17, 26).trim())
                    && RecognizerUtil.isNumber(line.substring(26, 35).trim())) {
                reclist.removeAllExcept("sybyl");
                needsMore = false;
            } else {
                remove(reclist);
            }
        }
    }

    private void remove(RecognizerList reclist) {
        reclist.remove("sybyl");
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }
}
