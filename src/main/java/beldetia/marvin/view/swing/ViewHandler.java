package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Window;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;

/**
 * A way of showing the records of a {@link ViewPanel}: a grid of molecule
 * cells, or a spreadsheet. The records are kept in the document storage and
 * read by the record fetcher of the view. The methods with a body here are
 * for the features that only some views have.
 */
public abstract class ViewHandler {

    private boolean debug;

    /**
     * The number of records.
     * @return the size of the storage
     */
    public int getNumRecords() {
        return getStorage().getSize();
    }

    /**
     * The scheduler reading the records.
     * @return the scheduler of the record fetcher
     */
    public SequentialScheduler getScheduler() {
        return getRecordFetcher().getScheduler();
    }

    /**
     * The records read last for showing.
     * @return the block of documents, or {@code null}
     */
    protected VisibleDocuments getVisibleDocs() {
        RecordFetcher rf = getRecordFetcher();
        return rf != null ? rf.getVisibleDocs() : null;
    }

    /**
     * Sets the block of records shown.
     * @param vd the block, or {@code null}
     */
    protected void setVisibleDocs(VisibleDocuments vd) {
        RecordFetcher rf = getRecordFetcher();
        if (rf != null) {
            rf.setVisibleDocs(vd);
        }
    }

    /**
     * Handles a property change of the viewer panel common to the views:
     * a change of a display setting repaints the molecules.
     * @param ev the event
     * @param vpan the panel
     */
    protected void handlePropertyChange(PropertyChangeEvent ev, ViewPanel vpan) {
        String name = ev.getPropertyName();
        if (name != null && !name.equals("file") && !name.startsWith("doc")) {
            repaintMols();
        }
    }

    /**
     * Releases a canvas no longer used: it stops listening to the panel and
     * its action.
     * @param c the canvas
     */
    protected void destroyViewCanvas(ViewCanvas c) {
        c.removeFromListeners();
        c.removePopupMenu();
    }

    protected boolean getDebug() {
        return debug;
    }

    protected void setDebug(boolean debug) {
        this.debug = debug;
        RecordFetcher rf = getRecordFetcher();
        if (rf != null) {
            rf.getScheduler().setDebug(debug);
        }
    }

    /*-------------- features of some views: defaults --------------*/

    protected void mouseReleasedOver(MolButton b) {
    }

    protected void setTableContentsEnabled(boolean v) {
    }

    /** Scrolls the view to a cell. */
    protected void setVisibleCell(int icell) {
    }

    public AbstractButton getVisibleButtonB(int i) {
        return null;
    }

    public AbstractButton getVisibleButtonC(int i) {
        return null;
    }

    public int indexOfButtonB(AbstractButton b) {
        return -1;
    }

    public int indexOfButtonC(AbstractButton b) {
        return -1;
    }

    public void setActionB(int i, String s) {
    }

    public void setActionC(int i, String s) {
    }

    /** The label of a cell. */
    public String getL(int n) {
        return null;
    }

    public void setL(int n, String s) {
    }

    /** A text of a cell. */
    public String getT(int n) {
        return null;
    }

    public void setT(int n, String s) {
    }

    /** The check box state of a cell. */
    public boolean getC(int n) {
        return false;
    }

    public void setC(int n, boolean s) {
    }

    /**
     * The table scale fitting a molecule of a record best.
     * @return the scale, or -1 if not known
     */
    public double getBestTabScale(int irec, int im) {
        return -1;
    }

    public int getAbsoluteCellIndex(int visibleIndex) {
        return visibleIndex;
    }

    public int getVisibleCellIndex(int absindex) {
        return absindex;
    }

    /** The number of molecule cells. */
    public int getCellCount() {
        return getNumRecords() * getNumMoleculesInRecord();
    }

    public int[] getScrollBarsMin() {
        return new int[] {0, 0};
    }

    public int[] getScrollBarsValue() {
        return new int[] {0, 0};
    }

    public void setBorderWidth(int b) {
    }

    public void setVerticalScrollBarMaximum(int max) {
    }

    /** Makes a canvas show a cell. */
    public void setVisibleCanvas(MolPainterCommon pcommon, int k, int icell) {
    }

    /*-------------- the views --------------*/

    protected abstract void init(ViewPanel v, Window win);

    protected abstract void destruct();

    protected abstract void initTransientC();

    public abstract String getNameAndArgs();

    public abstract String getMultiPageSupportedPrintProviderClassName();

    public abstract MDocStorage getStorage();

    public abstract RecordFetcher getRecordFetcher();

    public abstract CellFiller getCellFiller();

    protected abstract void setNumRecords(int nrec);

    public abstract int getNumMoleculesInRecord();

    public abstract int getNumRecordsInARow();

    public abstract int getColumnCount();

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    protected abstract void setVisibleSize(int vrows, int vcols);

    public abstract int getTopLeft();

    public abstract void setTopLeft(int value);

    public abstract int getScrollBarRowIncrement();

    public abstract int[] getScrollBarsMax();

    public abstract void setScrollBarsMax(int h, int v);

    public abstract void setScrollBarsValue(int h, int v);

    public abstract boolean isIncrementable();

    public abstract int recordIndexFromMolCellIndex(int icell);

    public abstract int molCellIndexFromCellIndex(int icell);

    public abstract int rowFromRecordIndex(int irec);

    public abstract String fieldKeyFromMolCellIndex(int icell);

    protected abstract MDocument getCachedDocument(int irec, int j);

    protected abstract void setDocument(int irec, int im, MDocument doc);

    protected abstract void setMainDocumentInRecord(int irec, MDocument doc);

    protected abstract void initMainDocumentInRecord(int icell, boolean init);

    protected abstract void molLoaded(MDocument doc, int irec);

    protected abstract void updateRecord(int i);

    protected abstract void setValueAt(Object val, int irec, String key);

    public abstract ViewCanvas getCanvas(int n);

    protected abstract void addCanvasAgain(int irec, int im);

    protected abstract void removeCellFromPanel(int icell);

    public abstract Window getFrame(int icell);

    public abstract MolPainter getMolPainter(int icell);

    protected abstract void setMolPainter(int irec, int im, MolPainter p);

    public abstract DPoint3 getMolCenter(int icell);

    public abstract void setMolCenter(int icell, DPoint3 p);

    public abstract void setAtomSetSeq(int icell, int atom, int seq);

    public abstract void setBondSetSeq(int icell, int j1, int j2, int seq);

    public abstract void setBondSetSeqAll(int icell, int seq);

    public abstract void setRecordIDBackground(int k, Color color);

    public abstract void setRecordIDForeground(int k, Color color);

    public abstract boolean setSelectedCellIndex(int i);

    public abstract void unselectMoleculeCell(int icell);

    public abstract void setAnimated(int i, boolean v);

    protected abstract void setWinmode(int mode, int icell);

    public abstract void unsetWinmode(int i, MolPainter painter, double tabScale);

    protected abstract void setWinScale(double sc);

    protected abstract void setWinScale(int icell, double sc);

    protected abstract void setDetachable(boolean b);

    protected abstract void setMarvinCursor();

    protected abstract void keyPressed(int key);

    protected abstract void repaintMolComponent(int icell);

    protected abstract void repaintMols();

    protected abstract void visibleCells(boolean set);

    public abstract void updateVisibleCells(int x);

    protected abstract void storageSizeChanged(int oldsz, int newsz);

    protected abstract void storageSizeFinalized(int sz);
}
