package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Class for creating molecule cell rendering components.
 * 
 */
public class MoleculeCellRenderer implements TableCellRenderer {

    /**
     * Reference to the ViewPanel
     */
    private ViewPanel viewPanel;

    /**
     * Reference to the SplittedTable.
     */
    private SplittedTable splittedTable;

    /**
     * Every time the table cell corresponding to the same Molecule is to be
     * rendered again and again, this reusable canvas is used, if no animation
     * takes place regarding the same cell.
     */
    private ViewCanvas defaultCanvas;

    /**
     * While animation is running regarding a particular molecule we are to use
     * the animation component specialized for displaying a particular frame of
     * animation.
     */
    private ViewCanvas[] animatedCanvases;

    /**
     * Create a MoleculeCellRenderer
     * 
     * @param v
     *            a ViewPanel needed for finding the associated UserSettings.
     */
    public MoleculeCellRenderer(ViewPanel v, SplittedTable t) {
        defaultCanvas = new ViewCanvas(v);
        viewPanel = v;
        splittedTable = t;
        animatedCanvases = new ViewCanvas[0];
    }

    /**
     * Keeps at most one canvas per cell index. true adds a canvas and false removes it, and a
     * repeated call changes nothing. A new array replaces the old one each time; removing cell 5
     * from [2, 5, 7] gives [2, 7].
     */
    public void setAnimated(int icell, boolean v) {
        int n = animatedCanvases.length;
        for (int i = 0; i < n; i++) {
            if (animatedCanvases[i].getCellIndex() == icell) {
                if (v) { // was already true
                    return;
                }
                ViewCanvas[] arr = new ViewCanvas[n - 1];
                System.arraycopy(animatedCanvases, 0, arr, 0, i); 
                System.arraycopy(animatedCanvases, i + 1, arr, i, n - i - 1);
                animatedCanvases = arr;
                break;
            }
        }
        if (v) { // create canvas for the icell
            ViewCanvas[] arr = new ViewCanvas[n + 1];
            System.arraycopy(animatedCanvases, 0, arr, 0, n);
            arr[n] = new ViewCanvas(viewPanel);
            // The new canvas starts with no document and its own painter. getAnimatedCanvas finds
            // it by this cell index.
            arr[n].setDocument(null, new MolPainter(viewPanel.painterCommon), icell);
            animatedCanvases = arr;
        }
    }

    public ViewCanvas getAnimatedCanvas(int icell) {
        for (int i = 0; i < animatedCanvases.length; i++) {
            ViewCanvas c = animatedCanvases[i];
            if (c.getCellIndex() == icell) {
                return c;
            }
        }
        return null;
    }

    /**
     * Called from the getTableCellRendererComponent method.
     */
    JComponent update(final JTable table, Object value, int row, int col, boolean focused) {
        int part = splittedTable.getPartIndex(table);
        // COLUMN MAPPING (very important consequence of permutable columns)
        col = table.getColumnModel().getColumn(col).getModelIndex();
        int ncols = splittedTable.getColumnCount();
        // in this part we show the i-th cell
        int i = row*ncols + splittedTable.getStartColumn(part) + col;
        ViewHandler h = viewPanel.getViewHandler();
        int icell = h.molCellIndexFromCellIndex(i);

        ViewCanvas canv = getAnimatedCanvas(icell);
        if (canv == null) {
            canv = defaultCanvas;
        }

        // All non-animated cells share defaultCanvas, so it is reset and fully reconfigured on
        // every call before painting.
        canv.initCellRendering();
        // Only the focused cell gets the selection background; isSelected is not used.
        canv.setMolbg((focused) ? table.getSelectionBackground() : null);
        canv.setCenter(h.getMolCenter(icell));

        MolPainter painter = h.getMolPainter( icell );
        if (value == null) {
            canv.setDocument(null, painter, icell);
        } else if (value instanceof MDocument) {
            MDocument doc = (MDocument)value;
            canv.setDocument(doc, painter, icell);
        }
        canv.getWindowAction().setEnabled(viewPanel.isDetachable());

        // embed the molecule canvas into something with a border
        final boolean inLastColumn = (col == table.getColumnCount() - 1);
        // A new wrapper is made per call. It draws the bottom grid line, plus the right line only
        // in the last column.
        JPanel p = new JPanel() {
            public void paint(Graphics g) {
                Dimension sz = getSize();
                super.paint(g);
                g.setColor(table.getGridColor());
                // horizontal and (optionally) vertical borders
                g.drawLine(0, sz.height-1, sz.width-1, sz.height-1);
                if (inLastColumn) {
                    g.drawLine(sz.width-1, 0, sz.width-1, sz.height-1);
                }
            }
        };
        p.setLayout(new GridLayout(1, 1));
        p.add(canv);
        return p;
    }

    /**
     * Implementation of TableCellRenderer interface.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int col) {
        return update(table, value, row, col, hasFocus);
    }
}
