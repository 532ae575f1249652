/*
 * Shows a record store as a spreadsheet in which each row is one record and each column shows the
 * record number, a molecule document or a text field. The constructor parses a comma-separated
 * column specification into parallel per-column arrays, and init builds the split table, its
 * renderers and editors, and the progress bar. Rows load lazily: scrolling asks the record fetcher
 * for the visible rows, and the table model fills a one-record cache of cell values on demand.
 * Rows that are not yet loaded are remembered so the scroll-bar updater can repaint them once the
 * storage has grown. Molecule cells are addressed by the index irec*nm + im and can be moved into
 * separate windows and back again. init must run before any method that uses the table or the
 * scroll pane.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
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
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MPropFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SpreadsheetView extends ViewHandler
    implements RowColorFunction,
               ComponentListener, MouseListener, ActionListener,
               AdjustmentListener, PropertyChangeListener {

  /**
   * Column kinds held in cellTypes; a T_TEXT column can turn into T_MOLECULE once a record
   * supplies a molecule property for it.
   */
  private static final int
    T_RECORD_NUMBER = 0,
    T_MOLECULE = 1,
    T_TEXT = 2;

  private static final ResourceBundle RESOURCES =
    MolPanel.getResourceBundle(SpreadsheetView.class.getName());

  private ViewPanel viewPanel;
  private CellFiller cellFiller;    // for use with MDocStorage
  /**
   * Default row height in pixels; init replaces it with the "rowHeight" parameter when that
   * parameter is given.
   */
  private int tableRowHeight = 64;
  private int tableColumnWidth = 64;

  private SplittedTable theTable;
  private JScrollPane scrollPane;
  private JProgressBar progressBar;

  private MTableModel tableModel;   // model connected to theTable
  private MoleculeCellRenderer moleculeCellRenderer;  // for molecule columns
  private int[] molComponentIndices;  // indices of the molecule type columns
  /**
   * Column indices at which the table is cut into separately laid-out parts, taken from the "|"
   * tokens of the column specification.
   */
  private int[] splitColumns;
  private int[] cellTypes;   // vector of cell types (T_RECORD_NUMBER = # etc.)
  private String[] cellOptions;    // documentkeys associated with the columns
                           // in case of molecules documentkey=null means
                           // the main document of the record

  private int recordNumberOfCellValues;
  private MProp[] cellMProps;    // mprops in a given records
  private Object[] cellValues;   // Strings and Molecules in a given records

  private boolean[] columnLineWrap;   // linewrap state in each column

  private MDocStorage docStorage;
  private RecordFetcher recordFetcher;

  /**
   * Inclusive range of rows that were requested before their record was loaded; -1 means no
   * pending rows. scrollBarUpdater0 fires an update for this range and then clears it.
   */
  private int firstRowToUpdateLater = -1, lastRowToUpdateLater = -1;

  private Runnable scrollBarUpdater0 = new Runnable() {
    public void run() {
      // Brings the model row count in line with the storage and fires the matching insert or
      // delete event; e.g. growing from 3 to 5 records fires rowsInserted(3, 4).
      int oldsz = tableModel.getRowCount();
      int newsz = getNumRecords();
      tableModel.rowCount = newsz;
      if (newsz > oldsz) {
        tableModel.fireTableRowsInserted(oldsz, newsz-1);
      } else if (newsz < oldsz) {
        tableModel.fireTableRowsDeleted(newsz, oldsz-1);
      }
      // The pending range is clipped to the new size: with rows 2..6 pending and 5 records, rows
      // 2..4 are updated. When the first pending row is beyond the size, no event fires, but the
      // range is still reset.
      if (firstRowToUpdateLater >= 0) {
        if (firstRowToUpdateLater < newsz) {
          if (lastRowToUpdateLater >= newsz) {
            lastRowToUpdateLater = newsz-1;
          }
          tableModel.fireTableRowsUpdated
            (firstRowToUpdateLater, lastRowToUpdateLater);
        }
        firstRowToUpdateLater = -1;
        lastRowToUpdateLater = -1;
      }
    }
  };

  private Runnable guiUpdater = new Runnable() {
    public void run() {
      // Fires one change event for the rows of the documents that are currently visible, from the
      // first visible record through n rows.
      VisibleDocuments vd = getVisibleDocs();
      int row = vd.getRecordIndex();
      int n = vd.getNumDocuments();
      TableModelEvent tm = new TableModelEvent(tableModel, row, row+n-1);
      tableModel.fireTableChanged(tm);
    }
  };

  private Runnable scrollBarUpdater = new Runnable() {
    public void run() {
      // Table events have to fire on the event dispatch thread, so a call from any other thread is
      // queued with invokeLater.
      if (EventQueue.isDispatchThread()) {
        scrollBarUpdater0.run();
      } else {
        EventQueue.invokeLater(scrollBarUpdater0);
      }
    }
  };

  /**
   * Detached molecule windows; findViewFrame looks up each one's molecule cell index through the
   * ViewCanvas in its content pane.
   */
  private List<Window> molFrames;
  /**
   * Last bounds of each detached window, keyed by molecule cell index, so that detaching the same
   * cell again reopens the window in the same place.
   */
  private Map<Integer, Rectangle> molFrameRectangles;
  /**
   * Row count recorded by the first full structure change in updateRecord0; while it is 1 or less,
   * the next row-count mismatch triggers a structure change instead of a row update.
   */
  private int numRecordsAtLastUpdateRecord;
  /**
   * Scale for newly detached windows; values of zero or below mean unset, and setWinmode then
   * falls back to the panel's own window scale.
   */
  private double defaultWinScale;
  private Map<Integer, Double> winScales;

  private MAction
    wrapLinesAllOnAction,
    wrapLinesAllOffAction;

  private ToggleButtonAction
    wrapLinesColumnAction;


  /**
   * Most recently shown popup menu; it is stored here but not read again in this class.
   */
  private transient JPopupMenu currentPopup;

  private String nameAndArgs;


  public SpreadsheetView(String args, MDocStorage ds,
                         SequentialScheduler sch, int endi) {
    // A null storage is replaced with a single-record storage, so docStorage is non-null from here
    // on.
    this.docStorage = (ds != null) ? ds : new MDocStorage(1);
    this.docStorage.addListener(new MDocStorage.Listener() {
        public void docProduced(MDocStorage ds, MDocument doc, int k) {
          // Each produced document gets its atom and bond sets set up in the panel. This listener
          // dereferences viewPanel, so it depends on init having run first.
          viewPanel.setAtomAndBondSets(k);
        }
        public void storageSizeChanged(MDocStorage ds, int oldsz, int sz) {
        }
        public void storageSizeFinalized(MDocStorage ds) {
        }
      });
    this.recordFetcher =
      new RecordFetcher(docStorage, scrollBarUpdater, guiUpdater, sch, endi);

    this.tableModel = new MTableModel();

    this.nameAndArgs = "SpreadsheetView:" + args;
    // Tokens are separated by commas; a backslash escapes a comma, and each token is unescaped
    // before it is parsed.
    MStringTokenizer st = new MStringTokenizer(args, ',', '\\');
    this.recordNumberOfCellValues = -1;
    this.numRecordsAtLastUpdateRecord = 1;
    this.defaultWinScale =  -1;
    this.winScales = new HashMap<Integer, Double>();

    this.molFrames = new ArrayList<Window>();
    this.molFrameRectangles = new HashMap<Integer, Rectangle>();
    int nc = 0;   // # of molecule type columns

    List<Integer> cellTypeVec = new ArrayList<Integer>();
    List<String> cellOptionVec = new ArrayList<String>();
    List<Integer> splitcolvec = new ArrayList<Integer>();

    // col counts only real columns, so a "|" token records the index of the next column. For
    // example, "#,M,|,T:SMILES" gives types [#, M, T], options [null, null, "SMILES"] and
    // splitColumns [2].
    for (int col=0; st.hasMoreTokens(); ) {
      String s = st.nextToken();
      s = EncodingUtil.unescape(s);

      // Everything after the first colon is the column option: a field key for text columns, or a
      // document key for molecule columns.
      int k = s.indexOf(':');   // the cell options are after the colon
      String type;
      String opt;
      if (k >= 0) {
        type = s.substring(0, k);
        opt = s.substring(k+1);
      } else {
        type = s;
        opt = null;
      }

      int t = T_MOLECULE;
      if (type.equals("#")) {
        t = T_RECORD_NUMBER;
      } else if (type.equals("M")) {
        t = T_MOLECULE;
        ++nc;
      } else if (type.equals("T")) {
        t = T_TEXT;
      } else if (type.equals("|")) {
        splitcolvec.add(new Integer(col));
        continue;
      } else {
        // Any type other than "#", "M", "T" or "|" throws, so every stored column has one of the
        // three T_ kinds.
        throw new IllegalArgumentException("Invalid cell type \"" + type + '"');
      }
      cellTypeVec.add(new Integer(t));
      cellOptionVec.add(opt);
      ++col;
    }

    int n = cellTypeVec.size();
    this.cellTypes = new int[n];
    this.cellOptions = new String[n];
    for (int i=0; i<n; ++i) {
      this.cellTypes[i] = cellTypeVec.get(i).intValue();
      this.cellOptions[i] = cellOptionVec.get(i);
    }

    this.splitColumns = new int[splitcolvec.size()];
    for (int i=0; i < splitColumns.length; ++i) {
      this.splitColumns[i] = splitcolvec.get(i).intValue();
    }

    this.cellValues = new Object[n];
    this.cellMProps = new MProp[n];
    this.columnLineWrap = new boolean[n];
    this.molComponentIndices = new int[nc];

    // initialize molComponentIndices array and columnLineWrap
    int ic = 0;
    for (int col=0; col<n; ++col) {
      String key = this.cellOptions[col];
      // Only columns whose option is exactly "SMILES" start with line wrapping on; all other
      // columns start unwrapped.
      this.columnLineWrap[col] =
        (key != null && key.equals("SMILES"));
      if (this.cellTypes[col] == T_MOLECULE) {
        // molComponentIndices[im] is the table column of the im-th molecule column; with the
        // example above it is [1].
        this.molComponentIndices[ic++] = col;
      }
    }

    // The wrap actions are created here, so they exist before any popup menu can use them.
    initActions();
  }

	public String getNameAndArgs() {
		return nameAndArgs;
	}

  protected void destruct() {
    moleculeCellRenderer = null;
    ViewPanel v = viewPanel;
    if (v != null) {
      v.removePropertyChangeListener(this);
    }
  }

  protected void init(ViewPanel v, Window f) {
    // Drops the listener from a previous panel so that a second init does not leave this view
    // registered twice.
    if (viewPanel != null) {
      viewPanel.removePropertyChangeListener(this);
    }
    viewPanel = v;
    viewPanel.addPropertyChangeListener(this);

    cellFiller = new SpreadsheetCellFiller(v);

    GridBagLayout gbl = new GridBagLayout();
    v.setLayout(gbl);

    // setup the JTable
    this.theTable = new SplittedTable(tableModel, splitColumns);
    // Each table part gets the header popup listener, the field font in its header and the panel's
    // shared copy action.
    for (int i=0; i < this.theTable.getPartCount(); ++i) {
      JTable t = this.theTable.getPart(i);
      t.getTableHeader().addMouseListener(this);
      t.getTableHeader().setFont(this.viewPanel.getFieldFont(null));
      t.getActionMap().put("copy", v.getCommonActions().getCopyAction());
    }
    theTable.setRowSelectionAllowed(true);
    theTable.setColumnSelectionAllowed(true);
    theTable.addMouseListener(this);
    theTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    theTable.setAutoCreateColumnsFromModel(false);

    // Only the last part's scroll pane is made here. Its vertical scroll bar drives record
    // fetching through adjustmentValueChanged.
    this.scrollPane = theTable.createLastScrollPane();
    scrollPane.addComponentListener(this);
    scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
    theTable.setJScrollPane(scrollPane);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbl.setConstraints(v.add(theTable.getJComponent()), gbc);

    // The progress bar takes grid row 1 with zero vertical weight, so the table above it gets all
    // extra height.
    this.progressBar = new JProgressBar();
    progressBar.setBorderPainted(false);
    gbc.gridy = 1;
    gbc.weighty = 0;
    gbl.setConstraints(v.add(progressBar), gbc);
    if (recordFetcher != null) {
      recordFetcher.setProgressBar(progressBar);
      recordFetcher.setErrorDisplay(viewPanel.getErrorDisplay());
    }

    // set up the MoleculeCellRenderer and the renderers
    // and editors of the columns
    int nm = getNumMoleculesInRecord();

    // A single renderer instance is shared by every molecule column, while each molecule column
    // gets its own editor.
    this.moleculeCellRenderer = new MoleculeCellRenderer(v, theTable);
    int im=0;
    for (int i=0; i<cellTypes.length; ++i) {
      updateCellRendererInColumn(i);
    }

    // initialize the SpreadsheetView with 1 row
    if (docStorage.getSize() == 0) {
      setNumRecords(1);
    }
    viewPanel.initMolArrays(1, nm);

    String s;
    // Integer.parseInt throws NumberFormatException when the parameter is not a number.
    if ((s = viewPanel.getParameter("rowHeight")) != null) {
      tableRowHeight = Integer.parseInt(s);
    }
    if ((s = viewPanel.getParameter("columnWidth")) != null) {
      tableColumnWidth = Integer.parseInt(s);
    }

    // Column 0 gets a fixed default width of 64 and flag value 1; every other column uses
    // tableColumnWidth.
    theTable.setDefaultColumnWidth(0, 64);
    theTable.setColumnFlags(0, 1);

    theTable.setDefaultColumnWidth(tableColumnWidth);
    theTable.setRowHeight(tableRowHeight);
  }

  protected void setMarvinCursor() {
  }

  protected void initTransientC() {
  }

  public boolean isIncrementable() {
    return true;
  }

  public MDocStorage getStorage() {
    return this.docStorage;
  }

  public CellFiller getCellFiller() {
    return this.cellFiller;
  }

  public RecordFetcher getRecordFetcher() {
    return this.recordFetcher;
  }

  public int getColumnCount() {
    return tableModel.getColumnCount();
  }

  public int getNumRecordsInARow() {
    return 1;
  }

  protected void setNumRecords(int nrec) {
    int nm = getNumMoleculesInRecord();
    // nrecmin is the number of records that survive the resize, and nmmin is the first molecule
    // cell index past them; shrinking from 5 to 3 records with 2 molecules per record gives nmmin
    // = 6.
    int nrecmin = Math.min(nrec, getNumRecords());
    int nmmin = nm * nrecmin;

    // The else branch builds a fresh storage and a new fetcher that keeps the old scheduler and
    // end record index.
    if (docStorage != null) {
      docStorage.setSize(nrec);
    } else {
      docStorage = new MDocStorage(nrec);
      RecordFetcher old = this.recordFetcher;
      this.recordFetcher =
        new RecordFetcher(this.docStorage, this.scrollBarUpdater,
                          this.guiUpdater,
                          old.getScheduler(), old.getEndRecordIndex());
      this.recordFetcher.getScheduler().setDebug(getDebug());
    }

    // The list is walked backwards because setWinmode(0, ...) removes the frame from molFrames,
    // which would otherwise shift the entries still to be visited.
    if (nrec == nrecmin) {
      // frames of the removed molecule cells are put back into the table
      for (int i=molFrames.size()-1; i>=0; --i) {
        ViewCanvas c = getViewCanvas(molFrames.get(i));
        int icell = c.getCellIndex();
        if (icell >= nmmin) {
          setWinmode(0, icell);
        }
      }

      // remove the rectangles belonging to the removed records
      Iterator<Integer> en = molFrameRectangles.keySet().iterator();
      while (en.hasNext()) {
        Integer key = en.next();
        int icell = key.intValue();
        if (icell >= nmmin) {
          en.remove();
        }
      }
    }

    // apply the selections and set sequences given as parameters
    // to the molecule cells of the new records
    for (int irec=nrecmin; irec < docStorage.getSize(); ++irec) {
      for (int im=0; im<nm; ++im) {
        int icell = irec*nm + im;
        String key = fieldKeyFromMolCellIndex(im);

        // atom selection of the molecule cell
        String s;
        if ((s = viewPanel.getParameter("selection" + icell)) != null) {
          docStorage.setSelectedAtoms(irec, key, s);
        }

        // atom sets of the molecule cell
        for (int setSeq=0; setSeq<=63; ++setSeq) {
          String ss = String.valueOf(icell) + '.' + setSeq;
          if ((s = viewPanel.getParameter("set" + ss
                                          + "|atomSet" + ss)) != null) {
          docStorage.setAtomSetSeq(irec, key, s, setSeq);
          }
        }

        // bond sets of the molecule cell
        for (int setSeq=0; setSeq<=63; ++setSeq) {
          String ss = String.valueOf(icell) + '.' + setSeq;
          if ((s = viewPanel.getParameter("bondSet" + ss)) != null) {
            docStorage.setBondSetSeq(irec, key, s, setSeq);
          }
        }
      }
    }

    // The row-count update is handed to the scheduler rather than run here, so it runs on the
    // scheduler's terms.
    getScheduler().invokeLater(this.scrollBarUpdater, Integer.MAX_VALUE,
                               "scrollbar update");
  }

  protected void storageSizeChanged(int oldsz, int newsz) {
    getScheduler().invokeLater(this.scrollBarUpdater, Integer.MAX_VALUE,
                               "scrollbar update");
  }

  protected void storageSizeFinalized(int sz) {
  }

  public int getNumMoleculesInRecord() {
    return molComponentIndices.length;
  }

  protected void setMainDocumentInRecord(int irec, MDocument doc) {
    // Stores the main document first, then refreshes the title of every detached window that
    // belongs to this record.
    docStorage.storeMainDoc(doc, irec);
    int nm = getNumMoleculesInRecord();
    for (int im=0; im<nm; ++im) {
      int icell = irec*nm + im;
      // fieldKeyFromMolCellIndex reduces its argument modulo nm, so passing the full cell index
      // yields the same key as passing im.
      String key = fieldKeyFromMolCellIndex(icell);

      // if the document is displayed in a frame, update the title
      int j = findViewFrame(icell);
      if (j >= 0) {
        Window f = molFrames.get(j);
        try {
          MDocument d = docStorage.getDoc(irec, key);
          ((CallbackIface) f).callback("setTitle", d);
        } catch (MDocStorage.RecordUnavailableException ex) {
          System.err.println("setMainDocumentInRecord(" + irec +
                             ", doc): cannot getDoc(" + irec +
                             ", " + key + ")");
          // A record that is unavailable ends the method, leaving the titles of any later cells
          // unchanged; an IOException only skips the current cell.
          return;
        } catch (IOException ex) {
          System.err.println("setMainDocumentInRecord(" + irec +
                             ", doc): cannot getDoc(" + irec +
                             ", " + key + ")");
        }
      }
    }
  }

  public int getTopLeft() {
    int ncols = this.getColumnCount();
    int row = theTable.getTopRow();
    // The column is global: the last part's left visible column plus that part's start column.
    int col = theTable.getLastTable().getLeftColumn() +
      theTable.getStartColumn(theTable.getPartCount() - 1);
    // Encodes the top-left cell as row*ncols + col; with 5 columns, row 2 and column 2 give 12.
    return row * ncols + col;
  }

  public void setTopLeft(int icell) {
    if (theTable != null) {
      int ncols = this.getColumnCount();
      // Reverses getTopLeft: 12 with 5 columns gives row 2 and column 2, and the column is made
      // local to the last part before it is set.
      int row = icell / ncols;
      int col = icell - row*ncols;
      theTable.setTopRow(row);
      theTable.getLastTable().setLeftColumn
        (col - this.theTable.getStartColumn(theTable.getPartCount()-1));
    }
  }

  public void setScrollBarsValue(int h, int v) {
    JScrollBar hscr = scrollPane.getHorizontalScrollBar();
    JScrollBar vscr = scrollPane.getVerticalScrollBar();
    if (hscr != null) {
      hscr.setValue(h);
    }
    if (vscr != null) {
      vscr.setValue(v);
    }
  }

  public int getScrollBarRowIncrement() {
    return theTable.getRowHeight();
  }

  public int[] getScrollBarsMax() {
    int[] value = { -1, -1 };
    JScrollBar hscr = scrollPane.getHorizontalScrollBar();
    JScrollBar vscr = scrollPane.getVerticalScrollBar();
    if (hscr != null) {
      value[0] = hscr.getMaximum();
    }
    if (vscr != null) {
      value[1] = vscr.getMaximum();
    }
    return value;
  }

  public void setScrollBarsMax(int h, int v) {
    JScrollBar hscr = scrollPane.getHorizontalScrollBar();
    JScrollBar vscr = scrollPane.getVerticalScrollBar();
    if (hscr != null) {
      hscr.setMaximum(h);
    }
    if (vscr != null) {
      vscr.setMaximum(v);
    }
  }

  protected void initMainDocumentInRecord(int irec, boolean init) {
  }

  protected MDocument getCachedDocument(int irec, int im) {
    String key = fieldKeyFromMolCellIndex(im);
    MDocument doc = docStorage.getCachedDoc(irec, key);
    return doc;
  }

  protected void setDocument(int irec, int im, MDocument doc) {
    // Molecule index 0 always means the record's main document; any other index is stored under
    // its column's document key.
    if (im == 0) {
      docStorage.storeMainDoc(doc, irec);
    } else {
      String key = fieldKeyFromMolCellIndex(im);
      docStorage.storeDoc(doc, irec, key);
    }
  }

  protected void setMolPainter(int irec, int im, MolPainter p) {
    String key = fieldKeyFromMolCellIndex(im);
    docStorage.setMolPainter(irec, key, p);
  }

  public MolPainter getMolPainter(int icell) {
    int nm = getNumMoleculesInRecord();
    // icell is a molecule cell index; with 2 molecules per record, cell 5 belongs to record 2, and
    // its key comes from molecule index 1.
    int irec = icell / nm;
    String key = fieldKeyFromMolCellIndex(icell);

    MolPainter p = docStorage.getMolPainter(irec, key);

    return p;
  }

  public void setMolCenter(int icell, DPoint3 p) {
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    String key = fieldKeyFromMolCellIndex(icell);
    docStorage.setMolCenter(irec, key, p);
  }

  public DPoint3 getMolCenter(int icell) {
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    String key = fieldKeyFromMolCellIndex(icell);
    return docStorage.getMolCenter(irec, key);
  }

  public void setRecordIDBackground(int k, Color color) {
    // A null color is stored as 0, which rowBackground and rowForeground read as "no color". A
    // color whose RGBA value is 0 is therefore also treated as no color.
    docStorage.setIDBackgroundRGBA(k, (color != null) ? color.getRGB() : 0);
    // Column 0 is refreshed because the row colors are painted by the record-number renderer,
    // which receives this view as its color function.
    tableModel.fireTableCellUpdated(k, 0);
  }

  public void setRecordIDForeground(int k, Color color) {
    docStorage.setIDForegroundRGBA(k, (color != null) ? color.getRGB() : 0);
    tableModel.fireTableCellUpdated(k, 0);
  }

  public Color rowBackground(int row) {
    int rgba = docStorage.getIDBackgroundRGBA(row);
    return (rgba != 0) ? new Color(rgba, true) : null;
  }

  public Color rowForeground(int row) {
    int rgba = docStorage.getIDForegroundRGBA(row);
    return (rgba != 0) ? new Color(rgba, true) : null;
  }

  protected void repaintMolComponent(int icell) {
    int nm = getNumMoleculesInRecord();
    // With 2 molecules per record and molComponentIndices [1, 3], cell 5 maps to row 2 and table
    // column 3.
    int row = icell / nm;
    int col = molComponentIndices[icell - row*nm];
    tableModel.fireTableCellUpdated(row, col);
  }

  protected void repaintMols() {
    int rows = theTable.getRowCount();
    for (int i=0; i<this.molComponentIndices.length; ++i) {
      int col = molComponentIndices[i];
      // One event per molecule column covers all rows of that column, so text columns are not
      // repainted.
      TableModelEvent ev = new TableModelEvent(tableModel, 0, rows-1, col);
      tableModel.fireTableChanged(ev);
    }
  }

  protected void setVisibleSize(int vrows, int vcols) {
  }

  protected void visibleCells(boolean set) {
    if (set) {
      int nm = getNumMoleculesInRecord();
      for (int i=0; i<nm; ++i) {
        // Canvas slot i is mapped to molecule cell i, for the first nm slots only.
        viewPanel.setVisibleCanvas(i, i);
      }
    }
  }

  protected void molLoaded(MDocument maindoc, int irec) {
    int nm = getNumMoleculesInRecord();
    if (maindoc == null) {
      setMainDocumentInRecord(irec, null);
    } else {
      setMainDocumentInRecord(irec, maindoc);

      for (int im=0; im<nm; ++im) {
        String key = fieldKeyFromMolCellIndex(im);

        // setup selections
        int[] sel = docStorage.getSelectedAtoms(irec, key);
        MDocument doc = null;
        try {
          doc = docStorage.getDoc(irec, key);
        } catch (MDocStorage.RecordUnavailableException ex) {
          // Storage failures are rethrown unchecked, so a failed load propagates to the caller
          // instead of leaving the cell half set up.
          throw JavaLangUtil.newRuntimeException(ex);
        } catch(IOException ex) {
          throw JavaLangUtil.newRuntimeException(ex);
        }
        Molecule[] m = doc != null ? doc.getPrimaryMolecules() : null;

        if (m != null && sel != null) {
          for (int j=0; j<sel.length; ++j) {
            int atom = sel[j];
            for (int k=0; k<m.length; ++k) {
              if (atom >= 0 && atom < (m[k]).getNodeCount()) {
                (m[k]).getAtom(atom).setSelected(true);
              }
            }
          }
        }
        docStorage.setSelectedAtoms(irec, key, (int[]) null);

        // setup setseqs
        if (m != null) {
          doSetSetSeqs(m, irec, im);
        }
      }
    }
  }

  protected void setValueAt(Object val, int irec, String key) {
    // With a key, the value goes to the first column whose option matches that key, whatever its
    // type; a key with no matching column is ignored.
    if (key != null) {
      int col = -1;
      for (int i=0; i<cellOptions.length; ++i) {
        String k = cellOptions[i];
        if (k != null && k.equals(key)) {
          col = i;
          break;
        }
      }
      if (col >= 0) {
        tableModel.setValueAt(val, irec, col);
      }
      return;
    } else if (val == null || (val instanceof MDocument)) {
      MDocument doc = (MDocument) val;

      molLoaded(doc, irec);

      int col = -1;
      for (int i=0; i<cellOptions.length; ++i) {
        String k = cellOptions[i];
        if (k == null && cellTypes[i] == T_MOLECULE) {
          col = i;
          break;
        }
      }
      if (col >= 0) {
        tableModel.setValueAt(val, irec, col);
      }
      return;
    }

    // other values without a field key are ignored
  }

  public void setAtomSetSeq(int icell, int atom, int seq) {
    getNumRecords();
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    int im = icell - irec*nm;
    String key = fieldKeyFromMolCellIndex(im);

    // When the document is cached, the set sequence is written directly to the atom in every
    // primary molecule and the visible canvas is repainted; otherwise storage records it for when
    // the record loads.
    MDocument d = getCachedDocument(irec, im);
    if (d != null) {
      Molecule[] m = d.getPrimaryMolecules();
      for (int j=0; j<m.length; ++j) {
        MolAtom a = m[j].getAtom(atom);
        a.setSetSeq(seq);
      }

      ViewCanvas canv = getCanvas(icell);
      if (canv != null) {
        canv.repaint();
      }
      return;
    }
    docStorage.setAtomSetSeq(irec, key, atom, seq);
  }

  public void setBondSetSeq(int icell, int j1, int j2, int seq) {
    // The atom indices are ordered so that j1 <= j2 before the bond table lookup or the storage
    // call.
    if (j2 < j1) {
      int t = j2;
      j2 = j1;
      j1 = t;
    }
    getNumRecords();
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    int im = icell - irec*nm;
    String key = fieldKeyFromMolCellIndex(im);

    MDocument d = getCachedDocument(irec, im);
    if (d != null) {
      Molecule[] m = d.getPrimaryMolecules();
      for (int j=0; j<m.length; ++j) {
        // btab maps an atom pair to its bond index in each molecule.
        int[][] btab = m[j].getBtab();
        MolBond b = m[j].getBond(btab[j1][j2]);
        b.setSetSeq(seq);
      }

      ViewCanvas canv = getCanvas(icell);
      if (canv != null) {
        canv.repaint();
      }
      return;
    }
    docStorage.setBondSetSeq(irec, key, j1, j2, seq);
  }

  public void setBondSetSeqAll(int icell, int seq) {
    getNumRecords();
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    int im = icell - irec*nm;
    String key = fieldKeyFromMolCellIndex(im);

    MDocument d = getCachedDocument(irec, im);
    if (d != null) {
      // Unlike the single-atom and single-bond setters, this one covers every bond of every
      // non-empty molecule, not just the primary ones.
      Molecule[] m = d.getAllNonEmptyMolecules();
      for (int j=0; j<m.length; ++j) {
        for (int k=0; k<m[j].getBondCount(); ++k) {
          MolBond b = m[j].getBond(k);
          b.setSetSeq(seq);
        }
      }

      ViewCanvas canv = getCanvas(icell);
      if (canv != null) {
        canv.repaint();
      }
      return;
    }
    docStorage.setBondSetSeqAll(irec, key, seq);
  }

  private void doSetSetSeqs(Molecule[] mols, int irec, int im) {
    String key = fieldKeyFromMolCellIndex(im);
    // Storage applies the pending set sequences to the molecules. Colors for sets that have none
    // are then filled in from the cell painter's background, or the panel's default when the cell
    // has no painter.
    docStorage.doSetSetSeqs(mols, irec, key);

    MolPainter p = docStorage.getMolPainter(irec, key);
    Color bg = (p != null) ? p.getBackground() : viewPanel.getMolbg();
    for (int i=0; i < (mols).length; ++i) {
      viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i], bg);
    }
  }

  protected void setWinScale(double sc) {
    defaultWinScale = sc;
  }

  protected void setWinScale(int icell, double sc) {
    // A per-cell scale takes priority over defaultWinScale when the cell is detached.
    winScales.put(new Integer(icell), new Double(sc));
  }

  protected void setDetachable(boolean b) {
    for (int i=0; i<this.molComponentIndices.length; ++i) {
      int col = molComponentIndices[i];
      TableColumn tcol = theTable.getColumn(col);
      tcol.getCellRenderer();
      TableCellEditor e = tcol.getCellEditor();
      ((ViewCanvas) e).getWindowAction().setEnabled(b);
    }
  }

  protected void setWinmode(int mode, int icell) {
    // a molecule cell can be converted to a MViewFrame or
    // a MViewFrame can be converted to a molecule cell
    int j = findViewFrame(icell);
    Window frame = (j >= 0) ? molFrames.get(j) : null;
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    int im = icell - irec*nm;
    String key = fieldKeyFromMolCellIndex(im);

    MolPainter p = docStorage.getMolPainter(irec, key);

    // Mode 1 moves a cell into its own window, and mode 0 puts it back; any other mode, or mode 0
    // with no window, only repaints.
    if (mode == 1) {   //////// molecule cell to MViewFrame
      MDocument doc = getCachedDocument(irec, im);
      if (doc == null) {
        // A record that is not loaded is shown as an empty molecule, so the window always has a
        // document.
        doc = new MDocument(new Molecule());
      }
      ViewCanvas canv = new ViewCanvas(viewPanel, doc, p, icell);
      canv.setCenter(docStorage.getMolCenter(irec, key));

      if (doc != null) {
        if (frame == null) {
          CallbackIface f = null;
          try {
            Window parent =
              SwingUtilities.getWindowAncestor(viewPanel);
            // With a Dialog or Frame ancestor, the window module is loaded through a constructor
            // that takes that parent class.
            if ((parent instanceof Dialog) ||
                (parent instanceof Frame)) {
              Class parentClass =
                (parent instanceof Dialog) ?
                Dialog.class : Frame.class;
              try {
                f = (CallbackIface) MarvinModule.load
                  ("view.swing.MViewFrame", new Class[] {parentClass},
                   new Object[] { parent }, viewPanel);
              } catch (ExceptionInInitializerError ex) {
                // A SecurityException that is wrapped in an initializer error is unwrapped so that
                // the outer handler reports it as a firewall error; other load failures leave f
                // null.
                Throwable t = ex.getCause();
                if (t instanceof SecurityException) {
                  throw (SecurityException) t;
                } else {
                  throw ex;
                }
              } catch (Throwable ex) {
                // the frame cannot be created
                f = null;
              }
            } else {
              f = (CallbackIface) MarvinModule.load
                ("view.swing.MViewFrame", viewPanel);
            }
          } catch (SecurityException sex) {
            viewPanel.getErrorDisplay().firewallError(sex, null);
          }

          // The window is set up through callbacks in a fixed order: index, panel, init, then
          // title.
          if (f != null) {
            f.callback("setIndex", new Integer(icell));
            f.callback("setViewPanel", viewPanel);
            f.callback("init", null);
            f.callback("setTitle", doc);
          }
          setFrame(icell, frame = (Window) f);
        }

        Double sc = winScales.get(new Integer(icell));
        // Scale precedence: the per-cell scale, then defaultWinScale when it is positive, then the
        // panel's window scale.
        canv.setReqScale((sc != null) ?
                         sc.doubleValue() :
                         (this.defaultWinScale > 0.0) ?
                         this.defaultWinScale : viewPanel.getWinScale());
      }

      if (frame != null) {
        // The table canvas of the cell is disabled while the window owns the cell, and
        // addCanvasAgain re-enables it in mode 0.
        removeCellFromPanel(icell);

        Font f = viewPanel.getFont();
        ((RootPaneContainer) frame).getContentPane().setFont(f);
        ((CallbackIface) frame).callback("setViewCanvas", canv);
        frame.pack();
        // The saved bounds are restored after pack, so they override the packed size.
        Rectangle r = molFrameRectangles.get(new Integer(icell));
        if (r != null) {
          frame.setLocation(r.x, r.y);
          frame.setSize(new Dimension(r.width, r.height));
        }

        ViewCanvas origcanv = getCanvasInTable(icell);
        if (origcanv != null) {
          origcanv.setEnabled(false);
        }

        viewPanel.showWindow(frame);
        ViewPanel.changeFocus(frame);
      }
    } else if (mode == 0 && frame != null) {   ////// MViewFrame to molecule cell
      // The window bounds are saved before it is dropped, so the next detach of this cell reopens
      // it in the same place.
      Point loc = frame.getLocation();
      Dimension sz = frame.getSize();
      Rectangle r = new Rectangle(loc.x, loc.y, sz.width, sz.height);
      molFrameRectangles.put(new Integer(icell), r);

      ViewCanvas canv = getViewCanvas(frame);
      addCanvasAgain(irec, im);
      canv.resetView();
      viewPanel.validate();

      if (frame != null) {
        viewPanel.unregWindow(frame);
        setFrame(icell, null);
      }
    }

    viewPanel.repaint();
  }

  public void unsetWinmode(int i, MolPainter p, double tabScale) {
    // Scales of zero or below are passed as -1.
    double f = (tabScale > 0.0) ? tabScale : -1;
    p.setScale(f);
  }

  public Window getFrame(int icell) {
    int j = findViewFrame(icell);
    return (j >= 0) ? molFrames.get(j) : null;
  }

  /**
   * Replaces the cell's window, removes it when f is null, or appends a new one; a null f for a
   * cell with no window changes nothing.
   */
  private void setFrame(int icell, Window f) {
    int j = findViewFrame(icell);
    if (j >= 0) {
      if (f != null) {
        molFrames.set(j, f);
      } else {
        molFrames.remove(j);
      }
    } else {
      if (f != null) {
        molFrames.add(f);
      }
    }
  }

  /**
   * The cell values are filled and the table events fired on the event dispatch thread.
   */
  protected void updateRecord(int irec) {
    if (EventQueue.isDispatchThread()) {
      updateRecord0(irec);
    } else {
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            updateRecord0(irec);
          }
        });
    }
  }

  private void updateRecord0(int irec) {
    updateCellValuesArray(irec);
    // A row count that differs from the recorded count while that count is 1 or less is treated as
    // a whole new record set: the row count is set and the structure is rebuilt. Otherwise only
    // this row is refreshed.
    if (tableModel.getRowCount() != numRecordsAtLastUpdateRecord &&
        numRecordsAtLastUpdateRecord <= 1) {
      // the full change of the record set
      int nrec = getNumRecords();
      numRecordsAtLastUpdateRecord = nrec;
      tableModel.rowCount = nrec;
      tableModel.fireTableStructureChanged();
    } else {
      tableModel.fireTableRowsUpdated(irec, irec);
    }

    // Renderers are checked in every column, because filling the cell values can turn a text
    // column into a molecule column.
    for (int i=0; i<cellTypes.length; ++i) {
      updateCellRendererInColumn(i);
    }
  }

  private void updateCellRendererInColumn(int i) {
    // Columns whose renderer and editor already match their type and wrap setting are left alone,
    // so their components are not rebuilt.
    if (isRightCellRendererInColumn(i)) {
      return;
    }

    TableColumn col = theTable.getColumn(i);
    TableCellRenderer oldtcr = col.getCellRenderer();
    TableCellEditor oldtce = col.getCellEditor();

    int t = cellTypes[i];
    if (t == T_MOLECULE) {
      destroyOldCellRendererAndEditor(col, oldtcr, oldtce);
      col.setCellRenderer(moleculeCellRenderer);
      // Each molecule column gets a new editor, whose detach action is enabled only when the panel
      // allows detaching.
      MoleculeCellEditor mce = new MoleculeCellEditor(viewPanel, theTable);
      mce.getWindowAction().setEnabled(viewPanel.isDetachable());
      col.setCellEditor(mce);
    } else if (t == T_RECORD_NUMBER) {
      destroyOldCellRendererAndEditor(col, oldtcr, oldtce);
      TextCellRenderer cr =
        new TextCellRenderer(1, this);
      cr.setLineWrap(columnLineWrap[i]);
      col.setCellRenderer(cr);
    } else if (t == T_TEXT) {
      destroyOldCellRendererAndEditor(col, oldtcr, oldtce);
      String key = cellOptions[i];
      TextCellRenderer cr =
        new TextCellRenderer(0, null);

      // Special field keys are rendered as HTML; all other text is plain.
      if (MoleculeFieldAccessor.isSpecialKey(cellOptions[i])) {
        cr.setContentType("text/html");
      }

      cr.setLineWrap(columnLineWrap[i]);
      col.setCellRenderer(cr);

      TextCellEditor ce = new TextCellEditor(this.docStorage);
      ce.setLineWrap(columnLineWrap[i]);
      if (key != null) {
        // A key with no font of its own falls back to the panel's default field font.
        Font f = viewPanel.getFieldFont(key);
        if (f == null) {
          f = viewPanel.getFieldFont(null);
        }
        ce.setFont(f);
        cr.setFont(f);
      }

      int part = theTable.getPartIndex(i);
      // The editor reports columns local to its table part, and start converts them back to global
      // column indices.
      final int start = theTable.getStartColumn(part);

      ce.setInfoProvider(new TextCellEditor.InfoProvider() {
          public boolean isFieldEditableIn(int row, int col) {
            col += start;

            int t = cellTypes[col];
            String key = cellOptions[col];

            // A cell is editable only when its record's main document is cached, the column is a
            // keyed text column, and the field accessor allows editing that field.
            MDocument maindoc = docStorage.getCachedDoc(row, null);
            if (maindoc == null) {
              return false;
            }

            Molecule mainmol = (Molecule) maindoc.getMainMoleculeGraph();
            MFieldAccessor fa = docStorage.getFieldAccessor();
            return (key != null && t == T_TEXT &&
                    fa.isEditable(row, mainmol, key));
          }
        });

      col.setCellEditor(ce);
    }
  }

  private boolean isRightCellRendererInColumn(int i) {
    int t = cellTypes[i];

    TableColumn col = theTable.getColumn(i);
    TableCellRenderer oldtcr = col.getCellRenderer();
    TableCellEditor oldtce = col.getCellEditor();

    if (t == T_MOLECULE) {
      return (oldtcr != null && oldtcr instanceof MoleculeCellRenderer &&
              oldtce != null && oldtce instanceof MoleculeCellEditor);
    } else if (t == T_RECORD_NUMBER) {
      // A record-number column counts as correct only with no editor, and a text column only when
      // both its renderer and its editor match the current wrap flag.
      return (oldtcr != null && oldtcr instanceof TextCellRenderer &&
              ((TextCellRenderer) oldtcr).getLineWrap() == columnLineWrap[i] &&
              oldtce == null);
    } else if (t == T_TEXT) {
      return (oldtcr != null && oldtcr instanceof TextCellRenderer &&
              ((TextCellRenderer) oldtcr).getLineWrap() == columnLineWrap[i] &&
              oldtce != null &&
              ((TextCellEditor) oldtce).getLineWrap() == columnLineWrap[i]);
    }
    return false;
  }

  private void destroyOldCellRendererAndEditor(TableColumn col,
                                               TableCellRenderer oldtcr,
                                               TableCellEditor oldtce) {
    // Only renderers or editors that are ViewCanvas instances are destroyed; any other kind is
    // simply replaced.
    if (oldtcr != null && oldtcr instanceof ViewCanvas) {
      destroyViewCanvas((ViewCanvas) oldtcr);
    }
    if (oldtce != null && oldtce instanceof ViewCanvas) {
      destroyViewCanvas((ViewCanvas) oldtce);
    }
  }

  private void setLineWrapInColumn(int i, boolean v) {
    columnLineWrap[i] = v;
    TableColumn col = theTable.getColumn(i);
    col.getCellRenderer();
    col.getCellEditor();

    // The structure is rebuilt first; the loop then replaces the renderer and editor of the
    // changed column, since its wrap flag no longer matches.
    tableModel.fireTableStructureChanged();
    for (int j=0; j<cellTypes.length; ++j) {
      updateCellRendererInColumn(j);
    }
  }

    // returns true if the document was loaded
  private boolean updateCellValuesArray(final int irec) {
    // cellValues holds one record at a time, and this switches it to irec; it returns false when
    // the record is not loaded.
    MDocument doc = docStorage.getCachedDoc(irec, null);
    if (doc == null) {   // not loaded
      for (int i=0; i<cellTypes.length; ++i) {
        int t = cellTypes[i];
        if (t == T_RECORD_NUMBER) {
          // An unloaded record shows only its label, and its row joins the pending range so it can
          // be refreshed once loaded.
          cellValues[i] = docStorage.getDocLabel(irec, null);
        } else {
          cellValues[i] = null;
        }
      }
      if (firstRowToUpdateLater < 0) {
        firstRowToUpdateLater = irec;
        lastRowToUpdateLater = irec;
      } else {
        if (irec < firstRowToUpdateLater) {
          firstRowToUpdateLater = irec;
        }
        if (irec > lastRowToUpdateLater) {
          lastRowToUpdateLater = irec;
        }
      }

      this.recordNumberOfCellValues = irec;
      return false;
    }

    this.recordFetcher.startPrereadIfNeeded();

    // copy fields from fieldAccessor to the MProp cache
    Molecule mol =
      (doc != null) ? (Molecule) doc.getMainMoleculeGraph() : null;
    this.recordNumberOfCellValues = irec;
    // Fills cellMProps in column order, one property per entry of cellOptions.
    docStorage.getFieldAccessor().getFields(irec, mol, cellOptions, cellMProps);

    boolean cellTypeChanged = false;
    for (int i=0; i<cellTypes.length; ++i) {
      String key = cellOptions[i];
      int t = cellTypes[i];
      MProp p = cellMProps[i];

      if (t == T_RECORD_NUMBER) {
        cellValues[i] = docStorage.getDocLabel(irec, doc);
      } else if (t == T_MOLECULE) {
        MDocument d = null;
        try {
          d = (irec < docStorage.getSize()) ?
            docStorage.getDoc(irec, key) : null;
        } catch (MDocStorage.RecordUnavailableException ex) {
          // record not available: the cell gets an empty molecule
        } catch (IOException ex) {
          throw JavaLangUtil.newRuntimeException(ex);
        }

        // A molecule column with no document, including one whose record is unavailable, shows an
        // empty molecule instead of null.
        cellValues[i] = (d != null) ? d : new MDocument(new Molecule());
      } else if (p != null && (p instanceof MMoleculeProp)) {
        cellValues[i] = getMDocumentFromMProp(p);
        cellTypes[i] = T_MOLECULE;
        cellTypeChanged = true;
      } else {
        try {
          // A property that cannot be converted to text is shown as an empty string.
          cellValues[i] = (p != null) ? p.convertToString(null) : null;
        } catch (MolExportException ex) {
          cellValues[i] = "";
        }
      }
    }


    // update molecule component indices and molpainters if the
    // type of a cell changed from something to T_MOLECULE
    if (cellTypeChanged) {
      updateMolComponentIndices();
      updateMolPaintersForCurrentRecord();
    }

    return true;
  }

  /*
    Update the molComponentIndices array according to
    the current cellTypes array.

    The cellTypes array may change e.g. if the type of a
    cell changes from something to T_MOLECULE based on
    the corresponding MProp.
  */
  private void updateMolComponentIndices() {
    int n = cellTypes.length;
    int nc = 0;   // # of molecule type columns
    // Counts first and fills second, so the array is exactly the number of molecule columns.
    for (int col=0; col<n; ++col) {
      if (cellTypes[col] == T_MOLECULE) {
        ++nc;
      }
    }
    this.molComponentIndices = new int[nc];

    // reassemble molComponentIndices array
    int ic = 0;
    for (int col=0; col<n; ++col) {
      if (cellTypes[col] == T_MOLECULE) {
        molComponentIndices[ic++] = col;
      }
    }
  }

  /*
    Create the missing MolPainters of the molecule cells
    of the current record from the molecule MProps.
  */
  private void updateMolPaintersForCurrentRecord() {
    int irec = this.recordNumberOfCellValues;
    for (int im=0; im<molComponentIndices.length; ++im) {
      int col = molComponentIndices[im];
      String key = fieldKeyFromMolCellIndex(im);
      MolPainter p = docStorage.getMolPainter(irec, key);
      // The cell's existing painter is kept; a new one is created from the property's document
      // only when the cell has none, and the result is stored either way.
      MDocument d = getMDocumentFromMProp(cellMProps[col]);
      if (p == null) {
        p = viewPanel.createMolPainter(d);
      }
      docStorage.setMolPainter(irec, key, p);
    }
  }

  private static MDocument getMDocumentFromMProp(MProp p) {
    if (p != null && (p instanceof MMoleculeProp)) {
      Molecule m = ((MMoleculeProp) p).getMolecule();
      // Reuses the document the molecule already belongs to, and wraps the molecule in a new one
      // only when it has none.
      MDocument d = m.getDocument();
      if (d == null) {
        d = new MDocument(m);
      }
      return d;
    }
    return null;
  }

  /**
   * Returns the first text column whose option equals key, or -1 when there is none.
   */
  private int findCellL(String key) {
    for (int i=0; i<cellTypes.length; ++i) {
      if (cellTypes[i] == T_TEXT) {
        String k = cellOptions[i];
        if (k != null && k.equals(key)) {
          return i;
        }
      }
    }
    return -1;
  }

  public void setAnimated(int icell, boolean v) {
    moleculeCellRenderer.setAnimated(icell, v);
  }

  /*
    Returns the ViewCanvas that currently displays the molecule
    of cell icell if there is any.
    May return null if the cell exists but is currently not
    displayed.

    The returned canvas may belong to the table or
    it may be a ViewCanvas in a MViewFrame.
  */
  public ViewCanvas getCanvas(int icell) {
    ViewCanvas canv = null;
    // A detached cell is drawn by the canvas in its window; otherwise the table canvas is used
    // when there is one.
    Window f = getFrame(icell);
    if (f == null) {
      // try to get the matching canvas in the table
      canv = getCanvasInTable(icell);
    } else {
      // try to get the matching MViewFrame
      canv = getViewCanvas(f);
    }

    return canv;
  }

  /*
    Returns the ViewCanvas of cell icell if it is being edited or
    it is currently animated.
  */
  private ViewCanvas getCanvasInTable(int icell) {
    // Only the cell being edited, or an animated cell, has a canvas of its own; any other cell
    // returns null.
    if (theTable.isEditing()) {
      TableCellEditor tce = theTable.getCellEditor();
      if (tce instanceof MoleculeCellEditor) {
        MoleculeCellEditor mce = (MoleculeCellEditor) tce;
        if (mce.getCellIndex() == icell) {
          return mce;
        }
      }
    }

    return moleculeCellRenderer.getAnimatedCanvas(icell);
  }

  public void updateVisibleCells(int x) {
    // not used in SpreadsheetView
  }

  public int getVisibleRows() {
    int rowHeight = theTable.getRowHeight();
    int visHeight = scrollPane.getViewport().getSize().height;
    // Counts only full rows: a 200-pixel viewport with 64-pixel rows gives 3.
    return visHeight / rowHeight;
  }

  public int getVisibleCols() {
    return getNumMoleculesInRecord();
  }

  protected void removeCellFromPanel(int icell) {
    ViewCanvas canv = this.getCanvasInTable(icell);
    if (canv != null) {
      canv.setEnabled(false);
    }
  }

  protected void addCanvasAgain(int irec, int im) {
    int nm = this.getNumMoleculesInRecord();
    int icell = irec*nm + im;
    ViewCanvas canv = getCanvasInTable(icell);
    if (canv != null) {
      canv.setEnabled(true);
    }
  }

  public boolean setSelectedCellIndex(int icell) {
    viewPanel.setAnimated(icell, viewPanel.getAnimLength(icell));
    return true;
  }

  public void unselectMoleculeCell(int icell) {
    int nm = getNumMoleculesInRecord();
    int row = icell / nm;
    int col = icell - nm*row;
    TableModelEvent ev =
      new TableModelEvent(tableModel, row, row, col);
    tableModel.fireTableChanged(ev);
  }

  public int molCellIndexFromCellIndex(int icell) {
    // Converts an index over all cells into a molecule cell index, or -1 for a non-molecule
    // column. With types [#, M, T, M], cell 7 is record 1, column 3, molecule 1, so the result is
    // 2*1 + 1 = 3.
    int irec = icell / cellTypes.length;
    int col = icell - irec*cellTypes.length;
    int im = -1;
    if (cellTypes[col] != T_MOLECULE) {
      return -1;
    }

    for (int i=0; i<=col; ++i) {
      if (cellTypes[i] == T_MOLECULE) {
        ++im;
      }
    }

    int nm = getNumMoleculesInRecord();
    return nm * irec + im;
  }

  public int recordIndexFromMolCellIndex(int icell) {
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    return irec;
  }

  public String fieldKeyFromMolCellIndex(int icell) {
    int nm = getNumMoleculesInRecord();
    int irec = icell / nm;
    int im = icell - irec*nm;
    // Molecule index 0 always maps to the null key, the record's main document, whatever option
    // the first molecule column has.
    String key = (im == 0) ? null : cellOptions[molComponentIndices[im]];
    return key;
  }

  public int rowFromRecordIndex(int irec) {
    return irec;
  }

  public void componentResized(ComponentEvent ev) {
    if (ev.getSource() == scrollPane) {
      // nothing to do here
    }
  }

  public void componentMoved(ComponentEvent ev) {
  }

  public void componentShown(ComponentEvent ev) {
  }

  public void componentHidden(ComponentEvent ev) {
  }

  public void mousePressed(MouseEvent ev) {
    // Both press and release are checked, because isPopupTrigger is true on press on some
    // platforms and on release on others.
    handlePopupTrigger(ev, true);
  }

  public void mouseReleased(MouseEvent ev) {
    handlePopupTrigger(ev, false);
  }

  public void mouseClicked(MouseEvent ev) {
  }

  public void mouseEntered(MouseEvent ev) {
  }

  public void mouseExited(MouseEvent ev) {
  }

  protected void keyPressed(int key) {
    int selectedCellIndex = viewPanel.getSelectedCellIndex();
    // When a cell is selected, the key only returns focus to the part that holds its column and
    // cancels editing, with no scrolling.
    if (selectedCellIndex >= 0 && viewPanel.isSelectable()) {
      int col = selectedCellIndex % cellTypes.length;
      int part = theTable.getPartIndex(col);
      theTable.getPart(part).requestFocus();
      theTable.cancelEditing();
      return;
    }

    // scroll the table with the navigation keys

    JScrollBar hScrollBar = scrollPane.getHorizontalScrollBar();
    if (hScrollBar != null) {
      int unit = theTable.getPreferredHorizontalScrollUnitIncrement();
      int hscrOldV = hScrollBar.getValue(), hscrNewV = hscrOldV;
      int hscrW = hScrollBar.getVisibleAmount();
      // The largest value is the maximum minus the visible amount, and every new value is clamped
      // to the range 0 to that largest value.
      int hscrMax = hScrollBar.getMaximum() - hscrW;

      if (key == KeyEvent.VK_RIGHT) {
        hscrNewV = hscrOldV + unit;
      } else if (key == KeyEvent.VK_LEFT) {
        hscrNewV = hscrOldV - unit;
      }

      if (hscrNewV > hscrMax) hscrNewV = hscrMax;
      if (hscrNewV < 0) hscrNewV = 0;

      if (hscrNewV != hscrOldV) {
        hScrollBar.setValue(hscrNewV);
      }
    }

    JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
    if (vScrollBar != null) {
      int unit = vScrollBar.getUnitIncrement(1);
      int vscrOldV = vScrollBar.getValue(), vscrNewV = vscrOldV;
      int vscrH = vScrollBar.getVisibleAmount();
      int vscrMax = vScrollBar.getMaximum() - vscrH;

      if (key == KeyEvent.VK_HOME) {
        vscrNewV = 0;
      } else if (key == KeyEvent.VK_END) {
        // END returns early when the view is already at the bottom; horizontal scrolling for this
        // key has already been applied above.
        if (vscrMax == vscrOldV) {
          return;
        }
        vscrNewV = vscrMax;
      } else if (key == KeyEvent.VK_DOWN) {
        vscrNewV = (vscrOldV < vscrMax - unit) ?
          vscrOldV + unit : vscrMax;
      } else if (key == KeyEvent.VK_UP) {
        vscrNewV = (vscrOldV > unit) ? vscrOldV - unit : 0;
      } else if (key == KeyEvent.VK_PAGE_DOWN) {
        // Page moves go by one visible amount; with a maximum of 1000 and 200 visible, PAGE_DOWN
        // from 700 clamps to 800.
        vscrNewV = (vscrOldV < vscrMax - vscrH) ?
          vscrOldV + vscrH : vscrMax;
      } else if (key == KeyEvent.VK_PAGE_UP) {
        vscrNewV = (vscrOldV > vscrH) ? vscrOldV - vscrH : 0;
      }

      if (vscrNewV != vscrOldV) {
        vScrollBar.setValue(vscrNewV);
      }
    }
  }

  public void actionPerformed(ActionEvent ev) {
    String cmd = ev.getActionCommand();

    if (cmd.equals("wrapLinesColumn")) {
      // The target is the column Integer that showPopup attached when it added this action to the
      // menu.
      Object t = wrapLinesColumnAction.getCurrentTarget();
      int col = ((Integer) t).intValue();
      setLineWrapInColumn(col, wrapLinesColumnAction.isSelected());
    } else if (cmd.equals("wrapLinesAllOn")) {
      for (int i=0; i<cellTypes.length; ++i) {
        setLineWrapInColumn(i, true);
      }
    } else if (cmd.equals("wrapLinesAllOff")) {
      for (int i=0; i<cellTypes.length; ++i) {
        setLineWrapInColumn(i, false);
      }
    }
  }

  public void adjustmentValueChanged(AdjustmentEvent ev) {
    int top = theTable.getTopRow();
    int bottom = theTable.getBottomRow();
    // Every scroll asks the fetcher to load the rows from the top visible row to the bottom
    // visible row.
    recordFetcher.enqueueFetching(this, top, bottom);
  }

  public void propertyChange(PropertyChangeEvent ev) {
    handlePropertyChange(ev, viewPanel);
  }

  private void handlePopupTrigger(MouseEvent ev, boolean pressed) {
    if (ev.isPopupTrigger()) {
      // Each part handles the event only when the event's source is that part's body or header.
      for (int i = 0; i < theTable.getPartCount(); ++i) {
        handlePopupTrigger(ev, i, pressed);
      }
    }
  }

  private void handlePopupTrigger(MouseEvent ev, int part, boolean pressed) {
    Object src = ev.getSource();
    JTable table = theTable.getPart(part);
    JTableHeader header = table.getTableHeader();
    Point p = ev.getPoint();

    if (src == table) {   // click in the table body
      int row = table.rowAtPoint(p);
      int col = table.columnAtPoint(p);

      // select and edit only the clicked cell
      table.setRowSelectionInterval(row, row);
      table.setColumnSelectionInterval(col, col);
      table.editCellAt(row, col);

      if (!showPopup(ev, theTable.getStartColumn(part) + col)) {
        // no popup for this column: pass the event to the
        // molecule cell editor in cell coordinates
        Rectangle r = table.getCellRect(row, col, false);
        TableCellEditor tce = table.getCellEditor(row, col);
        if (tce instanceof MoleculeCellEditor) {
          MoleculeCellEditor mce = (MoleculeCellEditor) tce;
          MouseEvent ev2 =
            new MouseEvent(mce, ev.getID(), ev.getWhen(),
                           ev.getModifiers(),
                           p.x - r.x, p.y - r.y,
                           ev.getClickCount(), true);
          if (pressed) {
            mce.mousePressed(ev2);
          } else {
            mce.mouseReleased(ev2);
          }
        }
      }
    } else if (src == header) {   // click in the table header
      int col = theTable.getStartColumn(part) +
        header.columnAtPoint(p);

      showPopup(ev, col);
    }
  }

  private boolean showPopup(MouseEvent ev, int col) {
    // The value f is passed unchanged to every addTo call of this menu.
    int f = 44;
    JPopupMenu popup = new JPopupMenu();
    JMenu menu;

    // Only text columns get a menu; for any other column, nothing is shown and false is returned,
    // so the caller can forward the click.
    if (cellTypes[col] == T_TEXT) {
      popup.add(menu = SwingUtil.createMenu(RESOURCES, "wrapLinesMenuLabel",
                                            false));

      wrapLinesColumnAction.setSelected(columnLineWrap[col]);
      wrapLinesColumnAction.addTo(menu, f, new Integer(col));
      menu.addSeparator();

      wrapLinesAllOnAction.addTo(menu, f, null);
      wrapLinesAllOffAction.addTo(menu, f, null);
    }

    if (popup.getComponentCount() != 0) {
      popup.show(ev.getComponent(), ev.getX(), ev.getY());
      currentPopup = popup;
      return true;
    }
    return false;
  }

  private void resizeRows() {
    int ncols = theTable.getColumnCount();
    // A single column is stretched to the table width; with more columns, each column takes its
    // preferred width.
    if (ncols == 1) {
      theTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    } else {
      theTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      for (int col=0; col<ncols; ++col) {
        TableColumn t =
          theTable.getColumn(col);
        int w = theTable.getPreferredColumnWidth(col);
        t.setPreferredWidth(w);
      }
    }
  }

  private int findViewFrame(int icell) {
    for (int i=0; i<molFrames.size(); ++i) {
        ViewCanvas c =
          getViewCanvas(molFrames.get(i));
      if (c.getCellIndex() == icell) {
        return i;
      }
    }
    return -1;
  }

  private static ViewCanvas getViewCanvas(Window f) {
    RootPaneContainer rpc = (RootPaneContainer) f;
    Container pane = rpc.getContentPane();
    // Each detached window is expected to hold its ViewCanvas as the first component of its
    // content pane.
    return (ViewCanvas) pane.getComponent(0);
  }

  private void initActions() {
    wrapLinesAllOnAction =
      new MAction("wrapLinesAllOn",
                  RESOURCES.getString("wrapLinesAllOnLabel"));
    wrapLinesAllOnAction.addActionListener(this);

    wrapLinesAllOffAction =
      new MAction("wrapLinesAllOff",
                  RESOURCES.getString("wrapLinesAllOffLabel"));
    wrapLinesAllOffAction.addActionListener(this);

    wrapLinesColumnAction =
      new ToggleButtonAction("wrapLinesColumn",
                             RESOURCES.getString("wrapLinesColumnLabel"));
    wrapLinesColumnAction.addActionListener(this);
  }

  public String getMultiPageSupportedPrintProviderClassName() {
    return "beldetia.marvin.modules.print.SpreadsheetMPageTable";
  }


  /**
   * The TableModel used in the SpreadsheetView.
   */
  private class MTableModel extends AbstractTableModel {

    /**
     * Row count set explicitly by the updaters rather than read from storage, so the table sees a
     * new size only together with the event that announces it.
     */
    int rowCount;

    MTableModel() {
      rowCount = getNumRecords();
    }

    public String getColumnName(int i) {
      // A column's option key is its header; keyless columns show "structure", "#" or "*"
      // according to their type.
      String name = cellOptions[i];
      if (name != null) {
        return name;
      }
      int t = cellTypes[i];
      if (t == T_MOLECULE) {
        return "structure";
      }
      if (t == T_RECORD_NUMBER) {
        return "#";
      }
      return "*";
    }

    public int getRowCount() {
      return rowCount;
    }

    public int getColumnCount() {
      return cellTypes.length;
    }

    public Class getColumnClass(int i) {
      int c = cellTypes[i];
      if (c == T_MOLECULE) return Molecule[].class;
      else return String.class;
    }

    public Object getValueAt(int row, int col) {
      // Rows other than the cached record are filled only when their cell is inside the viewport;
      // off-screen rows return null, so loading them is skipped.
      if (row != recordNumberOfCellValues) {
        // not the current record - we check if row is visible
        if (scrollPane != null) {
          Rectangle view = scrollPane.getViewport().getViewRect();
          Rectangle cell = theTable.getCellRect(row, col, false);

          if (! view.intersects(cell)) {
            return null;
          }
        }

        updateCellValuesArray(row);
      }
      return cellValues[col];
    }

    public void setValueAt(Object val, int row, int col) {
      TableCellEditor tce = theTable.getCellEditor();
      if (tce != null) {
        // cancel editing of the cell being overwritten
        int edrow = theTable.getEditingRow();
        int edcol = theTable.getEditingColumn();
        if (row == edrow && col == edcol) {
          tce.cancelCellEditing();
        }
      }

      super.setValueAt(val, row, col);

      // The cache is updated only when this row is the cached record; other rows are read again on
      // their next fetch.
      if (row == recordNumberOfCellValues) { // the current record
        cellValues[col] = val;
      }

      // store the new value in the record
      MDocument maindoc = docStorage.getCachedDoc(row, null);
      // Records that are not loaded are not written to; only the cache is changed for them.
      if (maindoc == null) {   // record not loaded
        return;
      }
      Molecule mainmol = (Molecule) maindoc.getMainMoleculeGraph();
      String key = cellOptions[col];
      int t = cellTypes[col];

      MFieldAccessor fa = docStorage.getFieldAccessor();

      if (t == T_RECORD_NUMBER) {
        // do nothing
      } else if (t == T_MOLECULE) {
        getNumMoleculesInRecord();
        // im counts the molecule columns to the left of col, so 0 means the main document.
        int im = 0;
        for (int i=0; i < col; ++i) {
          if (cellTypes[i] == T_MOLECULE) {
            ++im;
          }
        }

        MDocument doc = null;
        if (val != null) {
          if (! (val instanceof MDocument)) {
            throw new IllegalArgumentException("cannot assign " + val +
                                               " to molecule cell");
          }
          doc = (MDocument) val;
        }

        if (im == 0) {
          setMainDocumentInRecord(row, doc);
        } else {
          // Documents in other molecule columns are stored only when the column has a key and the
          // field accessor allows editing it.
          if (key != null && fa.isEditable(row, mainmol, key)) {
            docStorage.storeDoc(doc, row, key);
          }
        }
      } else if (t == T_TEXT) {
        // Text is wrapped in a property and written through the field accessor only when the field
        // is editable.
        MProp p = MPropFactory.getMProp(val);
        if (fa.isEditable(row, mainmol, key)) {
          fa.setField(row, mainmol, key, p);
        }
      }
    }

    public boolean isCellEditable(int row, int col) {
      int t = cellTypes[col];
      return (t == T_MOLECULE || t == T_TEXT);
    }

    public void fireTableChanged(TableModelEvent ev) {
      // Events go to the split table rather than the standard listeners, so that the table can
      // pass them on to each of its parts.
      theTable.fireTableChanged(ev);
    }

  }
}
