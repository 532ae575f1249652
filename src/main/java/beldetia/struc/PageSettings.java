package beldetia.struc;

import java.io.Serializable;

/**
 * The multipage settings of a document: whether pages are used, the grid of pages (columns and
 * rows, starting at the origin), the selected page, and the page size and margins in molecule
 * coordinates.
 */
public class PageSettings implements Serializable {
    private static final long serialVersionUID = 8190437365108238440L;

    private boolean enabled;
    private int selectedPage;
    private int columnCount;
    private int rowCount;
    private double width;
    private double height;
    private double leftMargin;
    private double rightMargin;
    private double topMargin;
    private double bottomMargin;

    public PageSettings() {
        reset();
    }

    public PageSettings(PageSettings ps) {
        enabled = ps.enabled;
        selectedPage = ps.selectedPage;
        columnCount = ps.columnCount;
        rowCount = ps.rowCount;
        width = ps.width;
        height = ps.height;
        leftMargin = ps.leftMargin;
        rightMargin = ps.rightMargin;
        topMargin = ps.topMargin;
        bottomMargin = ps.bottomMargin;
    }

    public Object clone() {
        return new PageSettings(this);
    }

    /**
     * Restores the defaults: multipage off, one page of 20 x 28 with margins of 1, page 0
     * selected.
     */
    public void reset() {
        enabled = false;
        selectedPage = 0;
        columnCount = 1;
        rowCount = 1;
        width = 20;
        height = 28;
        leftMargin = rightMargin = topMargin = bottomMargin = 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMultiPageEnabled() {
        return enabled;
    }

    public void setEnabled(boolean e) {
        enabled = e;
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int p) {
        selectedPage = p;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int n) {
        columnCount = n;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int n) {
        rowCount = n;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double w) {
        width = w;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double h) {
        height = h;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(double m) {
        leftMargin = m;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double m) {
        rightMargin = m;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(double m) {
        topMargin = m;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double m) {
        bottomMargin = m;
    }

    /**
     * Returns the upper left corner of the page grid (the origin).
     */
    public DPoint3 getUpperLeftPoint() {
        return new DPoint3(0, 0, 0);
    }
}
