package beldetia.marvin.sketch.swing;

/**
 * The font style controls of a text editor, for keyboard shortcuts.
 */
public interface TextEditor {

    boolean isBoldFont();

    void setBoldFont(boolean b);

    boolean isItalicFont();

    void setItalicFont(boolean b);
}
