package beldetia.marvin.uif.model;

/**
 * A toolbar group with its button style and docking place.
 */
public class DefaultToolbarGroup extends DefaultItemGroup implements ToolBarGroup {

    private static final long serialVersionUID = 1L;

    private int buttonStyle;

    private String anchor;

    private int row;

    private int index;

    public DefaultToolbarGroup(String id) {
        super(id);
        row = -1;
        index = -1;
    }

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int style) {
        int oldValue = buttonStyle;
        buttonStyle = style;
        firePropertyChange("style", Integer.valueOf(oldValue), Integer.valueOf(style));
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        String oldValue = this.anchor;
        this.anchor = anchor;
        firePropertyChange("anchor", oldValue, anchor);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        int oldValue = this.row;
        this.row = row;
        firePropertyChange("row", Integer.valueOf(oldValue), Integer.valueOf(row));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        int oldValue = this.index;
        this.index = index;
        firePropertyChange("index", Integer.valueOf(oldValue), Integer.valueOf(index));
    }
}
