package beldetia.marvin.plugin.gui;

/**
 * A specialized GUI representation of a single selection of numeric strings
 * from 0 to 6 or inf (infinite).
 */
public class PrecisionItem extends SingleSelectionItem {

    /**
     * An instance field, not static, because the constructor sets selected and defval flags on
     * these Choice objects. Each item therefore needs its own copies.
     */
    Choice[] CHOICES = {
        new Choice("0",   "0",   false, false),
        new Choice("1",   "1",   false, false),
        new Choice("2",   "2",   false, false),
        new Choice("3",   "3",   false, false),
        new Choice("4",   "4",   false, false),
        new Choice("5",   "5",   false, false),
        new Choice("6",   "6",   false, false),
        new Choice("inf", "inf", false, false)
    };

    PrecisionItem(String key, String label,
                  String value,String defval) {
        super(key, label);
        // Index 2 ("2") is used when the value is null. A non-numeric value such as "inf" maps to
        // the last entry.
        CHOICES[getIndex(value, 2)].selected = true;
        CHOICES[getIndex(defval,2)].defval = true;
        setChoices(CHOICES);
    }

    /**
     * Gets the choice index of the input text.
     * The defaultIndex is returned if the text is null. If the text cannot
     * be parsed as an integer (e.g. inf), the index of the last choice is returned.
     *
     * @param text to parse
     * @param defaultIndex index
     * @return index number
     */
    private int getIndex(String text,int defaultIndex) {
        // A numeric text is used directly as the array index. It matches the choice position only
        // because choice i has the value "i" for 0 through 6.
        int index = defaultIndex;
        if (text != null) {
            try {
                index = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                index = CHOICES.length-1;
            }
        }
        return index;
    }

}
