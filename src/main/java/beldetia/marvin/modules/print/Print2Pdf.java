/*
 * Writes the view panel's content into a PDF file. initSettings stores the type, takes the default
 * page format and asks for the output file; doPrint then renders at once or, for type 2, after a
 * TableSerializer finishes saving the table in the background. createPdf moves rendering off the
 * event dispatch thread, and createPdf0 loads a PDF exporter by class name, gets a Graphics2D from
 * it and runs openPage, provider print and closePage for each page until the PrintProvider reports
 * no more pages. The export is then ended and a message shows the output path.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Prints to PDF format.
 */
public class Print2Pdf implements PrintControl {

    private ViewPanel viewPanel;
    /**
     * Content type passed to PrintFactory; 2 selects the serialize-first path.
     */
    private int type = 0;
    /**
     * Default page of the default printer; no page dialog is shown for PDF output.
     */
    private PageFormat pageFormat = null;
    /**
     * Target file chosen in initSettings; the existing file has already been deleted by then.
     */
    private File outputPdf = null;

    public Print2Pdf() {
    }

    public Print2Pdf(ViewPanel viewPanel) {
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
    public void initSettings(int t) throws CancelPrintException {
        this.type = t;

        PrinterJob pjob = PrinterJob.getPrinterJob();
        pageFormat = pjob.defaultPage();

		// openFileChooser returns a file or throws CancelPrintException; a null result falls back
		// to output.pdf, relative to the working directory.
		outputPdf = openFileChooser();
        if (outputPdf == null) {
            outputPdf = new File("output.pdf");
		}
    }

    /**
     * Shows a save dialog; cancelling it, or declining or failing to overwrite an existing file,
     * throws CancelPrintException instead of returning.
     */
    private File openFileChooser() throws CancelPrintException {
        JFileChooser jfc = new JFileChooser();

		jfc.putClientProperty("FileChooser.readOnly", Boolean.TRUE);

		FileFilter pdff = new FileFilter() {
            public boolean accept(File f) {
                // Matching is case-sensitive: report.pdf passes, REPORT.PDF does not.
                return f.getName().endsWith(".pdf");
            }

            public String getDescription() {
                return "Adobe Acrobat Document (.pdf)";
            }
        };

        FileFilter ff = jfc.getAcceptAllFileFilter();
		jfc.addChoosableFileFilter(pdff);
		// The all-files filter is selected first; the PDF filter is offered in the filter list.
		jfc.setFileFilter(ff);

        int res = jfc.showSaveDialog(viewPanel);

        if (res == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();

            // asks before overwriting an existing file
            if (f.exists()) {
                String message = "Are you sure to overwrite\n" + f.getAbsolutePath();
                // The dialog has Yes, No and Cancel; OK_OPTION has the same value as YES_OPTION,
                // so only Yes goes on.
                int confirm = JOptionPane.showConfirmDialog(viewPanel, message);

                if (confirm != JOptionPane.OK_OPTION) {
                    throw new CancelPrintException("The user denied to overwrite " + f.getAbsolutePath());
                }
                else {
                    // The old file is deleted right here, before any rendering starts.
                    if (!f.delete()) {
                        throw new CancelPrintException("Cannot overwrite " + f.getAbsolutePath());
                    }
                }
            }

            return f;
        }
        else {
            throw new CancelPrintException("Print to PDF is canceled by selecting output file");
		}
	}

    public void doPrint() {

        // Type 2 waits for the background save; SerializeEndListener then calls createPdf with the
        // saved file and its count.
        if (type == 2) {
            TableSerializer ts = new TableSerializer(viewPanel);
            SerializeEndListener selst = new SerializeEndListener();
            ts.addListener(selst);
            ts.saveViewPanelInBackground();
        }
        else {
            try {
                // A null file and -1 mean there is no serialized table.
                createPdf(outputPdf, pageFormat, null, -1);
            }
            catch (IOException ioex) {
                viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
            }
        }
    }

    /**
     * On the event dispatch thread, the work runs on a new thread and its IOException is reported
     * there, so the caller never receives it; on any other thread createPdf0 runs directly and the
     * IOException propagates.
     */
    private void createPdf(final File f, final PageFormat pageFormat,
        final File tserialFile, final int tserMolcount) throws IOException {
        // This method is called from EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        Print2Pdf.this.createPdf0(f, pageFormat, tserialFile, tserMolcount);
                    } catch (IOException ioex) {
                        viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
                    }
                }
            };
            Thread th = new Thread(r);
            th.start();
        }
        else {
            // This method is called from a separated thread (background).
            // No thead spawning here.
            createPdf0(f, pageFormat, tserialFile, tserMolcount);
        }
    }

    private void createPdf0(File f, PageFormat pageFormat,
        File tserialFile, int tserMolcount) throws IOException {

        Dimension d = new Dimension();
        // Dimension rounds doubles up, so an imageable width of 451.3 becomes 452.
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        PrintProvider pprovider = null;
        try {
            if (type == 2) {
                pprovider = new PrintFactory(viewPanel, tserialFile, tserMolcount).createPrintProvider(type);
            }
            else {
                pprovider = new PrintFactory(viewPanel).createPrintProvider(type);
            }
        }
        catch (InstantiationException instex) {
            // The failure is reported and no PDF document is started.
            viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
            return;
        }

        Graphics2D pg2d = null;

        CallbackIface pdfexporter = null;
        try {
            // The exporter is loaded by class name and used only through named callbacks; a null
            // result becomes an IOException.
            pdfexporter = (CallbackIface)MarvinModule.loadClass("beldetia.marvin.io.formats.vectgraphics.PdfExport", null);
            if (pdfexporter == null) {
                throw new IOException("Cannot instantiate PDF exporter.");
            }

            // The output stream on f is opened here and passed to the exporter together with the
            // page size and whether the provider has any page.
            pg2d = (Graphics2D)pdfexporter.callback("createPdfDocument", new Object[] {
                new FileOutputStream(f), 
                d, 
                new Boolean(pprovider.hasMorePages())
            });
            if (pg2d == null) {
                throw new IOException("Cannot create PDFGraphics2D.");
            }
        }
        catch (SecurityException sex) {
            sex.printStackTrace();
            throw new IOException(sex.getMessage());
        }

        // Zero-based index for the provider; the exporter gets it as a one-based label, so index 0
        // opens page "1".
        int i = 0;
        while(pprovider.hasMorePages()) {
            Object res = pdfexporter.callback("openPage", new Object[] {
                pg2d, 
                d, 
                new Integer(i + 1).toString()
            });

            // A non-null result from openPage is the IOException to throw.
            if (res != null) {
                throw (IOException)res;
            }

            try {
                pprovider.print(pg2d, pageFormat, i);
            }
            catch (PrinterException pex) {
                // On a print failure the page is closed and the export ended before the error is
                // rethrown as an IOException, unless closePage itself returns an error, which is
                // thrown first.
                Object res1 = pdfexporter.callback("closePage", pg2d);
                if (res1 != null) {
                    throw (IOException)res1;
                }
                pdfexporter.callback("endExport", pg2d);
                throw new IOException(pex.getMessage());
            }

            Object res1 = pdfexporter.callback("closePage", pg2d);
            if (res1 != null) {
                throw (IOException)res1;
            }
            ++i;
        }

        // The result of endExport is not checked.
        pdfexporter.callback("endExport", pg2d);

        String message = "Printing into PDF format was successful.\nThe output is saved into \n" + f.getAbsolutePath();
        JOptionPane.showMessageDialog(viewPanel, message);
    }

    /**
     * Listens to spreadsheet table serialization end.
     */
    private class SerializeEndListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            File tserialFile = null;
            int molcount = -1;

            String name = evt.getPropertyName();
            // For "fileSaveEnd" the new value carries the serializer; other names are ignored.
            if (name != null && name.equals("fileSaveEnd")) {
                TableSerializer tableSerToClose = (TableSerializer)evt.getNewValue();
                // Removing itself first means a later save by the same serializer does not start
                // another export.
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();

                try {
                    createPdf(outputPdf, pageFormat, tserialFile, molcount);
                } catch (IOException ioex) {
                    viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
                }
            }
        }
    }
}
