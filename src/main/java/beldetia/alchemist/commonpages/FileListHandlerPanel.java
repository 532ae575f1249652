/*
 * Provides a wizard page where the user builds an ordered list of files, then hands that list to
 * the shared AlchemistState. Files enter through a multi-select chooser. They leave through a
 * confirmed removal that the Remove button or the Delete key can trigger. The up/down actions
 * shift one contiguous selection. The add, remove and move actions report list, order and
 * directory changes through getNotifier(). enterPage restores the chooser's directory, and
 * leavePage stores that directory persistently along with an array snapshot of the list.
 */
package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileListHandlerPanel extends AlchemistPage {
	private static final long serialVersionUID = -1923661099622302455L;

	/**
	 * State keys. The last-used directory is saved as a persistent property. The file list is
	 * saved as an Object[] of File entries and is also used as the event name for list changes.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "FileListHandlerPanel_LastUsedDir";
	public static final String PROPERTY_KEY_INPUT_FILE_LIST = "FileListHandlerPanel_InputFileList";
	/**
	 * Used only as an event name. Its old and new values are the moved element's index before and
	 * after the move.
	 */
	public static final String PROPERTY_KEY_INPUT_FILE_ORDER = "FileListHandlerPanel_InputFileOrder";

	private JPanel contentPanel = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	private JScrollPane scrollPane = null;
	private JList fileList = null;
	private AlchemistFileChooser openDialog = null;
	private JButton upButton = null;
	private JButton downButton = null;

	public FileListHandlerPanel() {
		initialize();
	}
	/**
	 * The action fields are instance initializers, so they already hold their actions when the
	 * constructor body calls this, even though they are declared further down.
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(380, 380);
		this.setMinimumSize(new Dimension(300, 300));
		this.setPreferredSize(new Dimension(380, 380));
		add(getContentPanel(), BorderLayout.CENTER);
		// init file chooser
		openDialog = new AlchemistFileChooser(true);
		openDialog.setMultiSelectionEnabled(true);
		openDialog.addDefaultOpenFileFilters();
	}
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();

			// Column 2 stretches to hold the list, and column 4 holds the buttons. Row 9 is the
			// only growing row, so extra height goes to the list, which spans rows 2 to 9, while
			// the buttons stay at their preferred height.
			FormLayout layout = new FormLayout(
					"4dlu, " +
					"fill:default:grow, " +
					"2dlu, " +
					"pref, " +
					"4dlu ",
					"4dlu, " +
					"default, " +
					"2dlu, " +
					"pref, " +
					"4dlu, " +
					"pref, " +
					"2dlu, " +
					"pref, " +
					"fill:pref:grow, " +
					"4dlu ");

			CellConstraints constraints = new CellConstraints();
			contentPanel.setLayout(layout);
			contentPanel.add(getScrollPane(), constraints.xywh(2, 2, 1, 8));
			contentPanel.add(getAddbutton(), constraints.xy(4, 2, "fill, fill"));
			contentPanel.add(getRemoveButton(), constraints.xy(4, 4, "fill, fill"));
			contentPanel.add(getUpButton(), constraints.xy(4, 6, "left, center"));
			contentPanel.add(getDownButton(), constraints.xy(4, 8, "left, center"));
		}
		return contentPanel;
	}

	private JButton getAddbutton() {
		if (addButton == null) {
			addButton = new JButton(ADD_FILE_ACTION);
			addButton.setText("Add File");
		}
		return addButton;
	}

	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton(REMOVE_FILE_ACTION);
			removeButton.setText("Remove File");
			// Starts disabled because the list starts with no selection. The selection listener
			// then tracks it.
			removeButton.setEnabled(false);
		}
		return removeButton;
	}

	private JButton getUpButton() {
		if (upButton == null) {
			upButton = new JButton(MOVE_UP_ACTION);
			upButton.setToolTipText("Move selected items upwards");
			upButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
			upButton.setPreferredSize(new Dimension(23, 23));
			// Disables the action rather than the button, so every component bound to this action
			// follows the same state.
			MOVE_UP_ACTION.setEnabled(false);
		}
		return upButton;
	}

	private JButton getDownButton() {
		if (downButton == null) {
			downButton = new JButton(MOVE_DOWN_ACTION);
			downButton.setToolTipText("Move selected items downwards");
			downButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
			downButton.setPreferredSize(new Dimension(23, 23));
			MOVE_DOWN_ACTION.setEnabled(false);
		}
		return downButton;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
			scrollPane.setViewportView(getFileList());
		}
		return scrollPane;
	}

	private JList getFileList() {
		if (fileList == null) {
			fileList = new JList(new DefaultListModel());
			fileList.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
			fileList.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent event) {
					// Recomputes all three enable states on each selection change. Move-up needs a
					// selected row above index 0. Move-down needs the last selected index, first +
					// count - 1, to be before the final row.
					int varSelLength = getFileList().getSelectedIndices().length;
					getRemoveButton().setEnabled(fileList.getSelectedIndex() != -1);
					MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
					MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1 && (getFileList().getSelectedIndex() + varSelLength - 1) < getFileList().getModel().getSize() - 1);
				}
			});
			// A single interval keeps the selected indices contiguous. This is what lets the move
			// actions and the enable checks treat first + count - 1 as the last selected row.
			fileList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			fileList.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyCode() == KeyEvent.VK_DELETE) {
						removeFromList();
					}
				}
			});
		}
		return fileList;
	}

	/**
	 * Throws if i is outside 0 to getFileCount() - 1. The cast holds because the add action only
	 * inserts File objects.
	 */
	public File getFile(int i) {
		File f = null;
		f = (File)((DefaultListModel)getFileList().getModel()).get(i);
		return f;
	}

	public int getFileCount() {
		return getFileList().getModel().getSize();
	}

	@Override
	public boolean isCorrect() {
		// The page counts as complete once at least one file is listed.
		return ((DefaultListModel)getFileList().getModel()).size() > 0;
	}

	public AlchemistFileChooser getFileChooser() {
		return openDialog;
	}

	@Override
	public void enterPage(AlchemistState state) {
		// Only a previously stored directory moves the chooser, so the first visit keeps the
		// chooser's own default.
		String path = (String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
		if (path != null) {
			openDialog.setCurrentDirectory(new File(path));
		}
	}

	@Override
	public void leavePage(AlchemistState state) {
		// The directory survives across runs as a persistent property, while the file list is
		// stored as a plain property snapshot taken at the moment the page is left.
		state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
		state.setProperty(PROPERTY_KEY_INPUT_FILE_LIST, ((DefaultListModel)getFileList().getModel()).toArray());
	}

	private Action ADD_FILE_ACTION =  new AbstractAction() {
		private static final long serialVersionUID = -3064288345615610667L;
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

				File[] files = openDialog.getSelectedFiles();
				if (files != null) {
					for (int i=0; i<files.length; i++) {
						((DefaultListModel)getFileList().getModel()).addElement(files[i]);
					}
				}
				// Fires only on approval, with a null old value and an enumeration over the live
				// model.
				getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST, null, ((DefaultListModel)getFileList().getModel()).elements());
			}
			// Runs whether the dialog was approved or cancelled, so the directory event also
			// follows a cancel.
			openDialog.clear();
			getNotifier().firePropertyChange(PROPERTY_KEY_LAST_USED_DIR, null, openDialog.getCurrentDirectory().getAbsolutePath());
		}
	};

	private Action REMOVE_FILE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 5982994604037685858L;
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (getFileList().getSelectedIndex() != -1) {
				removeFromList();
			}
			// Fires after every press, whatever answer was given in the confirmation dialog.
			getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST, null, ((DefaultListModel)getFileList().getModel()).elements());
		}
	};

	private Action MOVE_UP_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -6211277297124760371L;
		@Override
		public void actionPerformed(ActionEvent evt) {
			DefaultListModel dlmVar = (DefaultListModel)getFileList().getModel();
			int selectedIndex = getFileList().getSelectedIndex();
			int selectionSize = getFileList().getSelectedIndices().length;

			// This takes the row just above the block out and reinserts it after the block's last
			// row. For example, with [A,B,C,D] and B,C selected, index 1 and size 2, removing
			// index 0 gives [B,C,D], and adding at 2 gives [B,C,A,D]. The event then reports 0 to
			// 2.
			if (selectedIndex > 0) { // Not on first line, otherwise nothing happens
				dlmVar.add(selectedIndex + selectionSize - 1, dlmVar.remove(selectedIndex - 1));
				getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_ORDER, selectedIndex - 1, selectedIndex + selectionSize - 1);
			}
			// Reuses the selection size taken before the move. The block keeps its length, so the
			// down check stays valid.
			MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
			MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1 && (getFileList().getSelectedIndex() + selectionSize - 1) < getFileList().getModel().getSize() - 1);
		}
	};

	private Action MOVE_DOWN_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -4793814716331455030L;
		@Override
		public void actionPerformed(ActionEvent evt) {
			DefaultListModel dlmVar = (DefaultListModel)getFileList().getModel();
			int selectedIndex = getFileList().getSelectedIndex();
			int selectionSize = getFileList().getSelectedIndices().length;

			// This pulls the row just below the block out and inserts it at the block's first
			// index. For example, with [A,B,C,D] and B,C selected, removing index 3 gives [A,B,C],
			// and adding D at 1 gives [A,D,B,C]. The selection is then reset to 2..3 so it follows
			// B and C, and the event reports 3 to 1.
			if ((selectedIndex + selectionSize - 1) < dlmVar.getSize() -1) { // Not on last line, otherwise nothing happens
				dlmVar.add(selectedIndex, dlmVar.remove(selectedIndex + selectionSize)); // Put the element next to the selectionRange first and then the selection
				getFileList().setSelectionInterval(selectedIndex + 1, selectedIndex + selectionSize);
				getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_ORDER, selectedIndex + selectionSize, selectedIndex);
			}
			MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
			MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1 && (getFileList().getSelectedIndex() + selectionSize - 1) < getFileList().getModel().getSize() - 1);
		}
	};

	private void removeFromList() {
		// The Delete key and the Remove action both route here, so both paths share this
		// confirmation. The wording switches to "files" when more than one row is selected.
		if (JOptionPane.showConfirmDialog(this, "Do You want to remove the selected " + ((getFileList().getSelectedIndices().length > 1) ? "files" : "file") + " from the list?", "Remove Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			int[] indices = getFileList().getSelectedIndices();
			// Removes from the highest index down so earlier removals do not shift rows still
			// waiting to go. With [A,B,C] and indices {0,1}, going upward would remove A and then
			// C instead of B.
			for (int i = indices.length - 1; i > -1; i--) {
				((DefaultListModel)getFileList().getModel()).remove(indices[i]);
			}
		}
	}
}
