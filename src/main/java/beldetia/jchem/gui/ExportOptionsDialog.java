/*
 * Lets the user choose which columns of a table go into an export and type a WHERE condition for
 * the SELECT. The constructor splits the table's fields into the cd_structure field and all the
 * others, seeds the selection list sFields with a default, and then builds the window. The buttons
 * edit sFields and redraw the list through showList. After the modal dialog closes, the caller
 * checks okPressed, reads getConditions and passes a TableInfo to getFields, which refills it with
 * the chosen fields in list order followed by the structure field. For formats other than 2, 3, 4
 * and 6 the field controls are disabled and getFields leaves the table untouched.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class ExportOptionsDialog extends JDialog {
	/**
	 * Every field of the table except cd_structure, in the order the table enumerates them; it is
	 * the pool that Add offers from and the reference order that Sort restores.
	 */
	private ArrayList fields = new ArrayList();
	/**
	 * The current selection in display order; showList rebuilds the JList model from it, so list
	 * index x is always sFields index x, which removeButton_actionPerformed relies on.
	 */
	private ArrayList sFields = new ArrayList();
	/**
	 * Kept out of the editable lists so the user can never remove it; getFields appends it last.
	 * It stays null in structure-only mode because the loop below does not run.
	 */
	private FieldInfo cd_structure = null;
	/**
	 * Set only by the OK button; Cancel or closing the window leaves it false, which the caller
	 * uses to abandon the export.
	 */
	private boolean okPressed = false;
	private boolean justStructure = false;
	
	JPanel contentPanel = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel fieldsLabel = new JLabel();
	JScrollPane fieldsScrollPane = new JScrollPane();
	DefaultListModel listModel = new DefaultListModel();
	JList fieldsList = new JList(listModel);
	JButton addButton = new JButton();
	JButton removeButton = new JButton();
	JButton resetButton = new JButton();
	TableInfo tableInfo = null;
	JButton sortButton = new JButton();
	JScrollPane conditionScrollPane = new JScrollPane();
	JTextPane conditionTextPane = new JTextPane();
	JLabel conditionLabel = new JLabel();
	JLabel conditionExampleLabel = new JLabel();
	JPanel conditionPanel = new JPanel();
	JPanel fieldsPanel = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JPanel buttonPanel = new JPanel();
	GridBagLayout gridBagLayout4 = new GridBagLayout();

	/**
	 * Export format code from the caller; it decides justStructure and, for 3, that the default
	 * selection is empty.
	 */
	private int format;


	public ExportOptionsDialog(Frame frame, String title, boolean modal, TableInfo tableInfo, int format) {
		super(frame, title, modal);
		this.format = format;

		// only these formats can carry extra fields besides the structure
		if (format == 2 || format == 4 ||
			format == 6 || format == 3)
			justStructure = false;
		else
			justStructure = true;

		this.tableInfo = tableInfo;
		// In structure-only mode fields and sFields stay empty and the list is never filled.
		if (!justStructure) {
			for (Enumeration fenum = tableInfo.elements(); fenum.hasMoreElements(); ) {
				FieldInfo fi = (FieldInfo)fenum.nextElement();
				// The cd_structure test below lower-cases the name first, so "CD_STRUCTURE" is
				// also held apart.
				String fieldName = fi.getName();
				// cd_structure cannot be deleted from the list
				if (!(fieldName.toLowerCase().equals("cd_structure")))
					fields.add(fi);
				else
					cd_structure = fi;
			}
			// Filling listModel here, before jbInit attaches the list, works because listModel is
			// created at field initialization.
			setDefaultSelection();
			showList();
		}

		// A failure while building the layout is only printed; the dialog object is still returned
		// to the caller.
		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a left panel with the field list and Add/Remove/Reset/Sort in a two-by-two grid below
	 * it, and a right panel with the condition text pane and OK/Cancel at its bottom right. Each
	 * button delegates to its own *_actionPerformed method.
	 */
	void jbInit() throws Exception {
		contentPanel.setLayout(gridBagLayout1);
		okButton.setToolTipText("Accept selection");
		okButton.setSelected(true);
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okButton_actionPerformed(e);
				}
			});
		cancelButton.setToolTipText("Cancel export");
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelButton_actionPerformed(e);
				}
			});
		fieldsLabel.setText("Fields to export");
		addButton.setToolTipText("Adds field to selection");
		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addButton_actionPerformed(e);
				}
			});
		removeButton.setToolTipText("Removes selected field from list ");
		removeButton.setText("Remove");
		removeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeButton_actionPerformed(e);
				}
			});
		resetButton.setToolTipText("Default selection: all fields in order");
		resetButton.setText("Reset");
		resetButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resetButton_actionPerformed(e);
				}
			});
		sortButton.setToolTipText("Orders fields according to database record");
		sortButton.setText("Sort");
		sortButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sortButton_actionPerformed(e);
				}
			});
		fieldsList.setToolTipText("List of fields to be exported");
		conditionTextPane.setToolTipText("type the WHERE statement here");
		conditionLabel.setText("Condition in SELECT command");
		conditionExampleLabel.setText("(e.g. WHERE cd_id<1000)");
		conditionPanel.setLayout(gridBagLayout3);
		conditionPanel.setBorder(BorderFactory.createEtchedBorder());
		fieldsPanel.setLayout(gridBagLayout2);
		fieldsPanel.setBorder(BorderFactory.createEtchedBorder());
		buttonPanel.setLayout(gridBagLayout4);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					this_windowOpened(e);
				}
			});
		getContentPane().add(contentPanel);
		contentPanel.add(conditionPanel,                            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(5, 1, 5, 5), 0, 0));
		conditionPanel.add(conditionScrollPane,                        new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		conditionPanel.add(conditionLabel,           new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		conditionPanel.add(conditionExampleLabel,      new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		conditionPanel.add(buttonPanel,  new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel.add(okButton,          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 22, 0));
		buttonPanel.add(cancelButton,           new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		contentPanel.add(fieldsPanel,    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 1), 0, 5));
		fieldsPanel.add(removeButton,       new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
		fieldsPanel.add(fieldsLabel,    new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 4, 1));
		fieldsPanel.add(resetButton,        new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		fieldsPanel.add(fieldsScrollPane,     new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), -78, 28));
		fieldsPanel.add(addButton,       new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
		fieldsPanel.add(sortButton,     new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		fieldsScrollPane.getViewport().add(fieldsList, null);
		conditionScrollPane.getViewport().add(conditionTextPane, null);

		// In structure-only mode the field controls are switched off so the selection stays empty;
		// getFields ignores it anyway.
		if (justStructure) {
			addButton.setEnabled(false);
			removeButton.setEnabled(false);
			resetButton.setEnabled(false);
			sortButton.setEnabled(false);
			fieldsList.setEnabled(false);
			fieldsLabel.setEnabled(false);
		}
	}

	/**
	 * Clears the selection and hides the dialog; okPressed stays false, so the caller stops before
	 * reading fields or conditions.
	 */
	void cancelButton_actionPerformed(ActionEvent e) {
		sFields.clear();
		hide();
	}

	void addButton_actionPerformed(ActionEvent e) {
		addToSelection();
		showList();
	}

	/**
	 * Rebuilds the whole model from sFields using each FieldInfo's toString as its label, so any
	 * highlighted rows in the JList are dropped.
	 */
	void showList() {
		listModel.clear();
		for (int x = 0; x < sFields.size(); x++)
			listModel.addElement(((FieldInfo)sFields.get(x)).toString());
	}

	void removeButton_actionPerformed(ActionEvent e) {
		// getSelectedIndices gives ascending indices, so removing from the highest down keeps the
		// lower ones valid. E.g. with {1, 3} selected, removing 1 first would shift the old index
		// 3 to 2 and remove the wrong field.
		int sel[] = fieldsList.getSelectedIndices();
		for (int x = sel.length - 1; x >= 0; x--)
			sFields.remove(sel[x]);

		showList();
	}

	/**
	 * Rewrites the given TableInfo in place and returns that same object. E.g. sFields [name,
	 * cd_id] gives tInfo [name, cd_id, cd_structure]. In structure-only mode it is returned
	 * unchanged.
	 */
	TableInfo getFields(TableInfo tInfo) {
		if (justStructure)
			return tInfo;
		tInfo.clear();
		for (int x = 0; x < sFields.size(); x++)
			tInfo.addElement((FieldInfo)sFields.get(x));
		// by default cd_structure is at the end of table 
		tInfo.addElement(cd_structure);
		return tInfo;
	}

	void okButton_actionPerformed(ActionEvent e) {
		okPressed = true;
		hide();
	}

	void resetButton_actionPerformed(ActionEvent e) {
		setDefaultSelection();
		showList();
	}

	/**
	 * Rebuilds sFields in the order of fields, matching by reference. E.g. fields [a, b, c] and
	 * sFields [c, a] give [a, c].
	 */
	void orderSelection() {
		ArrayList oldSelection = new ArrayList(sFields);
		sFields.clear();
		for (int x = 0; x < fields.size(); x++) {
			Object field = fields.get(x);
			for (int y = 0; y < oldSelection.size(); y++) {
				if (oldSelection.get(y) == field)
					sFields.add(field);
			}
		}
	}

	void sortButton_actionPerformed(ActionEvent e) {
		orderSelection();
		showList();
	}

	String getConditions() {
		return conditionTextPane.getText();
	}

	boolean okPressed() {
		return okPressed;
	}

	/**
	 * Clears the selection; for format 3 it stays empty. Otherwise it keeps each field whose
	 * lower-cased name does not start with "cd", plus "cd_id". E.g. "Mass" and "CD_ID" are kept,
	 * "cd_formula" is dropped.
	 */
	void setDefaultSelection() {
		sFields.clear();
		if (format == 3)
			return;
		for (int x = 0; x < fields.size(); x++) {
			FieldInfo field = (FieldInfo)fields.get(x);
			String name = field.getName();
			name = name.toLowerCase();
			if (!name.startsWith("cd") || name.equals("cd_id")) {
				sFields.add(field);
			}
		}
	}

	/**
	 * Offers only fields not already in sFields (compared by reference), so Add cannot create
	 * duplicates. The chosen fields are appended at the end in pool order.
	 */
	void addToSelection() {
		ArrayList selectableFields = new ArrayList();
		for (int x = 0; x < fields.size(); x++) {
			FieldInfo fi = (FieldInfo)fields.get(x);
			boolean alreadySelected = false;
			for (int y = 0; y < sFields.size(); y++)
				if (fi == (FieldInfo)sFields.get(y))
					alreadySelected = true;

			if (!alreadySelected)
				selectableFields.add(fields.get(x));
		}
		ListSelectionDialog lid = new ListSelectionDialog(this, "Choose an item", true, selectableFields);
		lid.setLocation(100, 100);
		// The chooser is modal, so this call blocks until it closes.
		lid.show();
		// A null result leaves the selection unchanged; otherwise flag x is taken to refer to
		// selectableFields.get(x).
		boolean selection[] = lid.getSelection();
		if (selection == null)
			return;
		for (int x = 0; x < selection.length; x++) {
			if (selection[x])
				sFields.add(selectableFields.get(x));
		}
	}

	/**
	 * Puts keyboard focus on OK when the dialog first appears.
	 */
	void this_windowOpened(WindowEvent e) {
		okButton.requestFocus();
	}
}
