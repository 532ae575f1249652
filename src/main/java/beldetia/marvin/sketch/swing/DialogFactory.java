package beldetia.marvin.sketch.swing;

/**
 * Creates a dialog of the sketcher; loaded as a module by its class name.
 */
public interface DialogFactory {

    /**
     * Sets the sketch panel the dialog belongs to.
     * @param panel the panel
     */
    void setSketchPanel(SketchPanel panel);

    /**
     * Creates the dialog and opens it.
     */
    void showDialog();

    /**
     * Creates the dialog.
     * @return the dialog
     */
    Object createDialog();
}
