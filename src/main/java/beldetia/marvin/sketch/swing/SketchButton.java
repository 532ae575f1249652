package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.Molecule;

/**
 * Button with sketch interface for MolButtonModel.
 * @see beldetia.marvin.common.swing.MolButton
 */
public class SketchButton extends MolButton {

    /** Sketch interface instance for this button */
    private SketchMode sketchObject;

    /**
     * Instantiates a SketchButton.
     *
     * @param label The button's text.
     * @param behavior The button's behavior.
     * @param so The user interface (sketch object) for this
     * button.
     * @see SketchMode
     */
    public SketchButton(String label, int behavior, SketchMode so) {
        // The molecule is set only when the sketch object and its molecule are both non-null.
        super(label, behavior);
        setSketchMode(so);
    }

    /**
     * Gets the user interface for this button.
     *
     * @return the sketch instance object
     */
    public SketchMode getSketchMode() {
        return sketchObject;
    }

    /**
     * Sets user interface for this button.
     *
     * @param so The sketch object.
     */
    public void setSketchMode(SketchMode so) {
        sketchObject = so;
        Molecule m;
        // A null mode, or a mode with no molecule, keeps the molecule already set on the button.
        if (so!=null && (m = so.getMol())!=null) {
            setMol(m);
        }
    }
}
