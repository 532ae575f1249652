package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

import javax.swing.JMenuBar;

/**
 * An editor of a graphical object (e.g. a text box) embedded in the sketch
 * panel while the object is being edited.
 */
public abstract class MObjectEditor {

    /**
     * Binds the editor to a sketch panel.
     * @param skpan the panel
     */
    public abstract void init(SketchPanel skpan);

    /**
     * Called when the editor becomes active (shows its controls).
     */
    public abstract void beginEditing();

    /**
     * Called when the editor becomes inactive (hides its controls).
     */
    public abstract void endEditing();

    /**
     * Creates the menu bar of the editor.
     * @return the menu bar
     */
    public abstract JMenuBar createMenuBar();

    /**
     * Sets the object to edit.
     * @param o the object
     */
    public abstract void setMObject(MObject o);

    /**
     * Updates the controls from the edited object.
     */
    public abstract void update();
}
