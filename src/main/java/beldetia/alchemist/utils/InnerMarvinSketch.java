package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistApplication;
import beldetia.marvin.beans.MSketchPane;

import javax.swing.Action;

/**
 * Simple dialog that contains Marvin Sketch
 *
 */
public class InnerMarvinSketch extends AlchemistApplicationInnerDialog {

    private static final long serialVersionUID = 2046946054931656588L;

    /** Field for marvin sketch. */
    private MSketchPane sketch = new MSketchPane();
    
    /**
     * Constructs an alchemist application dialog.
     * 
     * @param app
     *            reference to the parent <tt>AlchemistApplication</tt> object
     */
    public InnerMarvinSketch(AlchemistApplication app, Action okAction, Action cancelAction) {
        super(app, okAction, cancelAction);
        // The sketch pane is created at field initialization, so it already exists when the
        // superclass constructor has run and can be installed as the main component here.
        setMainComponent(getSketch());
    }

    /**
     * A getter for the MSketchPane object
     * @return MSketchPane
     */
    public MSketchPane getSketch() {
        // The same pane instance is returned on every call, so callers read and change the
        // molecule shown in the dialog.
        return sketch;
    }
}
