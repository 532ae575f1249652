package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serializes the molecules of a ViewPanel into a temporary MRV file
 * in the background.
 */
class TableSerializer {

    /**
     * The name of the PropertyChangedEvent fired by this class.
     */
    public static final String TABLESERIALIZE_END_PROPNAME = "fileSaveEnd";

    /**
     * Temporary file to save the molecules into.
     */
    private File file = null;

    /**
     * Captured once in the constructor, so later changes to the view's visible grid are not
     * reflected here.
     */
    private int rows;
    private int cols;
    /**
     * Counts only molecules actually appended. Documents without a primary molecule are skipped
     * and not counted.
     */
    private int molcount = 0;
    private boolean enableRgrps = false;

    /**
     * Memory-optimized table view.
     */
    private ViewPanel viewPanel;

    /**
     * Listener support to be able to add a listener to this object to be
     * notified when the molecules are saved into the file.
     */
    private PropertyChangeSupport changeListener = null;

    /**
     * Constructor of this object. It creates a temporary file for saving the
     * molecules in a new MRV file. If this fails, the IOException thrown by
     * the File.createTempFile method is handled here.
     *
     * @param viewPanel The memory-optimized table view to hold the molecules of
     *                  the table.
     */
    public TableSerializer(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        rows = viewPanel.getVisibleRows();
        cols = viewPanel.getVisibleCols();
        enableRgrps = viewPanel.isEnableRgroups();

        File f = null;
        try {
            // The temp file is removed when the JVM exits. If creation fails, file stays null and
            // only a message is logged.
            f = File.createTempFile("print", ".mrv");
            f.deleteOnExit();
            file = f;
        } catch (IOException ioex) {
            System.err.println("Cannot create temporary file.");
        }
    }

    /**
     * Save a mol into the file specified.
     *
     * @param f  LOCAL temporary file of the molecules.
     * @param d  Document to be saved.
     * @param cv Caller convertor that enable to save the molecule. Caller is
     *           responsible to pass a valid convertor.
     * @return true if the given mol is saved successfully into the given file.
     * @throws MolExportException If an error occurs during conversion.
     * @throws IOException        Thrown during conversion error.
     */
    private boolean saveMol(File f, MDocument d, MolExportModule cv)
            throws MolExportException, IOException {
        // A null document, or one without a primary molecule, is skipped and reported by returning
        // false.
        Molecule mol = d != null ? d.getPrimaryMolecule() : null;
        // RG molecule graph are by default saved without their R-group
        // definition. To keep them, enable R-groups
        if (mol != null && !mol.isEmpty() && !enableRgrps &&
            mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        }
        if (mol != null) {
            // The converted text lands after the header written by saveViewPanelInBackground and
            // before the footer written by endSave.
            String molstr = (String)cv.convert(mol);
            append2File(molstr);
            molcount++;
            return true;
        }
        return false;
    }

    /**
     * Save the footer of the molecule file.
     *
     * @param f      LOCAL temporary file of the molecules.
     * @param cv     Caller convertor that enable to save the molecule. Caller is
     *               responsible to pass a valid convertor.
     * @param format String representation of the serialization format.
     */
    private void endSave(File f, MolExportModule cv, final String format) {
        try {
            // Closing the converter yields the footer. A write failure is passed to
            // EventQueue.invokeLater, so the error display is touched only on the event dispatch
            // thread.
            String footer = (String)cv.close();
            append2File(footer);
        } catch (final IOException ex) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                }
            });
        }
    }

    private void displayError(String msg, Throwable ex) {
        viewPanel.getErrorDisplay().error(msg, ex);
    }

    /**
     * Add a listener to this class that is fired when the molecules are saved
     * into the temporary file created in the constructor.
     *
     * @param listener PropertyChangedEvent listener to be added.
     */
    public void addListener(PropertyChangeListener listener) {
        if (changeListener == null) {
            changeListener = new PropertyChangeSupport(this);
        }
        changeListener.addPropertyChangeListener(listener);
    }

    /**
     * Remove a listener to this class.
     *
     * @param listener PropertyChangedEvent listener to be removed.
     */
    public void removeListener(PropertyChangeListener listener) {
        if (changeListener != null) {
            changeListener.removePropertyChangeListener(listener);
        }
    }

    /**
     * Notify all the PropertyChangedEvent listeners about the end of the
     * TableSerializeEnd.
     */
    private void notifyAboutTableSerializeEnd() {
        if (changeListener != null) {
            changeListener.firePropertyChange(TABLESERIALIZE_END_PROPNAME, null, this);
        }
    }

    /**
     * Writes the file header and schedules the serialization of the
     * molecules in the background.
     */
    public void saveViewPanelInBackground() {
        final String format = "mrv";
        try {
            // The header is written synchronously here, and the molecules and footer follow from
            // SaveThread. If anything fails before scheduling, no SaveThread runs and listeners
            // never get the end event.
            MolExportModule cv = MFileFormatUtil.createExportModule(format);
            if (cv == null) {
                throw new Exception("Cannot load export module for '" + format + "'");
            }
            String header = (String)cv.open(format);
            append2File(header);
            ViewHandler vhandler = viewPanel.getViewHandler();
            SequentialScheduler scheduler = vhandler.getScheduler();
            Runnable r =
                    new SaveThread(file, cv, format, scheduler);
            scheduler.invokeLater(r, 0, "printAll");
        } catch (SecurityException sex) {
            viewPanel.getErrorDisplay().firewallError(sex, null);
        } catch (final Throwable ex) {
            displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
        } finally {
            // Ends the caller's hourglass even on success. SaveThread begins its own hourglass
            // while it works.
            viewPanel.endHourglass();
        }
    }

    /**
     * Appends the given String into the temporary file created in the
     * constructor. Called during molecule saving.
     *
     * @param s String to be appended to the file.
     * @throws IOException If writing the file fails.
     */
    private void append2File(String s) throws IOException {
        // Opened in append mode and closed on every call, so the file holds the fragments in
        // exactly the order of the calls.
        FileOutputStream fout = new FileOutputStream(file, true);
        fout.write(s.getBytes());
        fout.close();
    }

    public File getFile() {
        return file;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getMolCount() {
        // Final only after the end event has fired.
        return molcount;
    }

    /**
     * Resumable job. Each run writes the documents from startpos up to the storage size seen at
     * its start, then either finishes or reschedules itself for documents added meanwhile.
     */
    private class SaveThread implements Runnable {

        private File f;

        private final MolExportModule cv;

        private final String format;

        private final SequentialScheduler scheduler;

        private int startpos = 0;

        private boolean isStartedHourglass = false;

        private SaveThread(File f, MolExportModule cv,
                           String format, SequentialScheduler scheduler) {
            this.f = f;
            this.cv = cv;
            this.format = format;
            this.scheduler = scheduler;
        }

        private void end() {
            try {
                endSave(f, cv, format);
            } finally {
                viewPanel.endHourglass();
                notifyAboutTableSerializeEnd();
            }
        }

        public void run() {
            MDocStorage ds = viewPanel.getViewHandler().getStorage();
            int n = ds.getSize();
            // The hourglass is begun only on the first run, not on reschedules. end() closes it.
            if (!isStartedHourglass) {
                viewPanel.beginHourglass();
                isStartedHourglass = true;
            }
            try {
                for (int x = startpos; x < n; ) {
                    MDocument d = ds.getMainDoc(x++);
                    saveMol(f, d, cv);
                }
                // Remembers the next index, so a rescheduled run does not write any document
                // twice.
                startpos = n;
            } catch (final IOException ex) {
                // The footer is still written and listeners are notified before the error is
                // shown, so the file still gets its footer.
                end();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        displayError("Cannot convert molecule(s) to `" + format + "' format", ex);
                    }
                });
                return;
            } catch (MDocStorage.RecordUnavailableException ex) {
                // An unavailable record ends the job without a message. What was written so far
                // still gets the footer, and listeners are notified.
                end();
                return;
            }
            // end() runs exactly once per job: either on an error or on a pass during which no
            // document arrived.
            if (ds.getSize() == n) {
                end();
            } else {
                // more documents arrived meanwhile, continue from n
                String name = new StringBuffer("printSaveAll(").
                        append(n).append('-').toString();
                scheduler.invokeLater(this, n, name);
            }
        }
    }
}
