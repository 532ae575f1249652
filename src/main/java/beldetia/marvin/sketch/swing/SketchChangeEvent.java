package beldetia.marvin.sketch.swing;

import javax.swing.event.ChangeEvent;

/**
 * Represents a sketch change event.
 * A <code>SketchChangeEvent</code> object is sent in response to a
 * change sent by Marvin Sketch.
 */
public class SketchChangeEvent extends ChangeEvent {
    
    /**
     * Type codes returned by getType; GLOBAL is used when no type is given.
     */
    public static final int GLOBAL = 0;

    public static final int PAGES = 1;
    
    public static final int TEMPLATES = 2;
    
    public static final int ABBREVGROUP = 3;

    public static final int SELECTION_TRANSFROMATION_MODE = 4;

    public static final int SKETCH_MODE = 5;

    /** Type of the change using the type constants */
    private final int type;
    
    /**
     * Instantiates a SketchChangeEvent.
     *
     * @param source The source object of this change event.
     */
    public SketchChangeEvent(SketchPanel source) {
        this(source, GLOBAL);
    }
    
    /**
     * Instantiates a SketchChangeEvent.
     *
     * @param source The source object of this change event.
     * @param type The type of the change.
     */
    public SketchChangeEvent(SketchPanel source, int type) {
        super(source);
        this.type = type;
    }
    
    public SketchPanel getPanel() {
        // This cast always succeeds, because both constructors accept only a SketchPanel as the
        // source.
        return (SketchPanel)getSource();
    }
    
    public int getType() {
        return type;
    }
}
