package beldetia.marvin.plugin.gui;

/**
 * A text field holding an integer or real number. The optional range is "[min,max]" (or
 * "min,max"), where either bound may be left empty.
 */
public class NumberItem extends TextItem {

    public static final int INTEGER = 0;
    public static final int REAL = 1;

    int type = REAL;
    String range = null;

    NumberItem(String key, int type, String label, String value, String range, String defval) {
        super(key, label, value, defval);
        this.type = type;
        this.range = range;
    }

    String verify() {
        String text = getValue().trim();
        double d;
        try {
            d = (type == INTEGER) ? Integer.parseInt(text) : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return label + ": " + (type == INTEGER ? "an integer" : "a number") + " is expected: " + text;
        }
        if (range != null) {
            String r = range.trim();
            if (r.startsWith("[")) {
                r = r.substring(1);
            }
            if (r.endsWith("]")) {
                r = r.substring(0, r.length() - 1);
            }
            int k = r.indexOf(',');
            String min = (k == -1 ? r : r.substring(0, k)).trim();
            String max = (k == -1 ? "" : r.substring(k + 1)).trim();
            if ((min.length() > 0 && d < Double.parseDouble(min)) ||
                (max.length() > 0 && d > Double.parseDouble(max))) {
                return label + ": the value should be in the range " + range + ": " + text;
            }
        }
        return null;
    }
}
