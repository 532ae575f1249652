package beldetia.marvin.modules.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

/**
 * Paints the pages of a print job (a cell, the visible table or the whole table of a viewer).
 */
public interface PrintProvider {

    /** True while there are pages left to print. */
    boolean hasMorePages();

    /** True if the content can span more pages. */
    boolean isMultiPageSupported();

    /**
     * Paints the page, as {@link java.awt.print.Printable#print}.
     * @return Printable.PAGE_EXISTS or Printable.NO_SUCH_PAGE
     */
    int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException;
}
