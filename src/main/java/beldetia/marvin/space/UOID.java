package beldetia.marvin.space;

/**
 * Identifies a usable object of the scene by the index of its cell, the index of its component
 * within the cell and the index of a part within the component (-1: the component itself).
 */
public class UOID {
    private int cellIndex;
    private int componentIndex;
    private int componentPartIndex;

    public UOID(int cellIndex, int componentIndex) {
        this(cellIndex, componentIndex, -1);
    }

    public UOID(int cellIndex, int componentIndex, int componentPartIndex) {
        this.cellIndex = cellIndex;
        this.componentIndex = componentIndex;
        this.componentPartIndex = componentPartIndex;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    public int getComponentIndex() {
        return componentIndex;
    }

    public void setComponentIndex(int componentIndex) {
        this.componentIndex = componentIndex;
    }

    public int getComponentPartIndex() {
        return componentPartIndex;
    }

    public boolean equals(Object o) {
        if (!(o instanceof UOID)) {
            return false;
        }
        UOID id = (UOID) o;
        return id.cellIndex == cellIndex && id.componentIndex == componentIndex
                && id.componentPartIndex == componentPartIndex;
    }

    public int hashCode() {
        return (cellIndex * 31 + componentIndex) * 31 + componentPartIndex;
    }
}
