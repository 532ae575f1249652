package beldetia.clustering.gui.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeRenderer is a JTree extension that allows it to be used as a
 * TableCellRenderer using the swing.table framework. The clustering hierarchy
 * is displayed in a JTree. To use this TableCellRenderer its model should be
 * connected to a TreeRendererModel.
 *
 */
public class TreeRenderer extends JTree implements TableCellRenderer
{
    /** The Table row number for setting tree nodes selected */
    protected int visibleRow;
    /** The row that was clicked to be edited */
    protected int editedRow;
    /** The Table that renders data */
    protected JTable table;

    /** Left indent that refers to the shortest possible connector line length */
    static int leftIndent = UIManager.getInt("Tree.leftChildIndent");
    /** Indent size that refers to the step length of consecutive connector lines */
    static int indent = leftIndent + UIManager.getInt("Tree.rightChildIndent");
    /** Color of connector lines */
    static Color treeColor = UIManager.getColor("Tree.hash");

    /**
	 * Constructs a TreeRenderer that will be assigned to a JTable object with the
	 * given model. Some properties are needed to be set to fit the framework.
	 */
    public TreeRenderer(TreeModel model, JTable table_) {
      // The model's root must be set before expandPath below, and the table is needed by
      // setBounds, paint and yCoordTranslate.
      super(model);
      table = table_;

      // The Tree should have only one unseen root node.
	  setRootVisible(true);

	  // Make the structure visible to the viewer:
	  // The to level node is expanded
	  if (model.getRoot() != null)
          expandPath(new TreePath(model.getRoot()));

      // set the cell renderer
      setCellRenderer(new TreeCellRenderer());

	  // nodes are expanded or collapsed with one click
	  setToggleClickCount(1);

      // set the border
      setBorder(BorderFactory.createMatteBorder(0,0,1,1,table_.getGridColor()));

      // to improve performance
      setLargeModel(true);

      // disable line type dashed
      UIManager.put("Tree.lineTypeDashed", Boolean.FALSE);
    }

    public void onRemove() {
        setModel(null);
        setCellRenderer(null);
        table = null;
    }

    /**
	 * Overrides setBounds method - sets the size to packed.
	 */
    public void setBounds(int x, int y, int width, int height) {
        // Height is the whole table plus one tree row, because tree row 0 is the shared root that
        // has no table row; y is forced to 0 so paint's translation alone positions the rows.
        super.setBounds(x, 0, width, table.getHeight() + getRowHeight());
    }

    /**
	 * Overrides Paint method for paint a custom line. This depends on the L&F
	 * @param graphics Default Graphics class for paint.
	 */
    public void paint(Graphics graphics) {
       // translate component when is out of sight
      graphics.translate(0, -visibleRow*getRowHeight());
	  // The graphics are shifted up before super.paint so that the tree row matching the table row
	  // lands at the cell's top; with row height 100 and visibleRow 4 the shift is -400.
	  super.paint(graphics);
      // paint tree brunch connectors (lines)
      graphics.setColor(treeColor);
      // Only paths expanded under row 0 get a connector, so a collapsed root or an empty tree
      // draws no lines; a null enumeration is skipped.
      Enumeration expanded = getExpandedDescendants(getPathForRow(0));
      if (expanded != null)
		  // loop through all the expanded tree nodes
		  while (expanded.hasMoreElements()) {
			  TreePath descendants = (TreePath) expanded.nextElement();
			  Rectangle rect = getPathBounds(descendants);

			  // Calculates X coord based on level
			  int x = leftIndent + indent*(descendants.getPathCount()-1);

			  // draws Y 10 pixel from center of the handle
			  int y1 = rect.y + rect.height/2 + 10;

			  // draws Y to the bottom of the handle
			  int y2 = rect.y + rect.height - 0;
			  // Worked example with a path of 3 elements, leftIndent 7 and indent 18: x is 7 +
			  // 18*2 = 43, and the line runs from 10 pixels below the row centre to the row
			  // bottom.
			  graphics.drawLine(x, y1, x, y2);
		  }
    }

    /**
     * Overrides setBackground to assign this color to components derived from
     * this class as well.
     * @see java.awt.Component#setBackground(java.awt.Color)
     */
    public void setBackground(Color bg)
    {
        super.setBackground(bg);

        // setBackground can run from JTree's constructor before setCellRenderer and again after
        // onRemove clears it, so the renderer may be null here; the cast assumes a
        // DefaultTreeCellRenderer.
        if (getCellRenderer() != null) {
            ((DefaultTreeCellRenderer)getCellRenderer()).setBackgroundNonSelectionColor(bg);
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      // Tree rows take the height of the table row being painted, so varying table row heights are
      // followed one cell at a time.
      setRowHeight(table.getRowHeight(row));

      // set visible and selected rows if that row is in the tree
      visibleRow = row+1;

      // One shared component paints every tree cell; visibleRow is row+1 because tree row 0 is the
      // root that has no table row.
      return this;
    }

    /**
     * Having edited a cell, that row should be stored to know what is the
     * translation coordinate of the row system of tree and table
     * @param row from where the mouse click allows selection
     */
    public void setEditedRow(int row){
        editedRow = row;
    }

    /**
     * Calculates the starting Y coord of the tree if no row selected this is
     * zero or depends on cell editor component () not used there
     *
     * @return the y coord
     */
    private int yCoordTranslate(){
        int translate = 0;
        // editedRow must have been set by the editor before a mouse event reaches this tree.
        setRowHeight(table.getRowHeight(editedRow));

        // top rows
        for(int i=0;i<editedRow;i++){
            translate -= table.getRowHeight(i);
        }
        // sign of this row
        translate += table.getRowHeight(editedRow) * editedRow;

        // recalculates y coord based on row height
        translate += getRowHeight();

        // Worked example with uniform heights h: the loop gives -editedRow*h and the next step
        // adds it back, so translate ends at getRowHeight(), one row down for the hidden root;
        // only unequal heights leave a non-zero sum.
        return translate;
    }

    /**
     * Overwrites JTree to set the y coord of mouse click according to tree
     * (not to table) coord system
     * @param e Mouse event of clicking the tree
     */
    protected void processMouseEvent(MouseEvent e) {
        // The click comes in table-cell coordinates and is moved into tree coordinates before
        // JTree hit-tests it.
        e.translatePoint(0, yCoordTranslate());
        // now we have to over ride the JTree, and not JTable priv. method
        super.processMouseEvent(e);
    }

    /**
     * A subclass of DefaultTreeCellRenderer that sets the leaf, open and
     * closed icons to null to get rid of the node icons.
     */
    class TreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * Null icons leave only the label text and the connector lines drawn by paint.
         */
        public TreeCellRenderer() {
            setLeafIcon(null);
            setOpenIcon(null);
            setClosedIcon(null);
        }
    }
}
