package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Extends the {@link AlchemistMoleculeView} panel with the functionality
 * of adding and removing moleculesto/from the panel.
 * The editable component must be implemented byt the child class.
 * 
 * Implements a dinamic array of molecules, that does not interfere
 * with the existing functionaly
 * 
 * Molecules can be added, removed and edited. A molecule can be edited
 * by double-clicking on its cell; double-clicking an empty cell adds one.
 *
 */
public abstract class AbstractAlchemistMoleculeEditor extends AlchemistMoleculeView {

    /**
     * HashMap to store edited molecules which are in the moleculeSource
     */
	private HashMap<Integer, Molecule> editedMolecules = new HashMap<Integer, Molecule>();
	
	/**
	 * Has one slot per visible cell. A slot holds the molecule position shown there, or null for
	 * an empty cell. Double-click and isNonEmptyCellSelected use it to choose between adding and
	 * editing.
	 */
	private List<Integer> currentMoleculeIndexes;
	
	/**
	 * List to store added molecules
	 */
	private List<Molecule> localMolecules = new ArrayList<Molecule>();
	
	/**
	 * Maps each remaining imported position to its record number in the source. Its length is the
	 * count of imported molecules still present. Positions at or beyond that length address
	 * localMolecules instead.
	 */
	private MoleculeIndexArray indexArray = new MoleculeIndexArray(0);
	
	/**
	 * Indicates weather the molecules are being loaded or not.
	 * In the period of loading molecules the structure must
	 * be synchronized.
	 */
	protected boolean isLoading;
	
	/**
	 * The editor component
	 */
    protected MSketchPane sketch = null;

    /**
     * Table model changes notifier
     */
    protected SwingPropertyChangeSupport notifier;

    /**
     * Contains the id of the cell and molecule being edited
     */
    private int editedMoleculeIndex;

    /**
     * Listens to selection changes on the table and enables the edit and
     * remove actions when a cell holding a molecule is selected.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent e) {
            // The global position is currentRowNum*colNum + row*colNum + col. With colNum 3,
            // currentRowNum 2, row 1 and col 2, that is 6+3+2 = 11. Edit and remove are enabled
            // only if 11 < maxMolecules.
            boolean isEnabled = !((ListSelectionModel) e.getSource()).isSelectionEmpty()
                                    && (currentRowNum * colNum
                                        + view.getSelectedRow() * colNum
                                        + view.getSelectedColumn())
                                       < maxMolecules;
            EDIT_MOLECULE_ACTION.setEnabled(isEnabled);
            REMOVE_MOLECULE_ACTION.setEnabled(isEnabled);
        }

    };

    /**
     * Actions for adding, editing and removing molecules and for applying
     * or cancelling an edit.
     */
    protected final AbstractAction ADD_MOLECULE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 7811055672305969700L;

        public void actionPerformed(ActionEvent e) {
			addMolecule();
        }

    };

    protected final AbstractAction EDIT_MOLECULE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 1519894883293506704L;

        public void actionPerformed(ActionEvent e) {
			editMolecule();
        }

    };

    protected final AbstractAction APPLY_MOLECULE_EDIT_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 8077612782642915593L;

        public void actionPerformed(ActionEvent e) {
			applyChanges();
        }

    };

    protected final AbstractAction CANCEL_MOLECULE_EDIT_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 593540421312956131L;

        public void actionPerformed(ActionEvent e) {
			cancelChanges();
        }

    };

    protected final AbstractAction REMOVE_MOLECULE_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 8077612782642915593L;

        public void actionPerformed(ActionEvent e) {
			removeMolecule();
        }

    };

    /**
     * Property change event names fired through the notifier.
     */
    public static final String PROPERTY_KEY_EDITED = "Edited";

    public static final String PROPERTY_KEY_ADDED = "Added";

    public static final String PROPERTY_KEY_REMOVED = "Removed";

    /**
     * Serialization id
     */
    private static final long serialVersionUID = 3614400467166560723L;

    /**
     * Creates a new instance of <code>AbstractAlchemistMoleculeEditor</code> panel
     *
     * @param rowNum                    The number of rows in the table
     * @param colNum                    The number of columns on the table
     * @param notifier                  The change notifier
     * @param sketch                    The editor component
     */
    public AbstractAlchemistMoleculeEditor(int rowNum, int colNum,
                SwingPropertyChangeSupport notifier, MSketchPane sketch) {
		this(rowNum, colNum, 15, 15, notifier, sketch);
    }

    /**
     * Creates a new instance of <code>AbstractAlchemistMoleculeEditor</code> panel
     *
     * @param rowNum                    The number of rows in the table
     * @param colNum                    The number of columns on the table
     * @param cellWidth                 The cell width in the table
     * @param cellHeight                The cell height in the table
     * @param notifier                  The change notifier
     * @param sketch                    The editor component
     */
    public AbstractAlchemistMoleculeEditor(int rowNum, int colNum,
            int cellWidth, int cellHeight,
            SwingPropertyChangeSupport notifier, MSketchPane sketch) {
		super(rowNum, colNum, cellWidth, cellHeight, false);
		this.notifier = notifier;
		this.sketch = sketch;
		initialize();
    }

    private void initialize() {
		currentMoleculeIndexes = new ArrayList<Integer>(rowNum * colNum);
		for (int i = 0; i < rowNum * colNum; i++) {
			currentMoleculeIndexes.add(null);
		}
		view.getSelectionModel().addListSelectionListener(listSelectionListener);
		view.getColumnModel().getSelectionModel().addListSelectionListener(listSelectionListener);
		EDIT_MOLECULE_ACTION.setEnabled(false);
		REMOVE_MOLECULE_ACTION.setEnabled(false);
		view.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (e.getClickCount() == 2) {
						// This is the cell index within the visible grid, not the molecule
						// position, because it ignores the scroll offset.
						int index = view.getSelectedRow()
								* view.getColumnCount()
								+ view.getSelectedColumn();
						if (currentMoleculeIndexes.get(index) != null) {
							EDIT_MOLECULE_ACTION.actionPerformed(null);
						} else {
							ADD_MOLECULE_ACTION.actionPerformed(null);
						}
					}
				}
			}
		});
    }

    /**
     * Implementatinon of the preedent
     *
     * 1) cleans the view
     * 2) resets edited and local molecule lists
     * 3) imports molecules
     * 4) inits indexarray
     * 5) refreshes view
     *
     * @param file
     */
    @Override
    public synchronized void importMolecules(String file) {
		// isLoading keeps refreshView from running while the superclass imports. indexArray is
		// rebuilt only afterwards, because maxMolecules is known only then.
		isLoading = true;
		clear(); // clean up
		super.importMolecules(file);
		isLoading = false;
		indexArray = new MoleculeIndexArray(maxMolecules);
		refreshView();
    }

    /**
     * Implementatinon of the preedent
     *
     * 1) cleans the view
     * 2) resets edited and local molecule lists
     * 3) imports molecules
     * 4) inits indexarray
     * 5) refreshes view
     *
     * @param input
     */
    @Override
    public synchronized void importMolecules(InputStream input) {
		isLoading = true;
		clear(); // clean up
		super.importMolecules(input);
		isLoading = false;
		indexArray = new MoleculeIndexArray(maxMolecules);
		refreshView();
    }

    /**
     * Fills the visible cells unless molecules are being loaded:
     * 1) If moleculeSource == null display local molecules
     * 2) else molecules within the index array are taken from the edited
     *    molecules if present, otherwise read from moleculeSource; the rest
     *    are taken from the local molecules
     */
    @Override
    protected void refreshView() {
		if (isLoading) {
			return;
		}
		int rowID;
		int colID;
		view.putClientProperty("MoleculeTableCellRenderer_CurrentRowNum", new Integer(currentRowNum));
		view.putClientProperty("MoleculeTableCellRenderer_MoleculeCount", new Integer(maxMolecules));
		for (int i = 0; i < rowNum * colNum; i++) {

			// if imported from stream
			if (inputStream != null) {
				try {
					// rewind the stream and recreate the importer
					if (inputStream.markSupported()) {
						inputStream.reset();
						source = new MolImporter(inputStream);
					}
				} catch (Exception e) {
					AlchemistError.showError(e);
				}

			}

			// For example, with colNum 4 and currentRowNum 3, cell i = 5 shows position 17, in row
			// 1 and column 1.
			int moleculeIndex = currentRowNum * colNum + i;
			rowID = i / colNum;
			colID = i % colNum;
			if (moleculeIndex < maxMolecules) {
				try {
					Molecule mol = null;
					if (source != null) {
						mol = null;
						if (moleculeIndex < indexArray.getLength()) {
							if (editedMolecules.containsKey(indexArray.get(moleculeIndex))) {
								mol = editedMolecules.get(indexArray.get(moleculeIndex));
								dataModel.setValueAt(mol, rowID, colID);
							} else {
								source.seekRecord(indexArray.get(moleculeIndex), null);
								MDocument doc = source.nextDoc();
								if (doc != null) {
									mol = doc.getPrimaryMolecule();
									dataModel.setValueAt(mol, rowID, colID);
								}
							}
						} else {
							// Positions past the imported part index localMolecules from zero.
							// With 10 imported molecules left, position 12 is localMolecules[2].
							mol = localMolecules.get(moleculeIndex - indexArray.getLength());
							dataModel.setValueAt(mol, rowID, colID);
						}
					} else {
						mol = localMolecules.get(moleculeIndex);
						dataModel.setValueAt(mol, rowID, colID);
					}
					// The cell is recorded as filled even when the source returned no document for
					// it.
					currentMoleculeIndexes.set(i, moleculeIndex);
				} catch (Exception e) {
					// A failed cell is shown empty and marked null, so it cannot be edited or
					// removed from the grid.
					AlchemistError.showError(e);
					dataModel.setValueAt(null, rowID, colID);
					currentMoleculeIndexes.set(i, null);
				}
			} else {
				dataModel.setValueAt(null, rowID, colID);
				currentMoleculeIndexes.set(i, null);
			}

		}
		/* if there is only one row, column select is not fired */
		if (rowNum == 1) {
			listSelectionListener.valueChanged(new ListSelectionEvent(view.getSelectionModel(), view.getSelectedColumn(),
					view.getSelectedColumn(), false));
		}

    }

    /**
     * Refreshes the table grid layout:
     * 1) sets loading to true -> synchronization
     * 2) calls super.refreshGridLayout()
     * 3) sets loading to false
     * 4) extends the cell index list to the new cell count
     * 5) refreshes the view
     */
    @Override
    protected void refreshGridLayout() {
		isLoading = true;
		super.refreshGridLayout();
		isLoading = false;
		// The list only grows to cover new cells. After a shrink, extra slots stay in place beyond
		// rowNum*colNum.
		for (int i = currentMoleculeIndexes.size(); i < rowNum * colNum; i++) {
			currentMoleculeIndexes.add(null);
		}
		refreshView();
    }

    /**
     * Returns the number of molecules.
     */
    public int getMoleculeCount() {
		return maxMolecules;
    }

    public void writeToFile(File file) {
		writeToFile(file, "smiles");
    }

    public void writeToFile(File file, String format) {
		OutputStream os = null;
		try {
			percent = 0;
			os = new FileOutputStream(file);
			writeToStream(os, format);
			os.close();
		} catch (Exception e) {
			AlchemistError.showError(e);
		}
    }

    public void writeToStream(OutputStream os, String format) throws MolFormatException, IOException, EOFException {
		MolExporter exporter = null;
		exporter = new MolExporter(os, format);
		if (inputStream != null && inputStream.markSupported()) {
			inputStream.reset();
			source = new MolImporter(inputStream);
		}
		Molecule mol = null;
		for (int i = 0; i < maxMolecules; i++) {
			if (i < indexArray.getLength()) {
				Integer key = new Integer(indexArray.get(i));
				mol = null;
				if (editedMolecules.containsKey(key)) {
					mol = editedMolecules.get(key);
				} else {
					source.seekRecord(indexArray.get(i), null);
					mol = source.nextDoc().getPrimaryMolecule();
				}
				exporter.write(mol);
			} else {
				mol = localMolecules.get(i - indexArray.getLength());
				exporter.write(mol);
			}

			// percent is the share done before this item. With i = 49 and maxMolecules 100 it is
			// 49, and it never reaches 100 inside the loop.
			percent = (int) (((float) i / maxMolecules) * 100);
		}
		exporter.close();
    }

    /**
     * The array is written to an in-memory MRV document and read back through the stream import.
     * That import clears the previous state, so after it the array's molecules are the whole
     * content. On failure the editor is cleared.
     */
    public synchronized void importMolecules(Molecule[] mol) {
		// ByteArrayOutputStream is needed in order to avoiding using temp files
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			MolExporter exporter = new MolExporter(os, "mrv");
			for (int i = 0; i < mol.length; i++) {
				exporter.write(mol[i]);
			}
			exporter.close();
			os.flush();
			ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
			os.close();
			os = null;
			isLoading = true;
			importMolecules(is);
			isLoading = false;
			indexArray = new MoleculeIndexArray(maxMolecules);
			refreshView();
		} catch (Exception e) {
			AlchemistError.showError("Some error has occured while try to import molecules.", e);
			os = null;
			clear();
		}
    }

    public Molecule[] getMolecules() {
		Molecule[] molArray = new Molecule[maxMolecules];
		try {
			if (inputStream != null && inputStream.markSupported()) {
				inputStream.reset();
				source = new MolImporter(inputStream);
			}
			for (int i = 0; i < maxMolecules; i++) {
				if (i < indexArray.getLength()) {
					Integer key = new Integer(indexArray.get(i));
					Molecule mol = null;
					if (editedMolecules.containsKey(key)) {
						mol = editedMolecules.get(key);
					} else {
						MDocument doc;
						source.seekRecord(indexArray.get(i), null);
						doc = source.nextDoc();
						if (doc != null) {
							mol = doc.getPrimaryMolecule();
						} else {
							mol = new Molecule();
						}
					}
					// Returns copies, so changes made by callers do not reach the stored or edited
					// molecules.
					molArray[i] = mol.cloneMolecule();
				} else {
					molArray[i] = localMolecules.get(i - indexArray.getLength()).cloneMolecule();
				}
			}

		} catch (Exception e) {
			AlchemistError.showError("Some error has occured while try to export molecules. "
					+ "Molecule array will be empty", e);
			// After a failure the array keeps the length maxMolecules, but every element is null.
			for (int i = 0; i < molArray.length; i++) {
				molArray[i] = null;
			}
		}
		return molArray;
    }

    protected abstract void showEditor();

    protected abstract void hideEditor();

    /**
     * Returns true if a molecule has been removed, added or edited
     * @return whether the molecules list has been modifiedl or not
     */
    public boolean hasModified() {
		// Any removal, any added molecule or any edit counts as a modification, even if the result
		// matches the import.
		return indexArray.hasRemoved() || localMolecules.size() != 0 || editedMolecules.size() != 0;
    }

    @Override
    public void clear() {
		// clean up
		maxMolecules = 0;
		indexArray = new MoleculeIndexArray(maxMolecules);

		// delete modified molecule structure
		editedMolecules.clear();

		// delete local molecules
		localMolecules.clear();

		super.clear();
    }

    @Override
    public void setEnabled(boolean val) {
		super.setEnabled(val);
		ADD_MOLECULE_ACTION.setEnabled(val);
		EDIT_MOLECULE_ACTION.setEnabled(view.getSelectedColumn() != -1 && view.getSelectedRow() != -1 && val);
		REMOVE_MOLECULE_ACTION.setEnabled(view.getSelectedColumn() != -1 && view.getSelectedRow() != -1 && val);
    }

    public int getScrollPosition() {
		return scrollBar.getValue();
    }

    public void setScrollPosition(int row) {
		scrollBar.setValue(row);
    }

    public AbstractAction getADD_MOLECULE_ACTION() {
		return ADD_MOLECULE_ACTION;
    }

    public AbstractAction getEDIT_MOLECULE_ACTION() {
		return EDIT_MOLECULE_ACTION;
    }

    public AbstractAction getAPPLY_MOLECULE_EDIT_ACTION() {
		return APPLY_MOLECULE_EDIT_ACTION;
    }

    public AbstractAction getCANCEL_MOLECULE_EDIT_ACTION() {
		return CANCEL_MOLECULE_EDIT_ACTION;
    }

    public AbstractAction getREMOVE_MOLECULE_ACTION() {
		return REMOVE_MOLECULE_ACTION;
    }

    public boolean isMoleculeSelected() {
		return view.getSelectedRow() != -1;
    }

    public boolean isNonEmptyCellSelected() {
		if (view.getSelectedRow() != -1) {
			int index = view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn();
			return currentMoleculeIndexes.get(index) != null;
		} else {
			return false;
		}
    }

    public void addMolecule() {
		showEditor();
		// -1 tells applyChanges to append a new local molecule instead of replacing one.
		editedMoleculeIndex = -1;
    }

    public void editMolecule() {
		int moleculeIndex = currentRowNum * colNum + view.getSelectedRow() * colNum + view.getSelectedColumn();
		int index = view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn();
		if (view.getSelectedColumn() != -1 && view.getSelectedRow() != -1 && moleculeIndex < maxMolecules
				&& currentMoleculeIndexes.get(index) != null) {
			Molecule mol;
			if (moleculeIndex < indexArray.getLength()) {
				mol = ((Molecule) dataModel.getValueAt(view.getSelectedRow(), view.getSelectedColumn())).cloneMolecule();
			} else {
				mol = localMolecules.get(moleculeIndex - indexArray.getLength()).cloneMolecule();
			}

			// The sketch gets a 2D copy, and the stored molecule keeps its own coordinates.
			if (mol.getDim() != 2) {
				mol.clean(2, null);
			}
			sketch.setMol(mol);
			showEditor();
			editedMoleculeIndex = moleculeIndex;
		}
    }

    public void removeMolecule() {
		int moleculeIndex = currentRowNum * colNum + view.getSelectedRow() * colNum + view.getSelectedColumn();
		int index = view.getSelectedRow() * view.getColumnCount() + view.getSelectedColumn();
		if (view.getSelectedColumn() != -1 && view.getSelectedRow() != -1 && moleculeIndex < maxMolecules
				&& currentMoleculeIndexes.get(index) != null) {
			// Any edited copy is dropped first. Then the position is removed from whichever part
			// holds it, which shifts every later position down by one.
			if (moleculeIndex < indexArray.getLength() && editedMolecules.containsKey(indexArray.get(moleculeIndex))) {
				editedMolecules.remove(indexArray.get(moleculeIndex));
			}
			if (moleculeIndex < indexArray.getLength()) {
				indexArray.remove(moleculeIndex);
			} else {
				localMolecules.remove(moleculeIndex - indexArray.getLength());
			}
			maxMolecules--;
			// The scrollbar maximum is the number of rows rounded up. For example, 7 molecules in
			// 3 columns gives 3 rows.
			scrollBar.setValues(currentRowNum, rowNum, 0,
					maxMolecules % colNum == 0 ? maxMolecules / colNum : maxMolecules / colNum + 1);
			view.getSelectionModel().clearSelection();
		}
		refreshView();
		notifier.firePropertyChange(PROPERTY_KEY_REMOVED, null, null);
    }

    public void applyChanges() {
		// applyChanges relies on editedMoleculeIndex having been set by addMolecule or
		// editMolecule.
		if (editedMoleculeIndex == -1) {
			localMolecules.add(sketch.getMol().cloneMolecule());
			maxMolecules++;
			if (maxMolecules < rowNum * colNum) {
				// At or above a full grid, only the scrollbar range is updated here.
				refreshView(); // if == rownum * colnum, no refresh required, the compresser refreshes the view
			} else {
				// set up scrollbar values
				scrollBar.setValues(currentRowNum, rowNum, 0,
						maxMolecules % colNum == 0 ? maxMolecules / colNum : maxMolecules / colNum + 1);
			}
			notifier.firePropertyChange(PROPERTY_KEY_ADDED, null, null);
		} else if (editedMoleculeIndex < indexArray.getLength()) {
			editedMolecules.put(indexArray.get(editedMoleculeIndex), sketch.getMol().cloneMolecule());
			refreshView();
			notifier.firePropertyChange(PROPERTY_KEY_EDITED, null, null);
		} else {
			localMolecules.set(editedMoleculeIndex - indexArray.getLength(), sketch.getMol().cloneMolecule());
			refreshView();
			notifier.firePropertyChange(PROPERTY_KEY_EDITED, null, null);
		}
		hideEditor();
		// The sketch is reset after either branch, so the next add starts from an empty molecule.
		sketch.setMol(new Molecule());
    }

    public void cancelChanges() {
		hideEditor();
		sketch.setMol(new Molecule());
    }

    /**
     * This is a lazy mapping from positions to record numbers. It stays implicit, as the identity,
     * until the first removal.
     */
    protected static class MoleculeIndexArray {

		private int[] array;

		private boolean hasRemoved = false;

		/**
		 * Basic constructor. Stores basic array
		 *
		 * @param length The number of indexes
		 */
		public MoleculeIndexArray(int length) {
			array = new int[length];
		}

		/**
		 * On the first removal fills the array with the identity mapping and
		 * sets hasRemoved to true. Then creates a new array which is one
		 * element smaller than the original and copies every element except
		 * the one at the specified index into it.
		 *
		 * @param index The element to remove
		 */
		public void remove(int index) {

			// turn to map
			if (!hasRemoved) {
				hasRemoved = true;
				for (int i = 0; i < array.length; i++) {
					array[i] = i;
				}
			}
			// For example, removing index 2 from [0,1,2,3,4] gives [0,1,3,4]. After that, get(2)
			// returns record 3.
			int[] newArray = new int[array.length - 1];
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
			array = newArray;
		}

		public int get(int index) {
			// Before any removal the array contents are unused, and the position itself is the
			// record number.
			if (hasRemoved) {
				return array[index];
			}
			return index;
		}

		public int getLength() {
			return array.length;
		}

		public boolean hasRemoved() {
			return hasRemoved;
		}
	}
}
