package beldetia.marvin.sketch.swing;

/**
 * The dialog listing the abbreviated groups of the sketcher; created by a
 * {@link DialogFactory} module.
 */
public interface AbbrevGroupsDialog {

    /**
     * Sets the abbreviations to list.
     * @param names the names
     */
    void setNames(String[] names);

    /**
     * Opens the dialog.
     */
    void open();
}
