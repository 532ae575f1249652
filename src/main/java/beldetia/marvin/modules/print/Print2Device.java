/*
 * Sends a view panel's content to a printer through the Java print API. initSettings stores the
 * content type and takes a page format from the page dialog; doPrint then builds a fresh
 * PrintProviderBridge, binds it to a printer job and shows the print dialog. For type 2 the table
 * is first saved in the background by a TableSerializer, and printing resumes in
 * SerializeEndListener once "fileSaveEnd" arrives; other types print at once. performPrint asks
 * PrintFactory for the PrintProvider, hands it to the bridge, runs the job and then drops the
 * bridge, so each performPrint needs a preceding doPrint.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * Platform dependent printing.
 * It uses <code>java.awt.print.PrinterJob</code> object.
 */
public class Print2Device implements PrintControl {

    /**
     * Content to print, also used to reach the error display; setContent throws ClassCastException
     * for anything that is not a ViewPanel.
     */
    private ViewPanel viewPanel;
    /**
     * Content type passed to PrintFactory; 2 selects the path that serializes the table before
     * printing.
     */
    private int type = 0;
    /**
     * Format chosen in initSettings; it stays null until initSettings has run.
     */
    private PageFormat pageFormat = null;
    /**
     * Bridge of the current job, created in doPrint and set back to null at the end of
     * performPrint, whose null check rejects a print attempt with no bridge.
     */
    private PrintProviderBridge ppbridge = null;

    public Print2Device() {
    }

    /**
     * Inicializes an object.
     *
     * @param viewPanel is the object which sent the print command.
     */
    public Print2Device(ViewPanel viewPanel) {
        setContent(viewPanel);
    }

    /**
     * @see beldetia.marvin.util.PrintControl.setContent
     */
    public void setContent(Object content) throws ClassCastException {
        this.viewPanel = (ViewPanel)content;
    }

    /**
     * @see beldetia.marvin.util.PrintControl.initSettings
     */
    public void initSettings(int type) throws CancelPrintException {
        // Stored before the job lookup, so the type is kept even when printing is refused below.
        this.type = type;

        PrinterJob printerJob;
        try {
            printerJob = PrinterJob.getPrinterJob();
        }
        catch (SecurityException sex) {
            // The SecurityException is rewrapped so callers receive the same checked
            // CancelPrintException they get for a cancelled print.
            throw new CancelPrintException("Printing is not allowed:" + sex.getMessage());
        }

        PageFormat defaultFormat = printerJob.defaultPage();
        // If the user cancels the page dialog, pageDialog returns the default format unchanged, so
        // pageFormat still gets a usable value.
        pageFormat = printerJob.pageDialog(defaultFormat);
    }

    public void doPrint() {

        // A new bridge per call means no cached page image from an earlier job carries over.
        ppbridge = new PrintProviderBridge();

        try {
            // A fresh job is fetched here; only the page format from initSettings carries over.
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintable(ppbridge, pageFormat);
            // The bridge keeps the job so that performPrint can start it later, including from the
            // serializer listener after the save ends.
            ppbridge.bindPrinterJob(printerJob);
            // false means the user cancelled the print dialog; then nothing is printed.
            boolean commit = printerJob.printDialog();

            if (commit) {
                // spreadsheet tables are serialized first, printing continues when saving ends
                if (type == 2) {
                    // The listener receives the saved file and the getMolCount value and passes
                    // them to performPrint.
                    TableSerializer ts = new TableSerializer(viewPanel);
                    SerializeEndListener selst = new SerializeEndListener();
                    ts.addListener(selst);
                    ts.saveViewPanelInBackground();
                }
                else {
                    // A null file and a count of -1 mean there is no serialized table.
                    performPrint(null, -1);
                }
            }


        } catch (InstantiationException instex) {
            // Failures go to the view panel's error display instead of being thrown, so doPrint
            // returns normally.
            viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
        } catch (SecurityException sex) {
            viewPanel.getErrorDisplay().error("Printing is not allowed.", sex);
        } catch (PrinterException pex) {
            viewPanel.getErrorDisplay().error("Printing failed.", pex);
        }
    }

    private void performPrint(File tserFile, int tserMolcount) throws InstantiationException, SecurityException, PrinterException {
        if (ppbridge == null) {
            throw new PrinterException("PrintProviderBridge is null.");
        }

        PrintProvider printProvider = null;
        if (type == 2) {
            // Only the type 2 factory gets the serialized file and its count.
            printProvider = new PrintFactory(viewPanel, tserFile, tserMolcount).createPrintProvider(type);
        }
        else {
            printProvider = new PrintFactory(viewPanel).createPrintProvider(type);
        }
        ppbridge.setPrintProvider(printProvider);
        ppbridge.print();
        // Reached only when print returns without an exception; the job reference and the bridge
        // are then dropped, so a second performPrint without a new doPrint throws
        // "PrintProviderBridge is null".
        ppbridge.releasePrinterJob();
        ppbridge = null;
    }

    /**
     * Listens to spreadsheet table serialization end.
     */
    private class SerializeEndListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            File tserialFile = null;
            int molcount = -1;

            String name = evt.getPropertyName();
            // Other property names are ignored; for "fileSaveEnd" the new value carries the
            // serializer itself.
            if (name != null && name.equals("fileSaveEnd")) {
                TableSerializer tableSerToClose = (TableSerializer)evt.getNewValue();
                // Removing itself first means a later save by the same serializer does not print
                // again.
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();

                try {
                    performPrint(tserialFile, molcount);
                } catch (InstantiationException instex) {
                    viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
                } catch (SecurityException sex) {
                    viewPanel.getErrorDisplay().error("Printing is not allowed.", sex);
                } catch (PrinterException pex) {
                    viewPanel.getErrorDisplay().error("Printing failed.", pex);
                }
            }
        }
    }

    /**
     * Wrapp object for PrintProvider and allows multi-page printing.
     * <p>
     * It caches a printed page as image.
     * The PrinterJob may call the <code>print(java.awt.Graphics,
     * java.awt.print.PageFormat, int)</code> several times for every page.
     */
    class PrintProviderBridge implements Printable {

        /**
         * Set by performPrint before the job starts; the page callback below asks it whether pages
         * remain and lets it draw them.
         */
        private PrintProvider printProvider = null;
        /**
         * Index of the page held in cachedImage; -1 means nothing is cached yet.
         */
        private int cachedPage = -1;
        private BufferedImage cachedImage = null;

        /**
         * Job bound in doPrint; print() starts it, and the job then calls back the Graphics-based
         * print method.
         */
        private PrinterJob currentPrinterJob = null;

        /**
         * Initialize internal PrintProvider object.
         */
        void setPrintProvider(PrintProvider pp) {
            this.printProvider = pp;
        }

        public void print() throws PrinterException {
            currentPrinterJob.print();
        }

        /**
         * Stores the current PrinterJob object internally.
         */
        public void bindPrinterJob(PrinterJob pj) {
            releasePrinterJob();
            this.currentPrinterJob = pj;
        }

        /**
         * Clears the current bounded PrinterJob object.
         */
        public void releasePrinterJob() {
            currentPrinterJob = null;
        }

        /**
         * Caches a paper-size image of the current page.
         */
        private void createCachedImage(PageFormat pageFormat, int pageIndex) throws PrinterException {
            // Sizes are truncated, so an imageable area of 451.7 by 697.9 gives a 451 by 697
            // image; the format has no alpha, so the white fill is the page background.
            BufferedImage paperSizeImage = new BufferedImage((int)pageFormat.getImageableWidth(),
                    (int)pageFormat.getImageableHeight(), BufferedImage.TYPE_3BYTE_BGR);
            Graphics g = paperSizeImage.getGraphics();

            // clears background
            g.setColor(Color.white);
            g.fillRect(0, 0, paperSizeImage.getWidth(), paperSizeImage.getHeight());

            // The provider draws at the image origin; the imageable offset is applied only when
            // the image is drawn on the printer graphics.
            printProvider.print(g, pageFormat, pageIndex);
            this.cachedPage = pageIndex;
            this.cachedImage = paperSizeImage;
        }

        /**
         * Returns false in case of image's size equal to the paper's size and only when page didn't change.
         * Otherwise it returns true.
         */
        private boolean isUpdateCachedImage(int w, int h, int pageIndex) {
            // A cache hit needs the same page index and the same truncated size; any change
            // re-renders the page.
            if (cachedImage != null && cachedPage == pageIndex) {
                int ciw = cachedImage.getWidth();
                int cih = cachedImage.getHeight();
                if (ciw == w && cih == h) {
                    return false;
                }
            }

            return true;
        }

        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            // If it is the same page, it continues printing otherwise it stops printing.
            if (pageIndex == cachedPage || printProvider.hasMorePages()) {
                int piw = (int)pageFormat.getImageableWidth();
                int pih = (int)pageFormat.getImageableHeight();

                int ix = (int)pageFormat.getImageableX();
                int iy = (int)pageFormat.getImageableY();

                int x = ix;
                int y = iy;
                graphics.translate(x, y);

                try {
                    if (isUpdateCachedImage(piw, pih, pageIndex)) {
                        createCachedImage(pageFormat, pageIndex);
                    }

                    graphics.drawImage(cachedImage, 0, 0, null);

                }
                catch (PrinterException pex) {
                    pex.printStackTrace();
                }

                graphics.translate(-x, -y);
                return Printable.PAGE_EXISTS;
            }
            else {
                return Printable.NO_SUCH_PAGE;
            }
        }
    } // class PrintProviderBridge
}
