/*
 * Lets rows of a JTable be resized by dragging their lower edge. mouseMoved switches to a resize
 * cursor within SENSITY pixels of a cell's bottom edge. mousePressed records the start y and row
 * height and turns off row selection; mouseDragged sets the height to the start height plus the
 * drag distance, at least 1; mouseReleased restores selection. isMouseOverRowMargin stores the row
 * under the pointer in the row field, which press and drag then share.
 */
package beldetia.clustering.gui.component;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.MouseInputListener;

/**
 * Mouse listener that lets the user resize single table rows by dragging
 * the bottom margin of a row.
 * @see TreeTable
 *
 */
public class TreeTableResizer implements MouseInputListener {
    /**
     * Height in pixels of the grab band above a row's bottom edge, e.g. a cell at y 40 with height
     * 20 reacts for y 55 to 59.
     */
    private static final int SENSITY = 5;
    private static Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

    private JTable table;
    private boolean dragging;
    private boolean rowSelectionAllowed;
    private int row, startY, startHeight;
    private Cursor lastCursor;

    public TreeTableResizer(JTable t) {
        table = t;
        table.addMouseListener(this);
        table.addMouseMotionListener(this);
        // -1 means no row is under the pointer or being resized.
        row = -1;
    }

    public void unregister() {
        table.removeMouseListener(this);
        table.removeMouseMotionListener(this);
        table = null;
    }

    public void mouseClicked(MouseEvent m) {
    }

    public void mouseEntered(MouseEvent m) {
    }

    public void mouseExited(MouseEvent m) {
    }

    public void removeListener() {
        // After unregister sets table to null, this returns without doing anything.
        if (table == null) return;
        table.removeMouseListener(this);
        table.removeMouseMotionListener(this);
    }

    public void mouseMoved(MouseEvent m) {
        if (isMouseOverRowMargin(m.getPoint())) {
            // The table's own cursor is captured once, the first time the margin is hit, and
            // restored whenever the pointer leaves it.
            if (lastCursor == null) lastCursor = table.getCursor();
            table.setCursor(resizeCursor);
        } else {
            table.setCursor(lastCursor);
        }
    }

    public void mousePressed(MouseEvent m) {
        if (isMouseOverRowMargin(m.getPoint())) {
            dragging = true;
            startY = m.getPoint().y;
            // row was set by the isMouseOverRowMargin call just above.
            startHeight = table.getRowHeight(row);
            rowSelectionAllowed = table.getRowSelectionAllowed();
            // Row selection is turned off so the drag does not also select rows; the previous
            // setting is kept for mouseReleased.
            table.setRowSelectionAllowed(false);
        }
    }

    public void mouseDragged(MouseEvent m) {
        if (!dragging) return;
        // E.g. start height 20, press at y 59, drag to y 70 gives 31.
        int newHeight = startHeight + m.getY() - startY;
        if (newHeight < 1) newHeight = 1;
        table.setRowHeight(row, newHeight);
    }

    public void mouseReleased(MouseEvent m) {
        if (!dragging) return;
        table.setRowSelectionAllowed(rowSelectionAllowed);
        dragging = false;
        row = -1;
    }

    private boolean isMouseOverRowMargin(Point p) {
        if (!table.isEnabled()) return false;
        row = table.rowAtPoint(p);
        int column = table.columnAtPoint(p);
        if (row == -1 || column == -1) return false;
        Rectangle r = table.getCellRect(row, column, true);
        // getCellRect with spacing included, so the band covers the intercell gap.
        return p.y >= r.y + r.height - SENSITY;
    }


}
