package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A paged view of the molecules of a file or stream: a grid of rowNum x
 * colNum cells showing the molecules from row currentRowNum on, with a
 * vertical scroll bar that pages through the rows. Molecules are read from
 * the source only for the visible cells. Selecting a cell, and any change of the
 * molecules shown (scrolling, loading, clearing), fires "SelectedMoleculeChanged"
 * with the molecule of the selected cell (null if none) as new value.
 */
public class AlchemistMoleculeView extends AbstractAlchemistMoleculeView {

	private static final long serialVersionUID = 1L;

	/** Number of molecules in the source. */
	protected int maxMolecules = 0;

	/** Index of the first row shown. */
	protected int currentRowNum = 0;

	/** Importer of the molecules shown, null when empty. */
	protected MolImporter source = null;

	/** The stream imported, kept marked at its start; null for a file. */
	protected InputStream inputStream = null;

	/** Holds the table; subclasses add other cards. */
	protected JPanel holderPanel = null;

	protected JScrollBar scrollBar = null;

	/** Loading progress, 0 to 100. */
	protected int percent = 0;

	protected boolean isToolbarVisible = false;

	private static final int MAX_ROW_COUNT = 10;
	private static final int MAX_COL_COUNT = 10;
	private JPanel topPanel = null;
	private JLabel countLabel = null;

	public AlchemistMoleculeView(int row, int col, boolean labelVisible) {
		this(row, col, 1, 1, labelVisible);
	}

	/**
	 * @param spaceX horizontal space between the cells, in pixels
	 * @param spaceY vertical space between the cells, in pixels
	 */
	public AlchemistMoleculeView(int row, int col, int spaceX, int spaceY, boolean labelVisible) {
		super(row, col, labelVisible);
		view.setIntercellSpacing(new Dimension(spaceX, spaceY));
		remove(view);
		view.setName("view");
		view.setCellSelectionEnabled(true);
		holderPanel = new JPanel(new CardLayout());
		holderPanel.add(view, view.getName());
		add(holderPanel, BorderLayout.CENTER);
		scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, rowNum, 0, rowNum);
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (currentRowNum != scrollBar.getValue()) {
					currentRowNum = scrollBar.getValue();
					refreshView();
				}
			}
		});
		add(scrollBar, BorderLayout.EAST);
		addListSelectionListerer(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && view.getSelectedRow() != -1 && view.getSelectedColumn() != -1) {
					fireSelectedMoleculeChanged();
				}
			}
		});
	}

	/** A panel showing the number of molecules. */
	protected JPanel getTopPanel() {
		if (topPanel == null) {
			topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			countLabel = new JLabel();
			topPanel.add(countLabel);
			updateCountLabel();
		}
		return topPanel;
	}

	private void updateCountLabel() {
		if (countLabel != null) {
			countLabel.setText(maxMolecules + " molecule(s)");
		}
	}

	/** Listens to both the row and the column selection of the grid. */
	public void addListSelectionListerer(ListSelectionListener l) {
		view.getSelectionModel().addListSelectionListener(l);
		view.getColumnModel().getSelectionModel().addListSelectionListener(l);
	}

	public synchronized void importMolecules(String file) {
		clear();
		try {
			MolImporter counter = new MolImporter(file);
			maxMolecules = count(counter);
			counter.close();
			source = new MolImporter(file);
		} catch (IOException e) {
			AlchemistError.showError("Cannot read " + file, e);
			source = null;
			maxMolecules = 0;
		}
		loaded();
	}

	public synchronized void importMolecules(InputStream input) {
		clear();
		try {
			inputStream = input.markSupported() ? input : new BufferedInputStream(input);
			inputStream.mark(Integer.MAX_VALUE);
			maxMolecules = count(new MolImporter(inputStream));
			inputStream.reset();
			source = new MolImporter(inputStream);
		} catch (IOException e) {
			AlchemistError.showError("Cannot read molecules", e);
			source = null;
			inputStream = null;
			maxMolecules = 0;
		}
		loaded();
	}

	private int count(MolImporter importer) throws IOException {
		percent = 0;
		int n = 0;
		while (importer.skipRecord()) {
			n++;
		}
		return n;
	}

	private void loaded() {
		percent = 100;
		currentRowNum = 0;
		updateScrollBar();
		updateCountLabel();
		refreshView();
	}

	private void updateScrollBar() {
		int rows = maxMolecules % colNum == 0 ? maxMolecules / colNum : maxMolecules / colNum + 1;
		scrollBar.setValues(Math.min(currentRowNum, Math.max(0, rows - rowNum)), rowNum, 0, Math.max(rows, rowNum));
	}

	/** Fills the cells with the molecules from row currentRowNum on. */
	protected void refreshView() {
		for (int i = 0; i < rowNum * colNum; i++) {
			int index = currentRowNum * colNum + i;
			Object mol = null;
			if (source != null && index < maxMolecules) {
				try {
					if (inputStream != null) {
						inputStream.reset();
						source = new MolImporter(inputStream);
					}
					source.seekRecord(index, null);
					MDocument doc = source.nextDoc();
					if (doc != null) {
						mol = doc.getPrimaryMolecule();
					}
				} catch (IOException e) {
					AlchemistError.showError(e);
				}
			}
			dataModel.setValueAt(mol, i / colNum, i % colNum);
		}
		updateCountLabel();
		fireSelectedMoleculeChanged();
	}

	private void fireSelectedMoleculeChanged() {
		firePropertyChange("SelectedMoleculeChanged", null, getSelectedMolecule());
	}

	/** Resizes the grid to rowNum x colNum and refills it. */
	protected void refreshGridLayout() {
		dataModel.setRowCount(rowNum);
		dataModel.setColumnCount(colNum);
		if (rowNum > 0 && view.getHeight() >= rowNum) {
			view.setRowHeight(view.getHeight() / rowNum);
		}
		updateScrollBar();
		currentRowNum = scrollBar.getValue();
		refreshView();
	}

	public int getRowCount() {
		return rowNum;
	}

	public int getColCount() {
		return colNum;
	}

	public void setRowCount(int rows) {
		rowNum = Math.max(1, Math.min(rows, MAX_ROW_COUNT));
		refreshGridLayout();
	}

	public void setColCount(int cols) {
		colNum = Math.max(1, Math.min(cols, MAX_COL_COUNT));
		refreshGridLayout();
	}

	public int getMaxRowCount() {
		return MAX_ROW_COUNT;
	}

	public int getMaxColCount() {
		return MAX_COL_COUNT;
	}

	/** The molecule in the selected cell, or null. */
	public Molecule getSelectedMolecule() {
		if (view.getSelectedRow() == -1 || view.getSelectedColumn() == -1) {
			return null;
		}
		return (Molecule) dataModel.getValueAt(view.getSelectedRow(), view.getSelectedColumn());
	}

	public int getProgressPercentage() {
		return percent;
	}

	public void clear() {
		super.clear();
		if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
				// already closed
			}
		}
		source = null;
		inputStream = null;
		maxMolecules = 0;
		currentRowNum = 0;
		updateScrollBar();
		updateCountLabel();
		fireSelectedMoleculeChanged();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		view.setEnabled(enabled);
		scrollBar.setEnabled(enabled);
	}
}
