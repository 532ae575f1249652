package beldetia.marvin.plugin.gui;

/**
 * One choice of a selection item: the value stored in the parameters, the text shown, and whether
 * it is selected now and by default.
 */
public class Choice {

    String value = null;
    String text = null;
    boolean selected = false;
    boolean defval = false;

    Choice(String value, String text, boolean selected, boolean defval) {
        this.value = value;
        this.text = text;
        this.selected = selected;
        this.defval = defval;
    }
}
