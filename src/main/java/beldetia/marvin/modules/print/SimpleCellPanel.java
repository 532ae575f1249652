/*
 * Prints a ViewCanvas as a single page: page 0 is drawn once by filling the imageable area with
 * the background color and letting the canvas paint into that size, and hasMorePages is true only
 * until that happens.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * A cell panel case when a neither table nor page frame exists.
 */
class SimpleCellPanel implements PrintProvider {

    private ViewCanvas canvas = null;
    private Color background = null;
    /**
     * -1 until page 0 has been drawn; it then stays 0 for the life of the object.
     */
    private int previousPage = -1;

    public SimpleCellPanel(ViewCanvas c, Color bg) {
        canvas = c;
        background = bg;
    }

    public boolean hasMorePages() {
        return previousPage == -1;
    }

    public boolean isMultiPageSupported() {
        return false;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }

        // A repeat request for page 0 draws nothing and reports NO_SUCH_PAGE.
        if (pageIndex == previousPage) {
            return Printable.NO_SUCH_PAGE;
        }

        previousPage = pageIndex;

        Dimension d = new Dimension();
        int relScale = -1;
        // Rounded up, so an imageable width of 451.3 gives a fill 452 wide, drawn from the origin
        // of the graphics passed in.
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());

        // clear screen
        graphics.setColor(background);
        graphics.fillRect(0, 0, d.width, d.height);

        canvas.paintGraphics(graphics, d, true, relScale, null, 0);

        return Printable.PAGE_EXISTS;
    }
}
