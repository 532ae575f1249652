/*
 * GridBagView shows records in a grid of cells laid out with a GridBagLayout, with an optional
 * header row above the table. init parses the layout strings (inilay), the per-type defaults
 * (inicomps) and the per-cell contents (inicells). paracells creates Swing components for the
 * visible cells only. Component state for every cell lives in arrays (header cells and all
 * buttons, checkboxes and images) or in the document storage (table labels and texts);
 * visibleIndex maps absolute component indices onto the visible component lists. Scrolling
 * enqueues record fetching through the RecordFetcher, and updateVisibleCells saves checkbox
 * states, moves the top row and refills the visible components. init must run before most other
 * methods, since it sets viewPanel and the per-cell count arrays.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.VisibleDocuments;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Displays multiple molecules in a grid of cells laid out with a <code>GridBagLayout</code>. Besides molecule
 * cells, a cell can contain labels, buttons, checkboxes, text components and images; an optional header row may
 * have a layout of its own. Scroll bars are added when not all cells are visible.
 */
public class GridBagView extends ViewHandler implements AdjustmentListener, PropertyChangeListener {

    private static final long serialVersionUID = -789048384817106941L;

    /**
     * Bit flags for setScrollBarSilently that choose which scroll bar properties are written; they
     * can be combined with '|'.
     */
    private static final int SCRBAR_VALUE = 1;
    private static final int SCRBAR_MAXIMUM = 2;
    private static final int SCRBAR_VISIBLE = 4;
    /**
     * Host panel that also supplies the string parameters; assigned in init and read by nearly
     * every method.
     */
    private ViewPanel viewPanel;
    private CellFiller cellFiller;
    /**
     * Size of the visible window in grid cells, header row included; assigned only in
     * setVisibleSize.
     */
    private int visibleRows;
    private int visibleCols;
    /**
     * Border canvases: horizontalBorders[row][col] lies below each visible cell except in the last
     * row, verticalBorders[row][col] right of each cell except in the last column; null when there
     * is only one row or column.
     */
    private ViewCanvas[][] horizontalBorders = null;
    private ViewCanvas[][] verticalBorders = null;
    private JScrollBar vScrollBar = null;
    private int restoreVScrollBarValue = 0;
    private int restoreHScrollBarValue = 0;
    /**
     * Top row value last applied by updateVisibleCells; adjustmentValueChanged compares a new
     * value against it to detect scrolling back.
     */
    private int vScrollBarValidValue  = 0;
    /**
     * Last vertical value for which fetching was enqueued; a repeated event with the same value is
     * dropped in adjustmentValueChanged.
     */
    private int vScrollBarTempValue = 0;
    private JScrollBar hScrollBar = null;
    /**
     * Horizontal counterpart of vScrollBarValidValue, read as the reference value when the
     * horizontal bar moves.
     */
    private int hScrollBarValidValue = 0;
    private int hScrollBarTempValue = 0;
    /**
     * Detached cell windows, indexed by visible molecule component index; setVisibleSize
     * reallocates the array with visibleRows*visibleCols entries.
     */
    private Window[] molFrames;
    /**
     * View-wide window scale; -1 means unset, and getWinScale then falls back to the panel's
     * scale.
     */
    private double defaultWinScale;
    private Map<Integer, Double> winScales;
    /**
     * Zoom windows for image components, one slot per image over all cells, created lazily on the
     * first click; rebuilt empty by initTransient after deserialization.
     */
    private transient JFrame[] imgFrames;
    /**
     * With a header layout the header is exactly one grid row, so numHdrCells equals the column
     * count and numVisibleHdrCells the visible column count; both are 0 without a header.
     */
    private int numVisibleHdrCells, numHdrCells; // visible and total header cells
    /**
     * Grid row and column of the upper left visible cell; topRow counts the header row, so it
     * starts at 1 when there is a header.
     */
    private int topRow, leftCol;
    private MDocStorage docStorage;
    private RecordFetcher recordFetcher;
    // molecule cell sizes, those of the header cell first
    private Dimension[] molSizes = null;
    /**
     * One canvas per visible molecule component, in creation order: cells row by row, and the
     * components of a cell in layout order.
     */
    private List<ViewCanvas> visibleCanV = new ArrayList<ViewCanvas>();
    private String[] labLabels = null; // header labels
    private String[] btnLabels    = null; // button labels
    private byte[] btnEnabled    = null;   // 0: no button, 1: disabled, 2: enabled
    /**
     * Indexed by absolute checkbox index over all cells.
     */
    private String[][] cbxLabels = null; // [][0], [][1]: texts of the two states
    private boolean[] cbxStates  = null;
    private byte[] cbxEnabled    = null;
    private String[] txtStrings  = null;
    private boolean[] txtEnabled = null;
    /**
     * Indexed by absolute image index; a null entry [1] means the image is not zoomable.
     */
    private String[][] imgFiles = null; // 0: image file, 1: zoomed image file or script
    private transient Image[][] imgImages = null;
    private String[] imgTitles   = null;
    // component counts per cell: [0] for header cells, [1] for table cells
    private int[] numberM = null;
    private int[] numberL = null;
    private int[] numberB = null;
    private int[] numberC = null;
    private int[] numberT = null;
    private int[] numberI = null;
    /**
     * Constraints saved for each molecule canvas in paracells, so that addCanvasAgain can put a
     * canvas back into the same grid position after it was detached.
     */
    private Map<ViewCanvas, GridBagConstraints> canvasGbcs;
    /**
     * Font arrays are indexed by layout position, header positions first, not by absolute
     * component index.
     */
    private Font[] labfnt;
    private Font[] txtfnt;
    private Font[] btnfnt;
    private String[] btndsc; // button descriptions
    private List<JLabel> visibleLabV;
    private List<MolButton> visibleCbxV;
    private List<JTextComponent> visibleTxtV;
    private List<MolButton> visibleImgV;
    private Font[] cbxfnt;
    private String[] cbxdsc; // checkbox descriptions
    private String[] cbxjs; // scripts run on state change; [2*i]: deselected, [2*i+1]: selected
    /**
     * Indexed by layout position; a group number indexes cbgvV.
     */
    private int[] cbxg;     // checkbox group numbers; -1: independent
    /**
     * One list per checkbox group, holding the layout positions of the group's checkboxes;
     * mouseReleasedOver uses them to deselect the other members.
     */
    private List<List<Integer>> cbgvV;
    private short[] txtFlags; // bit 14: editable, bits 13..0: number of columns
    private List<MolButton> visibleBtnV;
    /**
     * Button URL or script and the marker prefix, per absolute button index; btnfrm holds the
     * target frame name per layout position.
     */
    private String[] btnurl;
    private String[] btnspecc;
    private String[] btnfrm;
    private Map<String, String> celljs = new HashMap<String, String>(); // scripts run when a molecule cell changes
    /**
     * Recomputes the vertical scroll bar maximum from the current record counts; must run on the
     * event dispatch thread.
     */
    private Runnable scrollBarUpdaterInEDT = new Runnable() {
        public void run() {
            MDocSource dsrc = docStorage.getDocSource();
            int n = dsrc != null ? dsrc.getRecordCountMax() : docStorage.getSize();
            setVerticalScrollBarMaximum(getBestScrollBarMax());
        }
    };
    /**
     * Given to the RecordFetcher; runs the maximum update directly on the event dispatch thread,
     * otherwise posts it there.
     */
    private Runnable scrollBarUpdater = new Runnable() {
        public void run() {
            if (EventQueue.isDispatchThread()) {
                scrollBarUpdaterInEDT.run();
            } else {
                EventQueue.invokeLater(scrollBarUpdaterInEDT);
            }
        }
    };

    /**
     * Creates a new <code>GridBagView</code> instance.
     * @param args    not used
     * @param ds      the document storage; a new one is created if <code>null</code>
     * @param sch     scheduler of the record fetcher
     * @param endi    end record index of the record fetcher
     */
    public GridBagView(String args, MDocStorage ds, SequentialScheduler sch, int endi) {
        // A missing storage is replaced by an empty one, so docStorage is never null after
        // construction.
        if (ds == null) {
            ds = new MDocStorage(0);
        }
        // The fetcher gets scrollBarUpdater so that the scroll bar range follows the records it
        // reads.
        recordFetcher = new RecordFetcher(ds, scrollBarUpdater, null, sch, endi);
        docStorage = ds;
        // The listener uses viewPanel, so documents produced before init would find it unset; a
        // size change recomputes the scroll bar maximum.
        ds.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage ds, MDocument doc, int k) {
                viewPanel.setAtomAndBondSets(k);
            }
            public void storageSizeChanged(MDocStorage ds, int oldsz, int sz) {
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }
            public void storageSizeFinalized(MDocStorage ds) { }
        });
        // No view-wide window scale yet; per-cell scales go into winScales.
        defaultWinScale = -1;
        winScales = new HashMap<Integer, Double>();
    }

    /**
     * @return the name of this view
     */
    @Override
    public String getNameAndArgs() {
        return "GridBagView";
    }

    /**
     * Destructs the existing handler
     */
    @Override
    protected void destruct() {
        // Each canvas is detached from the panel's property change notifications and loses its
        // popup menu before the list is emptied.
        for (int i = 0; i < visibleCanV.size(); i++) {
            ViewCanvas c = visibleCanV.get(i);
            viewPanel.removePropertyChangeListener(c);
            c.removePopupMenu();
        }
        visibleCanV.clear();
        // Local copy, because init may not have run and viewPanel can still be null.
        ViewPanel v = viewPanel;
        if (v != null) {
            v.removePropertyChangeListener(this);
        }
    }

    /**
     * Initializes the <code>GridBagView</code> instance by creating GUI components based on the
     * applet parameters.
     * @param v      the starter ViewPanel
     * @param win    not used
     */
    @Override
    protected void init(ViewPanel v, Window win) {
        // On re-initialization the previous panel stops notifying this handler, so events are not
        // delivered twice.
        if (viewPanel != null) {
            viewPanel.removePropertyChangeListener(this);
        }
        viewPanel = v;
        v.addPropertyChangeListener(this);
        cellFiller = new GridBagCellFiller(v);
        visibleLabV    = new ArrayList<JLabel>();
        visibleCbxV    = new ArrayList<MolButton>();
        cbgvV          = new ArrayList<List<Integer>>();
        visibleBtnV    = new ArrayList<MolButton>();
        visibleTxtV    = new ArrayList<JTextComponent>();
        visibleImgV    = new ArrayList<MolButton>();
        canvasGbcs = new HashMap<ViewCanvas, GridBagConstraints>();
        // By default every row and column is visible; the visibleRows and visibleCols parameters
        // override this, and a non-numeric value throws NumberFormatException.
        int rows = getRowCount();
        int cols = getColumnCount();
        int vrows = rows;
        int vcols = cols;
        String s;
        if ((s = viewPanel.getParameter("visibleRows")) != null) {
            vrows = Integer.parseInt(s);
        }
        if ((s = viewPanel.getParameter("visibleCols")) != null) {
            vcols = Integer.parseInt(s);
        }
        viewPanel.setVisibleSize(vrows, vcols);
        int maxcells = rows * cols;
        // Collects the molChanged<i> script parameter of each cell index 0 .. rows*cols-1, for use
        // by updateRecord.
        for (int i = 0; i < maxcells; i++) {
            String key = "molChanged" + String.valueOf(i);
            String value = viewPanel.getParameter(key);
            if (value != null) {
                celljs.put(key, value);
            }
        }
        int nvisible = visibleRows * visibleCols;
        String[] scomps = new String[2];
        int[][] grids   = new int[2][];
        int[][] nccs    = new int[2][6];
        // layouts[0]: header cells, layouts[1]: table cells
        String[] layouts = new String[2];
        layouts[0] = (viewPanel.getParameter("layoutH"));
        layouts[1] = (viewPanel.getParameter("layout"));
        if (layouts[0] == null && layouts[1] == null) {
            layouts[0] = viewPanel.getParameter("layout0");
            layouts[1] = viewPanel.getParameter("layout" + (visibleCols));
            if (layouts[0] != null && layouts[1] != null) {
                System.err.println("deprecated parameters: layout0, layout" + visibleCols + "; use layoutH and layout instead");
            } else if (layouts[1] == null) {
                layouts[1] = layouts[0];
                layouts[0] = null;
            }
        }
        // defaults
        if (layouts[1] == null) {
            // One cell of 1 by 1 grid units holding a single molecule at y 0, x 0, height 1, width
            // 1, centered, filling both directions, with weights 1 and 1.
            layouts[1] = ":1:1:M:0:0:1:1:c:b:1:1";
        }
        // optionals
        if (layouts[0] != null) {
            inilay(0, layouts, scomps, grids, nccs);
        } else {
            // Without a header layout the header grid holds only a zero cell height and width and
            // no components, so every header count stays 0.
            grids[0]  = new int[2];
            scomps[0] = "";
            nccs[0]   = new int[6];
        }
        inilay(1, layouts, scomps, grids, nccs);
        int[] pnccs = null;
        int nM = 0;
        int nL = 0;
        int nB = 0;
        int nC = 0;
        int nT = 0;
        int nI = 0;
        // Must come after both layouts are known, because the header exists only when layoutH (or
        // its fallback) was given.
        numVisibleHdrCells = layouts[0] != null ? visibleCols : 0;
        numHdrCells        = layouts[0] != null ? cols : 0;
        topRow = numHdrCells > 0 ? 1 : 0;
        setVisibleDocs(null);
        leftCol = 0;
        numberM = new int[2];
        numberL = new int[2];
        numberB = new int[2];
        numberC = new int[2];
        numberT = new int[2];
        numberI = new int[2];
        // Adds the header and table per-cell counts to size the per-layout-position arrays; for
        // example header "L" and table "M L B" give nL = 2, so labfnt[0] is the header label font
        // and labfnt[1] the table label font.
        for (int i = 0; i < 2; i++) {
            pnccs = nccs[i];
            nM += numberM[i] = pnccs[0];
            nL += numberL[i] = pnccs[1];
            nB += numberB[i] = pnccs[2];
            nC += numberC[i] = pnccs[3];
            nT += numberT[i] = pnccs[4];
            nI += numberI[i] = pnccs[5];
        }
        labfnt = new Font[nL];
        btnfnt = new Font[nB];
        btndsc = new String[nB];
        btnfrm = new String[nB];
        cbxfnt = new Font[nC];
        cbxdsc = new String[nC];
        cbxg   = new int[nC];
        txtfnt = new Font[nT];
        txtFlags = new short[nT];
        // component parameters
        String[] param = new String[2];
        // paramH, with param0 as a deprecated fallback; both are read only when there is a header.
        if (numHdrCells != 0) {
            if ((s = viewPanel.getParameter("paramH")) == null) {
                if ((s = viewPanel.getParameter("param0")) != null) {
                    System.err.println("deprecated parameter param0");
                }
            }
            param[0] = s;
        }
        if ((s = viewPanel.getParameter("param")) == null) {
            s = viewPanel.getParameter("param" + (numHdrCells));
        }
        // Without any param, a single molecule sized to the applet divided by the visible grid is
        // assumed; for a 400x300 applet and 2 rows by 3 columns this yields ":M:133:150",
        // otherwise 100x100.
        if (s == null) {
            Component applet = viewPanel.getApplet();
            Dimension d;
            if (applet != null) {
                d = applet.getSize();
                d.width /= visibleCols;
                d.height /= visibleRows;
            } else {
                d = new Dimension(100, 100);
            }
            s = ":M:".concat(String.valueOf(d.width)).concat(":").concat(String.valueOf(d.height));
        }
        param[1] = s;
        molSizes = new Dimension[nM];
        if (param[0] != null) {
            // Header defaults fill the shared arrays from position 0 and table defaults start
            // after the header counts, matching the layout position indexing used in paracells.
            inicomps(param[0], scomps[0], molSizes, 0,0,0,0,0,0);
        }
        if (param[1] != null) {
            inicomps(param[1], scomps[1], molSizes, numberM[0],
                     numberL[0], numberB[0], numberC[0], numberT[0], numberI[0]);
        }
        // Total component counts over all cells; for example cols 3, 4 rows and a header give 12
        // cells with 3 header cells, so with one molecule per table cell nM = numberM[0]*3 + 9.
        nM = numberM[0]*cols + numberM[1]*(maxcells-numHdrCells);
        nL = numberL[0]*cols + numberL[1]*(maxcells-numHdrCells);
        nB = numberB[0]*cols + numberB[1]*(maxcells-numHdrCells);
        nC = numberC[0]*cols + numberC[1]*(maxcells-numHdrCells);
        nT = numberT[0]*cols + numberT[1]*(maxcells-numHdrCells);
        nI = numberI[0]*cols + numberI[1]*(maxcells-numHdrCells);
        imgFrames = new JFrame[nI];
        btnspecc = new String[nB];
        btnurl = new String[nB];
        cbxjs = new String[nC << 1]; // 2 scripts per checkbox
        if (viewPanel.getDebug() != 0) {
            System.err.print("number of cells: ");
            System.err.println(maxcells);
        }
        // Header label and text contents are kept here; table labels and texts go into the
        // document storage through setL0 and setT0.
        labLabels = new String[numHdrCells*numberL[0]];
        btnLabels    = new String[nB];
        btnEnabled   = new byte[nB];
        cbxLabels = new String[nC][2];
        cbxStates = new boolean[nC];
        cbxEnabled= new byte[nC];
        txtStrings = new String[numHdrCells*numberT[0]];
        txtEnabled = new boolean[numHdrCells*numberT[0]];
        imgFiles = new String[nI][2];
        imgImages = new Image[nI][2];
        imgTitles = new String[nI];
        // Only the visible cells get Swing components; the arrays above cover all cells.
        paracells(scomps, grids, molSizes); // visible only
        // One record per molecule component; the storage must be sized before inicells, because it
        // stores table labels and texts through the storage.
        setNumRecords(nM);
        viewPanel.initMolArrays(nM, 1);
        inicells(maxcells, scomps);
        // Resetting the last enqueued values keeps the first scroll event from being dropped as a
        // repeat.
        hScrollBarTempValue = 0;
        vScrollBarTempValue = 0;
        if (recordFetcher != null) {
            recordFetcher.setProgressBar(null);
        }
    }

    /**
     * Sets the debug flag for the <code>GridBagView</code>&#x2019;s visible <code>ViewCanvas</code> components
     * @param debug  will correspond to the pertinent flag property of the viewPanel
     */
    @Override
    protected void setDebug(boolean debug) {
        // The debug callback is sent only when debugging is switched on; switching it off changes
        // only the superclass state.
        super.setDebug(debug);
        List<ViewCanvas> v = visibleCanV;
        if (v != null && debug) {
            for (int i = 0; i < v.size(); i++) {
                ViewCanvas canvas = v.get(i);
                canvas.callback("debug", null);
            }
        }
    }

    /**
     * Sets the current cursor of the viewPanel for all visible <code>ViewCanvas</code> components
     */
    @Override
    protected void setMarvinCursor() {
        for (int i = 0; i < visibleCanV.size(); i++) {
            ViewCanvas c = visibleCanV.get(i);
            Cursor cc = viewPanel.getCurrentCursor();
            c.setCursor(cc);
        }
    }

    @Override
    protected void initTransientC() {
        // The list may be null here, for instance during deserialization, and null entries are
        // skipped.
        if (visibleCanV != null) {
            for (int i = 0; i < visibleCanV.size(); i++) {
                ViewCanvas c = visibleCanV.get(i);
                if (c != null) {
                    c.initTransient();
                }
            }
        }
    }

    @Override
    public boolean isIncrementable() {
        return false;
    }

    @Override
    public MDocStorage getStorage() {
        return docStorage;
    }

    @Override
    public CellFiller getCellFiller() {
        return cellFiller;
    }

    @Override
    public RecordFetcher getRecordFetcher() {
        return recordFetcher;
    }

    /**
     * Resets the size of the document storage
     * @param nrec       new number of records
     */
    @Override
    protected void setNumRecords(int nrec) {
        // Like every storage access in this class, resizing holds the storage lock; the storage is
        // resized only when its size actually differs.
        final MDocStorage ds = docStorage;
        synchronized (ds) {
            if (ds.getSize() != nrec) {
                int nrec0 = Math.min(nrec, ds.getSize());
                ds.setSize(nrec);
            }
        }
    }

    @Override
    protected void storageSizeChanged(int oldsz, int newsz) { }

    @Override
    protected void storageSizeFinalized(int sz) { }

    @Override
    public int getNumMoleculesInRecord() {
        return 1;
    }

    /**
     * Stores the main document of a record, updates the vertical scroll bar if the storage grew and
     * the title of the record's window if there is one.
     */
    @Override
    protected void setMainDocumentInRecord(int irec, MDocument doc) {
        // Sizes before and after storing are compared so the scroll bar maximum is recomputed only
        // when the storage grew.
        final MDocStorage ds = docStorage;
        synchronized (ds) {
            int nrec0 = ds.getSize();
            ds.storeMainDoc(doc, irec);
            VisibleDocuments vd = getVisibleDocs();
            if (vd != null) {
                vd.store(irec, doc);
            }
            int nrec = ds.getSize();
            if (nrec > nrec0) {
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }
            // getFrame returns null for cells that are not visible or not detached, so only an
            // open cell window gets its title updated.
            Window f = getFrame(irec);
            if (f != null) {
                ((CallbackIface) f).callback("setTitle", doc);
            }
        }
    }

    /**
     * Sets the document, center and scale of the canvas showing a molecule cell.
     * @param icell   absolute cell index
     * @param init    whether the stored painter is set too
     */
    @Override
    protected void initMainDocumentInRecord(int icell, boolean init) {
    	// getCanvas returns null for cells outside the visible window, so only a displayed cell is
    	// refreshed.
    	final ViewCanvas canv = getCanvas(icell);
        if (canv != null) {
        	final MDocument doc = getCachedDocument(icell, 0);
            final MolPainter p = getMolPainter(icell);
            // Without init, null is passed as the painter argument instead of the stored painter.
            canv.setDocument(doc, init ? p : null, icell);
            final DPoint3 center = getMolCenter(icell);
            canv.setCenter(center);
            canv.setReqScale(getWinScale(icell));
            viewPanel.setAnimatedIfNeeded(icell);
            canv.repaint();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MDocument getCachedDocument(int irec, int j) {
        // Only molecule 0 exists in a record. Without a document source or a visible document set,
        // the document comes from the storage cache under its lock; otherwise it comes from the
        // visible documents. A negative index gives null.
        if (irec >= 0 && j == 0) {
            VisibleDocuments vd = getVisibleDocs();
            if (docStorage.getDocSource() == null || vd == null) {
                MDocument doc;
                synchronized (docStorage) {
                    doc = docStorage.getCachedDoc(irec, null);
                }
                return doc;
            } else {
                MDocument doc = vd.getMainDocument(irec);
                return doc;
            }
        } else {
            return null;
        }
    }

    @Override
    protected void setDocument(int irec, int im, MDocument doc) {
        // Only molecule 0 is stored, because each record holds exactly one molecule.
        if (im == 0) {
            synchronized (docStorage) {
                docStorage.storeMainDoc(doc, irec);
            }
        }
    }

    @Override
    protected void setMolPainter(int irec, int im, MolPainter p) {
        if (im == 0) {
            synchronized (docStorage) {
                docStorage.setMolPainter(irec, null, p);
            }
        }
    }

    /**
     * Returns the <code>MolPainter</code> of the molecule cell
     * @param icell     absolute cell index
     * @return          the painter of the cell or <code>null</code>
     */
    @Override
    public MolPainter getMolPainter(int icell) {
        // Reads the storage without taking its lock.
        return docStorage.getMolPainter(icell, null);
    }

    /**
     * Sets molecule center for the current cell (molecule) index value
     * @param icell     absolute cell index
     * @param p         a DPoint3 object representing the space coordinates of the atomic center.
     * @see #getMolCenter
     */
    @Override
    public void setMolCenter(int icell, DPoint3 p) {
        // The storage keeps the center for cells that are not visible; the canvas, if shown, is
        // updated at once.
        synchronized (docStorage) {
            docStorage.setMolCenter(icell, null, p);
        }
        final ViewCanvas c = getCanvas(icell);
        if (c != null) {
            c.setCenter(p);
        }
    }

    /**
     * Returns the coordinates of the center of a current molecule cell (or window)
     * @param icell     absolute cell index
     * @return          a DPoint3 object representing the coordinates of the center
     * @see #setMolCenter
     */
    @Override
    public DPoint3 getMolCenter(int icell) {
        // Returns a copy, or the origin when no center is stored, so callers may modify the
        // result.
        final DPoint3 p = docStorage.getMolCenter(icell, null);
        return p != null ? new DPoint3(p) : new DPoint3();
    }

    /**
     * Called by readObject to rebuild the transient arrays; frames and images are then reloaded
     * lazily by setVisibleCellI and mouseReleasedOver.
     */
    private void initTransient() {
        if (imgFiles != null) {
            imgFrames = new JFrame[imgFiles.length];
            imgImages = new Image[imgFiles.length][2];
        }
    }

    @Override
    protected void molLoaded(MDocument doc, int irec) {
        // A null document is replaced by an empty molecule so the cell shows a blank structure.
        if (doc == null) {
            setMainDocumentInRecord(irec, new MDocument(new Molecule()));
        } else {
            setMainDocumentInRecord(irec, doc);
            // Atom selections stored for the record are applied by atom index to each primary
            // molecule, skipping indices out of range, and then cleared so they are applied only
            // once.
            int[] sel;
            synchronized (docStorage) {
                sel = docStorage.getSelectedAtoms(irec, null);
            }
            Molecule[] m = doc.getPrimaryMolecules();
            if (sel != null) {
                for (int j = 0; j < sel.length; j++) {
                    int atom = sel[j];
                    for (int k = 0; k < m.length; k++) {
                        if (atom >= 0 && atom < m[k].getNodeCount()) {
                            m[k].getAtom(atom).setSelected(true);
                        }
                    }
                }
            }
            synchronized (docStorage) {
                docStorage.setSelectedAtoms(irec, null, (int[]) null);
            }
            doSetSetSeqs(m, irec);
        }
    }

    @Override
    protected void setValueAt(Object val, int irec, String key) {
        if (key == null) {
            MDocument doc = (MDocument) val;
            molLoaded(doc, irec);
        }
    }

    @Override
    public void setAtomSetSeq(int icell, int atom, int seq) {
        // getNumMoleculesInRecord is 1, so irec equals icell and im is 0.
        int nrec = getNumRecords();
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        MDocument doc = getCachedDocument(irec, im);
        Molecule[] m = doc != null ? doc.getPrimaryMolecules() : null;
        // With the document loaded, the set sequence goes straight onto the atom of each primary
        // molecule and the canvas is repainted; otherwise the storage keeps it until the document
        // arrives.
        if (m != null) {
            for (int j = 0; j < m.length; j++) {
                MolAtom a = m[j].getAtom(atom);
                a.setSetSeq(seq);
            }
            final ViewCanvas canv = getCanvas(icell);
            if (canv != null) {
                canv.repaint();
            }
        } else {
            synchronized (docStorage) {
                docStorage.setAtomSetSeq(icell, null, atom, seq);
            }
        }
    }

    @Override
    public void setBondSetSeq(int icell, int j1, int j2, int seq) {
        // Swapping makes j1 <= j2 before the bond table lookup and before the value is stored.
        if (j2 < j1) {
            int t = j2;
            j2 = j1;
            j1 = t;
        }
        int nrec = getNumRecords();
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        MDocument doc = getCachedDocument(irec, im);
        Molecule[] m = doc != null ? doc.getPrimaryMolecules() : null;
        if (m != null) {
            for (int j = 0; j < m.length; j++) {
                // The bond table gives the bond index for the atom pair (j1, j2).
                int[][] btab = m[j].getBtab();
                MolBond b   = m[j].getBond(btab[j1][j2]);
                b.setSetSeq(seq);
            }
            final ViewCanvas canv = getCanvas(icell);
            if (canv != null) {
                canv.repaint();
            }
        } else {
            synchronized (docStorage) {
                docStorage.setBondSetSeq(icell, null, j1, j2, seq);
            }
        }
    }

    @Override
    public void setBondSetSeqAll(int icell, int seq) {
        int nrec = getNumRecords();
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        MDocument doc = getCachedDocument(irec, im);
        // All non-empty molecules are affected here, not only the primary ones as in
        // setBondSetSeq.
        if (doc != null) {
            Molecule[] m = doc.getAllNonEmptyMolecules();
            for (int j = 0; j < m.length; j++) {
                for (int k = 0; k < m[j].getBondCount(); k++) {
                    MolBond b   = m[j].getBond(k);
                    b.setSetSeq(seq);
                }
            }
            ViewCanvas canv = getCanvas(icell);
            if (canv != null) {
                canv.repaint();
            }
        } else {
            synchronized (docStorage) {
                docStorage.setBondSetSeqAll(icell, null, seq);
            }
        }
    }

    /**
     * The storage first applies pending set sequences to the molecules; atoms and bonds still
     * unset then get palette colors based on the painter background, or the panel default when
     * there is no painter.
     */
    private void doSetSetSeqs(Molecule[] mols, int icell) {
        synchronized (docStorage) {
            docStorage.doSetSetSeqs(mols, icell, null);
        }
        MolPainter p = getMolPainter(icell);
        Color bg = p != null ? p.getBackground() : viewPanel.getMolbg();
        for (int i = 0; i < mols.length; i++) {
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i], bg);
        }
    }

    /**
     * Precedence: per-cell scale, then the view-wide scale if positive, then the panel's scale.
     */
    double getWinScale(int icell) {
        Double sc = winScales.get(new Integer(icell));
        return sc != null ? sc.doubleValue() : defaultWinScale > 0 ? defaultWinScale : viewPanel.getWinScale();
    }

    @Override
    protected void setWinScale(double sc) {
        defaultWinScale = sc;
    }

    @Override
    protected void setWinScale(int icell, double sc) {
        winScales.put(new Integer(icell), new Double(sc));
    }

    @Override
    protected void setDetachable(boolean b) {
        // Loops over all cells, but getCanvas is null for cells that are not visible, so only
        // shown canvases change.
        for (int i = 0; i < getCellCount(); i++) {
            final ViewCanvas c = getCanvas(i);
            if (c != null) {
                c.getWindowAction().setEnabled(b);
            }
        }
    }

    /**
     * Sets a new window mode
     * @param mode   1: show the cell in a separate window, 0: put the cell back into the panel
     * @param icell  absolute cell index
     */
    @Override
    protected void setWinmode(int mode, int icell) {
        // Cells that are not visible have no canvas and are ignored.
        ViewCanvas canv = getCanvas(icell);
        if (canv == null) {
            return;
        }
        MDocument doc = canv.getDocument();
        Window frame = getFrame(icell);
        // Opening a window needs a document; a frame is created only once per visible slot and
        // then reused.
        if (mode == 1 && doc != null) {
            if (frame == null) {
                CallbackIface f = null;
                try {
                    Window parent = SwingUtilities.getWindowAncestor(viewPanel);
                    // When the panel sits in a Dialog or Frame, the window is loaded with that
                    // parent's constructor; otherwise the parameterless form is used.
                    if (parent instanceof Dialog || parent instanceof Frame) {
                        Class parentClass = parent instanceof Dialog ? Dialog.class : Frame.class;
                        try {
                            f = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", new Class[] { parentClass}, new Object[] { parent}, viewPanel);
                        } catch (ExceptionInInitializerError ex) {
                            // A SecurityException that failed class initialization is rethrown as
                            // such and reported by the outer handler as a firewall error; any
                            // other Throwable leaves f null.
                            Throwable t = ex.getCause();
                            if (t instanceof SecurityException) {
                                throw (SecurityException) t;
                            } else {
                                throw ex;
                            }
                        } catch (Throwable ex) {
                            f = null;
                        }
                    } else {
                        f = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", viewPanel);
                    }
                } catch (SecurityException sex) {
                    viewPanel.getErrorDisplay().firewallError(sex, null);
                }
                if (f != null) {
                    // The callbacks run in this order: index, panel, init, then title.
                    f.callback("setIndex", new Integer(icell));
                    f.callback("setViewPanel", viewPanel);
                    f.callback("init", null);
                    f.callback("setTitle", doc);
                }
                // f is null if loading failed, and then the slot is cleared as well.
                frame = (Window) f;
                setFrame(icell, (Window) f);
            }
            canv.setReqScale(getWinScale(icell));
        }
        // With a window present, the canvas leaves the panel; in mode 1 it moves into the window,
        // which is packed, shown and focused.
        if (frame != null) {
            viewPanel.remove(canv);
            if (mode == 1) {
                final Font f = viewPanel.getFont();
                if (frame instanceof RootPaneContainer) {
                    RootPaneContainer container = (RootPaneContainer) frame;
                    container.getContentPane().setFont(f);
                }
                ((CallbackIface) frame).callback("setViewCanvas", canv);
                frame.pack();
                viewPanel.showWindow(frame);
                ViewPanel.changeFocus(frame);
            }
        }
        // Mode 0 restores the painter to the cell's size and table scale, re-adds the canvas with
        // its saved constraints, and unregisters and forgets the window.
        if (mode == 0) {
            MolPainter painter = canv.getPainter();
            if (painter != null) {
                MDocument d = getCachedDocument(icell, 0);
                painter.setBoundsFor(d);
                double tabScale = viewPanel.getTabScaleSimple();
                unsetWinmode(icell, painter, tabScale);
            }
            addCanvasAgain(icell, 0);
            viewPanel.validate();
            if (frame != null) {
                viewPanel.unregWindow(frame);
                setFrame(icell, null);
            }
        }
        viewPanel.repaint();
    }

    /**
     * Returns the <code>Window</code> object used as the cell frame for the indexed cell
     * @param icell  absolute cell index
     */
    @Override
    public Window getFrame(int icell) {
        // visibleIndex divides by the column count and the per-cell molecule counts, so a zero
        // there raises ArithmeticException, which is treated as no window.
        int i = -1;
        try {
            i = visibleIndex(icell, numberM);
        } catch (ArithmeticException ex) {
            return null;
        }
        return i >= 0 && i < molFrames.length ? molFrames[i] : null;
    }

    private void setFrame(int icell, Window f) {
        int i = -1;
        try {
            i = visibleIndex(icell, numberM);
        } catch (ArithmeticException ex) {
            return;
        }
        if (i >= 0 && i < molFrames.length) {
            molFrames[i] = f;
        }
    }

    // runs the "molChangedN" script of the cell, if any, in a new thread
    @Override
    protected void updateRecord(int i) {
        // Prefetching is started even when the cell has no molChanged value; the value, if any, is
        // passed to viewPanel.js on a new thread so the caller is not blocked.
        String key = "molChanged" + String.valueOf(i);
        final String action = celljs.get(key);
        recordFetcher.startPrereadIfNeeded();
        if (action != null) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    viewPanel.js(action);
                }
            };
            t.start();
        }
    }

    @Override
    protected void repaintMolComponent(int icell) {
        ViewCanvas c = getCanvas(icell);
        if (c != null) {
            c.repaint();
        }
    }

    @Override
    protected void repaintMols() {
        List<ViewCanvas> v = visibleCanV;
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                ViewCanvas c = v.get(i);
                c.repaint();
            }
        }
    }

    @Override
    public void setVisibleSize(int vrows, int vcols) {
        // Before the window size changes, every visible table cell is put back into the panel. For
        // example with cols 3, a header, topRow 1 and visibleRows 3, rows 1..2 are walked, and row
        // 2, column 1 is cell 3 + (2-1)*3 + 1 = 7.
        if (molFrames != null) {
            int cols = getColumnCount();
            int r = topRow+visibleRows-numHdrCells/cols;
            for (int i = topRow; i < r; i++) {
                for (int j = leftCol; j < leftCol+visibleCols; j++) {
                    int icell = numHdrCells + (i-numHdrCells/cols)*cols + j;
                    setWinmode(0, icell);
                }
            }
        }
        visibleRows = vrows;
        visibleCols = vcols;
        // each row but the last has horizontal borders below it,
        // each column but the last has vertical borders on its right
        int borderWidth = viewPanel.getBorderWidth();
        if (vrows > 1) {
            horizontalBorders = new ViewCanvas[vrows - 1][vcols];
            Color color = viewPanel.getBorderColor();
            for (int i = 0; i < horizontalBorders.length; i++) {
                for (int j = 0; j < vcols; j++) {
                    ViewCanvas c = new ViewCanvas();
                    horizontalBorders[i][j] = c;
                    c.setOpaque(true);
                    c.setBackground(color);
                    c.setReqSize(new Dimension(0, borderWidth));
                }
            }
        } else
            horizontalBorders = null;
        if (vcols > 1) {
            verticalBorders = new ViewCanvas[vrows][vcols - 1];
            Color color = viewPanel.getBorderColor();
            for (int i = 0; i < vrows; i++) {
                for (int j = 0; j < verticalBorders[i].length; j++) {
                    ViewCanvas c = new ViewCanvas();
                    verticalBorders[i][j] = c;
                    c.setOpaque(true);
                    c.setBackground(color);
                    c.setReqSize(new Dimension(borderWidth, 0));
                }
            }
        } else {
            verticalBorders = null;
        }
        // Replacing the array drops references to the old windows; the loop above has already put
        // their cells back.
        molFrames = new Window[vrows*vcols];
    }

    @Override
    public void setVisibleCanvas(MolPainterCommon pcommon, int k, int icell) {
        // A painter is created and stored the first time a molecule becomes visible; later calls
        // reuse it.
        super.setVisibleCanvas(pcommon, k, icell);
        int nrec = getNumRecords();
        MolPainter p = getMolPainter(icell);
        MDialogProgressMonitor pmon = null;
        MDocument doc = getCachedDocument(icell, 0);
        if (p == null) {
        	p = viewPanel.createMolPainter(doc);
            setMolPainter(icell, 0, p);
        }
        final ViewCanvas c = visibleCanV.get(k);
        c.setDocument(doc, p, icell);
        c.setCenter(getMolCenter(icell));
        c.repaint();
    }

    // not used in GridBagView
    private void clearVisibleCanvas(int k, int icell) {
        // Puts an empty molecule with an origin center into the visible canvas k.
        MolPainter p = getMolPainter(icell);
        if (p == null) {
            p = createMolPainter(viewPanel.painterCommon, icell);
            setMolPainter(icell, 0, p);
        }
        final ViewCanvas c = visibleCanV.get(k);
        c.setDocument(new MDocument(new Molecule()), p, icell);
        c.setCenter(new DPoint3(0, 0, 0));
        c.repaint();
    }

    // no animation in GridBagView
    @Override
    public void setAnimated(int i, boolean v) { }

    @Override
    public ViewCanvas getCanvas(int n) {
        // ArithmeticException from visibleIndex (zero column or per-cell count) means no canvas.
        int i = -1;
        try {
            i = visibleIndex(n, numberM);
        } catch (ArithmeticException ex) {
            return null;
        }
        int nc = visibleCanV.size();
        return i >= 0 && i < nc ? visibleCanV.get(i) : null;
    }

    @Override
    protected void setTableContentsEnabled(boolean v) {
        // Disabling turns every component off. Enabling restores each one's own state: buttons
        // through setActionB with their stored URL, checkboxes through setActionC with their
        // deselection script, which also checks the partner script, and text cells through their
        // stored enabled flag.
        int n = visibleCanV.size();
        for (int i = 0; i < n; i++) {
            ViewCanvas c = visibleCanV.get(i);
            c.setEnabled(v);
        }
        n = visibleBtnV.size();
        for (int i = 0; i < n; i++) {
	        if (v) {
		        final int k = realIndexFromVisible(i, numberB);
                this.setActionB(k, btnurl[k]);
            } else {
                final MolButton b = visibleBtnV.get(i);
                b.setEnabled(false);
            }
        }
        n = visibleCbxV.size();
        for (int i = 0; i < n; i++) {
	        if (v) {
		        final int k = realIndexFromVisible(i,numberC);
                this.setActionC(k << 1, cbxjs[k << 1]);
            } else {
                final MolButton b = visibleCbxV.get(i);
                b.setEnabled(false);
            }
        }
        n = visibleTxtV.size();
        for (int i = 0; i < n; i++) {
            final JTextComponent c = visibleTxtV.get(i);
            if (v) {
                final int k = realIndexFromVisible(i, numberT);
                c.setEnabled(isEnabledT0(k));
            } else {
                c.setEnabled(v);
            }
        }
        n = visibleImgV.size();
        for (int i = 0; i < n; i++) {
            final MolButton c = visibleImgV.get(i);
            c.setEnabled(v);
        }
    }

    @Override
    protected void removeCellFromPanel(int icell) {
        Component c = getCanvas(icell);
        if (c != null) {
            viewPanel.remove(c);
        }
    }

    /**
     * Adds the canvas for <code>irec</code> molecule cell index to the viewPanel
     * @param irec   molecule index in the molecule table
     * @param im     not used
     */
    @Override
    protected void addCanvasAgain(int irec, int im) {
        // The canvas returns to the grid position saved in paracells.
        ViewCanvas c = getCanvas(irec);
        if (c != null) {
            c.setWinmode(0);
            GridBagConstraints gbc = canvasGbcs.get(c);
            addWithGBC(c, gbc);
        }
    }

    private void addWithGBC(Component c, GridBagConstraints gbc) {
        // The panel's layout must be the GridBagLayout installed by paracells.
        // GridBagLayout.setConstraints stores a copy, so callers may reuse and modify gbc
        // afterwards.
        GridBagLayout gbl = (GridBagLayout) viewPanel.getLayout();
        viewPanel.add(c);
        gbl.setConstraints(c, gbc);
    }

    @Override
    public int getVisibleRows() {
        return visibleRows;
    }

    @Override
    public int getVisibleCols() {
        return visibleCols;
    }

    @Override
    public int getVisibleCellIndex(int absindex) {
        return visibleIndex(absindex, numberM);
    }

    @Override
    public int getAbsoluteCellIndex(int visibleIndex) {
        return realIndexFromVisible(visibleIndex, numberM);
    }

    /**
     * Sets a new border width for each present border element
     * @param b   the new border width in screen pixels
     */
    @Override
    public void setBorderWidth(int b) {
        // Each border is invalidated, and one validate of the panel then lays everything out
        // again.
        if (horizontalBorders != null) {
            for (int i = 0; i < horizontalBorders.length; i++) {
                for (int j = 0; j < horizontalBorders[i].length; j++) {
                    ViewCanvas c = horizontalBorders[i][j];
                    c.setReqSize(new Dimension(0, b));
                    c.invalidate();
                }
            }
        }
        if (verticalBorders != null) {
            for (int i = 0; i < verticalBorders.length; i++) {
                for (int j = 0; j < verticalBorders[i].length; j++) {
                    ViewCanvas c = verticalBorders[i][j];
                    c.setReqSize(new Dimension(b, 0));
                    c.invalidate();
                }
            }
        }
        viewPanel.validate();
    }

    /**
     * Returns the text of a label cell
     * @param n       the index of the label
     * @return        the label string
     */
    @Override
    public String getL(int n) {
        // Visible labels answer from their component; others from the stored text.
        int vn = visibleIndex(n, numberL);
        if (vn >= 0) {
            JLabel l = visibleLabV.get(vn);
            return l.getText();
        } else {
            return getL0(n);
        }
    }

    private String getL0(int n) {
        // The first numHdrCells*n0 labels are header labels in labLabels; the rest are per table
        // record. For example with 3 header labels and 2 labels per table cell, n = 8 becomes 5,
        // which is record 2, label 1.
        final int n0 = numberL != null ? numberL[0] : 1;
        final int n1 = numberL != null ? numberL[1] : 1;
        if (n < numHdrCells*n0) {
            return labLabels[n];
        } else {
            n -= numHdrCells*n0;
            return docStorage.getL(n/n1, n%n1);
        }
    }

    /**
     * Sets the text of a label cell
     * @param n       the index of the label
     * @param s       the new label string to be shown in the box
     */
    @Override
    public void setL(int n, String s) {
        // The stored text is written even when the label is not visible; validate re-lays out
        // because the label width may change.
        int vn = visibleIndex(n, numberL);
        if (vn >= 0) {
            JLabel l = visibleLabV.get(vn);
            l.setText(s);
        }
        setL0(n, s);
        viewPanel.validate();
    }

    private void setL0(int n, String s) {
        final int n0 = numberL != null ? numberL[0] : 1;
        final int n1 = numberL != null ? numberL[1] : 1;
        if (n < numHdrCells*n0) {
            labLabels[n] = s;
        } else {
            n -= numHdrCells*n0;
            synchronized (docStorage) {
                docStorage.setL(n/n1, n%n1, s);
            }
        }
    }

    @Override
    public void setRecordIDBackground(int k, Color color) {
        // The color is stored as ARGB, with 0 for null, and the labels of cell k are refreshed;
        // setVisibleCellL gives these colors only to the first label of a cell.
        docStorage.setIDBackgroundRGBA(k, color != null ? color.getRGB() : 0);
        setVisibleCellL(k);
    }

    @Override
    public void setRecordIDForeground(int k, Color color) {
        docStorage.setIDForegroundRGBA(k, color != null ? color.getRGB() : 0);
        setVisibleCellL(k);
    }

    /**
     * Sets the action of a button. An empty action disables the button, a <code>null</code> one
     * also hides its label.
     * @param i       the index of the button
     * @param s       URL or script run when the button is pressed
     */
    @Override
    public void setActionB(int i, String s) {
        // A null action gives state 0 (no label shown), an empty one state 1 (disabled), any other
        // state 2 (enabled).
        btnurl[i] = s;
        int vi = visibleIndex(i, numberB);
        boolean enabled = s != null && s.length() != 0;
        btnEnabled[i] = (byte) (enabled ? 2 : s != null ? 1 : 0);
        if (vi >= 0) {
            MolButton b = visibleBtnV.get(vi);
            b.setEnabled(enabled);
        }
    }

    /**
     * Sets a script of the checkbox <code>i &gt;&gt; 1</code>
     * @param i       even: script run on deselection, odd: script run on selection
     * @param s       the script
     */
    @Override
    public void setActionC(int i, String s) {
        // i ^ 1 is the partner script of the same checkbox; for example i = 5 is the selection
        // script of checkbox 2 and its partner is 4. The checkbox is enabled when either script is
        // non-empty, and has state 1 when either is merely non-null.
        cbxjs[i] = s;
        String s2 = cbxjs[i ^ 1];
        boolean maybeenabled = s != null || s2 != null;
        boolean enabled1 = s != null && s.length() != 0;
        boolean enabled2 = s2 != null && s2.length() != 0;
        boolean enabled = enabled1 || enabled2;
        int j = i >> 1;
        cbxEnabled[j] = (byte) (enabled ? 2 : maybeenabled ? 1 : 0);
        int vj = visibleIndex(j, numberC);
        if (vj >= 0) {
            MolButton b = visibleCbxV.get(vj);
            b.setEnabled(enabled);
        }
    }

    /**
     * Returns the selection state of a checkbox
     * @param n       the index of the checkbox
     * @return        the value of the selection flag
     */
    @Override
    public boolean getC(int n) {
        // Visible checkboxes answer from the component, whose state may have changed by a click;
        // others from cbxStates, which getVisibleCell updates before cells are reused.
        int vn = visibleIndex(n, numberC);
        if (vn >= 0) {
            MolButton b = visibleCbxV.get(vn);
            return b.isSelected();
        } else {
            return cbxStates[n];
        }
    }

    /**
     * Sets the selection flag of the &#x201C;checkbox&#x201D; to <code>boolean s</code>
     * @param n       the index of the checkbox
     * @param s            the boolean value corresponding to selected = <code>true</code>, deselected =
     * <code>false</code>
     */
    @Override
    public void setC(int n, boolean s) {
        cbxStates[n] = s;
        int vn = visibleIndex(n, numberC);
        if (vn >= 0) {
            MolButton b = visibleCbxV.get(vn);
            b.setSelected(s);
        }
    }

    /**
     * Returns the text of a text cell
     * @param n       the index of the text cell
     * @return            the text string
     */
    @Override
    public String getT(int n) {
        int vn = visibleIndex(n, numberT);
        if (vn >= 0) {
            JTextComponent l = visibleTxtV.get(vn);
            return l.getText();
        }
        return getT0(n);
    }

    private String getT0(int n) {
        // Same header and table split as getL0: header texts in txtStrings, table texts in the
        // storage by record n/n1 and text position n%n1.
        final int n0 = numberT != null ? numberT[0] : 1;
        final int n1 = numberT != null ? numberT[1] : 1;
        if (n < numHdrCells*n0) {
            return txtStrings[n];
        } else {
            n -= numHdrCells*n0;
            return docStorage.getT(n/n1, n%n1);
        }
    }

    /**
     * Sets the text of a text cell; <code>null</code> disables it
     * @param n       the index of the text cell
     * @param s          the new text string to be shown in the box
     */
    @Override
    public void setT(int n, String s) {
        // A null text is stored as empty with the cell disabled, both in storage and on the
        // visible component.
        boolean enabled = s != null;
        String txt = enabled ? s : "";
        setT0(n, txt);
        setEnabledT0(n, enabled);
        int vn = visibleIndex(n, numberT);
        if (vn >= 0) {
            JTextComponent t = visibleTxtV.get(vn);
            t.setEnabled(enabled);
            t.setText(txt);
        }
    }

    private void setT0(int n, String s) {
        final int n0 = numberT != null ? numberT[0] : 1;
        final int n1 = numberT != null ? numberT[1] : 1;
        if (n < numHdrCells*n0) {
            txtStrings[n] = s;
        } else {
            n -= numHdrCells*n0;
            synchronized (docStorage) {
                docStorage.setT(n/n1, n%n1, s);
            }
        }
    }

    private boolean isEnabledT0(int n) {
        // Header enabled flags live in txtEnabled, table ones in the storage, with the same index
        // split as getT0.
        final int n0 = numberT != null ? numberT[0] : 1;
        final int n1 = numberT != null ? numberT[1] : 1;
        if (n < numHdrCells*n0) {
            return txtEnabled[n];
        } else {
            n -= numHdrCells*n0;
            return docStorage.isEnabledT(n/n1, n%n1);
        }
    }

    private void setEnabledT0(int n, boolean v) {
        final int n0 = numberT != null ? numberT[0] : 1;
        final int n1 = numberT != null ? numberT[1] : 1;
        if (n < numHdrCells*n0) {
            txtEnabled[n] = v;
        } else {
            n -= numHdrCells*n0;
            synchronized (docStorage) {
                docStorage.setEnabledT(n/n1, n%n1, v);
            }
        }
    }

    @Override
    public AbstractButton getVisibleButtonB(int i) {
        return visibleBtnV.get(i);
    }

    @Override
    public AbstractButton getVisibleButtonC(int i) {
        return visibleCbxV.get(i);
    }

    @Override
    public int indexOfButtonC(AbstractButton cb) {
        return visibleCbxV.indexOf(cb);
    }

    @Override
    public int indexOfButtonB(AbstractButton b) {
        return visibleBtnV.indexOf(b);
    }

    /**
     * Restores the screen size and scale of the painter of a molecule cell put back into the panel
     * @param i        the index of the cell
     * @param painter  the painter of the cell
     * @param tabScale the scale to use if positive, otherwise the largest fitting scale is used
     */
    @Override
    public void unsetWinmode(int i, MolPainter painter, double tabScale) {
        // j2 is the layout position of the molecule: header molecules use i%numberM[0], table ones
        // come after them. For example numberM {1,2} with 3 header cells: i = 6 gives 1 + (3 % 2)
        // = 2. A header without molecules gives -1, and nothing is changed then.
        int j2, top = numHdrCells*numberM[0];
        if (i < top) {
            j2 = numberM[0] != 0 ? i%numberM[0] : -1;
        } else {
            j2 = numberM[0] + (i-top)%numberM[1];
        }
        if (j2 >= 0) {
            Dimension dim = molSizes[j2];
            painter.setScreen(dim);
            // A positive table scale wins; otherwise the largest scale that fits the cell size is
            // used.
            double x = tabScale > 0 ? tabScale : painter.maxScale(dim);
            painter.setScale(x);
        }
    }

    @Override
    protected void setVisibleCell(int icell) {
        // iM is the absolute index of the cell's first molecule: each earlier header cell adds
        // numberM[0], each earlier table cell numberM[1]. For example numberM {1,2} with 3 header
        // cells and icell 5 gives 3 + 4 = 7.
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iM = numberM[0]*imin1 + numberM[1]*imax2;
        int j = icell < numHdrCells ? 0     : 1;
        for (int i = 0; i < numberM[j]; i++) {
            final int ii = iM+i;
            final int k = visibleIndex(ii, numberM);
            // The cell's components are consecutive, so the first one that is not visible ends the
            // loop.
            if (k < 0) {
                break;
            }
            viewPanel.setVisibleCanvas(k, ii);
        }
        setVisibleCellL(icell);
        setVisibleCellB(icell);
        setVisibleCellC(icell);
        setVisibleCellT(icell);
        setVisibleCellI(icell);
    }

    private void setVisibleCellL(int icell) {
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iL = numberL[0]*imin1 + numberL[1]*imax2;
        int j = icell < numHdrCells ? 0     : 1;
        final int hilitbg = docStorage.getIDBackgroundRGBA(icell);
        final int hilitfg = docStorage.getIDForegroundRGBA(icell);
        for (int i = 0; i < numberL[j]; i++) {
            final int k = visibleIndex(iL+i, numberL);
        	if (k < 0) {
                break;
            }
            JLabel l = visibleLabV.get(k);
            // Labels beyond the records currently in the storage are emptied rather than read.
            if (iL+i < numHdrCells*numberL[0] + docStorage.getSize()*numberL[1]) {
                String s = getL0(iL+i);
                l.setText(s);
            } else {
                l.setText("");
            }
            // Only the first label of a cell carries the ID highlight colors; a 0 color means none
            // and makes the label transparent.
            if (i == 0) {
                l.setOpaque(hilitbg != 0);
                l.setBackground(hilitbg != 0 ? new Color(hilitbg, true) : null);
                l.setForeground(hilitfg != 0 ? new Color(hilitfg, true) : null);
            }
        }
    }

    private void setVisibleCellB(int icell) {
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iB = numberB[0]*imin1 + numberB[1]*imax2;
        int j = icell < numHdrCells ? 0     : 1;
        for (int i = 0; i < numberB[j]; i++) {
            final int k = visibleIndex(iB+i, numberB);
            if (k < 0) {
                break;
            }
            MolButton b = visibleBtnV.get(k);
            // Only state 2 enables the button; state 0 also hides its label.
            b.setEnabled(btnEnabled[iB+i] == 2);
            if (btnLabels.length > iB+i) {
                b.setText(0, btnEnabled[iB+i] != 0 ? btnLabels[iB+i] : "");
            } else {
                b.setText(0, "");
            }
        }
    }

    private void setVisibleCellC(int icell) {
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iC = numberC[0]*imin1 + numberC[1]*imax2;
        int j = icell < numHdrCells ? 0     : 1;
        for (int i = 0; i < numberC[j]; i++) {
            final int k = visibleIndex(iC+i, numberC);
            if (k < 0) {
                break;
            }
            MolButton c = visibleCbxV.get(k);
            // A checkbox in state 0, or one beyond the stored range, shows a blank " " text and is
            // deselected.
            if (cbxStates.length > iC+i) {
                c.setEnabled(cbxEnabled[iC+i] == 2);
                if (cbxEnabled[iC+i] > 0) {
                    c.setSelected(cbxStates[iC+i]);
                    c.setText(0, cbxLabels[iC+i][0]);
                    c.setText(1, cbxLabels[iC+i][1]);
                } else {
                    c.setSelected(false);
                    c.setText(0, " ");
                }
            } else {
                c.setEnabled(false);
                c.setSelected(false);
                c.setText(0, " ");
            }
        }
    }

    private void setVisibleCellT(int icell) {
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iT = numberT[0]*imin1 + numberT[1]*imax2;
        int j = icell < numHdrCells ? 0     : 1;
        for (int i = 0; i < numberT[j]; i++) {
            final int k = visibleIndex(iT+i, numberT);
            if (k < 0) {
                break;
            }
            JTextComponent t = visibleTxtV.get(k);
            // A text cell is enabled and filled only when its record exists and its stored enabled
            // flag is set; otherwise it is cleared and disabled.
            if (iT+i < numHdrCells*numberT[0] + docStorage.getSize()*numberT[1]
                && isEnabledT0(iT+i)) {
                t.setEnabled(true);
                t.setText(getT0(iT+i));
            } else {
                t.setEnabled(false);
                t.setText("");
            }
        }
    }

    private void setVisibleCellI(int icell) {
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iI = numberI[0]*imin1 + numberI[1]*imax2;
        int j = icell < numHdrCells ? 0     : 1;
        MediaTracker tracker = null;
        for (int i = 0; i < numberI[j]; i++) {
            final int ii = iI+i;
            final int k = visibleIndex(ii, numberI);
            if (k < 0) {
                break;
            }
            MolButton b = visibleImgV.get(k);
            // Images are loaded on first display and cached in imgImages. The MediaTracker makes
            // this method wait until all images newly loaded for the cell are complete; an
            // interruption just ends the wait.
            if (imgImages.length > ii) {
                Image img = imgImages[ii][0];
                if (img == null) {
                    String f = imgFiles[ii][0];
                    if (f != null && f.length() != 0) {
                        imgImages[ii][0] = img = viewPanel.getImage(f);
                        if (img != null) {
                            if (tracker == null) {
                                tracker = new MediaTracker(viewPanel);
                            }
                            tracker.addImage(img, 0);
                        }
                    }
                }
                b.setIcon(img);
                // Only images with a zoom entry react to clicks; the listener is removed first so
                // it is never added twice.
                boolean zoomable = imgFiles[ii][1] != null;
                b.setStyle(zoomable ? 0 : 1);
                b.removeMouseListener(viewPanel);
                if (zoomable) {
                    b.addMouseListener(viewPanel);
                }
            } else {
                b.setIcon((Image) null);
                b.setStyle(1);
                b.removeMouseListener(viewPanel);
            }
            b.repaint();
        }
        if (tracker != null) {
            try {
                tracker.waitForAll();
            } catch (InterruptedException ex) { }
        }
    }

    @Override
    protected void visibleCells(boolean set) {
        // With set false, only the checkbox states of the visible cells are saved
        // (getVisibleCell); with set true, the components are refilled from stored state and the
        // panel is laid out again.
        for (int i = 0; i < numVisibleHdrCells; i++) {
            if (set) {
	            setVisibleCell(leftCol+i);
            } else {
                getVisibleCell(leftCol+i);
            }
        }
        int cols = getColumnCount();
        // r is the exclusive end row: topRow plus the visible rows minus the header row.
        int r = topRow+visibleRows-numHdrCells/cols;
        for (int i = topRow; i < r; i++) {
            for (int j = leftCol; j < leftCol+visibleCols; j++) {
                int icell = numHdrCells + (i-numHdrCells/cols)*cols + j;
                if (set) {
                    setVisibleCell(icell);
	            } else {
                    getVisibleCell(icell);
                }
            }
        }
        if (set) {
            viewPanel.validate();
        }
    }

    /**
     * Handles a click on a checkbox, a button or an image button.
     * @param b  mouse released over b
     */
    @Override
    protected void mouseReleasedOver(MolButton b) {
        int i;
        if ((i = visibleCbxV.indexOf(b)) != -1) {
            int index = realIndexFromVisible(i, numberC);
            // checkbox pressed
            int i2;
            // i2 is the layout position of the checkbox, which indexes cbxg. Visible header
            // checkboxes come first in the visible list, and a table checkbox position is offset
            // by the header count.
            if (i < numberC[0]*visibleCols) {
                i2 = i%numberC[0];
            } else {
                i2 = numberC[0] + (i-numberC[0]*visibleCols)%numberC[1];
            }
            int g = cbxg[i2];
            // A cell's checkboxes are consecutive in the visible list, so i + j2 - i2 is the group
            // member in the same cell. Each selected member is deselected and its deselection
            // script is handled before the clicked box's own script.
            if (g != -1) {
                List<Integer> v = cbgvV.get(g);
                Iterator<Integer> it = v.iterator();
                while (it.hasNext()) {
                    Integer ix = it.next();
                    int j2 = ix.intValue();
                    if (j2 != i2) {
                        int j = i+j2-i2;
                        MolButton bb = visibleCbxV.get(j);
                        if (bb.isSelected()) {
                            bb.setSelected(false);
                            cbxchg(bb, index+j2-i2);
                        }
                    }
                }
            }
            cbxchg(b, index);
        } else if ((i = visibleBtnV.indexOf(b)) != -1) {
            int index = realIndexFromVisible(i, numberB);
            // button pressed
            int i2;
            if (i < numberB[0]*visibleCols) {
                i2 = i%numberB[0];
            } else {
                i2 = numberB[0] + (i-numberB[0]*visibleCols)%numberB[1];
            }
            String win = btnfrm[i2];
            String s = btnurl[index];
            // The marker is the button's prefix followed by 'C', for example "%C" with the default
            // prefix "%".
            String sC = btnspecc[index] + 'C';
            if ((i = s.indexOf(sC)) != -1) {
              // replace the marker with the hex-encoded states of the visible checkboxes
              StringBuffer sbuf = new StringBuffer(s.substring(0, i));
              sbuf.append(s.substring(i+sC.length()));
              Iterator<MolButton> it = visibleCbxV.iterator();
              int hex = 0;
              int mask = 1;
              boolean undone = true;
              while (it.hasNext()) {
                  MolButton cbx = it.next();
                  if (cbx.isSelected()) {
                      hex |= mask;
                  }
                  undone = true;
                  if ((mask <<= 1) == 0x10) {
                      sbuf.insert(i, Integer.toString(hex, 16));
                      hex = 0;
                      mask = 1;
                      undone = false;
                  }
              }
              if (undone) {
                  sbuf.insert(i, Integer.toString(hex, 16));
              }
              s = sbuf.toString();
          }
          s = s.trim();
          // A value starting with "js:" is passed to viewPanel.js. Any other non-empty value is
          // resolved against the applet's document base and shown in the button's target frame,
          // and without an applet nothing happens.
          if (s.startsWith("js:")) {
	          viewPanel.js(s);
          } else if (s.length() > 0) {
                try {
                    JApplet applet = viewPanel.getApplet();
                    if (applet != null) {
                        URL u = new URL(applet.getDocumentBase(), s);
                        applet.getAppletContext().showDocument(u, win);
                    }
                } catch (MalformedURLException exc) {
                    System.err.println("Bad url for button: " + s);
                    exc.printStackTrace();
                }
            }
        } else if ((i = visibleImgV.indexOf(b)) != -1) {
            int index = realIndexFromVisible(i, numberI);
            // A zoom entry starting with "js:" goes to viewPanel.js; otherwise a zoom window is
            // created once per image, the zoomed image is loaded once, and the window is given the
            // image, panel and title.
            String s = imgFiles[index][1];
            if (s.startsWith("js:")) {
                viewPanel.js(s);
            } else {
	            JFrame f = imgFrames[index];
	            if (f == null) {
		            f = (JFrame) MarvinModule.load("view.swing.ImageViewFrame", viewPanel);
	                imgFrames[index] = f;
                }
                Image img = imgImages[index][1];
	            if (img == null) {
		            imgImages[index][1] = img = viewPanel.getImage(imgFiles[index][1]);
                }
                Object[] args = new Object[4];
                args[0] = img;
                args[1] = viewPanel;
                args[2] = imgTitles[index];
                ((CallbackIface)f).callback("init", args);
                viewPanel.showWindow(f);
            }
        }
    }

    @Override
    protected void keyPressed(int key) {
        // With a selectable selected cell, the keys move the selection; otherwise they move the
        // scroll bars.
        if (viewPanel.getSelectedCellIndex() >= 0 && viewPanel.isSelectable()) {
            int rows = getRowCount();
            int cols = getColumnCount();
            int index = viewPanel.getSelectedCellIndex();
            if (index < 0) {
                index = topRow*cols - numHdrCells + numberM[0] + leftCol;
            }
            // Rows and columns come from the selected index divided by the column count.
            int col = index%cols;
            int row = index/cols;
            if (key == KeyEvent.VK_HOME) {
	            // Jumping or stepping back is refused when the records would have to be reread
	            // from a stream that cannot seek; a dialog then explains why.
	            if (row != numHdrCells/cols && !checkScrollBack(0)) {
		            return;
                }
                row = numHdrCells/cols;
                col = 0;
            } else if (key == KeyEvent.VK_END) {
	            if (row != rows-1 && !checkScrollToEnd()) {
		            return;
                }
                // If the storage size is not final yet, End goes to the start of the last page
                // that is currently known rather than to the last cell.
                if (docStorage.isSizeFinal()) {
	                row = rows-1;
                    col = cols-1;
                } else {
                    row = getRowCount()-getVisibleRows();
                    col = getColumnCount()-getVisibleCols();
                }
            } else if (key == KeyEvent.VK_DOWN) {
                row++;
            } else if (key == KeyEvent.VK_UP) {
	            if (row != numHdrCells/cols && !checkScrollBack(1)) {
		            return;
                }
                row--;
            } else if (key == KeyEvent.VK_PAGE_DOWN) {
                row += visibleRows;
            } else if (key == KeyEvent.VK_PAGE_UP) {
	            if (row != numHdrCells/cols && !checkScrollBack(getVisibleRows())) {
		            return;
                }
                row -= visibleRows;
            } else if (key == KeyEvent.VK_RIGHT) {
                col++;
            } else if (key == KeyEvent.VK_LEFT) {
                col--;
            } else if (key == KeyEvent.VK_ENTER) {
                viewPanel.doubleClick(index);
                return;
            }
            setSelectedCell(row, col);
        } else {
            // The horizontal bar moves one column per arrow key, clamped to 0 .. maximum minus
            // visible amount.
            if (hScrollBar != null) {
	            int hscrNewV, hscrOldV;
                hscrNewV = hscrOldV = hScrollBar.getValue();
                int hscrW = hScrollBar.getVisibleAmount();
                int hscrMax = hScrollBar.getMaximum()-hscrW;
                if (key == KeyEvent.VK_RIGHT) {
	                hscrNewV = hscrOldV+1;
                } else if (key == KeyEvent.VK_LEFT) {
                    hscrNewV = hscrOldV-1;
                }
                // range check for scrBar min & max
                if (hscrNewV>hscrMax) {
                    hscrNewV = hscrMax;
                }
                if (hscrNewV<0) {
                    hscrNewV = 0;
                }
                if (hscrNewV != hscrOldV) {
                    hScrollBar.setValue(hscrNewV);
                }
            }
            // Vertical keys compute a target value and scrollVerticallyTo clamps it; PageUp and
            // PageDown move by the visible amount.
            if (vScrollBar != null) {
	            int vscrNewV, vscrOldV;
                vscrNewV = vscrOldV = vScrollBar.getValue();
                int vscrH = vScrollBar.getVisibleAmount();
                int vscrMax = vScrollBar.getMaximum()-vscrH;
	            if (key == KeyEvent.VK_HOME) {
                    if (vscrOldV != 0 && !checkScrollBack(0)) {
                        return;
                    }
                    vscrNewV = 0;
                } else if (key == KeyEvent.VK_END) {
	                if (vscrMax != vscrOldV && !checkScrollToEnd()) {
		                return;
                    }
                    vscrNewV = vscrMax;
                } else if (key == KeyEvent.VK_DOWN) {
                    vscrNewV = vscrOldV+1;
                } else if (key == KeyEvent.VK_UP) {
	                if (vscrOldV != 0 && !checkScrollBack(1)) {
		                return;
                    }
                    vscrNewV = vscrOldV-1;
                } else if (key == KeyEvent.VK_PAGE_DOWN) {
                    vscrNewV = vscrOldV+vscrH;
                } else if (key == KeyEvent.VK_PAGE_UP) {
                    if (!checkScrollBack(getVisibleRows())) {
                        return;
                    }
                    vscrNewV = vscrOldV-vscrH;
                }
                scrollVerticallyTo(vscrNewV);
            }
        }
    }

    private void setSelectedCell(int row, int col) {
        int rows = getRowCount();
        int cols = getColumnCount();
        int index = viewPanel.getSelectedCellIndex();
        if (index < 0) {
            index = topRow*cols - numHdrCells + numberM[0] + leftCol;
        }
        // The row is clamped to the first table row (the header row is excluded) and the last row,
        // and the column to 0 .. cols-1; the panel is told only when the index changes.
        if (row < numHdrCells/cols) {
            row = numHdrCells/cols;
        } else if (row >= rows) {
            row = rows - 1;
        }
        if (col < 0) {
            col = 0;
        } else if (col >= cols) {
            col = cols - 1;
        }
        int next = row*cols - numHdrCells + numberM[0] + col;
        if (next != index) {
            viewPanel.setSelectedCellIndex(next);
        }
    }

    /**
     * Clamps the value to 0 .. maximum minus visible amount; setValue then fires the bar's
     * adjustment listeners.
     */
    private void scrollVerticallyTo(int vscrNewV) {
        int vscrOldV = vScrollBar.getValue();
        int vscrH = vScrollBar.getVisibleAmount();
        int vscrMax = vScrollBar.getMaximum()-vscrH;
        // range check
        if (vscrNewV > vscrMax) {
            vscrNewV = vscrMax;
        }
        if (vscrNewV<0) {
            vscrNewV = 0;
        }
        if (vscrNewV != vscrOldV) {
            vScrollBar.setValue(vscrNewV);
        }
    }

    private boolean isScrollBackPossibleTo(int row) {
        // A rewindable source can always go back. Otherwise the target row must still be cached:
        // for example cols 4 and row 3 with a header give row 2 and cell 8, and a source position
        // of 30 with cache capacity 20 gives 22 > 20, so the move is refused.
        if (docStorage.isRewindable()) {
            return true;
        }
        if (numHdrCells > 0) {
            row--;
        }
        int vpos = row*getColumnCount();
        int ipos = docStorage.getDocSourcePosition();
        return ipos - vpos <= docStorage.getCacheCapacity();
    }

    private boolean isScrollBackPossibleBy(int n) {
        // n is the number of rows to go back from topRow.
        return docStorage.isRewindable() && n == 0
            || isScrollBackPossibleTo(topRow - n);
    }

    private boolean checkScrollBack(int n) {
        if (isScrollBackPossibleBy(n)) {
            return true;
        } else {
            JOptionPane.showMessageDialog(viewPanel, "Scrolling back is not possible."
                    + "\n(Input stream is not seekable.)",
                "Operation not allowed", JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    private boolean checkScrollToEnd() {
        if (docStorage.isRewindable()) {
            return true;
        } else {
            JOptionPane.showMessageDialog(viewPanel, "Jumping to end is not allowed."
                + "\n(Input stream is not seekable.)",
                "Operation not allowed", JOptionPane.WARNING_MESSAGE);
            return false;
       }
    }

    /**
     * Initializes parameters for layout of various (header or table) cells.
     * @param i          0: header, 1: table grid cells
     */
    private void inilay(int i, String[] layout, String[] scomps, int[][] grids, int[][] nccs)
        throws IllegalArgumentException {
        // component type codes; 0 for anything else
        int[] T = new int[256];
        T['M'] = 1;
        T['L'] = 2;
        T['B'] = 3;
        T['C'] = 4;
        T['T'] = 5;
        T['I'] = 6;
        StringBuffer sbuf = new StringBuffer();
        List<Integer> gridV = new ArrayList<Integer>();
        MStringTokenizer mst = new MStringTokenizer(layout[i]);
        String errmsg = "Bad applet parameter \"".concat(i == 0 ? "layoutH" : "layout").concat("\": \"");
        try {
            // cell height and width in grid units
            gridV.add(new Integer(mst.trimNextToken("")));
            gridV.add(new Integer(mst.trimNextToken("")));
            for (int j = 0; mst.hasMoreTokens(); j++) {
                String sc = mst.trimNextToken("");
                char c = sc.charAt(0);
                int k = T[c];
                if (k == 0) {
                    throw new IllegalArgumentException(errmsg.concat(sc).concat("\": not one of the known component types 0, M, L, B, C, or T."));
                }
                // nccs[i][k-1] counts the components of each type in the cell.
                nccs[i][k-1]++;
                if (viewPanel.getDebug() != 0) {
                    System.err.print("constraints for component type ");
                    System.err.println(sc);
                }
                sbuf.append(c);
                gridV.add(new Integer(mst.trimNextToken(""))); // grid y
                gridV.add(new Integer(mst.trimNextToken(""))); // grid x
                // Each optional value is taken only if the next token is not a new component;
                // otherwise back() returns the token and the default is used. nxtt0 turns an empty
                // token into the default and returns null at the end.
                String t = nxtt0(mst, "1");
                Integer ix = new Integer(1);
                if (t != null && T[t.charAt(0)] == 0) {
                    ix = Integer.valueOf(t);
                } else {
                    mst.back();
                }
                gridV.add(ix); // gridheight
                t  = nxtt0(mst, "1");
                ix = new Integer(1);
                if (t != null && T[t.charAt(0)] == 0) {
                    ix = Integer.valueOf(t);
                } else {
                    mst.back();
                }
                gridV.add(ix); // gridwidth
                t  = nxtt0(mst, "c");
                // Codes 10..18 are GridBagConstraints CENTER, NORTH, NORTHEAST, EAST, SOUTHEAST,
                // SOUTH, SOUTHWEST, WEST and NORTHWEST, chosen by the anchor letters c, n, ne, e,
                // se, s, sw, w and nw.
                int x = 10;
                if (t != null && T[t.charAt(0)] == 0) {
                    if (t.equals("n")) {
                        x = 11;
                    } else if (t.equals("ne")) {
                        x = 12;
                    } else if (t.equals("e")) {
                        x = 13;
                    } else if (t.equals("se")) {
                        x = 14;
                    } else if (t.equals("s")) {
                        x = 15;
                    } else if (t.equals("sw")) {
                        x = 16;
                    } else if (t.equals("w")) {
                        x = 17;
                    } else if (t.equals("nw")) {
                        x = 18;
                    } else if (!t.equals("c")) {
                        throw new IllegalArgumentException(errmsg.concat(t).concat("\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw."));
                    }
                } else {
                    mst.back();
                }
                gridV.add(new Integer(x)); // anchor
                t  = nxtt0(mst, "n");
                // Fill 0 is GridBagConstraints.NONE; h, v and b give HORIZONTAL, VERTICAL and
                // BOTH.
                x = 0;
                if (t != null && T[t.charAt(0)] == 0) {
                    if (t.equals("h")) {
                        x = GridBagConstraints.HORIZONTAL;
                    } else if (t.equals("v")) {
                        x = GridBagConstraints.VERTICAL;
                    } else if (t.equals("b")) {
                        x = GridBagConstraints.BOTH;
                    } else if (!t.equals("n")) {
                        throw new IllegalArgumentException(errmsg.concat(t).concat("\": not one of the known fill types n, h, v, b."));
                    }
                } else {
                    mst.back();
                }
                gridV.add(new Integer(x)); // fill
                for (int l = 0; l < 2; l++) {
                    ix = new Integer(0);
                    t  = nxtt0(mst, "0");
                    if (t != null && T[t.charAt(0)] == 0) {
                        ix = Integer.valueOf(t);
                    } else {
                        mst.back();
                    }
                    gridV.add(ix); // weighty, weightx
                }
            }
        } catch(NumberFormatException e) {
            // Any non-integer size, position or weight is reported as a bad layout parameter.
            throw new IllegalArgumentException(errmsg.concat(e.getMessage()).concat("\": not an integer."));
        }
        grids[i] = new int[gridV.size()];
        for (int j = 0; j < gridV.size(); j++) {
            grids[i][j] = gridV.get(j).intValue();
        }
        scomps[i] = sbuf.toString();
    }

    /**
     * Parses the default parameters (molecule sizes, fonts, descriptions, checkbox groups, text flags)
     * of the components of a header or table cell.
     *
     * @param param      <code>param</code> or <code>paramH</code> parameter
     * @param scomp      string of the component types of the cell
     * @throws IllegalArgumentException       if the parameter does not match the layout or a number is bad
     */
    private void inicomps(String param, String scomp, Dimension[] molSizes, int iM, int iL, int iB, int iC,
                          int iT, int iI)
        throws IllegalArgumentException {
        MStringTokenizer mst = new MStringTokenizer(param);
        // g0 is the number of groups made by earlier calls, so group numbers in this parameter are
        // relative to the groups it creates.
        int g0 = cbgvV.size();
        String errmsg = "Bad applet parameter \"".concat(param).concat("\": \"");
        try {
            for (int j = 0; mst.hasMoreTokens(); j++) {
                // The parameter tokens must follow the layout letters in order. A parameter longer
                // than the layout runs past the end of scomp, while a shorter one leaves later
                // defaults unset.
                char c = scomp.charAt(j);
                String sc = mst.trimNextToken("");
                char cc = sc.charAt(0);
                if (c != cc) {
                  throw new IllegalArgumentException(errmsg.concat(sc).concat("\": bad component type; ").concat(String.valueOf(c)).concat(" is required here."));
                }
                if (viewPanel.getDebug() != 0) {
                    System.err.print("default parameters for component type ");
                    System.err.println(sc);
                }
                if (c == 'M') {
                    // A molecule takes a width and a height, each 1 by default.
                    int w = mst.nextIntDefault(1);
                    int h = mst.nextIntDefault(1);
                    molSizes[iM++] = new Dimension(w, h);
                } else if (c == 'I') {
                    iI++;
                } else { // font size with optional b (bold) and i (italic) flags
                    // A font size may carry b (bold) and i (italic) flags, and the number ends at
                    // the first flag: "12bi" and "12ib" both give size 12, bold italic.
                    String s = mst.trimNextToken("");
                    int ib = s.indexOf('b');
                    int ii = s.indexOf('i');
                    int imax = -1;
                    int style = 0;
                    if (ib != -1) {
                        style = Font.BOLD;
                        imax  =  ib;
                    }
                    if (ii != -1) {
                        style |= Font.ITALIC;
                        if (imax == -1 || ii < ib) {
                            imax = ii;
                        }
                    }
                    if (imax == -1) {
                        imax = s.length();
                    }
                    int size  = Integer.parseInt(s.substring(0, imax));
                    Font fnt;
                    if (c == 'T') {
                        fnt = new Font("Monospaced", style, size);
                    } else {
                        fnt = MolPainter.makeFont(style, size, viewPanel.painterCommon);
                    }
                    // we look for a equal font in the already occupied part of array
                    fnt = reuse(fnt, labfnt, iL);
                    fnt = reuse(fnt, btnfnt, iB);
                    fnt = reuse(fnt, cbxfnt, iC);
                    fnt = reuse(fnt, txtfnt, iT);
                    if (c == 'L') {
                        labfnt[iL++] = fnt;
                    } else if (c == 'B') {
                        btnfnt[iB] = fnt;
                        btndsc[iB] = mst.trimNextToken("");
                        btnfrm[iB++] = mst.trimNextToken("");
                    } else if (c == 'C') {
                        cbxfnt[iC] = fnt;
                        cbxdsc[iC] = mst.trimNextToken("");
                        int l = sc.length();
                        int g = -1;
                        // "Cg" starts a new group; "Cg<n>" joins group g0+n, which must already
                        // exist or be the next one. The group stores the checkbox's layout
                        // position.
                        if (l > 1 && sc.charAt(1) == 'g') { // checkbox group: "Cg" new group, "Cg<n>" group n
                            int n = cbgvV.size();
                            g = l > 2 ? g0 + Integer.parseInt(sc.substring(2)) : n;
                            if (g > n) {
                                throw new IllegalArgumentException(errmsg.concat(String.valueOf(g))
                                        .concat("\": checkbox group number bigger than the total number of checkboxes so far, ").concat(String.valueOf(n)));
                            }
                            List<Integer> v;
                            if (g == n) {
                                cbgvV.add(v = new ArrayList<Integer>());
                            } else {
                                v = cbgvV.get(g);
                            }
                            v.add(new Integer(iC));
                        }
                        cbxg[iC++] = g;
                    } else if (c == 'T') {
                        txtfnt[iT] = fnt;
                        // An optional column count, 10 if the token is not a number; columns 0
                        // make an HTML text cell in paracells. It is followed by an optional "rw"
                        // (editable, bit 14) or "r".
                        s = mst.trimNextToken("");
                        try {
                            txtFlags[iT] = (short) Integer.parseInt(s); // number of columns; 10 by default
                        } catch(Exception ex) {
                            txtFlags[iT] = 10;
                            mst.back();
                        }
                        // "rw": editable, "r": read only
                        s = mst.trimNextToken("");
                        if (s.equals("rw")) {
                            txtFlags[iT] |= (1 << 14);
                        } else if (!s.equals("r")) {
                            mst.back();
                        }
                        iT++;
                    }
                }
            }
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException(errmsg.concat(e.getMessage()).concat("\": not an integer."));
        }
    }

    /**
     * Creates the components of the visible cells, the borders and the scroll bars and lays them out.
     */
    private void paracells(String[] scomps, int[][] grids, Dimension[] molSizes) {
        // Walks the visible cells row by row. The header layout applies to the first
        // numVisibleHdrCells cells, the table layout to the rest; each component is placed at the
        // cell's grid origin plus its own offset.
        viewPanel.getBorderWidth();
        int icell = 0;
        int iM = 0;
        int iL = 0;
        int iB = 0;
        int iC = 0;
        int iT = 0;
        int iI = 0;
        GridBagLayout gbl = new GridBagLayout();
        viewPanel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        int row = 0;
        int col = 0; // cell grid
        int celly = 0;
        int cellx = 0; // grid position of the current cell
        int totalwidth = 0;
        int totalheight = 0;
        for (; icell < visibleRows*visibleCols; icell++) {
            // Index 2 skips the cell height and width stored first in the grid array.
            int igrid = 2;
            if (viewPanel.getDebug() != 0) {
                System.err.print("row=");
                System.err.print(row);
                System.err.print(" col=");
                System.err.println(col);
            }
            int i2 = icell < numVisibleHdrCells ? 0 : 1;
            int[] grid = grids[i2];
            String sc = scomps[i2];
            for (int i = 0; i < sc.length(); i++) {
                ViewCanvas canv = null;
                Component c = null;
                gbc.gridy = celly+grid[igrid++];
                gbc.gridx = cellx+grid[igrid++];
                gbc.gridheight  = grid[igrid++];
                gbc.gridwidth   = grid[igrid++];
                gbc.anchor      = grid[igrid++];
                gbc.fill        = grid[igrid++];
                gbc.weighty     = grid[igrid++];
                gbc.weightx     = grid[igrid++];
                int top;
	            switch (sc.charAt(i)) {
	                case 'M': // molecule
                        // i2 is the component's layout position, which selects its size, font and
                        // description; the same calculation recurs for each type below.
                        top = numVisibleHdrCells*numberM[0];
                        if (iM < top) {
	                        i2 = numberM[0] > 0 ? iM%numberM[0] : -1;
                        } else {
                            i2 = numberM[0] + (iM-top)%numberM[1];
                        }
                        canv = new ViewCanvas(viewPanel);
                        canv.setReqSize(molSizes[i2]);
                        visibleCanV.add(canv);
                        // A clone is stored because gbc is modified again for the next component.
                        canvasGbcs.put(canv, (GridBagConstraints) gbc.clone());
                        c = canv;
                        iM++;
	                    break;
	                case 'L':
                        top = numVisibleHdrCells*numberL[0];
                        if (iL < top) {
	                        i2 = numberL[0] > 0 ? iL%numberL[0] : -1;
                        } else {
                            i2 = numberL[0] + (iL-top)%numberL[1];
                        }
                        JLabel lab = new ViewLabel("", getLabelAlignment(gbc.anchor));
                        lab.setFont(labfnt[i2]);
                        visibleLabV.add(lab);
                        c = lab;
                        iL++;
	                    break;
	                case 'B': {
                        top = numVisibleHdrCells*numberB[0];
                        if (iB < top) {
	                        i2 = numberB[0] > 0 ? iB%numberB[0] : -1;
                        } else {
                            i2 = numberB[0] + (iB-top)%numberB[1];
                        }
                        MolButton b = null;
                        visibleBtnV.add(b = new MolButton(""));
                        c = b;
                        b.setDescriptions(btndsc[i2], null);
                        b.setFont(btnfnt[i2]);
                        b.setStyle(2);
                        b.addMouseListener(viewPanel);
                        iB++;
	                    break;
                    }
	                case 'C': {
                        top = numVisibleHdrCells*numberC[0];
                        if (iC < top) {
	                        i2 = numberC[0] > 0 ? iC%numberC[0] : -1;
                        } else {
                            i2 = numberC[0] + (iC-top)%numberC[1];
                        }
                        MolButton b = null;
                        visibleCbxV.add(b = new MolButton("", 1));
                        b.setDescriptions(cbxdsc[i2], cbxdsc[i2]);
                        b.setFont(cbxfnt[i2]);
                        b.setStyle(2);
                        b.addMouseListener(viewPanel);
                        c = b;
                        iC++;
	                    break;
                    }
	                case 'T': {
                        top = numVisibleHdrCells*numberT[0];
                        if (iT < top) {
	                        i2 = numberT[0] > 0 ? iT%numberT[0] : -1;
                        } else {
                            i2 = numberT[0] + (iT-top)%numberT[1];
                        }
                        // The low 14 bits are the column count: a positive count gives a plain
                        // text area that may shrink to zero width, and zero gives an HTML editor
                        // pane.
                        int txtcols = txtFlags[i2]&0x3fff;
                        if (txtcols > 0) {
							JTextArea tf = new JTextArea("") {
								@Override
								public Dimension getMinimumSize() {
									final Dimension d = super.getMinimumSize();
									d.width = 0;
									return d;
								}
                            };
                            tf.setColumns(txtcols);
                            tf.setFont(txtfnt[i2]);
                            tf.setEditable((txtFlags[i2] & (1<<14)) != 0);
                            visibleTxtV.add(tf);
                            c = tf;
                            iT++;
                        } else { // no columns: html
                            ViewPanel vp = viewPanel;
                            MEditorPane tf = new MEditorPane(vp);
                            tf.setFont(txtfnt[i2]);
                            tf.setEditable((txtFlags[i2] & (1<<14)) != 0);
                            visibleTxtV.add(tf);
                            c = tf;
                            tf.setContentType("text/html");
                            iT++;
                        }
                        break;
                    }
                    case 'I': {
                        // Image buttons get the panel as mouse listener; setVisibleCellI later
                        // keeps it only on zoomable images.
                        top = numVisibleHdrCells*numberI[0];
                        if (iL < top) {
	                        i2 = numberI[0] > 0 ? iI%numberI[0] : -1;
                        } else {
                            i2 = numberI[0] + (iI-top)%numberI[1];
                        }
                        MolButton ib = new MolButton("");
                        ib.addMouseListener(viewPanel);
                        visibleImgV.add(ib);
                        c = ib;
                        iI++;
	                    break;
                    }
	                default:
                        break;
                }
                if (c == null) {
                    c = new ViewLabel();
                }
                addWithGBC(c, gbc);
            }
            viewPanel.setDebug(viewPanel.getDebug());
            gbc.weightx = 0;
            gbc.weighty = 0;
            // A horizontal border occupies the grid row just below the cell across its width; a
            // vertical border occupies the column just right of it. For a 2x3 cell in a 2x2
            // window, cell (0,1) starts at x 4, and the second row starts at y 3.
            boolean hashorborder = row < visibleRows - 1;
            if (hashorborder) {
	            gbc.fill = GridBagConstraints.HORIZONTAL;
	            gbc.gridx = cellx;
                gbc.gridy = celly + grid[0];
                gbc.gridwidth = grid[1];
                gbc.gridheight = 1;
                ViewCanvas bcanv = horizontalBorders[row][col];
                addWithGBC(bcanv, gbc);
            }
            if (col < visibleCols - 1) {
                gbc.fill = GridBagConstraints.VERTICAL;
                gbc.gridx = cellx + grid[1];
                gbc.gridy = celly;
                gbc.gridwidth = 1;
                gbc.gridheight = grid[0];
                ViewCanvas bcanv = verticalBorders[row][col];
                addWithGBC(bcanv, gbc);
                cellx++;
            }
            // totalwidth and totalheight track the grid extent of the last placed element, which
            // is used to place the scroll bars outside the cells.
            if (gbc.gridx+gbc.gridwidth > totalwidth) {
                totalwidth = gbc.gridx + gbc.gridwidth;
            }
            if (gbc.gridy+gbc.gridheight > totalheight) {
                totalheight = gbc.gridy + gbc.gridheight;
            }
            cellx += grid[1];
            col++;
            if (col >= visibleCols) {
                col = 0;
                celly += grid[0];
                if (hashorborder) {
                    celly++;
                }
                cellx = 0;
                row++;
            }
        } // for each cells
        int rows = getRowCount();
        int cols = getColumnCount();
        final MDocSource dsrc = docStorage.getDocSource();
        final int endi = recordFetcher.getEndRecordIndex();
        // No vertical bar is added when all rows are visible and the input is complete (no source,
        // a bounded end index, or end reached). A bar left from an earlier init is then reset
        // without events, and fetching starts at row 0.
        if (visibleRows == rows
            && (dsrc == null || endi!=Integer.MAX_VALUE || dsrc.isEndReached())) {
            if (vScrollBar != null) {
	            int vr = visibleRows - numVisibleHdrCells/visibleCols;
                int r = getBestScrollBarMax();
                setScrollBarSilently(vScrollBar, SCRBAR_VALUE|SCRBAR_MAXIMUM|SCRBAR_VISIBLE, 0, r, vr);
                this.vScrollBarTempValue = 0;
                this.vScrollBarValidValue = 0;
                enqueueUpdaterThread(0);
            }
        } else {
            // vertical scroll bar
            gbc.weightx = 0;
            gbc.weighty = 1;
            gbc.gridx = totalwidth;
            // The vertical bar starts below the header cell height (0 without a header), and its
            // visible amount counts table rows only.
            gbc.gridy = grids[0][0];
            gbc.gridwidth = 1;
            gbc.gridheight = totalheight - grids[0][0];
            gbc.fill = GridBagConstraints.VERTICAL;
            int vr = visibleRows - numVisibleHdrCells/visibleCols;
            int r = getBestScrollBarMax();
            vScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, vr, 0, r);
            addWithGBC(vScrollBar, gbc);
            vScrollBar.addAdjustmentListener(this);
        }
        // The horizontal bar goes below the whole grid, with visibleCols of cols columns visible.
        if (visibleCols != cols) {
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.gridx = 0;
            gbc.gridy = totalheight;
            gbc.gridwidth = totalwidth;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, visibleCols, 0, cols);
            addWithGBC(hScrollBar, gbc);
            hScrollBar.addAdjustmentListener(this);
        }
        else if (!Environment.APPLET && vScrollBar != null && Environment.MACOS) { // macos: space below the vertical scroll bar
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridx = 0;
            gbc.gridy = totalheight;
            gbc.gridwidth = totalwidth;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            JPanel panel = new JPanel();
            panel.setOpaque(true);
            panel.setMinimumSize(new Dimension(0, 16));
            panel.setPreferredSize(new Dimension(0, 16));
            addWithGBC(panel, gbc);
        }
        if (!Environment.APPLET && vScrollBar == null && hScrollBar != null && Environment.MACOS) {
            // macos: space right of the horizontal scroll bar
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridx = totalwidth+1;
            gbc.gridy = grids[0][0];
            gbc.gridwidth = 1;
            gbc.gridheight = totalheight - grids[0][0];
            gbc.fill = GridBagConstraints.NONE;
            JPanel panel = new JPanel();
            panel.setOpaque(true);
            panel.setMinimumSize(new Dimension(16, 0));
            panel.setPreferredSize(new Dimension(16, 0));
            addWithGBC(panel, gbc);
        }
    } // paracells

    private static int getLabelAlignment(int gbcanchor) {
        // Center and top or bottom anchors center the label text, east anchors right-align it, and
        // everything else left-aligns it.
        if (gbcanchor == GridBagConstraints.CENTER
                || gbcanchor == GridBagConstraints.NORTH
                || gbcanchor == GridBagConstraints.SOUTH) {
            return SwingConstants.CENTER;
        }
        if (gbcanchor == GridBagConstraints.EAST
                ||  gbcanchor == GridBagConstraints.NORTHEAST
                ||  gbcanchor == GridBagConstraints.SOUTHEAST) {
            return SwingConstants.RIGHT;
        }
        return SwingConstants.LEFT;
    }

    private void inicells(int maxcells, String[] scomps)
        throws IllegalArgumentException {
        // Counters run over all cells. Each cell is read from "cell<i>", whose components are
        // split by the panel's tokenizer, or, if that is missing, from one "cell<i>_<j>" parameter
        // per component.
        int iM = 0;
        int iL = 0;
        int iB = 0;
        int iC = 0;
        int iT = 0;
        int iI = 0;
        int icbxjs = 0;
        for (int icell = 0; icell < maxcells; icell++) {
            String parname = "cell".concat(String.valueOf(icell));
            String parstr = viewPanel.getParameter(parname);
            MStringTokenizer mst = viewPanel.createMStringTokenizer(parstr);
            String sc = scomps[icell < numHdrCells ? 0 : 1];
            for (int i = 0; i < sc.length(); i++) {
                String altpar = parname+"_"+i;
                String s = parstr;
                switch (sc.charAt(i)) {
                    case 'M':
                        if (s != null) {
                            // Molecule strings may contain separators; parseMolStr decides how far
                            // the token reaches.
                            s = parseMolStr(mst, s);
                        } else {
                            s = getNonseparatedParameter(altpar);
                        }
                        viewPanel.setMolString(iM, s);
                        iM++;
                        break;
                    case 'L':
                        if (s != null) {
                            s = nextLabel(mst);
                        } else if ((s = getNonseparatedParameter(altpar)) == null) {
                            s = "";
                        }
                        setL0(iL, s);
                        iL++;
                        break;
                    case 'C':
                        if (s == null && (s = viewPanel.getParameter(altpar)) != null) {
                            mst = viewPanel.createMStringTokenizer(s);
                        }
                        if (s != null) {
                            // Checkbox tokens: deselected label, selected label, initial state
                            // ("1" means selected), deselection script, selection script. It is
                            // state 1 when both scripts are empty, 2 otherwise, and 0 when the
                            // cell has no data.
                            cbxLabels[iC] = new String[2];
                            cbxLabels[iC][0] = nextLabel(mst);
                            cbxLabels[iC][1] = nextLabel(mst);
                            cbxStates[iC] = mst.trimNextToken("").equals("1");
                            String s0 = mst.trimNextToken("");
                            String s1 = mst.trimNextToken("");
                            cbxjs[icbxjs] = s0;
                            cbxjs[icbxjs|1] = s1;
                            cbxEnabled[iC] = (byte) (s0.length() == 0 && s1.length() == 0
                                    ? 1 : 2);
                        } else {
                            cbxLabels[iC] = new String[2];
                            cbxLabels[iC][0] = cbxLabels[iC][1] = "";
                            cbxStates[iC] = false;
                            cbxjs[icbxjs] = "";
                            cbxjs[icbxjs|1] = "";
                            cbxEnabled[iC] = 0;
                        }
                        iC++;
                        icbxjs += 2;
                        break;
                    case 'B':
                        if (s == null && (s = viewPanel.getParameter(altpar)) != null) {
                            mst = viewPanel.createMStringTokenizer(s);
                        }
                        if (s != null) {
                            // Button tokens: label, marker prefix ("%" when empty) and URL or
                            // script; an empty URL leaves the button disabled.
                            btnLabels[iB] = nextLabel(mst);
                            String u;
                            if ((u = nextLabel(mst)).length() == 0) {
                                u = "%";
                            }
                            btnspecc[iB] = u;
                            btnurl[iB] = u = mst.trimNextToken("");
                            btnEnabled[iB] = (byte) (u.length() != 0 ? 2 : 1);
                        } else {
                            btnLabels[iB] = "";
                            btnspecc[iB] = "";
                            btnurl[iB] = "";
                            btnEnabled[iB] = 0;
                        }
                        iB++;
                        break;
                    case 'T':
                        if (s != null) {
                            s = nextLabel(mst);
                        } else {
                            s = getNonseparatedParameter(altpar);
                        }
                        // Text cells without data are stored empty and disabled.
                        if (s != null) {
                            setT0(iT, s);
                            setEnabledT0(iT, true);
                        } else {
                            setT0(iT, "");
                            setEnabledT0(iT, false);
                        }
                        iT++;
                        break;
                    case 'I':
                        if (s == null && (s = viewPanel.getParameter(altpar)) != null) {
                            mst = viewPanel.createMStringTokenizer(s);
                        }
                        if (s != null) {
                            imgFiles[iI] = new String[2];
                            // Image tokens: image file, zoom file or script (an empty one means no
                            // zoom) and title.
                            imgFiles[iI][0] = mst.nextToken();
                            String s2 = mst.nextToken();
                            if (s2 != null && s2.length() == 0) { // no zoom
                                s2 = null;
                            }
                            imgFiles[iI][1] = s2;
                            imgTitles[iI] = nextLabel(mst);
                        }
                        iI++;
                        break;
                    default:
                }
            }
        }
    }

    // with no escape character, a molecule string may contain separators inside a "{format}" suffix
    private String parseMolStr(MStringTokenizer mst, String str) {
        // Each candidate prefix ending in "}" followed by a separator is checked; when its options
        // name a known file format, the separators inside the prefix are counted and passed to
        // nextToken so they stay in the token. With an escape character the plain next token is
        // used.
        if (mst.getEscapeChar() == 0) {
            str = str.substring(mst.getPosition());
            String sep = String.valueOf(mst.getSeparatorChar());
            int i = 0, nsep = 0;
            while ((i = str.indexOf("}"+sep, i+1)) >= 0) {
                String s = str.substring(0, i + 1);
                boolean found = false;
                String[] fopts = MFileFormatUtil.splitFileAndOptions(s);
                if (fopts[1] != null) {
                    String[] fmt = MFileFormatUtil.splitFormatAndOptions(fopts[1]);
                    if (fmt[0] != null) {
                        MFileFormat[] mff = MFileFormatUtil.findFormats(fmt[0], 0, 0);
                        found = mff.length != 0;
                    }
                }
                if (found) {
                    for (int j = 0; j < s.length(); j++) {
                        if (str.charAt(j) == mst.getSeparatorChar()) {
                            nsep++;
                        }
                    }
                    break;
                }
            }
            return mst.nextToken(nsep);
        } else {
            return mst.nextToken();
        }
    }

    private String getNonseparatedParameter(String name) {
        return viewPanel.getParameter(name);
    }

    private static String nextLabel(MStringTokenizer mst) {
        String s = mst.nextToken();
        return s != null ? s : "";
    }

    private int realIndexFromVisible(int i, int[] numbers) {
        // Maps a position in a visible component list back to an absolute index, handling header
        // positions first and table positions relative to topRow and leftCol.
        int cols = getColumnCount();
        if (i < numbers[0]*numVisibleHdrCells) {
            int row = i/(numbers[0]*visibleCols);
            int col = leftCol + (i/numbers[0])%visibleCols;
            return (row*cols + col)*numbers[0] + i%numbers[0];
        }
        int j = i - numbers[0]*numVisibleHdrCells;
        int row = topRow + j/(numbers[1]*visibleCols);
        int col = leftCol + (j/numbers[1])%visibleCols;
        return  numbers[0]*numVisibleHdrCells + ((row-numVisibleHdrCells/visibleCols)*cols + col)*numbers[1] + j%numbers[1];
    }

    // returns -1 for components that are not visible
    private int visibleIndex(int i, int[] numbers) {
        // Header components are visible when they fall within the visible header columns from
        // leftCol. For example with cols 3, a header, visibleRows 3, topRow 2, leftCol 0 and one
        // component per cell, absolute 7 is table index 4, row 2, column 1, and visible index 3 +
        // 1 = 4.
        int n0 = numbers != null ? numbers[0] : 1;
        int n1 = numbers != null ? numbers[1] : 1;
        if (i < numHdrCells*n0) { // header
            int j = i - leftCol*n0;
            return j >= 0 && j < numVisibleHdrCells*n0 ? j : -1;
        } else {
            i -= numHdrCells*n0;
            int cols = getColumnCount();
            int row = (i/n1 + numHdrCells)/cols;
            int col = (i/n1)%cols;
            int r = topRow+visibleRows-numVisibleHdrCells/visibleCols;
            if (row >= topRow && col >= leftCol) {
	            if (row < r && col < leftCol+visibleCols) {
		            return numVisibleHdrCells*n0+((row-topRow)*visibleCols+col-leftCol)*n1+i%n1;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }

    // stores the states of the visible checkboxes of the cell
    private void getVisibleCell(int icell) {
        // Copies the selection of the cell's visible checkboxes into cbxStates before the
        // components are reused for other cells.
        int imin1 = icell < numHdrCells ? icell : numHdrCells;
        int imax2 = icell < numHdrCells ? 0     : icell-numHdrCells;
        int iC = numberC[0]*imin1 + numberC[1]*imax2;
        int j = icell < numHdrCells ? 0 : 1;
        for (int i = 0; i < numberC[j]; i++) {
            final int k = visibleIndex(iC+i, numberC);
            MolButton c = visibleCbxV.get(k);
            if (iC+i < cbxStates.length) {
                cbxStates[iC+i] = c.isSelected();
            }
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent ev) {
        final Object target = ev.getSource();
        if (target != vScrollBar && target != hScrollBar) {
            return;
        }
        final JScrollBar scrbar = (JScrollBar) target;
        int x = ev.getValue();
        // Runs under the panel's molecule lock. Scrolling back to rows no longer cached resets the
        // bar, and a value equal to the last enqueued one is ignored.
        synchronized (viewPanel.getMolPanelLock()) {
            switch (ev.getAdjustmentType()) {
            case AdjustmentEvent.BLOCK_DECREMENT:
            case AdjustmentEvent.BLOCK_INCREMENT:
            case AdjustmentEvent.UNIT_DECREMENT:
            case AdjustmentEvent.UNIT_INCREMENT:
            case AdjustmentEvent.TRACK:
                final int oldx =  scrbar == vScrollBar ? vScrollBarValidValue : hScrollBarValidValue;
                if (x < oldx && !isScrollBackPossibleTo(x)) {
                    scrbar.setValue(oldx);
                    return;
                }
                if (scrbar == vScrollBar) {
                    if (vScrollBarTempValue == x) {
                        return;
                    }
                    vScrollBarTempValue = x;
                } else {
                    if (hScrollBarTempValue == x) {
                        return;
                    }
                    hScrollBarTempValue = x;
                }
                int cols = getColumnCount();
                if (target == vScrollBar) {
                    // Vertical bar values exclude the header row, so the header row count is added
                    // to get the grid row.
                    x += numHdrCells / cols;
                }
                if (scrbar == vScrollBar && x != topRow || scrbar == hScrollBar && x != leftCol) {
                    // put detached cells back before scrolling
                    for (int i = 0; i < viewPanel.getMolCount(); i++) {
                        ViewCanvas c = getCanvas(i);
                        if (c != null && (c.isInWin() || c.getParent() == null)) {
                            viewPanel.setWinmode(0, i);
                        }
                    }
                    viewPanel.destroySketcher();
                }
                enqueueUpdaterThread(x);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Calls the general <code>ViewHandler.handlePropertyChange</code> method
     * @param ev the event of which changed property cause an update of GUI components
     */
    public void propertyChange(PropertyChangeEvent ev) {
        handlePropertyChange(ev, viewPanel);
    }

    private void setCornerFromScrollBar(JScrollBar scrbar, int x) {
        // When the bar sits at its end with a different value, it is moved to x.
        if (scrbar == vScrollBar) {
            topRow = x;
        } else {
            leftCol = x;
        }
        if (scrbar != null && x != scrbar.getValue()
            && scrbar.getValue()+scrbar.getVisibleAmount() == scrbar.getMaximum()) {
            scrbar.setValue(x);
        }
    }

    /**
     * Runs the script belonging to the new state of a checkbox, if it is a "js:" script.
     * @param b       the checkbox
     * @param i       the checkbox index
     */
    private void cbxchg(MolButton b, int i) {
        // The script index is 2i when the box is now deselected and 2i+1 when selected; only
        // values starting with "js:" are passed to viewPanel.js.
        i <<= 1;
        if (b.isSelected()) {
            i |= 1;
        }
        if (i < cbxjs.length) {
            String s = cbxjs[i];
            if (s.startsWith("js:")) {
                viewPanel.js(s);
            }
        }
    }

    private int getBestScrollBarMax() {
		// The larger of the table row count and the visible table rows. For example 10 rows with a
		// header give 9 table rows, and 4 visible rows with a header give 3, so the result is 9.
		final int vr = visibleRows - numVisibleHdrCells/visibleCols;
		final int rows = getRowCount();
		final int cols = getColumnCount();
		final int r = rows-numHdrCells/cols;
		return Math.max(r, vr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopLeft() {
	    // The first cell index of the top row, whose row count includes the header row.
	    return topRow*getColumnCount();
	}

    @Override
    public void setTopLeft(int value) {
        // The fetch is always enqueued. On the event dispatch thread the bar is also moved with
        // its listener removed, so no adjustment event repeats the fetch, and the cells are
        // refreshed directly.
        int row = value/getColumnCount();
	    enqueueUpdaterThread(row);
		final JScrollBar vscr = vScrollBar;
		if (vscr != null && EventQueue.isDispatchThread()) {
	        vscr.removeAdjustmentListener(this);
            vscr.setValue(row);
            vscr.addAdjustmentListener(this);
		    updateVisibleCells(row);
		}
	}

    /**
     * Sets the vertical <code>JScrollBar</code>&#x2019;s maximum value
     * @param max maximum value
     */
    @Override
    public void setVerticalScrollBarMaximum(final int max) {
        if (vScrollBar == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            setVerticalScrollBarMaximum0(max);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVerticalScrollBarMaximum0(max);
                }
            });
        }
    }

    private void setVerticalScrollBarMaximum0(int max) {
        int oldmax = vScrollBar.getMaximum();
        int oldv = vScrollBar.getValue();
        // When the maximum shrinks below the current value, the value is scaled proportionally
        // first: 80 of 100 becomes 40 of 50, set without events.
        if (max <= oldv && max < oldmax) {
            double q = (double) oldv / oldmax;
            setScrollBarSilently(vScrollBar, SCRBAR_VALUE, (int) (q*max), 0, 0);
	    }
        vScrollBar.setMaximum(max);
	}

    private static void setScrollBarSilently(JScrollBar scr, int f, int val, int max, int visible) {
        // All adjustment listeners are removed while the flagged properties are written and then
        // re-added, so these changes trigger no scrolling.
        AdjustmentListener[] l = scr.getAdjustmentListeners();
        for (int i = 0; i < l.length; i++) {
            scr.removeAdjustmentListener(l[i]);
        }
        if ((f & SCRBAR_VALUE) != 0) scr.setValue(val);
        if ((f & SCRBAR_MAXIMUM) != 0) scr.setMaximum(max);
        if ((f & SCRBAR_VISIBLE) != 0) scr.setVisibleAmount(visible);
        for (int i = 0; i < l.length; i++) {
            scr.addAdjustmentListener(l[i]);
        }
	}

    /**
     * Sets the position of the currently visible part of the table
     * @param h new value of the horizontal scroll bar position
     * @param v new value of the vertical scroll bar position
     */
    @Override
    public void setScrollBarsValue(int h, int v) {
        // Unlike setScrollBarSilently, these calls notify the adjustment listeners.
        if (hScrollBar != null) hScrollBar.setValue(h);
        if (vScrollBar != null) vScrollBar.setValue(v);
    }

    /**
     * Returns the scroll bar row increment
     * @return 1
     */
    @Override
    public int getScrollBarRowIncrement() {
        return 1;
    }

    /**
     * Returns the current maximum value of both scroll bars
     * @return an array of two integers, the first corresponds to the horizontal, the second to vertical scroll bar,
     * -1 for not existing scroll bars
     */
    @Override
    public int[] getScrollBarsMax() {
        int[] value = new int[] { -1, -1 };
        if (hScrollBar != null) value[0] = hScrollBar.getMaximum();
        if (vScrollBar != null) value[1] = vScrollBar.getMaximum();
        return value;
    }

    /**
     * Sets the current maximum value of both scroll bars
     * @param h new value of the horizontal scroll bar maximum
     * @param v new value of the vertical scroll bar maximum
     */
    @Override
	public void setScrollBarsMax(int h, int v) {
		final JScrollBar hscr = hScrollBar;
		final JScrollBar vscr = vScrollBar;
		if (hscr != null) hscr.setMaximum(h);
		if (vscr != null) vscr.setMaximum(v);
	}

    /**
     * Returns the current minimum value of both scroll bars
     * @return an array of two integers, the first corresponds to the horizontal, the second to vertical scroll bar,
     * -1 for not existing scroll bars
     */
    @Override
	public int[] getScrollBarsMin() {
		int[] value = new int[] { -1, -1 };
        if (hScrollBar != null) value[0] = hScrollBar.getMinimum();
        if (vScrollBar != null) value[1] = vScrollBar.getMinimum();
        return value;
	}

    /**
     * Returns the current position of both scroll bars
     * @return an array of two integers, the first corresponds to the horizontal, the second to vertical scroll bar,
     * -1 for not existing scroll bars
     */
    @Override
    public int[] getScrollBarsValue() {
        int[] value = new int[] { -1, -1 };
        if (hScrollBar != null) value[0] = hScrollBar.getValue();
        if (vScrollBar != null) value[1] = vScrollBar.getValue();
        return value;
    }

    /**
     * Scrolls to the molecule cell at the specified absolute position if it is not visible and
     * repaints it. Returns false if the position is already the selected one.
     */
    @Override
    public boolean setSelectedCellIndex(int i) {
        int selected = viewPanel.getSelectedCellIndex();
        // A target that is not visible scrolls the bars. If its distance from the previous
        // position is a whole number of pages and the previous position was visible, the view
        // moves by that many pages; otherwise the target becomes the last visible column or row
        // when ahead of the current value, and the first one otherwise.
        if (i >= 0 && visibleIndex(i, numberM) < 0) {
            int rows = getRowCount();
            int cols = getColumnCount();
            int left = leftCol;
            if (hScrollBar != null) {
                left = hScrollBar.getValue();
            }
            int top = topRow;
            if (vScrollBar != null) {
                top = vScrollBar.getValue()+numHdrCells/cols;
            }
            int prev = selected >= 0 ? selected : top*cols - numHdrCells + numberM[0] + left;
            if (hScrollBar != null) {
                int value = hScrollBar.getValue();
                int x1 = prev%cols;
                int x2 = i%cols;
                int dx = x2-x1;
                int x;
                // For example cols 10, visibleCols 3, left 0, previous column 1: target column 7
                // gives dx 6, a whole number of pages, so x is 6; target column 8 gives dx 7, so x
                // is 8 - 3 + 1 = 6.
                if (dx/visibleCols*visibleCols == dx && x1 >= left && x1 < left+visibleCols) {
                    x = dx+left;
                } else {
                    x = x2 > value ? x2-visibleCols+1 : x2;
                }
                if (x < 0) {
                    x = 0;
                } else if (x > cols-visibleCols) {
                    x = cols-visibleCols;
                }
                if (value != x) {
                    hScrollBar.setValue(x);
                }
            }
            if (vScrollBar != null) {
                int value = vScrollBar.getValue();
                int y1 = prev/cols, y2 = i/cols;
                int dy = y2-y1;
                int vr = visibleRows - numHdrCells/cols;
                int y;
                if (dy/vr*vr == dy && y1 >= top && y1 < top+vr) {
                    y = dy+top;
                } else {
                    y = y2 - numHdrCells/cols > value ? y2-vr+1 : y2;
                }
                if (y < numHdrCells/cols) {
                    y = numHdrCells/cols;
                } else if (y > rows - vr) {
                    y = rows - vr;
                }
                // y is computed in grid rows and converted back to a bar value by removing the
                // header row.
                y -= numHdrCells/cols;
                if (value != y) {
                    vScrollBar.setValue(y);
                }
            }
        }
        // Returns true and repaints the new selection only when it differs from the current one.
        if (selected != i) {
            if (i >= 0) {
                final ViewCanvas c = getCanvas(i);
                viewPanel.updateCleanDim(c);
                if (c != null) {
                    c.repaint();
                }
            }
            return true;
        }
        return false;
	}

    @Override
    public void unselectMoleculeCell(int icell) {
        final Component c = getCanvas(icell);
        if (c != null) c.repaint();
    }

    /**
     * Cell and molecule cell indices are the same in this view
     * @param icell absolute cell index
     * @return the argument
     */
    @Override
    public int molCellIndexFromCellIndex(int icell) {
        return icell;
    }

    /**
     * Molecule cell and record indices are the same in this view
     * @param icell absolute cell index
     * @return the argument
     */
    @Override
    public int recordIndexFromMolCellIndex(int icell) {
        return icell;
    }

    /**
     * Molecule cells have no field keys in this view
     * @param icell absolute cell index
     * @return <code>null</code>
     */
    @Override
    public String fieldKeyFromMolCellIndex(int icell) {
        return null;
    }

    @Override
    public int rowFromRecordIndex(int irec) {
        int cols = getColumnCount();
        int row = irec/cols;
        return row;
    }

    /**
     * {@inheritDoc}
     * @return the number of cells: rows*cols - numHdrCells
     */
    @Override
    public int getCellCount() {
    	int rows = getRowCount();
		int cols = getColumnCount();
		return rows*cols - numHdrCells;
	}

	private int getRowCount() {
		// Without a fixed row count, the rows are derived from the records, at least one, plus the
		// header cells, rounded up: 10 records, 3 header cells and 3 columns give (10 + 3 + 2) / 3
		// = 5.
		int rows = viewPanel.getRowCount0();
		if (rows == 0) {
			int cols = getColumnCount();
			int n = getNumRecords();
			rows = ((n == 0 ? 1 : n) + numHdrCells + cols - 1)/cols;
		}
		return rows;
	}

    /**
     * Asks the <code>ViewPanel</code> for the basic columns number
     * @return an integer
     */
    @Override
    public int getColumnCount() {
    	return viewPanel.getColumnCount();
    }

    @Override
    public int getNumRecordsInARow() {
        return getColumnCount();
    }

    /**
     * Returns the best fitting table scale for a molecule in a record.
     * @param irec index of a record
     * @param im index of the molecule in the record
     */
    @Override
    public double getBestTabScale(int irec, int im) {
        if (im != 0) {
            return super.getBestTabScale(irec, im);
        } else {
            double scale = -1;
            if (molSizes != null) {
                // i2 is the molecule's layout position, which selects the cell size; storage
                // errors are reported and leave the scale at -1.
                int i2, top = numVisibleHdrCells*numberM[0];
                if (irec < top) {
                    i2 = numberM[0] > 0 ? irec%numberM[0] : -1;
                } else {
                    i2 = numberM[0] + (irec-top)%numberM[1];
                }
                MDocument doc = null;
                try {
                    synchronized (docStorage) {
                        doc = docStorage.getMainDoc(irec);
                    }
                } catch (MDocStorage.RecordUnavailableException ex) {
                    viewPanel.getErrorDisplay().error("Cannot get non-existent record", ex);
                } catch (IOException ex) {
                    viewPanel.getErrorDisplay().error("Cannot get document in record", ex);
                }
                if (i2 >= 0 && doc != null) {
                    Dimension d = molSizes[i2];
                    MolPainter p = docStorage.getMolPainter(irec, null);
                    if (p != null && d != null) {
                        // Bounds are computed once if the painter has none, before the largest
                        // fitting scale is taken.
                        if (!p.areBoundsSet()) {
                            p.setBoundsFor(doc);
                        }
                        scale = p.maxScale(d);
                    }
                }
            }
            return scale;
        }
    }

    /**
     * Returns the length of the visible canvas array
     */
    public int getVisibleCanvasCount() {
        return visibleCanV != null ? visibleCanV.size() : 0;
    }

    private void enqueueUpdaterThread(int row) { // fetches the records of the visible rows starting at row
        // Cells fetched: from the first cell of row to the last cell of the visible rows; for
        // example row 2 with 3 columns and 4 visible rows gives cells 6..17.
        int cols = getColumnCount();
        int visibleRows = getVisibleRows();
        int icell_min = row*cols;
        int icell_max = icell_min + cols*visibleRows - 1;
        recordFetcher.enqueueFetching(this, icell_min, icell_max);
    }

    /**
     * Updates the visible cells for a new top row
     */
    @Override
    public void updateVisibleCells(int x) {
        // The order matters: checkbox states are saved before topRow changes, because
        // getVisibleCell reads the components of the old position. The selected cell is animated
        // again on the event dispatch thread.
        visibleCells(false);
        setCornerFromScrollBar(vScrollBar, x);
        visibleCells(true);
        vScrollBarValidValue = x;
        if (viewPanel.getSelectedCellIndex() >= 0) {
            if (EventQueue.isDispatchThread()) {
                animateSelected();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        animateSelected();
                    }
                });
            }
        }
    }

    private void animateSelected() {
        int i = viewPanel.getSelectedCellIndex();
        if (i >= 0) {
            viewPanel.setAnimated(i, viewPanel.getAnimLength(i));
        }
	}

    private static String nxtt0(MStringTokenizer mst, String d) {
        // Returns null at the end of input, and the default for an empty token.
        String s = mst.trimNextToken();
        return s == null ? null : s.length() != 0 ? s : d;
    }

    // returns an equal font from the first n entries, if there is one
	private static Font reuse(Font f, Font[] fonts, int n) {
	    // Only the first n entries are compared, since later ones may still be null.
	    for (int i = 0; i < n; i++) {
			if (fonts[i].equals(f)) {
	      	f = fonts[i];
		        break;
			}
	    }
	    return f;
	}

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        // Transient image arrays are rebuilt after the default fields are read.
        in.defaultReadObject();
        initTransient();
    }

	private class ViewLabel extends JLabel { // never narrower than its text
		public ViewLabel() { }

		public ViewLabel(String s, int horizontalAlignment) {
	        super(s, horizontalAlignment);
	    }

		/**
		 * Measures the text with the label's HTML view when one is set, otherwise with the font
		 * metrics; the three size getters widen their result to this width.
		 */
		private int getTextWidth() {
			final Graphics g = getGraphics();
			final FontMetrics fm = g.getFontMetrics();
			final String text = getText();
			final View v = (View) getClientProperty(BasicHTML.propertyKey);
			if (v != null) {
				final float w = v.getPreferredSpan(View.X_AXIS);
				return Math.round(w);
			} else {
				final int w = SwingUtilities.computeStringWidth(fm, text);
	    		return w;
			}
		}

        @Override
		public Dimension getMinimumSize() {
            final Dimension d = super.getMinimumSize();
            final int w = getTextWidth();
	    	if (d.width < w) {
	            d.width = w;
        	}
            return d;
		}

        @Override
		public Dimension getPreferredSize() {
            final Dimension d = super.getPreferredSize();
            final int w = getTextWidth();
	    	if (d.width < w) {
	            d.width = w;
	    	}
            return d;
		}

        @Override
		public Dimension getSize() {
            final Dimension d = super.getSize();
            final int w = getTextWidth();
	    	if (d.width < w) {
	            d.width = w;
	    	}
            return d;
		}
	}

    /**
     * Returns a new <code>MolPainter</code> instance with the given <code>MolPainterCommon</code> object
     */
	private MolPainter createMolPainter(MolPainterCommon common, int icell) {
		// The cell index is not used; every painter shares the given common settings.
		return new MolPainter(common);
	}

    @Override
    public String getMultiPageSupportedPrintProviderClassName() {
        // Name of the class used for multi-page printing of this view.
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }
}
