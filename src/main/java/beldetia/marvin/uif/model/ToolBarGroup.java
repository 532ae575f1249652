package beldetia.marvin.uif.model;

/**
 * A toolbar: its items and its docking place (anchor "north", "south", "east" or "west", row
 * and index in the row; -1 for a row or index not yet known).
 */
public interface ToolBarGroup extends ItemGroup, StyledItem {

    String getAnchor();

    void setAnchor(String anchor);

    int getRow();

    void setRow(int row);

    int getIndex();

    void setIndex(int index);
}
