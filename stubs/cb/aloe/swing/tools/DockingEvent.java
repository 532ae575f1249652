// Stand-in for the cb.aloe toolbar docking library, which no registry serves: a small working
// docking pane that keeps named toolbars in rows along its four edges around a content component.
package cb.aloe.swing.tools;

import java.util.EventObject;

import javax.swing.JToolBar;

/** A toolbar of a dock pane has been docked, floated or hidden. */
public class DockingEvent extends EventObject {

    private JToolBar toolBar;
    private int edge;
    private int row;
    private int index;

    DockingEvent(DockPane source, JToolBar toolBar, int edge, int row, int index) {
        super(source);
        this.toolBar = toolBar;
        this.edge = edge;
        this.row = row;
        this.index = index;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    /** @return the edge as a SwingConstants value: NORTH, EAST, SOUTH or WEST */
    public int getEdge() {
        return edge;
    }

    public int getRow() {
        return row;
    }

    public int getIndex() {
        return index;
    }
}
