/*
 * Runs a Swing editor for a grid of molecules read from and saved to a molecule file, with toolbar
 * actions to add, edit, remove, apply or discard changes and resize the grid. main and launch both
 * schedule createAndShowGUI on the event thread, and the constructor builds the table, toolbar and
 * action states. One SwingPropertyChangeSupport is shared with the table, and its
 * "Alchemist_Enable" events switch actions between edit and browse states. The nested action
 * classes fetch this instance from their "AlchemistApplication_AppInstance" value and call its
 * protected handlers. Grid dimensions persist between runs in a dotfile.
 */
package beldetia.alchemist.moleculeeditor;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistTableSizeConfigurerComponent;
import beldetia.alchemist.utils.menu.AlchemistAction;
import beldetia.jchem.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

public class MoleculeFileEditorAlchemist extends AlchemistApplication implements AlchemistLaunchable {
	/**
	 * Keys for the persisted grid size: read once in initialize and written each time the size
	 * popup applies a change.
	 */
	private static final String PROPERTY_KEY_COLUMN_COUNT = "AlchemistMoleculeFileEditor_ColumnCount";
	private static final String PROPERTY_KEY_ROW_COUNT = "AlchemistMoleculeFileEditor_RowCount";
	/**
	 * Resolved through DotfileUtil in getPropertyFilePath to locate the persistent property file.
	 */
	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.moleculefileeditor";
	private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuConfiguration.xml";
	private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuProperties";
	private static final String DEFAULT_TOOLBAR = "mainToolBar";
	private static final String APP_TITLE = "Alchemist Molecule File Editor " + VersionInfo.JCHEM_VERSION;
	private JPanel mainPanel = null;
	private AlchemistMoleculeEditor editor = null;
	/**
	 * Passed into the table's constructor, so the same notifier carries the table's
	 * "Alchemist_Enable" events to the listeners added here and in getEditor.
	 */
	private SwingPropertyChangeSupport notifier = null;
	private JToolBar toolBar = null;
	private AlchemistTableSizeConfigurerComponent tableSizeConfigurer = null;
	/**
	 * Built on first use; the size listener acts only while this popup is visible, then hides it.
	 */
	private JPopupMenu configurerPopupMenu = null;

	/**
	 * The look and feel is set before construction so the components made in the constructor pick
	 * it up.
	 */
	public static void createAndShowGUI() {
		setLookAndFeel();
		MoleculeFileEditorAlchemist instance = new MoleculeFileEditorAlchemist();
		instance.show();
	}
	
	public static void main(String[] args) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	@Override
	protected Dimension getDefaultWindowSize() {
		return new Dimension(800, 600);
	}
	
	public MoleculeFileEditorAlchemist() {
		super(APP_TITLE);
		initialize();
	}
	
	/**
	 * The notifier must exist before getMainPanel runs, because getMainPanel calls getEditor,
	 * which hands the notifier to the table and adds a listener to it; reversing the order would
	 * throw a NullPointerException.
	 */
	private void initialize() {
		setDocumentPathInFrameTitle(true);
		setMenuResources(MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME, new DefaultActionConfigurer(this));
		fileChooser = new AlchemistFileChooser(true);
		notifier = new SwingPropertyChangeSupport(this);
		// Apply and discard are enabled only when the new value is Boolean false; a non-Boolean
		// value leaves them unchanged.
		notifier.addPropertyChangeListener("Alchemist_Enable", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() instanceof Boolean) {
					boolean enable = ((Boolean) evt.getNewValue()).booleanValue();
					MoleculeFileEditorAlchemist.this.setActionEnabled(ApplyChangesAction.ACTION_ID, !enable);
					MoleculeFileEditorAlchemist.this.setActionEnabled(DiscardChangesAction.ACTION_ID, !enable);
				}
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(getMainPanel(), BorderLayout.CENTER);
		getContentPane().add(getToolBar(), BorderLayout.NORTH);
		getApplicationFrame().setTitle(new StringBuilder(APP_TITLE)
										.append(" - ")
										.append("Untitled")
										.toString());
		// Each value is null until the size popup has stored one, and in that case the table keeps
		// the size it was constructed with.
		Integer colCount = (Integer) getApplicationState().getProperty(PROPERTY_KEY_COLUMN_COUNT);
		Integer rowCount = (Integer) getApplicationState().getProperty(PROPERTY_KEY_ROW_COUNT);
		if (colCount != null) {
			getEditor().setColCount(colCount.intValue());
		}
		if (rowCount != null) {
			getEditor().setRowCount(rowCount.intValue());
		}
	}

	private JToolBar getToolBar() {
		if (toolBar == null) {
			// If no toolbar is configured under this name the field stays null, and the next call
			// looks it up again.
			toolBar = getToolbar(DEFAULT_TOOLBAR);
			if (toolBar != null) {
				toolBar.setFloatable(false);
			}
		}
		return toolBar;
	}

	/* 
	 * Creates the molecule table lazily and sets the initial action states.
	 */
	private AlchemistMoleculeEditor getEditor() {
		// Edit and remove start enabled only if a non-empty cell is already selected; apply and
		// discard start disabled until the table reports an edit.
		if (editor == null) {
			editor = new AlchemistMoleculeEditor(3, 1, false, notifier);
			setActionEnabled(ApplyChangesAction.ACTION_ID, false);
			setActionEnabled(DiscardChangesAction.ACTION_ID, false);
			notifier.addPropertyChangeListener("Alchemist_Enable", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// A false value puts the actions into edit mode, disabling document and grid
					// actions; the value is cast without a type check.
					setActionsEditMode(!((Boolean) evt.getNewValue()));
				}
			});
			editor.addListSelectionListerer(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Adjusting events are skipped so the actions are updated once, when the
					// selection settles.
					if (!e.getValueIsAdjusting()) {
						setActionEnabled(EditMoleculeAction.ACTION_ID, editor.isNonEmptyCellSelected());
						setActionEnabled(RemoveMoleculeAction.ACTION_ID, editor.isNonEmptyCellSelected());
					}
				}
			});
			setActionEnabled(EditMoleculeAction.ACTION_ID, editor.isNonEmptyCellSelected());
			setActionEnabled(RemoveMoleculeAction.ACTION_ID, editor.isNonEmptyCellSelected());
		}
		return editor;
	}
	
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getEditor(), BorderLayout.CENTER);
		}
		return mainPanel;
	}
	
	private AlchemistTableSizeConfigurerComponent getTableSizeConfigurer() {
		if (tableSizeConfigurer == null) {
			// The listener refers to the tableSizeConfigurer field, which is assigned below,
			// before any event can arrive.
			ActionListener configChangedListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (configurerPopupMenu != null && configurerPopupMenu.isVisible()) {
						configurerPopupMenu.setVisible(false);
						// Only dimensions that differ are pushed to the table, but both current
						// values are persisted every time.
						if (getEditor().getColCount() != tableSizeConfigurer.getCurrentColCount()) {
							getEditor().setColCount(tableSizeConfigurer.getCurrentColCount());
						}
						if (getEditor().getRowCount() != tableSizeConfigurer.getCurrentRowCount()) {
							getEditor().setRowCount(tableSizeConfigurer.getCurrentRowCount());
						}
						getApplicationState().setPersistentProperty(PROPERTY_KEY_COLUMN_COUNT, 
								new Integer(getEditor().getColCount()));
						getApplicationState().setPersistentProperty(PROPERTY_KEY_ROW_COUNT, 
								new Integer(getEditor().getRowCount()));
					}
				}
			};
			// Rows are passed before columns here, with the table's maxima as upper bounds.
			tableSizeConfigurer = new AlchemistTableSizeConfigurerComponent(configChangedListener, 
					getEditor().getRowCount(), getEditor().getColCount(), getEditor().getMaxRowCount(),
					getEditor().getMaxColCount());
		}
		return tableSizeConfigurer;
	}

	private JPopupMenu getConfigurerPopupMenu() {
		if (configurerPopupMenu == null) {
			configurerPopupMenu = new JPopupMenu();
			configurerPopupMenu.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			configurerPopupMenu.add(getTableSizeConfigurer());
		}
		return configurerPopupMenu;
	}
	
	protected String getOpenFileChooserTitle() {
		return "Open Molecule File";
	}
	
	protected String getPropertyFilePath() {
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
	}

	protected String getSaveFileChooserTitle() {
		return "Save Molecule File";
	}

	/**
	 * The editor field is used directly; initialize has already created it through getMainPanel.
	 */
	protected void newDocumentActionHandler() {
		super.newDocumentActionHandler();
		editor.clear();
	}

	protected void openDocumentActionHandler(String path) {
		super.openDocumentActionHandler(path);
		editor.importMolecules(path);
	}

	/**
	 * The base handler runs first; if the document still has no path afterwards, nothing is
	 * written.
	 */
	protected void saveDocumentActionHandler() {
		super.saveDocumentActionHandler();
		if (getDocumentPath() == null) {
			return;
		}
		File tmpFile = null;
		try {
			// The table is written to a temporary file first, and only then are its bytes copied
			// over the document path.
			tmpFile = File.createTempFile("moleculefileeditor", ".tmp");
			// deleteOnExit covers the case where an exception skips the explicit delete below.
			tmpFile.deleteOnExit();
			// The scroll position is taken before the reload so the view returns to the same place
			// afterwards.
			int scrollPos = editor.getScrollPosition();
			editor.writeToFile(tmpFile, getDocumentFormat());
			@SuppressWarnings("resource")
			FileChannel src = new FileInputStream(tmpFile).getChannel();
			@SuppressWarnings("resource")
			FileOutputStream out = new FileOutputStream(getDocumentPath());
			@SuppressWarnings("resource")
			FileChannel dst = out.getChannel();
			// Copies from offset 0 for the temp file's full size into the document file.
			src.transferTo(0, src.size(), dst);
			src.close();
			dst.close();
			out.flush();
			out.close();
			tmpFile.delete();
			// Clearing and re-importing the saved file makes the table show what was written in
			// the chosen format.
			editor.clear();
			editor.importMolecules(getDocumentPath());
			editor.setScrollPosition(scrollPos);
		} catch (IOException e) {
			// On failure the table keeps its molecules, because it is cleared only after the copy.
			AlchemistError.showError(this.getApplicationFrame(), "Save Failed", e);
		}
	}

	/**
	 * In edit mode the document, add and grid actions are disabled; outside it, edit and remove
	 * also need a non-empty selected cell.
	 */
	protected void setActionsEditMode(boolean isEditMode) {
		setActionEnabled("newDocument", !isEditMode);
		setActionEnabled("openDocument", !isEditMode);
		setActionEnabled("saveDocument", !isEditMode);
		setActionEnabled("saveDocumentAs", !isEditMode);
		setActionEnabled(AddMoleculeAction.ACTION_ID, !isEditMode);
		setActionEnabled(SetGridSizeAction.ACTION_ID, !isEditMode);
		setActionEnabled(EditMoleculeAction.ACTION_ID, !isEditMode && editor.isNonEmptyCellSelected());
		setActionEnabled(RemoveMoleculeAction.ACTION_ID, !isEditMode && editor.isNonEmptyCellSelected());
	}

	protected void addMolecule() {
		editor.addMolecule();
	}

	protected void editMolecule() {
		editor.editMolecule();
	}

	protected void removeMolecule() {
		// Removal and applied changes mark the document as changed, while adding, editing or
		// discarding do not.
		setDocumentChanged(true);
		editor.removeMolecule();
	}

	protected void applyChanges() {
		setDocumentChanged(true);
		editor.applyChanges();
	}

	protected void discardChanges() {
		editor.cancelChanges();
	}

	protected void setGridSize(ActionEvent e) {
		// The source is cast to JComponent, so this action must be fired from a component such as
		// a toolbar button.
		Rectangle bounds = ((JComponent) e.getSource()).getBounds();
		// The configurer is synced with the table before showing, so sizes changed elsewhere are
		// not overwritten by stale values.
		getTableSizeConfigurer().setCurrentColCount(getEditor().getColCount());
		getTableSizeConfigurer().setCurrentRowCount(getEditor().getRowCount());
		// An offset of the source's height places the popup just below the button.
		getConfigurerPopupMenu().show((JComponent) e.getSource(), 0, bounds.height);
	}

	/**
	 * Does the same as main: builds and shows a new window on the event thread.
	 */
	public void launch() {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
		
	}
	
	/**
	 * Each nested action reads the application instance stored under
	 * "AlchemistApplication_AppInstance" and delegates to one handler; ACTION_ID is the name
	 * setActionEnabled uses to enable or disable it.
	 */
	public static class AddMoleculeAction extends AbstractAction implements AlchemistAction {
		private static final long serialVersionUID = 3016950506284985619L;
		public static final String ACTION_ID = "addMolecule";
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
			app.addMolecule();
		}
	}
	
	/**
	 * Delegates to editMolecule, which opens the selected molecule in the table's editor.
	 */
	public static class EditMoleculeAction extends AbstractAction implements AlchemistAction {
		private static final long serialVersionUID = -1317692050311589609L;
		public static final String ACTION_ID = "editMolecule";
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
			app.editMolecule();
		}
	}
	
	/**
	 * Delegates to removeMolecule, which flags the document as changed before removing.
	 */
	public static class RemoveMoleculeAction extends AbstractAction implements AlchemistAction {
		private static final long serialVersionUID = -1525070555184015680L;
		public static final String ACTION_ID = "removeMolecule";
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
			app.removeMolecule();
		}
	}
	
	/**
	 * Delegates to applyChanges; enabled only while the table reports pending edits.
	 */
	public static class ApplyChangesAction extends AbstractAction implements AlchemistAction {
		public static final String ACTION_ID = "applyChanges";
		private static final long serialVersionUID = -6118415171587742295L;
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
			app.applyChanges();
		}
	}
	
	/**
	 * Delegates to discardChanges, which cancels pending edits without flagging the document.
	 */
	public static class DiscardChangesAction extends AbstractAction implements AlchemistAction {
		public static final String ACTION_ID = "discardChanges";
		private static final long serialVersionUID = 6754981040160223782L;
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
			app.discardChanges();
		}
	}
	
	/**
	 * Forwards the event itself, because setGridSize needs its source component to position the
	 * popup.
	 */
	public static class SetGridSizeAction extends AbstractAction implements AlchemistAction {
		private static final long serialVersionUID = 2273241870765561241L;
		public static final String ACTION_ID = "setGridSize";
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist) getValue("AlchemistApplication_AppInstance");
			app.setGridSize(e);
		}
	}
}
