package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A grid of molecule cells: a table of <code>rowNum</code> rows and
 * <code>colNum</code> columns whose cells are drawn by a
 * {@link MoleculeTableCellRenderer} and share the height of the panel.
 */
public abstract class AbstractAlchemistMoleculeView extends JPanel {

	private static final long serialVersionUID = 1L;

	protected int rowNum;
	protected int colNum;
	protected DefaultTableModel dataModel;
	protected JTable view;

	private final MoleculeTableCellRenderer renderer = new MoleculeTableCellRenderer();

	public AbstractAlchemistMoleculeView(int row, int col) {
		this(row, col, false);
	}

	/**
	 * @param row the number of rows
	 * @param col the number of columns
	 * @param labelVisible whether a label is shown above each molecule
	 */
	public AbstractAlchemistMoleculeView(int row, int col, boolean labelVisible) {
		rowNum = row;
		colNum = col;
		dataModel = new DefaultTableModel(row, col) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		getView();
		view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_IS_LABEL_VISIBLE, labelVisible);
		setLayout(new BorderLayout());
		add(view, BorderLayout.CENTER);
		view.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				fitRowHeight();
			}
		});
	}

	/**
	 * The table of the cells, created on the first call.
	 */
	protected JTable getView() {
		if (view == null) {
			view = new JTable(dataModel);
			view.setTableHeader(null);
			view.setShowGrid(false);
			view.setDefaultRenderer(Object.class, renderer);
		}
		return view;
	}

	/**
	 * Sets the row height so that the rows fill the height of the table.
	 */
	private void fitRowHeight() {
		if (rowNum > 0 && view.getHeight() >= rowNum) {
			view.setRowHeight(view.getHeight() / rowNum);
		}
	}

	/**
	 * Empties all cells.
	 */
	public void clear() {
		for (int r = 0; r < dataModel.getRowCount(); r++) {
			for (int c = 0; c < dataModel.getColumnCount(); c++) {
				dataModel.setValueAt(null, r, c);
			}
		}
	}

	/**
	 * Shows or hides the label above each molecule.
	 */
	public void setMoleculeLabelVisible(boolean visible) {
		view.putClientProperty(MoleculeTableCellRenderer.PROPERTY_KEY_IS_LABEL_VISIBLE, visible);
		view.repaint();
	}

	/**
	 * Sets the display options of the molecules.
	 */
	public void SetDispOpts(int dispOpts) {
		renderer.setDispOpts(dispOpts);
		view.repaint();
	}
}
