/*
 * Main cluster display: a vertical split pane with the dendogram viewer on top and a bottom panel
 * chosen by the mode. The bottom panel is the MView table, the R-group table, the tree table in a
 * scroll pane, or a progress panel. Each mode setter swaps the bottom component while keeping the
 * divider where it was, and update refreshes whichever bottom panel depends on the dendogram.
 * setGraph and updateStructure push the same graph into the dendogram viewer and the tree table,
 * and both constructors run init before anything else.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ClusterViewer extends JPanel {
	public final static int EMPTY_MODE = 0;
	public final static int MVIEW_MODE = 1;
	public final static int TREETABLE_MODE = 2;
	public final static int RGROUPTABLE_MODE = 3;

    /**
     * Highlight color for marked items; ChartPanel also uses it as its base bar color.
     */
    public final static Color MARK_COLOR = new Color(0,160,200);
    public final static Color MARK_COLOR_BRIGHT = Color.WHITE;
    public final static Color MARK_COLOR_SHADE = new Color(221,221,231);

	JSplitPane splitPane;
	DendogramViewer dendogramViewer;
	MViewTablePanel mviewTable;
	RGroupTablePanel rGroupTable;
	TreeTable treeTable;
	ProgressMonitorPanel progressPanel;

	MGraph graph = null;

	/**
	 * Starts empty even though the MView table is placed in the split pane, so update only
	 * repaints until a mode is chosen.
	 */
	private int mode = EMPTY_MODE;

	public ClusterViewer() {
		init();
	}

	public ClusterViewer(MGraph g) {
		init();
		setGraph(g);
	}

	/**
	 * Releases the child views and the split pane, and after this, calls to the mode or graph
	 * methods would reach nulled fields.
	 */
	public void onRemove() {
		mviewTable.onRemove();
		mviewTable = null;
		rGroupTable = null;
		treeTable.onRemove();
		treeTable = null;
		dendogramViewer.onRemove();
		dendogramViewer = null;
		graph = null;
		splitPane.removeAll();
		splitPane=null;
		removeAll();
	}

	public void setGraph (MGraph g) {
		graph = g;
		dendogramViewer.setGraph(g);
		treeTable.setGraph(g);
		update();
	}

	private void init() {
		dendogramViewer = new DendogramViewer();
		dendogramViewer.setClusterViewer(this);
		mviewTable = new MViewTablePanel();
		// The MView table receives the mouse-motion events from the dendogram.
		dendogramViewer.addMouseMotionListener(mviewTable);
		rGroupTable = new RGroupTablePanel(this);
		treeTable = new TreeTable();
		treeTable.setClusterViewer(this);
		progressPanel = new ProgressMonitorPanel(" ", " ", 0, 100);

		setLayout();
	}

	/**
	 * In tree-table and empty modes, the repaint below is all that happens.
	 */
	public void update() {
		switch (mode) {
			case MVIEW_MODE:
				dendogramViewer.updateMarvinViewPanel(mviewTable);
				break;
			case RGROUPTABLE_MODE:
				dendogramViewer.updateRGroupPanel(rGroupTable);
				break;
		}
		repaint();
	}

	/**
	 * Sends the stored graph again so both views rebuild from it, then refreshes the mode's bottom
	 * panel.
	 */
	public void updateStructure() {
		dendogramViewer.setGraph(graph);
		treeTable.setGraph(graph);

		if (mode == MVIEW_MODE)
			dendogramViewer.updateMarvinViewPanel(mviewTable);
		else if (mode == RGROUPTABLE_MODE)
			dendogramViewer.updateRGroupPanel(rGroupTable);
		repaint();
	}

	public void setActiveNode(MBaseNode node) {
		dendogramViewer.setActiveNode(node);
		if (mode == TREETABLE_MODE) {
			//TODO: select this node in table
		}
	}

	public ProgressMonitorPanel getProgressPanel() {
		return progressPanel;
	}

	/**
	 * Turning progress off restores the panel for the saved mode through setMode; in EMPTY_MODE no
	 * case matches, so the progress panel stays.
	 */
	public void setProgressMode(boolean b) {
		if (b) {
			int divloc = splitPane.getDividerLocation();
			splitPane.setBottomComponent(progressPanel);
			splitPane.setDividerLocation(divloc);
			validate();
		} else {
			setMode(mode);
		}
	}

	public int getMode() { return mode; }

	public boolean isMViewMode(){ return mode == MVIEW_MODE; }

	public boolean isRGroupMode(){ return mode == RGROUPTABLE_MODE; }

	public boolean isTreeTableMode(){ return mode == TREETABLE_MODE; }

	public void setMode(int mode) {
		switch (mode) {
			case MVIEW_MODE: setMViewMode();
				break;
			case TREETABLE_MODE: setTreeTableMode();
				break;
			case RGROUPTABLE_MODE: setRGroupMode();
				break;
		}
	}

	public void setMViewMode() {
		mode = MVIEW_MODE;
		// The divider position is read before the swap and set again after it, so changing the
		// bottom panel keeps the user's split.
		int divloc = splitPane.getDividerLocation();
		splitPane.setBottomComponent(mviewTable);
		splitPane.setDividerLocation(divloc);
		update();
		validate();
	}

	public void setRGroupMode() {
		mode = RGROUPTABLE_MODE;
		int divloc = splitPane.getDividerLocation();
		splitPane.setBottomComponent(rGroupTable);
		splitPane.setDividerLocation(divloc);
		update();
		validate();
	}

	public void setTreeTableMode() {
		mode = TREETABLE_MODE;
		int divloc = splitPane.getDividerLocation();
		// Each call wraps the tree table in a new scroll pane and re-sorts its rows by size, and
		// only a repaint follows, not update or validate.
		splitPane.setBottomComponent(new JScrollPane(treeTable));
		treeTable.sortBySize();
		splitPane.setDividerLocation(divloc);
		repaint();
	}

	public void setDisplayIDInDendogram(boolean b) {
		dendogramViewer.setDisplayID(b);
		update();
	}

	public void setDisplayPropertiesInTooltips(boolean b) {
		dendogramViewer.setDisplayPropertiesInTooltips(b);
		update();
	}

	public void setDisplayPropertiesInMViewTable(boolean b) {
		mviewTable.setDisplayProperties(b);
		update();
	}

	private void setLayout() {
		setLayout(new BorderLayout());
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, dendogramViewer, mviewTable);
		splitPane.setOneTouchExpandable(false);
		// The top pane starts 200 pixels tall.
		splitPane.setDividerLocation(200);
		add(splitPane, BorderLayout.CENTER);
	}
}
