package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 *
 * This class is used to draw a dendogram of a graph in a scalable, axis-parallel plane unit of the clustering clustering.gui.
 * This plane uses painted coordinates (integer) and non painted ones (float). The non painted coordinates
 * are used to simulate a plane with constant size independly of the size of the actual components.
 * During painting levels from top to bottom, and clusters from left to right.
 *
 */
public class DendogramPanel extends JPanel {

    /**
     * This field determines the empty space, measured in graphical points, between the left and
     * right edge of a cluster The root cluster is excluded!!!!
     */
    private static final int DEFAULT_GAP_BETWEEN_NODES = 4;

    /**
     * This field determines the empty space, measured in graphical points, between two clusters, or between the first and
     * last node of a cluster and the left and right edge of a cluster. The number of nodes
     * (data points) under a given cluster (sub-cluster) is also non-decreasing wrt. expansion.
     * The root cluster is excluded!!!!
     */
    private static final int DEFAULT_GAP_BETWEEN_CLUSTERS = 4;

    /**
     * This field denominates the height of a level (with level -1)
     */
    private static final int DEFAULT_LEVEL_HEIGHT = 60;

    // Default borders if needed (if no algorithm is available)
    private static final int LEFT_BORDER = 5;

    private static final int RIGHT_BORDER = 5;
    private static final int TOP_BORDER = 20;
    private static final int BOTTOM_BORDER = 20;

    /**
     * This field determines the size of the line-end marks.
     */
    private static int DEFAULT_MARK_SIZE = 3;

    /**
     * Mouse sensitivity in x-direction. How far might the mouse be from the actual node position to match the node.
     */
    private static int DEFAULT_MOUSE_SENSITIVITY_X = 6;

    /**
     * This field determines the vertical gap between two neighbor nodes if both of them are leaf nodes.
     * Otherwise this gap is half of the horizontal (or vertical) width of the given cluster's subtree.
     */
    private float gapBetweenNodes = DEFAULT_GAP_BETWEEN_NODES;

    /**
     * This field determines the horizontal gap between two neighbour clusters.
     */
    private float gapBetweenClusters = DEFAULT_GAP_BETWEEN_CLUSTERS;

    /**
     * This field determines the size of the line-end marks.
     * Default is 3.
     */
    private int markSize = DEFAULT_MARK_SIZE;

    /**
     * This value is used by the paint method to scroll the painting area
     * by these values. Initial values are 0.
     */
    private float paintingOffsetX = 0, paintingOffsetY = 0;

    /**
     * This field determines the current line width used by the graphics during painting.
     * Must be odd. initial value is 1.
     */
    private float currentLineWidth = 1;

    /** This field determines the current scale factor that is used to
     * calculate paint coordinates from plane coordinates.
     */
    private float xZoom = 1;
    private float yZoom = 1;

    /** This field determines the current scale factor that is used to
     * calculate plane coordinates from paint coordinates.
     */
    private float xFrameZoom = 1;
    private float yFrameZoom = 1;

    // The height of a level currently (unit height is DEFAULT_LEVEL_HEIGHT).
    private float levelHeight = DEFAULT_LEVEL_HEIGHT;

    // Global offset that is enlarged by each node painted horizontally.
    private float offset;

    private boolean displayID = false;

    private MGraph graph;

    // This field stores the level count of the actual graph
    // Precondition: set iff graph != null
    private int levelCount = 0;

    /**
     * This field stores the root node of the actual graph. It must not be null to begin painting (to do anything).
     */
    private MBaseNode root;

    /**
     * Which node is the active one.
     */
    private MBaseNode activeNode;

    /**
     * Mouse sensitivity in x-direction. How far might the mouse be from the actual node position to match the node.
     */
    private int mouseXSensitivity = DEFAULT_MOUSE_SENSITIVITY_X;


    /* ************************************ */
    //			static block for colors
    /* ************************************ */
    private static int COLOR_NUMBER = 5;
    private static Color COLOR[] = new Color[COLOR_NUMBER];
    static {
        COLOR[0] = Color.RED;
        COLOR[1] = Color.BLUE;
        COLOR[2] = Color.GREEN;
        COLOR[3] = Color.YELLOW;
        COLOR[4] = Color.MAGENTA;
    }

    /**
     * Sets the graph to be viewed.
     * @param g graph to be viewed
     */
    public void setGraph(MGraph g) {
        this.graph = g;
        levelCount = graph.getDepth();
        // The root is the shared parent of the top-level clusters. It is null when there are none,
        // and then paintGraph draws nothing.
        root = (graph.getTopLevelClusterCount() == 0) ? null : graph.getTopLevelCluster(0).getParent();
        // The frame zoom depends on getHorizontalMaximum and getVerticalMaximum, which both depend
        // on the graph just set, so it has to be recomputed here.
        setFrameZoom();
    }

    /**
     * Returns in painted coordinates how wide the actual tree is.
     */
    public int getHorizontalMaximum() {
        // Without levels a fixed width of 100 is used, so setFrameZoom never divides by zero for
        // an empty graph.
        return (levelCount > 0) ? (int) horizontalSizeUnder(root) + LEFT_BORDER + RIGHT_BORDER : 100;
    }

    /**
     * Returns in painted coordinates how high the actual tree is.
     */
    public int getVerticalMaximum() {
        return levelCount * DEFAULT_LEVEL_HEIGHT + TOP_BORDER + BOTTOM_BORDER;
    }

    /**
     * Tells whether an actual node's clusterID be displayed next to the node
     * or not.
     */
    public void setDisplayID(boolean b) {
        displayID = b;
    }

    /**
     * Sets the painting coordinate offsets.
     * @param x
     * @param y
     */
    public void setPaintingOffsets(float x, float y) {
        paintingOffsetX = x;
        paintingOffsetY = y;

    }
    /**
     * Sets the zoom factors. Nonzero.
     * @param xz
     * @param yz
     */
    public void setZoomFactors(float xz, float yz) {
        xZoom = xz;
        yZoom = yz;

    }

    /**
     * Sets the actual plane zoom.
     */
    private void setFrameZoom() {
        // The frame zoom stretches the constant-size plane onto the current component. For
        // example, a width of 500 over a maximum of 250 gives 2 painted points per plane unit.
        xFrameZoom = ((float) getWidth()) / getHorizontalMaximum();
        yFrameZoom = ((float) getHeight()) / getVerticalMaximum();
    }

    @Override
    public void paint(Graphics g) {
        // The background is cleared before the stroke is set and the tree is drawn over it.
        super.paint(g);
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setStroke(new BasicStroke(currentLineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        }
        paintGraph(g);
    }

    /**
     * Returns the level (starting from 1) at the given paint y coordinate.
     */
    public int getLevelFromCoord(int yPaintCoord) {
        // Levels count from 1. For example, with levelHeight 60 a plane y of 130 falls in level 1
        // + 2 = 3.
        return 1 + (int) (yPaintCoordToYCoord(yPaintCoord) / levelHeight);
    }

    /**
     *@return -1 if the level number is invalid.
     */
    public int getCoordOfLevel(int level) {
        if (level >= 1 && level <= levelCount) {
            // This returns the middle of the level band. For example, level 2 maps to plane y 1.5
            // * 60 = 90.
            return yCoordToPaintYCoord((0.5f + (level - 1)) * levelHeight);
        } else {
            return -1;
        }
    }

    public void setActiveNode(MBaseNode node) {
        this.activeNode = node;
    }

    /**
     * @return the node at the given paint coordinates (and null if the given coordinates do not match any
     * node on the tree (that is in the graph)).
     */
    public MBaseNode calculateNodeFromPaintCoordinates(int xPaintCoord, int yPaintCoord) {
        int level = getLevelFromCoord(yPaintCoord);
        float xCoord = xPaintCoordToXCoord(xPaintCoord);
        // The pixel sensitivity is converted to plane units by mapping a second point that many
        // pixels to the right, so the tolerance follows the current zooms.
        float xTolCoord = xPaintCoordToXCoord(xPaintCoord + mouseXSensitivity);
        float xTolerance = Math.abs(xTolCoord - xCoord);

        MBaseNode searchNode = root;
        // Starting one tolerance to the left lets a click slightly left of a node's line still
        // fall inside that node's slot.
        float offset = (0 - xTolerance);
        float nextHorizontalSize;

        // Each iteration descends one level from the root, choosing the child whose horizontal
        // slot contains xCoord.
        for (int tmpLevel = level; tmpLevel > 0; tmpLevel--) {

            MBaseNode child = searchNode.getFirstVisibleChild();
            if (child == null) {
                return null;
            }
            MBaseNode firstChld = child;
            // On the deepest level every leaf takes exactly one gapBetweenNodes. Higher up, a slot
            // is the child's subtree width plus both gaps, matching how paintCluster advances
            // offset.
            nextHorizontalSize =
                    (tmpLevel == 1 && level == levelCount) ?
                        gapBetweenNodes : horizontalSizeUnder(child) + gapBetweenNodes + gapBetweenClusters;

            boolean foundClusterOnThisLevel = (xCoord < offset + nextHorizontalSize);
            // Visible siblings form a ring through getVisibleFollower. Coming back to the first
            // child means xCoord lies to the right of every sibling.
            while (!foundClusterOnThisLevel) {
                offset += nextHorizontalSize;
                child = child.getVisibleFollower();
                if (child == firstChld) {
                    return null;
                }
                nextHorizontalSize = (tmpLevel == 1 && level == levelCount) ?
                        gapBetweenNodes : horizontalSizeUnder(child) + gapBetweenNodes + gapBetweenClusters;

                foundClusterOnThisLevel = (xCoord < offset + nextHorizontalSize);
            }
            searchNode = child;
        }
        // This is the found node's centre, as the midpoint of its first and last child, minus the
        // click's distance from the slot start. Only values in [-2 * tolerance, 0] count as a hit.
        float gap =
                (firstChildDistFromClusterBegin(searchNode) + lastChildDistFromClusterBegin(searchNode)) / 2f -
                (xCoord - offset);
        if (gap < -2f * xTolerance || gap > 0) {
            return null;
        } else {
            return searchNode;
        }
    }

    /**
     * - The graph must be set.<br>
     * - Returns x coordinate of the actual cluster.<br>
     */
    private float paintCluster(Graphics g, MBaseNode cluster) {
        // If cluster has no children
        MBaseNode firstChild = cluster.getFirstVisibleChild();
        // A node without visible children is painted at the current global offset, and the offset
        // is then advanced past it. The recursion's left-to-right layout rests on this.
        if (firstChild == null) {
            //@todo how many gaps under an empty cluster?
            float tmpOffset = offset;
            offset +=
                    (cluster.getLastChild() == null) ?
                        gapBetweenNodes : gapBetweenNodes + gapBetweenClusters;
            return tmpOffset;
        }
        // If cluster has at least one child.
        float yCoordParent = cluster.getDepth() * levelHeight;
        float yCoordChild = yCoordParent + levelHeight;
        // Children must be painted strictly left to right, because each recursive call advances
        // the shared offset that becomes the next child's x coordinate.
        float xCoordFirst = paintCluster(g, firstChild), xCoordLast = xCoordFirst, xCoordParent = xCoordFirst;
        paintNode(firstChild, g, xCoordLast, yCoordChild, yCoordParent);
        for (MBaseNode tmp = firstChild.getVisibleFollower(); tmp != firstChild; tmp =
                tmp.getVisibleFollower()) {
            xCoordLast = paintCluster(g, tmp);
            paintNode(tmp, g, xCoordLast, yCoordChild, yCoordParent);
        }
        // When the children are leaves, an extra cluster gap separates this group from the next
        // cluster.
        if (firstChild.getFirstChild() == null) {
            offset += gapBetweenClusters;
        }
        // Calculate the middle point of the cluster on the upper level
        xCoordParent += xCoordLast;
        // The parent sits midway between its first and last child, truncated to a whole plane
        // unit. For example, children at 10 and 25 put the parent at 17.
        xCoordParent = (int) (xCoordParent / 2f);
        // The root is not painted!!!!
        if (cluster != root) {
            drawLine(g, xCoordFirst, yCoordParent, xCoordLast, yCoordParent, Color.BLACK);
        }
        return xCoordParent;
    }

    /**
     * Paints the vertical line of the node and its mark.
     */
    private void paintNode(MBaseNode node, Graphics g, float xCoord, float yCoord, float yCoordParent) {
        drawLine(g, xCoord, yCoord, xCoord, yCoordParent, calculateColor(node));
        drawNode(g, xCoord, (yCoord + yCoordParent) / 2f, node.isMarked(), (node == activeNode));
    }

    /**
     * - The graph must be set.<br>
     */
    private void paintGraph(Graphics g) {
        if (root != null) {
            // Counter initialization
            offset = 0;
            // The offset accumulates during the recursive layout, so it must be reset before every
            // paint, or the tree would drift right on each repaint.
            paintCluster(g, root);
        }
    }

    /* ************************************************************ *
     * ****************** Graphical support methods ***************** *
     * ************************************************************ */
    private void drawLine(Graphics g, float x1, float y1, float x2, float y2, Color color) {
        // The color is switched only when it differs from the current one.
        if (!g.getColor().equals(color)) {
            g.setColor(color);
        }
        // Colored lines get a filled rectangle around their midpoint. With markSize 3 it is 7 wide
        // and 19 high. The color is then reset so the line itself is always drawn black.
        if (!color.equals(Color.BLACK)) {
            g.fillRect(xCoordToPaintXCoord((x1 + x2) / 2f) - markSize, yCoordToPaintYCoord((y1 + y2) / 2f) -
                    markSize * 3, 2 * markSize + 1, 6 * markSize + 1);
            g.setColor(Color.BLACK);
        }
        g.drawLine(xCoordToPaintXCoord(x1), yCoordToPaintYCoord(y1), xCoordToPaintXCoord(x2),
                yCoordToPaintYCoord(y2));
    }

    /**
     * This method does not change the actual color of the graphics.
     */
    private void drawMark(Graphics g, float xCoord, float yCoord) {
        Color c = g.getColor();
        g.setColor(ClusterViewer.MARK_COLOR);
        g.fillRect(xCoordToPaintXCoord(xCoord) - markSize, yCoordToPaintYCoord(yCoord) - markSize, 2 *
                markSize + 1, 2 * markSize + 1);
        g.setColor(c);
    }

    /**
     * This method does not change the actual color of the graphics.
     */
    private void drawMarkable(Graphics g, float xCoord, float yCoord) {
        Color c = g.getColor();
        g.setColor(ClusterViewer.MARK_COLOR);
        g.drawRect(xCoordToPaintXCoord(xCoord) - markSize, yCoordToPaintYCoord(yCoord) - markSize, 2 *
                markSize, 2 * markSize);
        g.setColor(c);
    }

    /**
     * This method does not change the actual color of the graphics.
     */
    private void drawActiveMark(Graphics g, float xCoord, float yCoord) {
        // The inner white square is half the mark size. For example, markSize 3 gives ms 1 and a 3
        // x 3 square inside the 7 x 7 mark.
        int ms = markSize / 2;
        drawMark(g, xCoord, yCoord);
        Color c = g.getColor();
        g.setColor(Color.white);
        g.fillRect(xCoordToPaintXCoord(xCoord) - ms, yCoordToPaintYCoord(yCoord) - ms, 2 * ms + 1, 2 * ms + 1);
        g.setColor(c);
    }

    /**
     * This method draws the marks of a selected and/or active node.
     * The coordinates are the middle point coordinates.
     * This method does not change the actual color of the graphics.
     */
    private void drawNode(Graphics g, float xCoord, float yCoord, boolean selected, boolean active) {
        if (!active && !selected) {
            return;
        }

        // The caller's color is restored at the end, so drawing a mark leaves later lines
        // unaffected.
        Color c = g.getColor();
        g.setColor(ClusterViewer.MARK_COLOR);
        if (selected) {
            g.fillRect(xCoordToPaintXCoord(xCoord) - markSize, yCoordToPaintYCoord(yCoord) - markSize,
                    2 * markSize + 1, 2 * markSize + 1);
        }
        if (active) {
            g.setColor(ClusterViewer.MARK_COLOR_BRIGHT);
            g.drawRect(xCoordToPaintXCoord(xCoord) - markSize, yCoordToPaintYCoord(yCoord) - markSize,
                    2 * markSize, 2 * markSize);
        }

        g.setColor(c);
    }

    /**
     * Draws the string only if there is enough horizontal room for the string.
     * This method does not change the actual color of the graphics.
     * @param xDiff is the graphical unit length in x direction
     */
    private void drawString(Graphics g, float xDiff, String s, float x, float y) {
        // The label is drawn only when the available unit width exceeds the text width by at least
        // one point.
        if (xDiff < g.getFontMetrics().stringWidth(s) + 1) {
            return;
        }
        g.drawString(s, xCoordToPaintXCoord(x) + 1, yCoordToPaintYCoord(y));
    }

    /* **************************************************************** *
     * ****************** ZOOM-independent methods ******************** *
     * **************************************************************** */
    /**
     * Nullpointer safe.
     */
    private int xCoordToPaintXCoord(float xCoord) {
        // The plane coordinate is shifted by the scroll offset and border, then scaled by
        // frameZoom / zoom. For example, x 10 with offset 0, border 5, frameZoom 2 and zoom 1
        // paints at 30. A zero zoom yields -1 instead of dividing by zero.
        return xZoom == 0 ? -1 : (int) (xFrameZoom / xZoom * (xCoord + paintingOffsetX + LEFT_BORDER));
    }

    /**
     * Nullpointer safe.
     */
    private int yCoordToPaintYCoord(float yCoord) {
        return yZoom == 0 ? -1 : (int) (yFrameZoom / yZoom * (yCoord + paintingOffsetY + TOP_BORDER));
    }

    /**
     * Nullpointer safe.
     */
    private float xPaintCoordToXCoord(int xPaintCoord) {
        // This is the inverse of xCoordToPaintXCoord. Both zero checks guard the division and
        // return -1 instead.
        return (xZoom == 0 || xFrameZoom == 0) ? -1 :
                (xZoom / xFrameZoom * xPaintCoord - paintingOffsetX - LEFT_BORDER);
    }


    /**
     * Nullpointer safe.
     */
    private float yPaintCoordToYCoord(int yPaintCoord) {
        // This is the inverse of yCoordToPaintYCoord, guarded the same way against a zero zoom.
        return (yZoom == 0 || yFrameZoom == 0) ? -1 : (yZoom / yFrameZoom * yPaintCoord -
                paintingOffsetY - TOP_BORDER);
    }

    /**
     * Zoom-independent horizontal width.
     * Nullpointer/ Exception safe.
     * The nod  must be an element of root's subtree.
     */
    private float horizontalSizeUnder(MBaseNode nod) {
        if (nod == null) {
            return 0;
        }
        MBaseNode firstNotHiddenChld = nod.getFirstVisibleChild();
        if (firstNotHiddenChld == null) {
            return 0;
        }
        // There can be many gaps under an empty cluster!!! :(
        float gap =
                (nod.getDepth() + 1 == graph.getDepth()) ?
                    gapBetweenNodes : gapBetweenNodes + gapBetweenClusters;

        // sum(i, 1..n) {horizontalSize(i) + gap} = sum(i, 1..n) {horizontalSize(i)} + n*gap
        float size = horizontalSizeUnder(firstNotHiddenChld);
        for (MBaseNode tmp = firstNotHiddenChld.getVisibleFollower(); tmp != firstNotHiddenChld;
                tmp = tmp.getVisibleFollower()) {
            size += gap + horizontalSizeUnder(tmp);
        }
        return size;
    }

    /**
     * Nullpointer/ Exception safe.
     * The nod  must have at least 1 visible child.
     * The nod  must be an element of root's subtree.
     * @return the first child's distance from nod's most left leaf
     */
    private float firstChildDistFromClusterBegin(MBaseNode nod) {
        if (nod == null) {
            return 0;
        }
        MBaseNode firstChild = nod.getFirstVisibleChild();
        return (firstChildDistFromClusterBegin(firstChild) +
                lastChildDistFromClusterBegin(firstChild)) / 2f;
    }

    /**
     * Nullpointer/ Exception safe.
     * The nod  must have at least 1 visible child.
     * The nod  must be an element of root's subtree.
     * @return the last child's distance from nod's most left leaf
     */
    private float lastChildDistFromClusterBegin(MBaseNode nod) {
        if (nod == null) {
            return 0;
        }
        float childrenSizeBefore = 0;
        MBaseNode lastChild = nod.getLastVisibleChild();
        // The walk stops at the last visible child, summing the slot widths of the children before
        // it.
        for (MBaseNode tmp = nod.getFirstVisibleChild(); tmp != lastChild; tmp = tmp.getVisibleFollower()) {
            childrenSizeBefore +=
                    (tmp.getFirstChild() == null) ?
                            (horizontalSizeUnder(tmp) + gapBetweenNodes) :
                                (horizontalSizeUnder(tmp) + gapBetweenNodes + gapBetweenClusters);
        }
        // The last child's own centre is added on top of the widths before it, measured the same
        // way recursively.
        return childrenSizeBefore +
             (firstChildDistFromClusterBegin(lastChild) + lastChildDistFromClusterBegin(lastChild)) / 2f;
    }


    /**
     * Mixes the colors of the node; white for new nodes, black for uncolored ones.
     */
    private Color calculateColor(MBaseNode nod) {
        // A new node always shows white and a node with color 0 always shows black, ahead of any
        // mixing.
        if (nod.isNewnode()) {
            return Color.WHITE;
        } else if (nod.getColor() == 0) {
            return Color.BLACK;
        }
        int nc = 0;
        int red = 0, green = 0, blue = 0;

        // Color bits 1 to COLOR_NUMBER map to COLOR[i - 1], and the result averages the channels
        // of the set colors. For example, red and blue give (127, 0, 127).
        for (int i = 1; i <= COLOR_NUMBER; i++) {
            if (nod.hasColor(i)) {
                nc++;
                red += COLOR[i - 1].getRed();
                green += COLOR[i - 1].getGreen();
                blue += COLOR[i - 1].getBlue();
            }
        }
        red /= nc;
        green /= nc;
        blue /= nc;

        return new Color(red, green, blue);
    }

    /**
     * It also sets the <tt>frameZoom</tt>.
     * @param x a (new) x coordinate for the upper left corner
     * @param y a (new) y coordinate for the upper left corner
     * @param width a (new) width for this component
     * @param height a (new) height for this component
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The frame zoom depends on the component size, so it is refreshed on every resize.
        super.setBounds(x, y, width, height);
        setFrameZoom();
    }


}
