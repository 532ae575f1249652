/*
 * Loads a molecule document source into the view panel's storage and lays the records out as a
 * grid or spreadsheet table. start, startNow and enqueueUpdate each begin the hourglass and queue
 * an UpdateTask on the view handler's SequentialScheduler. The task calls setDocSource when the
 * source or the subset settings changed, then showMolecules, which hides the panel, rebuilds the
 * view through initTable on the event thread, fills the cached cells and shows the panel again.
 * initTable examines the first records to choose the view type and the shown columns, writes the
 * view properties, and re-registers the storage and record-fetcher listeners so later size changes
 * and fetched records reach the cells. startAt and maxSize remember the last applied subset, and
 * fieldsShownSet and nameShownSet let each automatic display choice be made only once.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.TaskScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Provides support to display multiple molecules in a table
 *
 */
public class TableSupport {
    /**
     * Supplies the label and shortcut text of the go-to action.
     */
    private static final ResourceBundle RESOURCES =
        ViewPanel.getResourceBundle(TableSupport.class.getName());

    /**
     * A scheduler for (asynchronously) executing read access to the
     * current set of records. This instance handles `user tasks'.
     * (Compare with the scheduler of {@link RecordFetcher} used by
     * its internal threads.)
     */
    public final TaskScheduler scheduler;

    /**
     * Buffer capacity given to RewindableMDocSource when a source that cannot rewind is wrapped in
     * setDocSource.
     */
    private static final int TMP_CACHE_SIZE   = 512;
    /**
     * Bit flags for the opts argument of showMolecules: the first restores the saved molbg,
     * navmode and rendering, the second skips the hourglass around fillCells.
     */
    private static final int SHOWMOL_PRESERVE_SETTINGS = 1;
    private static final int SHOWMOL_NO_HOURGLASS      = 1 << 1;

    private SDFColoring sdfColoring = null;
    /**
     * Default cell size, written into the ":M:" part of the grid layout parameters; setCellSize
     * copies values into this instance instead of replacing it.
     */
    private Dimension cellSize = new Dimension(64, 64);
    private ViewPanel viewPanel = null;
    private TableOptions tableOptions = null;

    /**
     * Opens the options dialog; the constructor's listener on tableOptions then queues an update.
     */
    private final Action tableOptionsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                tableOptions.showDialog();
            }
        };

    /**
     * Enabled only after a new source is loaded with at least two records.
     */
    private final Action gotoAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                doGoTo();
            }
        };

    /**
     * Both flags become true once initTable0 has made its automatic choice, so later table
     * rebuilds keep the user's settings.
     */
    private boolean fieldsShownSet = false;
    private boolean nameShownSet = false;
    /**
     * True only while initTable0 runs; reset in a finally block even if the rebuild throws.
     */
    private boolean initializing = false;
    /**
     * Set in the constructor when the storage cache capacity was 0; only then does initCache
     * resize the cache.
     */
    private boolean autoCacheSize = false;
    /**
     * Subset start and size last applied by setDocSource, compared with tableOptions by
     * UpdateTask; they start at the extreme int values, so the first refresh normally differs and
     * reloads.
     */
    private int startAt = Integer.MAX_VALUE;
    private int maxSize = Integer.MIN_VALUE;

    //Name of the current input, used in error messages
    private String inputName;

    /**
     * Passes storage size events to the view handler installed at that moment; produced documents
     * are ignored because cells are filled through the record fetcher listener.
     */
    private MDocStorage.Listener myStorageListener =
        new MDocStorage.Listener() {
            public void docProduced(MDocStorage ds, MDocument doc, int i) {
                //do nothing
            }
            public void storageSizeChanged(MDocStorage ds, int oldsz, int newsz) {
                ViewHandler vh = viewPanel.getViewHandler();
                if (vh != null){
                    vh.storageSizeChanged(oldsz, newsz);
                }
            }
            public void storageSizeFinalized(MDocStorage ds) {
                ViewHandler vh = viewPanel.getViewHandler();
                if (vh != null){
                    vh.storageSizeFinalized(ds.getSize());
                }
            }
        };

    /**
     * Fills the cells of newly fetched records on the event thread and blocks the fetching thread
     * until done; for example irec 10 and nrec 4 fill records 10 to 13. Interruption and failures
     * inside the runnable are dropped.
     */
    private RecordFetcher.Listener myRFListener = new RecordFetcher.Listener(){
            public void recordsRetrieved(final MDocStorage ds,
                                         VisibleDocuments oldvd,
                                         final VisibleDocuments vd){
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                            public void run(){
                            int irec = vd.getRecordIndex();
                            int nrec = vd.getNumDocuments();
                            for (int k = irec; k < irec + nrec; k++){
                                MDocument doc = vd.getMainDocument(k);
                                String label = ds.getDocLabel(k, doc);
                                fillCell(k, doc, label, ds.getSize());
                            }
                        }
                    });
                }
                catch (InterruptedException ex) {
                }
                catch (InvocationTargetException ex) {
                }
            }
        };

    ////////////////////
    //inner class UpdateTask
    ////////////////////

    private class UpdateTask implements Runnable {
        /**
         * True for a refresh of the storage's current source, false for a newly given source.
         */
        private boolean update;
        private String inputName;
        private MDocSource docSource;

        /**
         * Refresh: reuses the storage's current document source and the outer input name.
         */
        public UpdateTask() {
            this(true, getDocStorage().getDocSource(), null);
        }
        public UpdateTask(MDocSource dsrc, String name) {
            this(false, dsrc, name);
        }
        /**
         * A null name falls back to the outer inputName, which is used only in the error message.
         */
        private UpdateTask(boolean u, MDocSource dsrc, String name) {
            update = u;
            docSource = dsrc;
            if (name != null){
                inputName = name;
            }
            else{
                inputName = TableSupport.this.inputName;
            }
        }
        /**
         * The finally block balances the beginHourglass done by whichever public method queued
         * this task.
         */
        public void run() {
            try {
                run0();
            }
            finally {
                viewPanel.endHourglass();
            }
        }

        private void run0() {
            MDocStorage ds = null;
            // The storage is reused only for a refresh with an unchanged start and size; otherwise
            // the source, for a refresh the storage's own, is loaded again through setDocSource.
            if (update &&
                tableOptions.getStartAt() == startAt &&
                tableOptions.getMaxSize() == maxSize) {
                //no need to use a new subset
                ds = getDocStorage();
            }
            else {
                try {
                    // false means no record could be read, which leads to the empty one-cell table
                    // below.
                    if (setDocSource(docSource)) {
                        ds = getDocStorage();
                    }
                    else {
                        ds = null;
                    }
                } catch (Exception ex) {
                    // Reported later on the event thread; ds stays null, so an empty table is
                    // built.
                    final StringBuffer s = new StringBuffer();
                    s.append("Cannot load subset from ");
                    s.append(inputName);
                    EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                viewPanel.getErrorDisplay().error(s.toString(), ex);
                            }
                        });
                }
            }
            if (ds != null){
                viewPanel.beginHourglass();
                try{
                    // A second, nested hourglass pair covers the rebuild itself.
                    showMolecules(getDocStorage(), SHOWMOL_PRESERVE_SETTINGS);
                }
                finally{
                    viewPanel.endHourglass();
                }
            }
            else {
                // Size 1 with no storage and no monitor; examine then returns null and the
                // existing options decide the view type.
                initTable(1, null, null);
            }

            // Goto is re-evaluated only for a new source, on the event thread, and the task waits
            // for it.
            if (!update) {//new doc source, enable Goto menu item if necessary
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                            public void run() {
                                MDocStorage ds = getDocStorage();
                                gotoAction.setEnabled((ds != null) &&
                                                      (ds.getSize() > 1));
                            }
                        });
                } catch (InterruptedException ex) {
                } catch (InvocationTargetException ex) {
                }
            }
        }
    } //inner class UpdateTask



    TableSupport(ViewPanel vpan) {
        viewPanel = vpan;
        // Each method looks up the view handler at call time, so tasks go to whichever handler is
        // installed when they are submitted.
        scheduler = new TaskScheduler() {
            public void invokeLater(Runnable task, int index) {
                ViewHandler vh = viewPanel.getViewHandler();
                RecordFetcher rf = vh.getRecordFetcher();
                rf.enqueueAccess(task, index, "user task", vh);
            }
            public void invokeAndWait(Runnable task)
                throws InterruptedException, InvocationTargetException {
                ViewHandler vh = viewPanel.getViewHandler();
                RecordFetcher rf = vh.getRecordFetcher();
                rf.enqueueAccessAndWait(task, vh);
            }
            public void waitForAll() throws InterruptedException {
                ViewHandler vh = viewPanel.getViewHandler();
                SequentialScheduler ss = vh.getScheduler();
                ss.waitForAll();
            }
        };

        // Coloring with no tag and no properties until setSDFColoring is called.
        sdfColoring = new SDFColoring(viewPanel, null, null);
        tableOptions = new TableOptions(vpan);
        // Any action fired by the options dialog queues a full refresh.
        tableOptions.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    enqueueUpdate();
                }
            });

        vpan.setCleanDim(vpan.getCleanDim());
        // Applies the option font sizes to the default field font (null key) and the three special
        // keys; initTable0 repeats the same four calls on every rebuild.
        setFieldFont(null, tableOptions.getFieldFontSize());
        setFieldFont("$MolName", tableOptions.getMolNameFontSize());
        setFieldFont("$GenName", tableOptions.getGenNameFontSize());
        setFieldFont("$SMILES", tableOptions.getSMILESFontSize());

        // A capacity of 0 means the cache size was not configured, so initCache may size it.
        autoCacheSize = (getDocStorage().getCacheCapacity() == 0);
        viewPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev) {
                    String name = ev.getPropertyName();
                    // "file" changes allow subset selection only when a file is set; names
                    // starting with "doc" must end in an integer document index, for example
                    // "doc3" merges the fields of document 3.
                    if (name.equals("file")) {
                        File f = viewPanel.getFile();
                        tableOptions.setSubsetChangable(f != null);
                    }
                    else if (name.startsWith("doc")) {
                        int k = Integer.parseInt(name.substring(3));
                        MDocument doc = viewPanel.getDocument(k);
                        tableOptions.updateFields(doc);
                    }
                }
            });

        viewPanel.addPasteListener(new MDocPasteListener() {
                public void mdocsPasted(MDocument[] docs, int irec) {
                    // Pasting a single document at record 0 into a one-molecule view restarts the
                    // table with that document as its only source.
                    if (irec == 0 &&
                        viewPanel.getMolCount() == 1 &&
                        docs.length == 1) {
                        start(new ArrayMDocSource(docs), "Pasted Molecule");
                    }
                }
            });

        // The options action takes its texts from the shared basic resources, the go-to action
        // from this class's bundle with the command-G shortcut.
        SwingUtil.initAction(tableOptionsAction, BasicActions.RESOURCES,
                             "options", null);
        SwingUtil.initAction(gotoAction, RESOURCES, "goto",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_G));
    }

    public TableOptions getTableOptions() {
        return tableOptions;
    }

    public void setCellSize(Dimension size) {
        cellSize.width = size.width;
        cellSize.height = size.height;
    }

    /**
     * Takes effect at the next showMolecules or initTable, both of which hand sdfColoring to the
     * cell filler.
     */
    public void setSDFColoring(String tag, Properties props) {
        sdfColoring = new SDFColoring(viewPanel, tag, props);
    }

    /**
     * Starts loading and display the molecules asynchronously, using
     * based on the current settings of {@link #tableOptions}. The
     * table fields will also be refreshed asynchronously.
     */
    public void start(MDocSource dsrc, String inputName) {
        // The hourglass started here is ended in UpdateTask.run; the index passed is the
        // zero-based start record.
        viewPanel.beginHourglass();
        // Kept so later refreshes, built by the no-argument UpdateTask, report errors under this
        // name.
        this.inputName = inputName;
        Runnable r = new UpdateTask(dsrc, inputName);
        ViewHandler vh = viewPanel.getViewHandler();
        SequentialScheduler ss = vh.getScheduler();
        ss.invokeLater(r, tableOptions.getStartAt() - 1, "showMolecules");
    }

    /**
     * Reloads and displays the molecules synchronously, using the
     * current settings of {@link #tableOptions}. The table fields
     * will also be refreshed synchronously.
     */
    public void startNow(MDocSource dsrc, String inputName)
        throws InterruptedException, InvocationTargetException {
        viewPanel.beginHourglass();
        this.inputName = inputName;
        Runnable r = new UpdateTask(dsrc, inputName);
        ViewHandler vh = viewPanel.getViewHandler();
        SequentialScheduler ss = vh.getScheduler();
        // Blocks the caller until the whole load and display are complete.
        ss.invokeAndWait(r);
    }

    /**
     * Updates the display of the molecules asynchronously, using the
     * current settings of {@link #tableOptions}. The table fields
     * will also be refreshed asynchronously.
     */
    public void enqueueUpdate() {
        viewPanel.beginHourglass();
        // Refresh of the current source; the task reloads only if the subset options changed.
        Runnable r = new UpdateTask();
        ViewHandler vh = viewPanel.getViewHandler();
        SequentialScheduler ss = vh.getScheduler();
        ss.invokeLater(r, tableOptions.getStartAt() - 1, "showMolecules");
    }

    /**
     * Sets a molecule at position <code>k</code> to display.
     */
    public boolean setDocument(int k, final MDocument doc) {
        // A null label makes setDocument ask the storage for the record's label.
        return setDocument(k, doc, null);
    }

    public MDocStorage getDocStorage() {
        return viewPanel.getViewHandler().getStorage();
    }

    /**
     * Width follows the column count only for view type 1; for example rows 3, cols 4 and a large
     * screen give 32 + 256 = 288 wide and 32 + 192 = 224 high.
     */
    public Dimension getDefaultSize() {
        int rows = tableOptions.getMaxRows();
        int cols = tableOptions.getMaxCols();
        int vhtype = tableOptions.getViewHandlerType();

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension scr = tk.getScreenSize();
        int w, h;
        if (vhtype == 1) {
            w = Math.min(32 + cols * 64, scr.width - 32);
        }
        else {
            w = 512;
        }
        h = Math.min(32 + rows * 64, scr.height - 96);
        return new Dimension(w, h);
    }

    /**
     * Each display checkbox runs its option action and also queues a refresh through the shared
     * listener, so toggling a column rebuilds the table.
     */
    public void makeTableMenu(Container menu) {
        JMenuItem mi;
        menu.add(mi = new ActionMenuItem(tableOptionsAction));
        ActionListener tbloptActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    enqueueUpdate(); //refreshes the viewed molecule too
                }
            };
        mi = new ActionCheckBoxMenuItem(tableOptions.getFieldsShownAction());
        menu.add(mi);
        mi.addActionListener(tbloptActionListener);
        mi = new ActionCheckBoxMenuItem(tableOptions.getMolNameShownAction());
        menu.add(mi);
        mi.addActionListener(tbloptActionListener);
        mi = new ActionCheckBoxMenuItem(tableOptions.getGenNameShownAction());
        menu.add(mi);
        mi.addActionListener(tbloptActionListener);
        mi = new ActionCheckBoxMenuItem(tableOptions.getSMILESShownAction());
        menu.add(mi);
        mi.addActionListener(tbloptActionListener);
        menu.add(new JSeparator());
        menu.add(mi = new ActionMenuItem(gotoAction));
    }

    /**
     * Disables or enables the display options while the table is rebuilt or records are read; the
     * go-to action is not affected.
     */
    private void setTableMenusEnabled(boolean v) {
        tableOptions.getMolNameShownAction().setEnabled(v);
        tableOptions.getGenNameShownAction().setEnabled(v);
        tableOptions.getSMILESShownAction().setEnabled(v);
        tableOptions.getFieldsShownAction().setEnabled(v);
        tableOptionsAction.setEnabled(v);
    }


    /**
     * An empty storage returns before any UI change, so menus and visibility stay as they were.
     */
    private void showMolecules(final MDocStorage ds, final int opts) {
        if (ds.getSize() < 1) {
            return;
        }

        //Save current Marvin settings
        java.awt.Color savedMolbg = viewPanel.getMolbg();
        String savedRendering = viewPanel.getRendering();
        String savedNavmode = viewPanel.getNavmode();

        ViewHandler vh = viewPanel.getViewHandler();
        // The current top-left record and layout are saved so the same rows stay in view after the
        // rebuild.
        final int topLeft0 = vh.getTopLeft();
        final int ncols0 = vh.getColumnCount();
        final int nr0 = vh.getNumRecordsInARow();
        final int topRow0 = topLeft0 / ncols0;

        KeyboardFocusManager kfm =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component focusOwner = kfm.getFocusOwner();
        // Focus is given back after the rebuild only if it was inside the view panel.
        final boolean needFocusRequest =
            (focusOwner != null &&
             SwingUtilities.isDescendingFrom(focusOwner, viewPanel));

        try {
            // On the event thread the menus are disabled and the panel hidden while the view is
            // rebuilt; if the layout changed, the top-left is mapped by row, e.g. topLeft0 12,
            // ncols0 4, nr0 1 gives row 3, and with 6 columns and nr 1 the new top-left is 3 * 1 /
            // 1 * 6 = 18.
            EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        setTableMenusEnabled(false);
                        viewPanel.setVisible(false);
                        initTable(ds.getSize(), ds, null);
                        ViewHandler vh = viewPanel.getViewHandler();
                        int ncols = vh.getColumnCount();
                        int nr = vh.getNumRecordsInARow();
                        int topLeft =
                            (ncols != ncols0 || nr != nr0) ?
                            topRow0 * nr0 / nr * ncols :
                            topLeft0;
                        vh.setTopLeft(topLeft);
                    }
                });
        }
        catch (InterruptedException ex) {
            // Failures are only printed; the cells are still filled and the panel shown again
            // below.
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        }
        catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            System.err.println("TableSupport.showMolecules:");
            t.printStackTrace();
        }

        // At least 2, and used only when settings are not preserved.
        int dim = Math.max(2, ds.getMaxDimCached());

        // The coloring is re-initialized and given to the cell filler before any cell is filled.
        sdfColoring.init();
        vh.getCellFiller().setSDFColoring(sdfColoring);
        try {
            if ((opts & SHOWMOL_NO_HOURGLASS) == 0) {
                viewPanel.beginHourglass();
            }
            fillCells(ds);
        }
        finally {
            if ((opts & SHOWMOL_NO_HOURGLASS) == 0) {
                viewPanel.endHourglass();
            }
        }

        //Restore the settings for Marvin
        if ((opts & SHOWMOL_PRESERVE_SETTINGS) != 0) {
            viewPanel.setMolbg(savedMolbg);
            viewPanel.setNavmode(savedNavmode);
            viewPanel.setRendering(savedRendering);
        }
        else if (dim != viewPanel.getCleanDim()) {
            viewPanel.setCleanDim(dim);
        }


        try {
            // The panel is shown again and the menus re-enabled on the event thread, matching the
            // hide step above.
            viewPanel.repaint();
            EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        viewPanel.setVisible(true);
                        setTableMenusEnabled(true);
                        if (needFocusRequest) {
                            viewPanel.requestFocusInWindow();
                        }
                    }
                });
        }
        catch (InterruptedException ex) {
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        }
        catch (InvocationTargetException ex) {
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        }
    }

    /**
     * Sets a new document source as a molecule data source.
     */
    private boolean setDocSource(final MDocSource dsrc)
        throws InterruptedException {
        // Recorded first so UpdateTask can later tell whether the subset settings changed.
        startAt = tableOptions.getStartAt();
        maxSize =  tableOptions.getMaxSize();

        MDocStorage ds = getDocStorage();
        // Clears the old records before the new source is attached.
        ds.setSize(0);

        int cacheSize;
        // Cache size is the subset size, or three times the visible grid, e.g. 4 rows by 5 columns
        // gives 60.
        if (maxSize != 0) {
            cacheSize = maxSize;
        }
        else {
            int n = tableOptions.getMaxRows() * tableOptions.getMaxCols();
            //cache three times the visible records
            cacheSize = 3 * n;
        }
        ds.setCacheCapacity(cacheSize);
        // Removed while loading so the view handler gets no size events until the initial read has
        // finished; it is re-added below.
        ds.removeListener(myStorageListener);

        // A source that cannot rewind is wrapped with a 512-record buffer; a null source stays
        // null and disables subset selection.
        MDocSource dp =
            (dsrc != null) ? (dsrc.isRewindable() ?
                              dsrc :
                              (new RewindableMDocSource(dsrc,
                               TMP_CACHE_SIZE))) : null;
        tableOptions.setSubsetChangable(dp != null);
        // startAt is one-based in the options, so the storage gets startAt - 1.
        ds.setDocSource(dp, startAt - 1, maxSize);
        tableOptions.initFields();
        tableOptions.setListFont(viewPanel.getFieldFont(null));

        // The confirmation dialog appears only when saving global GUI properties is enabled and
        // the source carries such properties.
        if (viewPanel.getSaveGlobalGUIProperties()) {
            MPropertyContainer gpc = ds.getGlobalGUIProperties();
            if (gpc != null &&
                gpc.size() > 0) { //set GUI settings from source file?
                String msg = "The input file includes GUI settings for Marvin.\nAre you sure to overwrite current settings with the input file stored ones?";
                String title = "Overwrite GUI settings";
                int r = JOptionPane.showConfirmDialog(viewPanel, msg, title,
                                                      JOptionPane.YES_NO_OPTION);
                if (r == JOptionPane.YES_OPTION) {
                    viewPanel.setGlobalGUIProperties(gpc);
                }
            }
        }

        //Read the first cacheSize records through ds.getMainDoc()
        //and update the field list from them.
        final MDocStorage fds = ds;
        final int fcacheSize = cacheSize;
        // Reads up to cacheSize records, merging each document's field names into the options, and
        // stops at the first missing document.
        Runnable r = new Runnable() {
                public void run() {
                    MDocStorage ds = fds;
                    int start = tableOptions.getStartAt() - 1;
                    int cacheSize = fcacheSize;
                    try {
                        for (int k = 0; k < cacheSize; k++) {
                            MDocument doc = ds.getMainDoc(k);
                            if (doc == null) break;
                            tableOptions.updateFields(doc);
                        }
                        // A full cache with no size limit means more records may follow, so the
                        // size is guessed at about one and a half times the cache, e.g. 60 gives
                        // (180 + 2) / 2 = 91.
                        if (ds.getSize() == cacheSize &&
                            maxSize == 0) {
                            //All cached records were read but the total
                            //number is not known yet: assume a larger size
                            ds.setSize((cacheSize * 3 + 2)/2);
                        }
                    }
                    catch (MDocStorage.RecordUnavailableException ex) {
                        // On a missing record or read error the subset size is fixed at the number
                        // of records read so far; read errors are also reported.
                        maxSize = ds.getSize();
                    }
                    catch (IOException ex) {
                        maxSize = ds.getSize();
                        viewPanel.getErrorDisplay().error("Read error after molecule " + ds.getSize() + ":\n" + ex.getMessage(), ex);
                    }
                }
            };

        ViewHandler viewhnd = viewPanel.getViewHandler();
        RecordFetcher rf = viewhnd.getRecordFetcher();
        SequentialScheduler scheduler = rf.getScheduler();

        // Runs inline on the fetcher's own thread instead of being queued there and waited for
        // from that thread.
        if (scheduler.isTaskThread()) {
            r.run();
        }
        else {
            // Otherwise the read is queued and this method blocks until it and all earlier tasks
            // finish.
            scheduler.invokeLater(r, 0, "initial molecule file reading");
            scheduler.waitForAll();
        }

        // After re-adding the listener one synthetic event reports the records already read, from
        // size 0.
        ds.addListener(myStorageListener);
        // report already retrieved records
        myStorageListener.storageSizeChanged(ds, 0, ds.getSize());

        // true only if at least one record was read.
        return ds.getSize() > 0;
    }

    /**
     * Reads at most four records and returns {hasFields, showName}; null when the storage is empty
     * or the first document is missing, while a later missing document or any read exception ends
     * the scan with the flags gathered so far.
     */
    private boolean[] examine(MProgressMonitor pmon) {
        final int nrecs = 4; //maximum number of records examined

        boolean hasFields = false;
        boolean hasName = false;
        boolean nameIsRecNum = false;

        try {
            MDocStorage ds = getDocStorage();
            int off = ds.getOffset();
            if (ds.getSize() == 0)
                return null;
            for (int i = 0; i < nrecs && i < ds.getSize(); i++) {
                MDocument doc = ds.getMainDoc(i, pmon);
                if (doc == null)
                    if (i == 0) return null;
                    else break;
                Molecule m = (Molecule) doc.getMainMoleculeGraph();
                int n = m.getPropertyCount();
                hasFields |= n > 0;
                String name = m.getName().trim();
                hasName |= name.length() != 0;
                // Stays true only while every examined name equals its absolute one-based record
                // number, e.g. with offset 0 names "1", "2", "3" count as record numbers and the
                // name column is not suggested.
                if (i == 0 || nameIsRecNum)
                    nameIsRecNum = name.equals(String.valueOf(off + i + 1));
            }
        } catch (MDocStorage.RecordUnavailableException ex) {
        } catch (MDocStorage.CancellationException ex) {
        } catch (java.io.IOException ex) {
        }

        return new boolean[] { hasFields, hasName && !nameIsRecNum };
    }

    /**
     * Initializes table view, using the parameters of
     * <code>tableOptions</code>. Unless <code>tableOptions</code>
     * says explicitly, the view type will be determined based on the
     * molecule file.
     */
    private void initTable(int size, MDocStorage ds, MProgressMonitor pmon) {
        // The flag brackets the whole rebuild and is cleared even on an exception.
        try {
            initializing = true;
            initTable0(size, ds, pmon);
        }
        finally {
            initializing = false;
        }
    }

    private void initTable0(int size, MDocStorage ds, MProgressMonitor pmon) {
        TableOptions topts = tableOptions;
        int vh = topts.getViewHandlerType();
        // Records are examined only when the view type is automatic (0) or the name column has not
        // yet been chosen automatically; view type 0 becomes 2 (spreadsheet) if any examined
        // record has properties, else 1 (grid).
        if (vh == 0 || !nameShownSet) {
            boolean[] res = examine(pmon);
            if (res != null) {
                boolean hasFields = res[0];
                if (vh == 0) {
                    vh = (hasFields ? 2 : 1);
                }
                boolean hasName = res[1];
                // If the name column is already on, nameShownSet stays false, so examine runs
                // again on later rebuilds.
                if (!nameShownSet && !topts.isMolNameShown()) {
                    //MolName field to be set automatically only if
                    //not set explicitly by the user/programmer
                    topts.setMolNameShown(hasName);
                    nameShownSet = true;
                }
                // Fields are switched on automatically only for the spreadsheet view.
                if (!fieldsShownSet && !topts.getFieldsShown()) {
                    topts.setFieldsShown(vh == 2);
                    fieldsShownSet = true;
                }
            }
        }

        setFieldFont(null, topts.getFieldFontSize());
        setFieldFont("$MolName", topts.getMolNameFontSize());
        setFieldFont("$GenName", topts.getGenNameFontSize());
        setFieldFont("$SMILES", topts.getSMILESFontSize());

        ViewHandler viewhnd = viewPanel.getViewHandler();

        int maxSize = topts.getMaxSize();

        RecordFetcher rf = viewhnd.getRecordFetcher();
        // The last record to fetch is one-based, e.g. startAt 11 with maxSize 20 ends at 30;
        // maxSize 0 means no limit.
        rf.setEndRecordIndex(maxSize != 0 ?
                             topts.getStartAt() + maxSize - 1 :
                             Integer.MAX_VALUE);

        // Other view types leave the panel properties unchanged.
        if (vh == 2) {
            initSpreadsheetView(viewPanel, size, ds);
        }
        else if (vh == 1) {
            initGridBagView(viewPanel, size, ds);
        }
        // Read again after the view setup so the listener and cell filler settings go to the
        // handler installed now; removing first keeps a single registration of the listener.
        viewhnd = viewPanel.getViewHandler();
        rf = viewhnd.getRecordFetcher();
        rf.removeListener(myRFListener);
        rf.addListener(myRFListener);
        CellFiller cf = viewhnd.getCellFiller();
        cf.setSDFColoring(sdfColoring);

        cf.setSingleCellLabelShown(topts.isSingleCellLabelShown());
        cf.setMolNameShown(topts.isMolNameShown());
        cf.setGenNameShown(topts.isGenNameShown());
        cf.setSMILESShown(topts.isSMILESShown());
        cf.setFieldsShown(topts.getFieldsShown());
        cf.setSelectedFields(topts.getSelectedFields());

        initCache();
    }

    /**
     * Keeps family and style of the existing font and changes only its size; without one a plain
     * Dialog font is used.
     */
    private void setFieldFont(String key, int sz) {
        //Keep family and style
        Font f0 = viewPanel.getFieldFont(key);
        final Font f = (f0 == null) ?
            new Font("Dialog", Font.PLAIN, sz) :
            new Font(f0.getName(), f0.getStyle(), sz);
        viewPanel.setFieldFont(key, f);
    }

    /**
     * Precondition: size of at least 1, since cols becomes size when smaller than the visible
     * column count. For example size 10 with 4 visible columns gives 4 columns and 3 rows, and 3
     * visible rows only if that is below the option and the storage size is final.
     */
    private void initGridBagView(ViewPanel vpan, int size, MDocStorage ds) {
        int vCols = tableOptions.getMaxCols();
        int vRows = tableOptions.getMaxRows();
        int cols = (size < vCols) ? size : vCols;
        int rows = (size % cols == 0) ? size / cols : size / cols + 1;
        int actualVRows =
            (rows < vRows && (ds == null || ds.isSizeFinal())) ? rows : vRows;
        int actualVCols = (cols < vCols) ? cols : vCols;
        int row = 0;

        boolean shMolname = tableOptions.isMolNameShown();
        boolean shGenName = tableOptions.isGenNameShown();
        boolean shSmiles  = tableOptions.isSMILESShown();
        boolean shFields  = tableOptions.getFieldsShown();
        int nf  = shFields ?
            tableOptions.getSelectedFields().length :
            0;

        int fieldFontSize = tableOptions.getFieldFontSize();
        int molnameFontSize = tableOptions.getMolNameFontSize();
        int iupacNameFontSize = tableOptions.getGenNameFontSize();
        int smilesFontSize  = tableOptions.getSMILESFontSize();

        // Cell labels appear for any table of more than one record, or when single-cell labels are
        // requested.
        boolean showLabels = tableOptions.isSingleCellLabelShown() ||
            (size > 1);

        Properties params = vpan.getProperties();
        params.setProperty("viewhandler", "GridBagView");
        // A row count of 0 lets rows grow until the end of the records is found.
        params.setProperty("rows", "" + 0); // fill until end of records is found
        params.setProperty("cols", "" + cols);

        params.setProperty("visiblecols", "" + actualVCols);
        params.setProperty("visiblerows", "" + actualVRows);

        // The row counter advances once per component, stacking label, molecule, name, generated
        // name, SMILES and the fields block in that order.
        int nfl = 2 + nf; //Marvin + padding + fields
        if (shMolname) nfl++;
        if (shGenName) nfl++;
        if (shSmiles) nfl++;
        params.setProperty("layout",
                           ":" + nfl + ":1" +
                           (showLabels ? ":L:" + (row++) + ":0:1:1:c:h:0:0" : "") +
                           ":M:" + (row++) + ":0:1:1:c:b:1:1" +
                           (shMolname ? (":T:" + (row++) + ":0:1:1:nw:h:0:0") : "") +
                           (shGenName ? (":T:" + (row++) + ":0:1:1:nw:h:0:0") : "") +
                           (shSmiles ?  (":T:" + (row++) + ":0:1:1:nw:h:0:0") : "") +
                           (shFields && (nf != 0) ? (":T:" + (row++) + ":0:" + nf + ":1:nw:b:0:0") : "")
                           );
        // Gives each component its size: the molecule its cell size, each text part its font size.
        params.setProperty("param",
                           (showLabels ? ":L:" + 10 + "b" : "") +
                           ":M:" + cellSize.width + ":" + cellSize.height + (shMolname ? (":T:" + molnameFontSize + ":" + 10 + ":r") : "") +
                           (shGenName ? (":T:" + iupacNameFontSize + ":" + 10 + ":r") : "") +
                           (shSmiles ? (":T:" + smilesFontSize + ":" + 10 + ":r") : "") +
                           (shFields && (nf != 0) ? (":T:" + fieldFontSize + ":" + 10 + ":r") : "") 
                          );
        vpan.setProperties(params);
        // todo : delegate removing and adding listener to setDocStorage
        // delete listener from the previous docStorage and
        // add listener to the new docStorage
        if (ds != null) {
            ds.removeListener(myStorageListener);
            ds.addListener(myStorageListener);
        }

        // disable loading menus while reading records from the input file
        RecordFetcher rf = vpan.getViewHandler().getRecordFetcher();
        // Menus are disabled while the record fetcher reads ahead and enabled again when it
        // finishes.
        rf.setPrereadListeners(
                               new Runnable() {
                public void run() {
                    setTableMenusEnabled(false);
                }
            },
                               new Runnable() {
                public void run() {
                    setTableMenusEnabled(true);
                }
            }
                               );
    }

    /**
     * Builds the column spec: ",M" adds the molecule column when bit 2 of the main-molecule
     * setting is set, or when it is 0 and records exist without a source; e.g. with name and
     * SMILES shown the result is "SpreadsheetView:#,M,|,T:$MolName,T:$SMILES".
     */
    private void initSpreadsheetView(ViewPanel vpan, int size, MDocStorage ds) {
        int h = tableOptions.getRowHeight();
        int w = tableOptions.getColumnWidth();
        Properties params = vpan.getProperties();
        StringBuffer sb = new StringBuffer("SpreadsheetView:#");
        int mmf = tableOptions.getMainMolFieldness();
        if ((mmf & 2) != 0 ||
            (mmf == 0 && ds != null && ds.getSize() != 0 && ds.getDocSource() == null)) {
            sb.append(",M");
        }

        boolean fixed = false;

        if (tableOptions.isMolNameShown()) {
            fixed = fixColumns(fixed, sb);
            sb.append(",T:$MolName");
        }
        if (tableOptions.isGenNameShown()) {
            fixed = fixColumns(fixed, sb);
            sb.append(",T:$GenName");
        }
        if (tableOptions.isSMILESShown()) {
            fixed = fixColumns(fixed, sb);
            sb.append(",T:$SMILES");
        }

        // The field accessor is wrapped once; later rebuilds reuse the wrapper and only change its
        // three enable flags.
        MFieldAccessor fa = getDocStorage().getFieldAccessor();
        if (!(fa instanceof MFieldAccessorWrapper)) {
            fa = new MFieldAccessorWrapper(fa);
            getDocStorage().setFieldAccessor(fa);
        }
        MFieldAccessorWrapper xfa = (MFieldAccessorWrapper) fa;
        xfa.setMolNameEnabled(tableOptions.isMolNameShown());
        xfa.setGenNameEnabled(tableOptions.isGenNameShown());
        xfa.setSMILESEnabled(tableOptions.isSMILESShown());

        if (tableOptions.getFieldsShown()) {
            String[] incFields = tableOptions.getSelectedFields();
            for (int i = 0; i < incFields.length; i++) {
                fixed = fixColumns(fixed, sb);
                sb.append(",T:");
                // Field names are escaped before being placed in the comma-separated spec.
                String s = EncodingUtil.escape(incFields[i], 2);
                sb.append(s);
            }
        }

        params.setProperty("viewhandler", sb.toString());
        params.setProperty("rowheight", String.valueOf(h));
        params.setProperty("columnwidth", String.valueOf(w));
        vpan.setProperties(params);
    }

    /**
     * Appends the ",|" separator only before the first text column of a spec and returns true from
     * then on.
     */
    private boolean fixColumns(boolean fixed, StringBuffer sb) {
        if (!fixed) {
            sb.append(",|");
            fixed = true;
        }
        return fixed;
    }

    /**
     * Fills only records already in the cache; a record that fails is reported, its cell is
     * skipped and the loop goes on.
     */
    private void fillCells(MDocStorage ds) {
        int n = ds.getSize();
        int[] indices = ds.getCachedDocIndices();
        MProgressMonitor pmon = new MDialogProgressMonitor(viewPanel,
                                                           "Reading input");

        for (int i = 0; i < indices.length; i++) {
            int k = indices[i];
            MDocument doc = null;
            try {
                doc = ds.getMainDoc(k, pmon);
            }
            catch (MDocStorage.RecordUnavailableException ex) {
                viewPanel.getErrorDisplay().error("Cannot get non-existent record", ex);
                //Keep on trying!
            }
            catch (MDocStorage.CancellationException ex) {
                viewPanel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
            }
            catch (java.io.IOException ex) {
                viewPanel.getErrorDisplay().error("Read error before getting molecule " + k + ":\n" + ex.getMessage(), ex);
            }
            // skip the cell if its main document is not available
            if (doc != null) {
                String label = ds.getDocLabel(k, doc);
                fillCell(k, doc, label, n);
            }
        }
        viewPanel.requestFocus();
    }

    /**
     * Returns false when no view handler exists; the record count for the cell comes from the
     * handler, not the storage.
     */
    private boolean setDocument(final int k, final MDocument doc,
                                final String label) {
        ViewHandler vh = viewPanel.getViewHandler();
        if (vh != null) {
            int n = vh.getNumRecords();
            MDocStorage ds = vh.getStorage();
            String l = label;
            if (label == null){
                l = ds.getDocLabel(k, doc);
            }
            fillCell(k, doc, l, n);
            return true;
        }
        return false;
    }

    /**
     * If filling a cell added new selected fields while fields are shown, a full refresh is queued
     * so the table gains their columns.
     */
    private void fillCell(int k, MDocument doc, String label, int n){
        ViewHandler vh = viewPanel.getViewHandler();
        if (vh != null){
            CellFiller cf = vh.getCellFiller();
            if (cf.getSDFColoring() == null){
                cf.setSDFColoring(sdfColoring);
            }
            TableOptions topts = tableOptions;
            int nf0 = topts.getSelectedFieldCount();
            cf.fillCellInViewApp(k, doc, label, n);
            int nf = topts.getSelectedFieldCount();
            // update fields 
            if (nf > nf0 && tableOptions.getFieldsShown()) {
                enqueueUpdate();
            }
        }
    }

    /**
     * Acts only when the cache size was unset at construction; capacity is the subset size or
     * three times the visible grid with a floor of 100, e.g. 4 by 5 gives 60 and so 100.
     */
    private void initCache() {
        if (!autoCacheSize) {
            return;
        }
        MDocStorage ds = getDocStorage();
        if (tableOptions.getMaxSize() != 0) {
            ds.setCacheCapacity(tableOptions.getMaxSize());
        }
        else {
            int sz = 3 *
                     tableOptions.getMaxRows() * tableOptions.getMaxCols();
            ds.setCacheCapacity(Math.max(sz, 100));
        }
    }

    /**
     * Asks again after any non-numeric or below-1 entry; cancel or an empty entry ends the loop
     * without moving.
     */
    private void doGoTo() {
        int index = -1;
        String str;
        do {
            str = JOptionPane.showInputDialog(viewPanel,
                                                       "Record index:",
                                                       "Go To",
                                                       JOptionPane.PLAIN_MESSAGE);
            if (str != null && str.length() != 0) {
                try {
                    index = Integer.valueOf(str).intValue();
                }
                catch (NumberFormatException ex) {
                    index = -1;
                }
                if (index < 1) {
                    JOptionPane.showMessageDialog(viewPanel,
                            "Invalid record index \"" + str + "\"",
                            "Invalid input",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } while (index < 1 && str != null && str.length() != 0);

        // The one-based index becomes the top-left, e.g. index 11 with 4 columns and 4 records per
        // row gives 10 * 4 / 4 = 10.
        if (index >= 1) {
            ViewHandler vh = viewPanel.getViewHandler();
            int ncols = vh.getColumnCount();
            int nrecs = vh.getNumRecordsInARow();
            vh.setTopLeft((index - 1) * ncols / nrecs);
        }
    }
}
