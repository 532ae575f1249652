/*
 * Shows the scene's components as a Swing tree under a hidden root, with single selection and a
 * colored swatch icon on each leaf row. Selection changes go to the scene's event handler. A press
 * within 20 pixels of a row's left edge toggles visibility through iconClicked. Dragging on from
 * there applies the same visibility state to every node passed over through iconDragged, and a
 * single refresh follows on mouse release. A popup trigger on press or release selects the row
 * under the mouse and shows the context menu. Other code fills the tree with addSubTreeToParent
 * and addObject and finds top-level nodes by their user object with getNode.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.UsableObject;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree view of the components of the scene.
 */
public class JMSpaceTree extends JPanel {
    /**
     * Context menu for the selected component; its component menu is removed and re-added before
     * each show.
     */
    protected JMSpaceTreePopup popup;

    protected FixedHeightJTree tree;

    /**
     * this root node can not be selected
     */
    protected DefaultMutableTreeNode rootNode;

    protected DefaultTreeModel treeModel;

    protected MSpaceEventHandler eventHandler;
    
    /**
     * True from a press in a row's icon area until the next release; while set, drags change
     * visibility and drag() starts no drag-and-drop.
     */
    private boolean visibilityChange = false;
    /**
     * Result of the iconClicked call that began the stroke; it is reapplied to each node dragged
     * over, so one stroke sets every touched component to the same state.
     */
    private boolean visibilityState;

    public JMSpaceTree(GraphicScene graphicScene) {
        // A one-row GridLayout lets the single scroll pane fill the whole panel.
        super(new GridLayout(1, 0));
        eventHandler = graphicScene.getEventHandler();
        popup = new JMSpaceTreePopup(graphicScene, this);
        setBackground(new Color(100, 0, 0));
        //Create a tree that allows one selection at a time

        rootNode = new DefaultMutableTreeNode("Components");
        treeModel = new DefaultTreeModel(rootNode);
        tree = new FixedHeightJTree(treeModel);
        // Single selection lets getLastSelectedPathComponent stand for the one selected component
        // everywhere in this class.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        tree.setShowsRootHandles(true);
        // With the root hidden and root handles shown, each top-level component appears as its own
        // expandable row.
        tree.setRootVisible(false);

        ColorRenderer renderer = new ColorRenderer();
        tree.setCellRenderer(renderer);
        JScrollPane scrollPane = new JScrollPane(tree);

        /* tree nodes icons*/
        ImageIcon icon = new ImageIcon();
        // Open icon: a 20x10 white raised rectangle with a black outline, the same size as the
        // leaf swatches drawn by ColorRenderer.
        BufferedImage rect = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = rect.createGraphics();
	    gr.setBackground(Color.WHITE);
	    gr.fill3DRect(0,0,20, 10, true);
        gr.setColor(Color.BLACK);
	    gr.draw3DRect(0, 0, 20, 10, true);
        icon.setImage(rect);
 	    renderer.setOpenIcon(icon);

        // Closed icon: a solid black 20x10 rectangle.
        ImageIcon cicon = new ImageIcon();
        BufferedImage crect = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D cgr = crect.createGraphics();
        cgr.setColor(Color.BLACK);
	    cgr.fill3DRect(0,0,20, 10, true);
        cicon.setImage(crect);
 	    renderer.setClosedIcon(cicon);

        add(scrollPane);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                        tree.getLastSelectedPathComponent();
                // The root is skipped because its user object is the "Components" label, not a
                // scene component.
                if ((node == null) || (node == rootNode)) {
                    // Nothing is selected.
                    return;
                }
                eventHandler.selectionOccured(node);
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A row of -1 means the press hit no row, so selection and highlighting are both
                // cleared.
                int selRow = tree.getRowForLocation(e.getX(), e.getY());
                if (selRow == -1) {
                    tree.clearSelection();
                    eventHandler.clearHighLighting(null, true);
                }
                // The same popup code also runs in mouseReleased, so the menu appears whether the
                // platform signals the popup trigger on press or on release.
                if (e.isPopupTrigger()) {
                    tree.setSelectionRow(selRow);
                    // No menu for an empty spot or the root.
                    if (getLastSelectedObject() == null) return;
                    
                    JMenu actMenu = popup.getMenu();
                    // The previous component menu is dropped before the current one is added, so
                    // only one is shown.
                    popup.removePreviouslyAddedMenu();
                    popup.addMenu(actMenu);
                    
                    popup.show(e.getComponent(), e.getX(), e.getY());
                } else {
                    // The icon area is the first 20 pixels of the row. For a row starting at x=40,
                    // a press at x=55 gives 15 < 20 and toggles visibility, while x=65 does not. r
                    // is null when no row was hit.
                    Rectangle r = tree.getRowBounds(selRow);
                    if (r != null && e.getX() - r.getMinX() < 20) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                                tree.getLastSelectedPathComponent();
                        if ((node == null) || (node == rootNode)) {
                            return;
                        }
                        visibilityState = eventHandler.iconClicked(node);
                        visibilityChange = true;
                    }
                }
                // Runs after every press that was not a popup trigger, so swatches show the new
                // visibility or selection.
                refreshTree();
            }

            public void mouseReleased(MouseEvent e) {
            	// Refresh happens once at the end of the stroke instead of once for each
            	// dragged-over node.
            	if (visibilityChange) {
            		eventHandler.refresh();
            		visibilityChange = false;
            	}
            	int selRow = tree.getRowForLocation(e.getX(), e.getY());
                if (e.isPopupTrigger()) {
                    tree.setSelectionRow(selRow);
                    if (getLastSelectedObject() == null) return;
                    JMenu actMenu = popup.getMenu();
                    popup.removePreviouslyAddedMenu();
                    popup.addMenu(actMenu);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        tree.addMouseMotionListener(new MouseMotionListener() {
	        public void mouseDragged(MouseEvent e) {
	        	// Only drags that began on an icon change visibility. Other drags do nothing here.
	        	if (visibilityChange) {
			        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			        if (path != null) {
			        	eventHandler.iconDragged((DefaultMutableTreeNode) path.getLastPathComponent(), visibilityState);
			        	refreshTree();
			        }
	        	}
	        }
	
	        public void mouseMoved(MouseEvent e) {
	        }
        });
    }

	public void setDropTarget(DropTargetListener dl) {
	    tree.setDropTarget(new DropTarget(tree, dl));
	}
	public Component getDragComponent() {
        return tree;
    }


    public void drag(DragSource dragSource, DragGestureEvent dge, DragSourceListener dl) {
    	// No drag-and-drop starts while a visibility stroke is in progress.
    	if (visibilityChange) return;
        UsableObject cuo = getLastSelectedObject();
        if (cuo == null) return;
        
        Molecule mol = null;
        // Only these three component types can supply a molecule. Any other selection returns
        // without starting a drag.
        if (cuo instanceof MoleculeComponent)
            mol = ((MoleculeComponent) cuo).getMolecule();
        else if (cuo instanceof PolymerVisualizer)
            mol = ((PolymerVisualizer) cuo).toMolecule();
        else if (cuo instanceof MacroMoleculeComponent)
            mol = ((MacroMoleculeComponent) cuo).getMolecule();
        else return;
        if (mol == null) return;
        // Any failure while building the transferable or starting the drag is printed, and the
        // drag is abandoned.
        try {
            Transferable ss = ClipboardHandler.getTransferableFor(mol, null);
            dragSource.startDrag(dge, DragSource.DefaultCopyDrop, ss, dl);
        } catch (Throwable t) {
			t.printStackTrace();
		}
    }

    public void refreshTree() {
        // Fires a change event for the root node only, so that rows are redrawn after visibility
        // or color changes.
        treeModel.nodeChanged(rootNode);
    }

    public DefaultMutableTreeNode getRootNode() {
        return rootNode;
    }

    public DefaultMutableTreeNode getNode(Object o) {
        // Scans only the root's direct children and compares user objects by identity. Each
        // child's user object must be a UsableObject. When nothing matches, the root itself is
        // returned instead of null.
        Enumeration children = rootNode.children();
        Object next = null;
        while (children.hasMoreElements()) {
            next = children.nextElement();
            if (next instanceof DefaultMutableTreeNode) {
                UsableObject cuo = (UsableObject)
                        ((DefaultMutableTreeNode) next).getUserObject();
                if (cuo == o) {
                    return ((DefaultMutableTreeNode) next);
                }
            }
        }
        return rootNode;
    }
    
    public UsableObject getLastSelectedObject() {
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent(); 
        if ((node == null) || (node == rootNode))
            return null;
        return (UsableObject) node.getUserObject();    	
    }

    public DefaultMutableTreeNode getLastSelectedNode() {
        // Unlike getLastSelectedObject, this can return the root or null.
        return (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
    }

    public void removeCurrentNode() {
        removeNode((DefaultMutableTreeNode)
                tree.getLastSelectedPathComponent());
    }

    public void removeNode(DefaultMutableTreeNode node) {
        treeModel.removeNodeFromParent(node);
    }

    public void addSubTreeToParent(DefaultMutableTreeNode subtree) {
        // The subtree is appended after the existing top-level nodes and then expanded.
        treeModel.insertNodeInto(subtree, rootNode, rootNode.getChildCount());
        tree.expandPath(new TreePath(subtree.getPath()));
    }

    public void clear() {
        // removeAllChildren bypasses the model's events, so reload() is needed for the tree to
        // redraw empty.
        rootNode.removeAllChildren();
        treeModel.reload();
    }

    /**
     * Adds a new child node for the given object under the parent node.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                                Object child,
                                                boolean shouldBeVisible) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

        // Appended as the parent's last child. The model fires the insertion event the tree needs.
        treeModel.insertNodeInto(childNode, parent, parent.getChildCount());

        // Make sure the user can see the new node.
        tree.makeVisible(new TreePath(childNode.getPath()));
        return childNode;
    }
    /**
     * Leaves get a swatch in their component's color: a darker color with a black grid when the
     * component is hidden, and red for nodes without a component. Components whose cell is
     * inactive get light gray text.
     */
    public class ColorRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (leaf) {
                // The swatch is 2*height = 20 by 10 pixels, matching the folder icons and the
                // 20-pixel click zone in the mouse listener.
                int height = 10;
		        ImageIcon icon = new ImageIcon();
		        BufferedImage rect = new BufferedImage(2*height, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D gr = rect.createGraphics();
	            gr.setColor(getColor(value));
	            gr.fill3DRect(0,0,2*height, height, true);
                drawGrid(gr, value);
		        icon.setImage(rect);
		        setIcon(icon);
            }
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	        if (node.getUserObject() instanceof UsableObject) {
                UsableObject cuo = (UsableObject) node.getUserObject();
                // Set after the superclass call so the gray overrides the default foreground it
                // has just assigned.
                if (!cuo.getGraphicComponent().getCell().isActive())
                    setForeground(Color.LIGHT_GRAY);
            }

            return this;
        }
        private Color getColor(Object value) {
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	        if (node.getUserObject() instanceof UsableObject) {
	            UsableObject uo = (UsableObject)node.getUserObject();
                if (!uo.isVisible())
                    return uo.getColor().darker();
                else
                    return uo.getColor();
            } else {
        		return Color.red;
        	}
        }
        private void drawGrid(Graphics2D gr, Object value) {
	        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
	        if (node.getUserObject() instanceof UsableObject) {
	            UsableObject uo = (UsableObject)node.getUserObject();
                if (!uo.isVisible()) {
                    gr.setColor(Color.black);
                    // Grid inside the 20x10 swatch: two horizontal lines at y=4 and y=6 spanning
                    // x=2..18, and seven vertical lines at x=4..16 in steps of 2 spanning y=2..8.
                    gr.drawLine(2, 4, 18, 4);
                    gr.drawLine(2, 6, 18, 6);
                    
                    gr.drawLine(4, 2, 4, 8);
                    gr.drawLine(6, 2, 6, 8);
                    gr.drawLine(8, 2, 8, 8);
                    gr.drawLine(10, 2, 10, 8);
                    gr.drawLine(12, 2, 12, 8);
                    gr.drawLine(14, 2, 14, 8);
                    gr.drawLine(16, 2, 16, 8);
                }
            }
        }
    }

    /**
     * Tree whose row height is fixed to the current font's line height. The first paint after
     * creation or after a font change only measures and draws nothing, and later paints draw
     * normally.
     */
    public class FixedHeightJTree extends JTree {
        public FixedHeightJTree(TreeModel newModel) {
            super(newModel);
        }

        public void setFont(Font f) {
            // Resetting the flag makes the next paint recompute the row height for the new font.
            firstPaint = true;
            super.setFont(f);
        }

        private boolean firstPaint = true;

        private void calcFixedHeight(Graphics g) {
            g.setFont(getFont());
            setRowHeight(g.getFontMetrics().getHeight());
            firstPaint = false;
        }

        public void paint(Graphics g) {
            if (firstPaint) {
                calcFixedHeight(g);
                return;
            }
            super.paint(g);
        }
    }
}
