/*
 * Shows a clustering graph as a zoomable dendrogram with a level chooser beside it and two range
 * sliders around it, and turns mouse input on the tree into marking of graph nodes. setGraph
 * passes the graph to the dendrogram panel, the level chooser and the slider handler, and the
 * slider handler turns slider ranges into zoom factors and paint offsets for the panel. Clicks and
 * popup menu actions mark or unmark nodes in the graph and then call update on the ClusterViewer,
 * so setClusterViewer must have been called before the user interacts. The marked nodes, walked
 * with the graph's firstMarked/nextMarked cursor, fill the molecule table and R-group panels.
 * Hovering a node shows a molecule image and text tooltip.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.clustering.MultiNode;
import beldetia.clustering.gui.JDTSlider;
import beldetia.clustering.gui.ToolTipManager;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DendogramViewer extends JPanel implements MouseInputListener, ClipboardOwner, FocusListener {

    Log log = LogFactory.getLog(DendogramViewer.class);
    private ClusterViewer clusterViewer;
    private DendogramPanel dendogramPanel = null;
    private LevelPanel levelChooser = null;
    private MGraph graph;
    /**
     * Common parent of the top-level clusters. Set in setGraph and null when the graph has no
     * top-level cluster. A node whose parent is this root counts as a top-level cluster in the
     * table and R-group panels.
     */
    private MBaseNode root;
    private JDTSlider horizontalSlider;
    private JDTSlider verticalSlider;
    private SliderHandler sliderHandler;
    /**
     * Node currently under the mouse. mouseMoved compares it with the previous value so the
     * tooltip is only rebuilt when the hovered node changes.
     */
    private MBaseNode currentNode = null;
    private ToolTipManager tooltipManager;
    private ToolTipManager.MolToolTip tooltip = null;
    private boolean displayPropertiesInTooltips = true;
    /**
     * Node hit by the last click. The popup menu's actions and its show method read this field, so
     * it must be set before the menu is shown.
     */
    private MBaseNode clickedNode = null;
    private TreePopupMenu popupMenu = new TreePopupMenu();

    public DendogramViewer() {
        super();
        // The panel must exist before SliderHandler is built, because its constructor reads the
        // panel's maxima through initSliderValues.
        dendogramPanel = new DendogramPanel();

        dendogramPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        levelChooser = new LevelPanel(this);
        levelChooser.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        // Creates both sliders as a side effect. It must run before setLayout, which adds those
        // sliders to this panel.
        sliderHandler = new SliderHandler();

        // Tooltips are attached to the dendrogram panel, not to this container, because that panel
        // is also where the mouse listeners are registered.
        tooltipManager = new ToolTipManager(dendogramPanel);
        tooltip = tooltipManager.getToolTip();

        dendogramPanel.addMouseListener(this);
        dendogramPanel.addMouseMotionListener(this);
        dendogramPanel.setRequestFocusEnabled(true);
        dendogramPanel.addFocusListener(this);
        setLayout();


    }

    /**
     * Constructor for the DendogramViewer object
     *
     * @param g MGraph of ClusterViewer
     */
    public DendogramViewer(MGraph g) {
        this();
        setGraph(g);
    }

    public void setClusterViewer(ClusterViewer clusterViewer) {
        this.clusterViewer = clusterViewer;
    }


    /**
     * Sets the graph attribute of the DendogramViewer object
     *
     * @param g The new graph value
     */
    public void setGraph(MGraph g) {
        if (log.isTraceEnabled()) {
            log.trace("setGraph()", new Throwable().fillInStackTrace());
            log.trace("g.getPropertyCount=" + g.getPropertyCount());
            log.trace(g.logh.toString());
        }
        graph = g;
        // Takes the parent of the first top-level cluster as the shared root. With no top-level
        // clusters the root is null, and mouseMoved then shows no tooltips.
        root = (graph.getTopLevelClusterCount() == 0 ? null : graph.getTopLevelCluster(0).getParent());

        // The panel is updated first because initSliderValues below reads its new horizontal and
        // vertical maxima.
        dendogramPanel.setGraph(g);
        levelChooser.graphChanged();
        sliderHandler.initSliderValues();
    }

    public void setActiveNode(MBaseNode node) {
        tooltipManager.hideTip();
        dendogramPanel.setActiveNode(node);
        dendogramPanel.repaint();

    }

    /**
     * Detaches the listeners and releases the references held by this viewer.
     */
    public void onRemove() {
        if (log.isTraceEnabled()) {
            log.trace("onRemove()");
        }
        dendogramPanel.removeMouseListener(this);
        dendogramPanel.removeMouseMotionListener(this);
        // Drops the listeners and references set up in the constructor so the graph and nodes can
        // be released. After this call most fields are null and the viewer is not meant to be used
        // again.
        tooltipManager.unregisterComponent(this);
        tooltipManager = null;
        tooltip = null;
        popupMenu = null;
        graph = null;
        root = null;
        currentNode = null;
        clickedNode = null;
        levelChooser.onRemove();
        levelChooser = null;
        dendogramPanel = null;
        clusterViewer = null;
        horizontalSlider.removeChangeListener(sliderHandler);
        verticalSlider.removeChangeListener(sliderHandler);
        horizontalSlider = null;
        verticalSlider = null;
        sliderHandler = null;

        removeAll();
    }

    private void setLayout() {
        setLayout(new BorderLayout());

        // The horizontal slider sits above the tree and the vertical slider to its right. Their
        // thumbs choose the visible part of the tree.
        add(horizontalSlider, BorderLayout.NORTH);
        add(verticalSlider, BorderLayout.EAST);

        JSplitPane horizontalSplitPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, levelChooser, dendogramPanel);
        horizontalSplitPane.setResizeWeight(0.0);
        horizontalSplitPane.setOneTouchExpandable(false);
        // The level chooser gets a fixed 18-pixel strip, and a zero divider size with zero resize
        // weight keeps that strip from being dragged or resized.
        horizontalSplitPane.setDividerLocation(18);
        horizontalSplitPane.setDividerSize(0);
        horizontalSplitPane.setBorder(null);
        add(horizontalSplitPane, BorderLayout.CENTER);

    }

    public int getLevelCount() {
        return (graph == null ? 0 : graph.getDepth());
    }


    public LevelPanel getLevelChooser() {
        // Builds a new chooser when onRemove has cleared the field.
        if (levelChooser == null) {
            levelChooser = new LevelPanel(this);
        }
        return levelChooser;
    }

    public void updateMarvinViewPanel(MViewTablePanel p) {
        if (p == null || graph == null) return;

        // Each marked node fills one table cell. The graph's marked-node cursor is restarted with
        // firstMarked at index 0 and advanced with nextMarked after that.
        int numOfMolecules = graph.getMarkedNodeCount();
        MBaseNode n = null;
        Molecule m = null;
        p.clear();
        p.setMolCount(numOfMolecules);

        for (int i = 0; i < numOfMolecules; ++i) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();

            m = n.getMoleculeWithProperty();

            // Row kind passed to the table: 0 for a top-level cluster (parent is root), 1 for an
            // inner cluster with children, 2 for a leaf.
            int f = (n.getParent() == root ? 0 : (n.hasChildren() ? 1 : 2));

            p.setMolecule(i, m, f);
            p.setText(i, getNodeText(n, p.isDisplayProperties()));
        }
    }

    /**
     * Links hovering in the molecule table back to the tree. Moving over a table cell makes the
     * matching marked node the active node in the cluster viewer.
     */
    public void addMouseMotionListener(final MViewTablePanel tp) {
        tp.mviewTable.addMouseMotionListener(new MouseMotionListener() {

            // Last cell index handled, so repeated moves inside the same cell do no work.
            int activeCell = -1;

            public void mouseDragged(MouseEvent e) {
            }

            public void mouseMoved(MouseEvent e) {

                // Acts only while the dendrogram panel owns focus, so table hovering doesn't move
                // the highlight while the user is working elsewhere.
                if (clusterViewer == null || !dendogramPanel.isFocusOwner()) return;

                int r = tp.getActiveCellIndex(e.getPoint());

                if (r == activeCell) return;
                activeCell = r;

                MBaseNode node = null;
                // Walks the marked nodes in the same order used to fill the table until it reaches
                // the hovered index. If the index matches no marked node, node holds the last one
                // visited, or null when none are marked.
                for (int i = 0; i < graph.getMarkedNodeCount(); ++i) {
                    node = (i == 0) ? graph.firstMarked() : graph.nextMarked();
                    if (i == activeCell) break;
                }

                clusterViewer.setActiveNode(node);
            }
        });
    }

    public void updateRGroupPanel(RGroupTablePanel p) {

        if (p == null || graph == null) return;

        // Two passes over the marked nodes: the first counts the rows so setMolCount can size the
        // panel before the second pass fills it.
        int numOfMolecules = graph.getMarkedNodeCount();
        MBaseNode n = null;
        Molecule m = null;
        int rowCount = 0;

        for (int i = 0; i < numOfMolecules; ++i) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();

            // Skips clusters that are top-level, and clusters that are their parent's only child.
            // All leaves are kept.
            if (n.hasChildren() && (n.getParent() == root ||
                    n.getParent().getChildCount() == 1)) continue;

            ++rowCount;
        }

        p.clear();
        p.setMolCount(rowCount);
        rowCount = 0;
        for (int i = 0; i < numOfMolecules; ++i) {
            n = (i == 0) ? graph.firstMarked() : graph.nextMarked();

            int f = (n.getParent() == root ? 0 : (n.hasChildren() ? 1 : 2));

            // Same filter as the counting pass: leaves stay, top-level clusters (f == 0)
            // go, inner clusters stay only when they have siblings.
            if (n.hasChildren() && (f == 0 || n.getParent().getChildCount() == 1)) continue;

            p.setNode(rowCount, n, f);

            ++rowCount;
        }
    }

    private String getNodeText(MBaseNode n, boolean properties) {
        StringBuffer textBuffer = new StringBuffer();
        // Clusters are labelled with their cluster ID and leaves with their "ID" property. With
        // properties off, the text is only this line, for example "ClusterID: 7".
        textBuffer.append(n.hasChildren() ? ("ClusterID: " + n.getID()) : ("ID: " + n.getProperty("ID")));

        if (properties == false) return textBuffer.toString();
        textBuffer.append("\n");

        int countMolProp = graph.getPropertyCount();
        if (log.isTraceEnabled()) {
            log.trace("getNodeText() countMolProp=" + countMolProp);
        }
        // Clusters list each ranged property as key followed by min, max and average over the
        // cluster. Non-ranged properties show only their key, because a cluster has no single
        // value for them.
        if (n.hasChildren()) {
            for (int j = 0; j < countMolProp; j++) {
                if (graph.isRangedProperty(j)) {

                    StringBuffer buffer2 = new StringBuffer();
                    buffer2.append(graph.getPropertyKey(j));
                    buffer2.append(": ");
                    // If one of the range lookups throws IllegalArgumentException, the values
                    // formatted so far are kept and the remaining ones are left out for that
                    // property.
                    try {
                        buffer2.append(TreeTableModel.format(graph.getPropertyMin(graph.getPropertyKey(j), n)));
                        buffer2.append(", ");
                        buffer2.append(TreeTableModel.format(graph.getPropertyMax(graph.getPropertyKey(j), n)));
                        buffer2.append(", ");
                        buffer2.append(TreeTableModel.format(graph.getPropertyAverage(graph.getPropertyKey(j), n)));
                    } catch (IllegalArgumentException e) {
                    }
                    textBuffer.append(buffer2);
                } else {
                    textBuffer.append(graph.getPropertyKey(j));
                }
                // Lines are joined with newlines, with none after the last property.
                if (j < (countMolProp - 1)) {
                    textBuffer.append("\n");
                }
            }

        } else {
            for (int j = 0; j < countMolProp; j++) {
                // For a leaf, any exception while reading a property drops the rest of that
                // property's line, including its trailing newline.
                try {
                    if (graph.isRangedProperty(j)) {
                        textBuffer.append(graph.getPropertyKey(j));
                        textBuffer.append(": ");
                        textBuffer.append(TreeTableModel.format(graph.getProperty(graph.getPropertyKey(j), n)));
                    } else {
                        textBuffer.append(graph.getPropertyKey(j));
                        textBuffer.append(": ");
                        textBuffer.append(n.getProperty(graph.getPropertyKey(j)));
                    }
                    if (j < (countMolProp - 1)) {
                        textBuffer.append("\n");
                    }
                } catch (Exception e) {
                }
            }
        }
        return textBuffer.toString();
    }


    public int getCoordOfLevel(int level) {
        return dendogramPanel.getCoordOfLevel(level);
    }


    /**
     * Finds the selected level in the DendogramViewer
     *
     * @param yPaintCoord the coordinate of the paint
     * @return the level for the given coordinate
     */
    public int getLevelFromCoord(int yPaintCoord) {
        return dendogramPanel.getLevelFromCoord(yPaintCoord);
    }


    /**
     * Unmarks all nodes
     */
    public void unmarkAllNodes() {
        if (log.isTraceEnabled()) {
            log.trace("unmarkAllNodes()");
        }
        graph.unmarkAllNodes();
        levelChooser.clearSelection();
        clusterViewer.update();
    }


    /**
     * Marks the nodes of the given level
     *
     * @param level the level to mark
     */
    public void markLevel(int level) {
        if (log.isTraceEnabled()) {
            log.trace("markLevel() level=" + level);
        }
        graph.markLevel(level);
        clusterViewer.update();
    }


    /**
     * Unmarks the nodes from the level parameter
     *
     * @param level the level to unmark
     */
    public void unmarkLevel(int level) {
        if (log.isTraceEnabled()) {
            log.trace("unmarkLevel() level=" + level);
        }
        graph.unmarkLevel(level);
        clusterViewer.update();
    }


    public void setDisplayID(boolean b) {
        dendogramPanel.setDisplayID(b);
    }

    public void setDisplayPropertiesInTooltips(boolean b) {
        displayPropertiesInTooltips = b;
    }

    /**
     * Sets the correct levels to marked based on the mouse event
     *
     * @param e the mouse event
     */
    public void mouseClicked(java.awt.event.MouseEvent e) {
        if (graph == null) return;

        clickedNode = dendogramPanel.calculateNodeFromPaintCoordinates(e.getX(), e.getY());

        // A right click only opens the context menu for the node under the mouse and never changes
        // the marks.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) { //right mouse button clicked
            processRighClick(e);
            return;
        }
        if (clickedNode == null) {
            // A plain click on empty space clears all marks. With Ctrl or Shift held, the existing
            // selection is kept.
            if (!e.isControlDown() && !e.isShiftDown()) {
                unmarkAllNodes();
                repaint();
            }
            return;
        }
        // levels to go down
        int levelsUnder = graph.getDepth() - clickedNode.getDepth();
        clusterViewer.setActiveNode(clickedNode);
        if (e.getClickCount() == 1) {
            processMouseClick(e, levelsUnder);
        } else if (e.getClickCount() == 2) {
            processDoubleClick(e, levelsUnder);
        }
        repaint();
    }

    private void processRighClick(MouseEvent e) {
        if (clickedNode != null) {
            // Tips are turned off so a tooltip doesn't cover the popup. mouseMoved also returns
            // early while the popup is visible.
            tooltipManager.enableTips(false);
            // Places the menu 15 pixels right of and below the click so it doesn't hide the
            // clicked node.
            popupMenu.show(this, e.getX() + 15, e.getY() + 15);
        }
    }

    private void processMouseClick(MouseEvent e, int levelCountUnderClickedNode) {

        // Without Ctrl or Shift a click replaces the selection. With either modifier it adds to
        // the selection or edits it.
        if (!e.isControlDown() && !e.isShiftDown()) unmarkAllNodes();
        if (e.isShiftDown()) {
            // Ctrl+Shift on a marked node unmarks the node's whole subtree, level by level from 0
            // down to the deepest level.
            if (e.isControlDown() && clickedNode.isMarked()) {
                for (int i = 0; i <= levelCountUnderClickedNode; i++) {
                    clickedNode.unmarkLevelUnder(i);
                }
            } else if (e.isAltDown()) {
                clickedNode.mark();
                clickedNode.markLevelUnder(levelCountUnderClickedNode);
            } else { // Shift marks every level under the clicked node
                for (int i = 0; i <= levelCountUnderClickedNode; i++) {
                    clickedNode.markLevelUnder(i);
                }
            }
        } else if (e.isControlDown()) { // Control toggles the clicked node
            if (clickedNode.isMarked()) {
                clickedNode.unmark();
            } else {
                clickedNode.mark();
            }
        } else if (e.isAltDown()) {
            clickedNode.mark();
            clickedNode.markLevelUnder(levelCountUnderClickedNode);
        } else {
            clickedNode.mark();
        }

        clusterViewer.update();
    }

    /**
     * A double click marks every level under the clicked node, from 0 to the deepest. Ctrl or
     * Shift keep the marks that already exist.
     */
    private void processDoubleClick(MouseEvent e, int levelCountUnderClickedNode) {

        if (!e.isControlDown() && !e.isShiftDown()) unmarkAllNodes();

        for (int i = 0; i <= levelCountUnderClickedNode; i++) {
            clickedNode.markLevelUnder(i);
        }

        clusterViewer.update();
    }

    public void mouseEntered(MouseEvent e) {
        tooltipManager.enableTips(true);
    }


    public void mouseExited(MouseEvent e) {
        tooltipManager.enableTips(false);
    }


    public void mousePressed(java.awt.event.MouseEvent e) {

    }


    public void mouseReleased(java.awt.event.MouseEvent e) {
    }


    public void mouseDragged(java.awt.event.MouseEvent e) {
    }

    /**
     * Sets the tooltip at the mouse position
     *
     * @param e the mouse event
     */
    public void mouseMoved(java.awt.event.MouseEvent e) {

        // Tooltips need a graph with a root. They are suppressed while the popup menu is open so
        // hovering can't replace the node the menu acts on.
        if (graph == null || root == null || popupMenu.isVisible()) return;

        // Turns tips back on after a right click or after the mouse left the panel, once the mouse
        // moves over the tree again.
        if (!tooltipManager.isTipsEnabled()) {
            tooltipManager.enableTips(true);
        }

        MBaseNode lastNode = currentNode;
        currentNode = dendogramPanel.calculateNodeFromPaintCoordinates(e.getX(), e.getY());
        dendogramPanel.setActiveNode(currentNode);

        if (currentNode != null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        // The molecule image is rendered only when the hovered node changes. Moving within one
        // node, or within empty space, reuses the current tip.
        if (tooltip != null && currentNode != lastNode) {
            if (currentNode == null) {
                tooltip.update(null, null);
            } else {
                Image image = (Image) currentNode.getMoleculeWithProperty().toObject("image:w100,h100,#ffffD7");
                tooltip.update(image, getNodeText(currentNode, displayPropertiesInTooltips));
            }
            repaint();
        }
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Owns the two range sliders and turns their thumb positions into zoom factors and offsets for
     * the dendrogram panel. Any change on either slider recomputes the zoom and repaints.
     */
    public class SliderHandler implements ChangeListener {

        public SliderHandler() {
            // Creates the sliders the enclosing viewer stores in its fields. The enclosing
            // constructor relies on this before it lays out the panel.
            horizontalSlider = new JDTSlider(SwingConstants.HORIZONTAL, 0, 100, 0, 100);
            verticalSlider = new JDTSlider(SwingConstants.VERTICAL, 0, 100, 0, 100);

            horizontalSlider.addChangeListener(this);
            verticalSlider.addChangeListener(this);

            initSliderValues();
        }

        public void stateChanged(ChangeEvent c) {
            calculateZoom();
            repaint();
        }

        /**
         * Sets each slider's maximum to the panel's extent and spreads its thumbs over the full
         * range, so a fresh graph is shown whole at zoom 1.
         */
        private void initSliderValues() {
            int horizontalMaximum = dendogramPanel.getHorizontalMaximum();
            int verticalMaximum = dendogramPanel.getVerticalMaximum();

            horizontalSlider.setMaximum(horizontalMaximum);
            verticalSlider.setMaximum(verticalMaximum);
            horizontalSlider.setValues(0, horizontalMaximum);
            verticalSlider.setValues(0, verticalMaximum);
            calculateZoom();
        }

        private void calculateZoom() {

            // Zoom is the selected span divided by the full range. For example, vertical thumbs at
            // 25 and 75 on a 0 to 100 slider give 50/100 = 0.5.
            float yZoom =
                    ((float) (verticalSlider.getMaxValue() - verticalSlider.getMinValue()) /
                            (float) (verticalSlider.getMaximum() - verticalSlider.getMinimum()));
            // The vertical offset is measured from the top of the range: with the upper thumb at
            // 75 of 100 it is -(100 - 75) = -25.
            float paintingOffsetY = -((float) (verticalSlider.getMaximum() - verticalSlider.getMaxValue()));

            float xZoom =
                    ((float) (horizontalSlider.getMaxValue() - horizontalSlider.getMinValue()) /
                            (float) (horizontalSlider.getMaximum() - horizontalSlider.getMinimum()));
            // The horizontal offset is measured from the lower end: with the lower thumb at 25
            // from a minimum of 0 it is -25.
            float paintingOffsetX = -((float) (horizontalSlider.getMinValue() - horizontalSlider.getMinimum()));

            dendogramPanel.setZoomFactors(xZoom, yZoom);
            dendogramPanel.setPaintingOffsets(paintingOffsetX, paintingOffsetY);
        }
    }

    /**
     * Context menu for clickedNode. Each action changes marks on that node and then asks the
     * cluster viewer to refresh.
     */
    public class TreePopupMenu extends JPopupMenu {
        JMenuItem mark;
        JMenuItem unmark;
        JMenuItem markLeaves;
        JMenuItem markChildren;
        JMenuItem multiMark;
        JMenuItem copyToClipboard;

        TreePopupMenu() {
            unmark = new JMenuItem("Unmark node");
            unmark.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clickedNode.unmark();
                    clusterViewer.update();
                }
            });

            mark = new JMenuItem("Mark node");
            mark.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clickedNode.mark();
                    clusterViewer.update();
                }
            });

            markChildren = new JMenuItem("Mark children");
            markChildren.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Marks every level from 0 down to the deepest under the node, like a double
                    // click, but without clearing other marks first.
                    int levelsUnder = graph.getDepth() - clickedNode.getDepth();
                    for (int i = 0; i <= levelsUnder; i++) {
                        clickedNode.markLevelUnder(i);
                    }
                    clusterViewer.update();

                }
            });
            markLeaves = new JMenuItem("Mark leaf nodes");
            markLeaves.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Marks only the deepest level under the node, the same level count the Alt
                    // click uses.
                    clickedNode.markLevelUnder(graph.getDepth() - clickedNode.getDepth());
                    clusterViewer.update();
                }
            });

            multiMark = new JMenuItem("Mark instances");
            multiMark.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Replaces the whole selection with the instances of the clicked node. It
                    // casts the node to MultiNode, so it only works on such nodes.
                    clickedNode.getGraph().unmarkAllNodes();
                    for (int i = 0; i < ((MultiNode) clickedNode).countInstances(); i++) {
                        ((MultiNode) clickedNode).instance(i).mark();
                    }
                    clusterViewer.update();
                }
            });

            copyToClipboard = new JMenuItem("Copy to clipboard");
            copyToClipboard.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    Clipboard clipboard;
                    // If the system clipboard is denied by a SecurityException, a local clipboard
                    // is used so the copy still succeeds inside the application.
                    try {
                        clipboard = Toolkit.getDefaultToolkit().
                                getSystemClipboard();
                    } catch (SecurityException sex) {
                        System.err.println("Warning: Cannot access system clipboard -> using local");
                        clipboard = new Clipboard("MCSClipboard");
                    }
                    StringSelection ss = new StringSelection(clickedNode.getMoleculeWithProperty().toFormat("mrv"));
                    // This viewer is given as owner, and its lostOwnership callback does nothing.
                    clipboard.setContents(ss, DendogramViewer.this);
                }
            });
        }

        @Override
        public void show(Component invoker, int x, int y) {

            // The items are rebuilt on every show so the menu offers Mark or Unmark from the
            // node's current state, and the subtree items only for nodes with children.
            removeAll();
            if (clickedNode.isMarked()) add(unmark);
            else add(mark);

            if (clickedNode.hasChildren()) {
                add(markLeaves);
                add(markChildren);
            }
            add(copyToClipboard);

            super.show(invoker, x, y);
        }
    }

}
