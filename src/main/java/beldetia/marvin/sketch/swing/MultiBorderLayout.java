package beldetia.marvin.sketch.swing;

import java.awt.BorderLayout;

/**
 * The layout of the main panel of the sketcher: a border layout, so that
 * tool bars (e.g. of the text box editor) can be docked at its sides, and the
 * side a tool bar sits on can be read back with {@link #getConstraints}.
 */
public class MultiBorderLayout extends BorderLayout {
    private static final long serialVersionUID = 1L;
}
