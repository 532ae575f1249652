// Stand-in for the cb.aloe toolbar docking library, which no registry serves: a small working
// docking pane that keeps named toolbars in rows along its four edges around a content component.
package cb.aloe.swing.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A panel with a content component in its center and named toolbars docked in rows along its
 * edges (SwingConstants.NORTH, EAST, SOUTH, WEST). A hidden toolbar keeps its name and place and
 * comes back there when docked again.
 */
public class DockPane extends JPanel {

    private static final int[] EDGES = {SwingConstants.NORTH, SwingConstants.EAST, SwingConstants.SOUTH,
        SwingConstants.WEST};
    private static final String[] CONSTRAINTS = {BorderLayout.NORTH, BorderLayout.EAST, BorderLayout.SOUTH,
        BorderLayout.WEST};

    /** Rows of toolbars (name lists) of each edge. */
    private Map<Integer, List<List<String>>> rows = new LinkedHashMap<Integer, List<List<String>>>();
    private Map<String, JToolBar> toolBars = new LinkedHashMap<String, JToolBar>();
    private Map<String, Integer> edges = new LinkedHashMap<String, Integer>();
    private List<String> hidden = new ArrayList<String>();
    private List<DockingListener> listeners = new ArrayList<DockingListener>();
    private Component content;

    /**
     * @param top    top inset
     * @param left   left inset
     * @param bottom bottom inset
     * @param right  right inset
     */
    public DockPane(int top, int left, int bottom, int right) {
        super(new BorderLayout());
        setBorder(new EmptyBorder(top, left, bottom, right));
        for (int i = 0; i < EDGES.length; i++) {
            rows.put(EDGES[i], new ArrayList<List<String>>());
        }
    }

    public void setContent(Component c) {
        if (content != null) {
            remove(content);
        }
        content = c;
        add(c, BorderLayout.CENTER);
        revalidate();
    }

    public void addDockingListener(DockingListener l) {
        listeners.add(l);
    }

    public void removeDockingListener(DockingListener l) {
        listeners.remove(l);
    }

    /**
     * Adds the toolbar at the end of the last row of the edge.
     */
    public void addToolBar(JToolBar toolBar, String name, int edge, boolean floatable) {
        List<List<String>> edgeRows = rows.get(edge);
        addToolBar(toolBar, name, edge, Math.max(edgeRows.size() - 1, 0), Integer.MAX_VALUE, floatable);
    }

    /**
     * Adds the toolbar to the given row of the edge at the given index; a row or index past the
     * last goes to the end.
     */
    public void addToolBar(JToolBar toolBar, String name, int edge, int row, int index, boolean floatable) {
        removeToolBar(name);
        List<List<String>> edgeRows = rows.get(edge);
        while (edgeRows.size() <= row) {
            edgeRows.add(new ArrayList<String>());
        }
        List<String> r = edgeRows.get(Math.min(row, edgeRows.size() - 1));
        r.add(Math.min(Math.max(index, 0), r.size()), name);
        toolBar.setFloatable(floatable);
        toolBar.setOrientation(edge == SwingConstants.NORTH || edge == SwingConstants.SOUTH
                ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
        toolBars.put(name, toolBar);
        edges.put(name, edge);
        layoutToolBars();
    }

    public void removeToolBar(String name) {
        if (toolBars.remove(name) == null) {
            return;
        }
        for (List<List<String>> edgeRows : rows.values()) {
            for (List<String> r : edgeRows) {
                r.remove(name);
            }
        }
        edges.remove(name);
        hidden.remove(name);
        layoutToolBars();
    }

    public JToolBar getToolBar(String name) {
        return toolBars.get(name);
    }

    public String[] getToolBarNames() {
        return toolBars.keySet().toArray(new String[0]);
    }

    public boolean isToolBarVisible(String name) {
        return toolBars.containsKey(name) && !hidden.contains(name);
    }

    /**
     * @return the row after the last row of the edge
     */
    public int getPreferredRow(int edge) {
        return rows.get(edge).size();
    }

    public void hideToolBar(String name) {
        if (toolBars.containsKey(name) && !hidden.contains(name)) {
            hidden.add(name);
            layoutToolBars();
            fire(name, false);
        }
    }

    public void dockToolBar(String name) {
        if (hidden.remove(name)) {
            layoutToolBars();
            fire(name, true);
        }
    }

    /** Shows a hidden toolbar again, docked where it was. */
    public void showToolBar(String name) {
        dockToolBar(name);
    }

    private void fire(String name, boolean docked) {
        int edge = edges.get(name);
        List<List<String>> edgeRows = rows.get(edge);
        int row = 0;
        int index = 0;
        for (int i = 0; i < edgeRows.size(); i++) {
            if (edgeRows.get(i).contains(name)) {
                row = i;
                index = edgeRows.get(i).indexOf(name);
            }
        }
        DockingEvent evt = new DockingEvent(this, toolBars.get(name), edge, row, index);
        for (DockingListener l : new ArrayList<DockingListener>(listeners)) {
            if (docked) {
                l.toolBarDocked(evt);
            } else {
                l.toolBarHidden(evt);
            }
        }
    }

    private void layoutToolBars() {
        for (int i = 0; i < EDGES.length; i++) {
            Component old = ((BorderLayout) getLayout()).getLayoutComponent(CONSTRAINTS[i]);
            if (old != null) {
                remove(old);
            }
            boolean horizontal = EDGES[i] == SwingConstants.NORTH || EDGES[i] == SwingConstants.SOUTH;
            Box edgeBox = horizontal ? Box.createVerticalBox() : Box.createHorizontalBox();
            for (List<String> r : rows.get(EDGES[i])) {
                JPanel rowPanel = new JPanel();
                if (horizontal) {
                    rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                } else {
                    rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
                }
                for (String name : r) {
                    if (!hidden.contains(name)) {
                        rowPanel.add(toolBars.get(name));
                    }
                }
                if (rowPanel.getComponentCount() > 0) {
                    edgeBox.add(rowPanel);
                }
            }
            if (edgeBox.getComponentCount() > 0) {
                add(edgeBox, CONSTRAINTS[i]);
            }
        }
        revalidate();
        repaint();
    }
}
