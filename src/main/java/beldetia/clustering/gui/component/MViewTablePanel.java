/*
 * Shows molecules in a grid JTable in which each cell is a structure view with a text area below
 * it; molecule index i sits at row i/cc and column i%cc of a flat array. Two JDTSlider range
 * sliders zoom and pan. The span of each slider, counted at 100 units per row or column, sets how
 * many rows or columns fill the viewport, and moving the range scrolls the hidden scroll bars.
 * Callers size the grid with `setMolCount` (after `clear` for a new set), then fill it with
 * `setMolecule` and `setText`. The flag and text lists run parallel to the molecule index, and the
 * renderer and editor read them to colour and label each cell.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.gui.JDTSlider;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This JPanel displays a bunch of Molecules in a table view. Each cell 
 * of the table displays a molecule with a textArea. The background of
 * the textArea depends on the flag given to 
 * <tt>setMolecule(int, Molecule, int)</tt>.
 * A vertical slider controls the row height and the visible rows, 
 * a horizontal slider controls the column width and the visible columns.
 */
 
public class MViewTablePanel extends JPanel implements MouseWheelListener {
	public static final int DEFAULT_SCROLLABLE_HEIGHT = 400;
	public static final int DEFAULT_COLUMN_WIDTH = 200;
	/**
	 * Policies consumed by `getVMaxValue` when the vertical slider is reset: one row, all rows, or
	 * `visibleRowCount` rows.
	 */
	public static final int ONE_VISIBLE = 1;
	public static final int ALL_VISIBLE = 2;
	public static final int N_VISIBLE = 3;
	public static final int SCROLLING_INCREMENT = 20;
	
	protected JScrollPane scrollPane;
	protected JTable mviewTable;
	protected int molCount = 0;
	protected int rowCount = 2;
	protected int columnCount = 3;
	protected int visibleRowPolicy = ONE_VISIBLE;
	protected int visibleRowCount = 1;
	/**
	 * Initially 400 / 1 = 400 pixels.
	 */
	protected int rowHeight = DEFAULT_SCROLLABLE_HEIGHT / visibleRowCount;
	/**
	 * Slider units per row; the horizontal slider uses `columnHeightUnit` per column in the same
	 * way.
	 */
	protected int rowHeightUnit = 100;
	protected int columnWidth = DEFAULT_COLUMN_WIDTH;
	protected int columnHeightUnit = 100;
	protected boolean displayProperties = true;
	protected ArrayList molecules = new ArrayList();
	protected ArrayList texts = new ArrayList();
	protected ArrayList molFlag = new ArrayList();
	protected MViewTableModel model;
	protected MolRenderer molRenderer = null;
	protected MolRenderer molEditorRenderer = null;
	protected  JDTSlider horizontalSlider;
	protected  JDTSlider verticalSlider;
	protected HorizontalSliderChangeListener hSliderListener = new HorizontalSliderChangeListener();
	protected VerticalSliderChangeListener vSliderListener = new VerticalSliderChangeListener();
	
	boolean inverted = true;

	static Color topLevelColor = new Color(225, 225, 225);
	static Color innerLevelColor = new Color(240, 240, 240);
	
	public MViewTablePanel() {
		super();
		
		model = new MViewTableModel();
		mviewTable = new JTable(model);
		mviewTable.setRowSelectionAllowed(false);
		mviewTable.setRowHeight(rowHeight);
		mviewTable.setTableHeader(null);
		mviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mviewTable.addMouseWheelListener(this);

		setUpMolRenderer();
		setUpMolEditor();
		// This also switches the policy to N_VISIBLE.
		setVisibleRowCount(2);
    	
		// orientation: 0 = horizontal, 1 = vertical
		horizontalSlider = new JDTSlider(0, 0, 100, 0, 100);
		verticalSlider = new JDTSlider(1, 0, 100, 0, 100);
		horizontalSlider.addChangeListener(hSliderListener);
		verticalSlider.addChangeListener(vSliderListener);
		
		JLabel cLabel = new JLabel("Columns: ");		
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(columnCount, 1, 10, 1));
		spinner.setPreferredSize(new Dimension(40, 20));
		spinner.setMaximumSize(new Dimension(40, 20));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSpinner spinner = (JSpinner) e.getSource();
				columnCount = ((Number)spinner.getValue()).intValue();
				// Re-runs the grid sizing with the new column count; each molecule keeps its flat
				// index and so flows into the new number of columns.
				setMolCount(molCount);	
			}
		});
		
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));		
		southPanel.add(horizontalSlider);
		southPanel.add(Box.createHorizontalStrut(10));
		southPanel.add(cLabel);
		southPanel.add(spinner);
		
		// Both scroll bars are hidden; only the sliders move them, through `setValue` calls.
		scrollPane = new JScrollPane(mviewTable, 
									 JScrollPane.VERTICAL_SCROLLBAR_NEVER, 
									 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		setLayout(new BorderLayout());

		add(southPanel, BorderLayout.SOUTH);
		add(verticalSlider, BorderLayout.EAST);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Row height and column width are derived from the scroll pane's size. They are recomputed
		// in a later event so that the new bounds have been laid out, and the step is skipped
		// while the grid is empty.
		if (molCount != 0) {
			SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	vSliderListener.update();
                	hSliderListener.update();
                }
			});
		}               
	}
	
	public void setDisplayProperties(boolean b) {
		displayProperties = b;
	}
	
	public boolean isDisplayProperties() {
		return displayProperties;
	}
	
	public void onRemove() {
		horizontalSlider.removeChangeListener(hSliderListener);
		verticalSlider.removeChangeListener(vSliderListener);
		mviewTable.removeMouseWheelListener(this);
		removeAll();
	}
	
	private void setUpMolRenderer() {
		molRenderer = new MolRenderer();
		mviewTable.setDefaultRenderer(Molecule.class, molRenderer);
	}
	
	private void setUpMolEditor() {
		// The editor shows a second, non-editable renderer instance, so a cell being edited looks
		// the same as a rendered one.
		MoleculeWithTextPanel renderAsEditor = new MolRenderer();
		molEditorRenderer = (MolRenderer) renderAsEditor;
		// 0: the molecule view is not editable
		molEditorRenderer.getMoleculeVisualizer().setEditable(0);
		molEditorRenderer.getMoleculeVisualizer().setDetachable(false);
		MolEditor renderAsRenderer = new MolEditor(renderAsEditor);
		mviewTable.setDefaultEditor(Molecule.class, renderAsRenderer);
	}
	
	public void clear() {
		// `model.clear` nulls the cell array so the next `set` allocates a fresh one.
		molecules.clear();
		texts.clear();
		molFlag.clear();
		model.clear();
	}

	public void setMolecule(int i, Molecule m) {	
		// `setMolCount` must come first; until then the model has no array and zero columns for
		// the index arithmetic.
		model.setValueAt(m, i);
	}
	
	public void setMolecule(int i, Molecule m, int flag) {
		model.setValueAt(m, i);
		// This inserts rather than replaces, so calls in ascending index order from 0 keep the
		// flag list index equal to the molecule index.
		molFlag.add(i, new Integer(flag));		
	}
	/**
	 * 
	 * @param i number of molecules to be displayed
	 */
	public void setMolCount(int i) {
		molCount = i;	
		// Rounds up: 7 molecules in 3 columns give 6/3+1 = 3 rows, and 0 molecules give 0+1 = 1
		// row, because -1/3 truncates to 0.
		rowCount = (i-1)/columnCount + 1;
		model.set(rowCount, columnCount);
	}
	
	public void setText(int i, String t) {
		texts.add(i, t);
	}
	
	public void setTextConstraints(Object c) {
		// Matches by identity against the four edge constants; any other value, including CENTER,
		// is ignored.
		if (c == BorderLayout.NORTH || 
			c == BorderLayout.EAST || 
			c == BorderLayout.SOUTH || 
			c == BorderLayout.WEST) 
		{
			molRenderer.setTextConstraints(c);
			molEditorRenderer.setTextConstraints(c);
		}
	}
	
	public void setVisibleRowPolicy(int policy) {
		switch (policy) {
			case ONE_VISIBLE:
				visibleRowPolicy = policy;
				visibleRowCount = 1;
				break;
			// ALL_VISIBLE and N_VISIBLE keep the current `visibleRowCount`; nothing takes effect
			// until the vertical slider is reset in `setValues`.
			case ALL_VISIBLE:
				visibleRowPolicy = policy;
				break;
			case N_VISIBLE:
				visibleRowPolicy = policy;
				break;		
			default:
				break;	
		}
	}
	
	/**
	 * Sets the policy to N_VISIBLE if necessary. Also sets the visibleRowCount
	 * to the specified value.
	 * @param n number of rows to be visible
	 */
	public void setVisibleRowCount(int n) {
		if (visibleRowPolicy != N_VISIBLE) {
			visibleRowPolicy = N_VISIBLE;
		}
		visibleRowCount = n;
	}
	/**
	 * Returns the index of the molecule displayed in the cell at
	 * the given Point.
	 */
	public int getActiveCellIndex(Point p) {
		int r = mviewTable.rowAtPoint(p);
		int c = mviewTable.columnAtPoint(p);
		// Uses the same row-major formula as the model.
		return model.getIdx(r, c);
	}
	
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (e.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL){
			return;
		}
		// One wheel step moves the view by exactly one row (100 units) in the direction of
		// rotation.
		int totalScrollAmount = (e.getWheelRotation() > 0) ? rowHeightUnit : -rowHeightUnit;
		if (vSliderListener.isScrollable(totalScrollAmount)) {
			// Both ends shift by the same amount, so the span, and with it the row height, stays
			// the same. Lower values mean further down, because `stateChanged` measures scrolling
			// from the slider maximum.
			verticalSlider.setValues(verticalSlider.getMinValue() - totalScrollAmount, verticalSlider.getMaxValue() - totalScrollAmount);
		}
	}
	
	class VerticalSliderChangeListener implements ChangeListener {
		/**
		 * A change in span is a zoom and resizes the rows; an unchanged span is a pan and only
		 * scrolls. Example: viewport 400 px and span 200 give 2 rows, so the row height is 200.
		 */
		public void stateChanged(ChangeEvent e) {
			int min = verticalSlider.getMinValue();
			int max = verticalSlider.getMaxValue();
			int rh = getRowHeight(max - min);
			if (rh != rowHeight) {
				rowHeight = rh;
				mviewTable.setRowHeight(rowHeight);
			}
			else {
				// The slider top corresponds to the table top: with maximum 500 and max 300, v=200
				// units, which is 2 rows, and the scroll position is 2 × rowHeight.
				int v = verticalSlider.getMaximum() - max;
				scrollPane.getVerticalScrollBar().setValue(getScrollValue(v));
			}
		}
		
		private int getScrollValue(int v) {
			return (int)(((float)v/(float)rowHeightUnit) * mviewTable.getRowHeight());
		}
		
		private int getRowHeight(float diff) {
			// A span of 0 is treated as 1 unit to avoid dividing by zero, which makes a row 100
			// times the viewport height.
			if (diff == 0) { diff = 1; }
			diff /= rowHeightUnit;
			float rh = (float)(scrollPane.getHeight());
			rh = rh/diff;
			return (int)rh;
		}
		
		/**
		 * Resizes rows without scrolling; used after the viewport size changes.
		 */
		public void update() {
			int min = verticalSlider.getMinValue();
			int max = verticalSlider.getMaxValue();
			int rh = getRowHeight(max - min);
			if (rh != rowHeight) {
				rowHeight = rh;
				mviewTable.setRowHeight(rowHeight);
			}
		}
		
		public void setValues() {
			// The range covers every row, and the window is placed at the top. Example: 5 rows
			// with N_VISIBLE 2 give max 500 and min 300.
			int max = rowCount * rowHeightUnit;
			int min = max - getVMaxValue();
			verticalSlider.set(0, min, max, max);
		}
		
		private int getVMaxValue() {
			float rh;
			// ALL_VISIBLE overwrites `visibleRowCount` with the current row count.
			if (visibleRowPolicy == ALL_VISIBLE) {
				visibleRowCount = rowCount;
				return visibleRowCount * rowHeightUnit;
			}
			if (visibleRowPolicy == N_VISIBLE) {
				return visibleRowCount * rowHeightUnit;
			}
			// ONE_VISIBLE reaches this branch, which counts how many rows of the current pixel
			// height fit: a 400 px viewport with 200 px rows gives 200 units.
			rh = (float)(scrollPane.getHeight());
			rh = rh/rowHeight;
			rh = rh*rowHeightUnit;
			return (int)rh;
		}
				
		public boolean isScrollable(int adj) {
			return (verticalSlider.getMinValue() - adj >= verticalSlider.getMinimum() && // not below the minimum
					verticalSlider.getMaxValue() - adj <= verticalSlider.getMaximum());   // not above the maximum
		}
	}
	
	class HorizontalSliderChangeListener implements ChangeListener { 
		/**
		 * The span at the last column resize.
		 */
		private int prevDiff = 0;
		public void stateChanged(ChangeEvent e) {
			int diff = horizontalSlider.getMaxValue() - horizontalSlider.getMinValue();
			
			// Span changes of up to 2 units count as a pan and only scroll. `prevDiff` advances
			// only when a resize is done, so small changes add up until they pass the threshold.
			if (Math.abs(diff - prevDiff) > 2) {
				int cw = getColumnWidth(diff);
				if (columnWidth != cw) {
					setColumnWidth(cw);
				}
				prevDiff = diff;
			}
			else {
				// Horizontal scrolling is measured from the slider minimum, the left edge, whereas
				// vertical scrolling counts from the maximum.
				scrollPane.getHorizontalScrollBar().setValue(getScrollValue(horizontalSlider.getMinValue()));
			}
		}
		
		public void setColumnWidth(int width) {
			columnWidth = width;
			// The same preferred width goes to every column; with auto-resize off, columns are not
			// stretched to fill the viewport.
			for (int i = 0; i < mviewTable.getColumnCount(); i++) {
				mviewTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidth);
			}
			mviewTable.revalidate();
		}
		
		private int getScrollValue(int v) {
			return (int)(((float)v/(float)columnHeightUnit) * columnWidth);
		}
		
		private int getColumnWidth(float diff) {
			if (diff == 0) { diff = 1; }
			diff /= columnHeightUnit;
			float cw = (float)(scrollPane.getWidth());
			cw = cw/diff;
			return (int)cw;
		}
		
		public void update() {
			int diff = horizontalSlider.getMaxValue() - horizontalSlider.getMinValue();
			int cw = getColumnWidth(diff);
			if (columnWidth != cw) {
				setColumnWidth(cw);
			}
		}
		
		public void setValues() {
			horizontalSlider.setMinimum(0);
			// Selects the full range so that every column fits: a 600 px viewport with 3 columns
			// gives 200 px columns.
			horizontalSlider.setMaximum(columnCount * columnHeightUnit);
			horizontalSlider.setValues(0, columnCount * columnHeightUnit);
			setColumnWidth(getColumnWidth(columnCount * columnHeightUnit));
		}
					
	}
	
	class MViewTableModel extends AbstractTableModel {
		/**
		 * Cells are stored row-major in one flat array of length at least rc*cc.
		 */
		Object[] data = new Object[0];
		int rc = 0;
		int cc = 0;
		
		public int getColumnCount() {
			return cc;
		}
		public int getRowCount() {
			return rc;
		}
		
		public String getColumnName(int col) {
			return "" + (col+1);
		}
			
		/**
		 * Setting data to null forces set() to allocate a new array. Without clear() first, set()
		 * keeps the old contents and only enlarges the array when the grid grew.
		 */
		public void clear() {
			data = null;
			fireTableStructureChanged();
		}
 
		/**
		 * The array only grows (keeping its contents) and never shrinks. Each call also resets
		 * both sliders to their default windows, so any zoom or scroll position is lost.
		 */
		public void set(int rc, int cc) {
			this.rc = rc;
			this.cc = cc;
			if (data == null) {
				data = new Object[rc*cc];
			} else if (data.length < rc*cc) {
				Object[] grown = new Object[rc*cc];
				System.arraycopy(data, 0, grown, 0, data.length);
				data = grown;
			}
			fireTableStructureChanged();			
			hSliderListener.setValues();
			vSliderListener.setValues();
			hSliderListener.update();
			vSliderListener.update();
		}
		
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Indices outside the array give null, so cells past the last molecule render as
			// empty.
			if (data == null || rowIndex*cc + columnIndex < 0) {
				return null;
			}
			if (rowIndex*cc + columnIndex >= data.length) {
				return null;
			}
			return data[rowIndex*cc + columnIndex];
		}
		
		public Class getColumnClass(int c) {  
    		return Molecule.class;
    	}
		
		public boolean isCellEditable(int row, int col) {
			// Every cell is editable, so clicking any cell installs the `MolEditor` component.
			return true;
		}
		
		public void setValueAt(Object value, int row, int col) {
			data[row*cc + col] = value;			
			fireTableCellUpdated(row, col);
		}
		
		public void setValueAt(Object value, int idx) {
			// Example: idx 7 with 3 columns lands in row 2, column 1.
			setValueAt(value, idx/cc, idx%cc);
		}		
		
		public int getIdx(int row, int col) {
			return row*cc + col;
		}
	}
	
	/**
	 * Renders a cell as a molecule with its JTextArea (if no String is set, 
	 * the TextArea displays a blank).
	 */
	class MolRenderer extends MoleculeWithTextPanel implements TableCellRenderer {
		MolRenderer() {
			super();
		}
		public Component getTableCellRendererComponent(JTable table, Object mol, boolean isSelected,
													   boolean hasFocus, int row, int column ){
			viewPane.setM(0, (Molecule)mol);
			try {
				// Indexes with `columnCount`, which matches the model's `cc` once `set` has run.
				int f = ((Integer)molFlag.get(row*columnCount+column)).intValue();
				if (f == 0) {
					textArea.setBackground(topLevelColor);
				} else if (f == 1) {
					textArea.setBackground(innerLevelColor);
				} else {
					textArea.setBackground(Color.white);
				}
			} catch (IndexOutOfBoundsException ie) {
				textArea.setBackground(Color.white);
			}
			
			try {
				textArea.setText((String)texts.get(row*columnCount+column));
			} catch (IndexOutOfBoundsException ibe) {
				textArea.setText(" ");
			}
			return this;
		}
	}
		
	/**
	 * `DefaultCellEditor` has no panel constructor, so a checkbox is passed and `editorComponent`
	 * is then replaced with the molecule panel.
	 */
	class MolEditor extends DefaultCellEditor {
		protected Molecule currentMol = null;
		public MolEditor(MoleculeWithTextPanel mvp) {
			super(new JCheckBox());
			editorComponent = mvp;
		}
		public Object getCellEditorValue() {
			// The molecule is read back from the panel, and the table writes that value into the
			// model through `setValueAt` when editing stops.
			currentMol = ((MoleculeWithTextPanel)editorComponent).getMolecule();
			return currentMol;
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			currentMol = (Molecule)value;
			((MoleculeWithTextPanel)editorComponent).setMolecule(currentMol);
			JTextArea textArea = ((MoleculeWithTextPanel)editorComponent).textArea;
			
			try {
				int f = ((Integer)molFlag.get(row*columnCount+column)).intValue();
				if (f == 0){
					textArea.setBackground(topLevelColor);
				} else if (f == 1) {
					textArea.setBackground(innerLevelColor);
				} else {
					textArea.setBackground(Color.white);
				}
				} catch (IndexOutOfBoundsException ie) {
				textArea.setBackground(Color.white);
			}
			
			try {
				textArea.setText((String)texts.get(row*columnCount+column));
			} catch (IndexOutOfBoundsException ibe) {
				textArea.setText(" ");
			}
			
			return editorComponent;
		}
	}
	
	/**
	 * The structure view fills the centre, and the text area starts at the bottom.
	 */
	class MoleculeWithTextPanel extends JPanel {
		protected MViewPane viewPane = new MViewPane();
		protected JTextArea textArea = new JTextArea();

		MoleculeWithTextPanel() {
			super();
			textArea.setEditable(false);		
			textArea.setLineWrap(true);
			setLayout(new BorderLayout());
			add(viewPane, BorderLayout.CENTER);
			add(textArea, BorderLayout.SOUTH);
		}
	
		public void setTextConstraints(Object c) {
			// Re-adding the text area moves it to the new edge, because AWT removes a component
			// from its container before adding it again.
			add(textArea, c);
		}

		public void setMolecule(Molecule m) {
			// The panel shows one molecule, held in slot 0 of the view pane.
			viewPane.setM(0, m);
		}
		
		public Molecule getMolecule() {
			return viewPane.getM(0);
		}
		
		public void setText(String s) {
			textArea.setText(s);
		}
		
		public MViewPane getMoleculeVisualizer() {
			return this.viewPane;
		}
		
		public JTextArea getTextVisualizer() {
			return this.textArea;
		}
		
	}
}
