package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image (e.g. a saved image of a cell) at its own size.
 */
class ImageViewCanvas extends JComponent {
    private static final long serialVersionUID = 1L;

    private final Image image;

    ImageViewCanvas(Image image) {
        this.image = image;
    }

    @Override
    public Dimension getPreferredSize() {
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        return new Dimension(Math.max(w, 1), Math.max(h, 1));
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
}
