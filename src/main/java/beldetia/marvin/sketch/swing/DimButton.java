package beldetia.marvin.sketch.swing;

import javax.swing.JButton;

/**
 * Status bar button showing the dimension (2D or 3D) of the sketch; a click
 * on it switches the dimension.
 */
public class DimButton extends JButton {
    private static final long serialVersionUID = 1L;

    public DimButton(int dim) {
        setFocusable(false);
        setDim(dim);
    }

    /**
     * Shows a dimension.
     * @param dim 2 or 3
     */
    public void setDim(int dim) {
        setText(dim + "D");
    }
}
