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

/**
 * Modal dialog that picks which table fields to export, in what order, and an optional WHERE
 * condition. Only formats 2, 3, 4 and 6 allow a field list. For any other format only the
 * structure is exported, and the list controls are disabled.
 */
public class ExportOptionsDialog extends JDialog {
	/**
	 * fields holds every table field except cd_structure, in table order. sFields is the current
	 * selection, in the order shown in the list.
	 */
	private ArrayList fields = new ArrayList();
	private ArrayList sFields = new ArrayList();
	/**
	 * Stays null when no field is named cd_structure in any letter case.
	 */
	private FieldInfo cd_structure = null;
	private boolean okPressed = false;
	private boolean justStructure = false;
	
	JPanel panel1 = new JPanel();
	JButton jButton1 = new JButton();
	JButton jButton2 = new JButton();
	JLabel jLabel1 = new JLabel();
	JScrollPane jScrollPane1 = new JScrollPane();
	DefaultListModel listModel = new DefaultListModel();
	JList jList1 = new JList(listModel);
	JButton jButton3 = new JButton();
	JButton jButton4 = new JButton();
	JButton jButton5 = new JButton();
	TableInfo tableInfo = null;
	JButton jButton6 = new JButton();
	JScrollPane jScrollPane2 = new JScrollPane();
	JTextPane jTextPane1 = new JTextPane();
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JPanel jPanel3 = new JPanel();
	GridBagLayout gridBagLayout4 = new GridBagLayout();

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
		// In structure-only mode the table is never read, and both field lists stay empty.
		if (!justStructure) {
			for (Enumeration fenum = tableInfo.elements(); fenum.hasMoreElements(); ) {
				FieldInfo fi = (FieldInfo)fenum.nextElement();
				String fieldName = fi.getName();
				// cd_structure cannot be deleted from the list
				if (!(fieldName.toLowerCase().equals("cd_structure")))
					fields.add(fi);
				else
					cd_structure = fi;
			}
			// The default selection must be built before showList, which only copies sFields into
			// the list model.
			setDefaultSelection();
			showList();
		}

		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		panel1.setLayout(gridBagLayout1);
		jButton1.setToolTipText("Accept selection");
		jButton1.setSelected(true);
		jButton1.setText("OK");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton1_actionPerformed(e);
				}
			});
		jButton2.setToolTipText("Cancel export");
		jButton2.setText("Cancel");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton2_actionPerformed(e);
				}
			});
		jLabel1.setText("Fields to export");
		jButton3.setToolTipText("Adds field to selection");
		jButton3.setText("Add");
		jButton3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton3_actionPerformed(e);
				}
			});
		jButton4.setToolTipText("Removes selected field from list ");
		jButton4.setText("Remove");
		jButton4.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton4_actionPerformed(e);
				}
			});
		jButton5.setToolTipText("Default selection: all fields in order");
		jButton5.setText("Reset");
		jButton5.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton5_actionPerformed(e);
				}
			});
		jButton6.setToolTipText("Orders fields according to database record");
		jButton6.setText("Sort");
		jButton6.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButton6_actionPerformed(e);
				}
			});
		jList1.setToolTipText("List of fields to be exported");
		jTextPane1.setToolTipText("type the WHERE statement here");
		jLabel2.setText("Condition in SELECT command");
		jLabel3.setText("(e.g. WHERE cd_id<1000)");
		jPanel1.setLayout(gridBagLayout3);
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jPanel2.setLayout(gridBagLayout2);
		jPanel2.setBorder(BorderFactory.createEtchedBorder());
		jPanel3.setLayout(gridBagLayout4);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					this_windowOpened(e);
				}
			});
		getContentPane().add(panel1);
		panel1.add(jPanel1,                            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(5, 1, 5, 5), 0, 0));
		jPanel1.add(jScrollPane2,                        new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		jPanel1.add(jLabel2,           new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(jLabel3,      new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(jPanel3,  new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jPanel3.add(jButton1,          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 22, 0));
		jPanel3.add(jButton2,           new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		panel1.add(jPanel2,    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 1), 0, 5));
		jPanel2.add(jButton4,       new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
		jPanel2.add(jLabel1,    new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 4, 1));
		jPanel2.add(jButton5,        new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		jPanel2.add(jScrollPane1,     new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), -78, 28));
		jPanel2.add(jButton3,       new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
		jPanel2.add(jButton6,     new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		jScrollPane1.getViewport().add(jList1, null);
		jScrollPane2.getViewport().add(jTextPane1, null);

		if (justStructure) {
			jButton3.setEnabled(false);
			jButton4.setEnabled(false);
			jButton5.setEnabled(false);
			jButton6.setEnabled(false);
			jList1.setEnabled(false);
			jLabel1.setEnabled(false);
		}
	}

	/**
	 * Cancel empties the selection and leaves okPressed false, so callers see no choice.
	 */
	void jButton2_actionPerformed(ActionEvent e) {
		sFields.clear();
		hide();
	}

	void jButton3_actionPerformed(ActionEvent e) {
		addToSelection();
		showList();
	}

	void showList() {
		listModel.clear();
		for (int x = 0; x < sFields.size(); x++)
			listModel.addElement(((FieldInfo)sFields.get(x)).toString());
	}

	void jButton4_actionPerformed(ActionEvent e) {
		int sel[] = jList1.getSelectedIndices();
		// Indices are removed from highest to lowest so earlier removals do not shift the ones
		// still pending. For selected rows 1 and 3, removing 1 first would make index 3 hit the
		// old row 4.
		for (int x = sel.length - 1; x >= 0; x--)
			sFields.remove(sel[x]);

		showList();
	}

	/**
	 * Rewrites tInfo in place: the selected fields in list order, then cd_structure last. In
	 * structure-only mode tInfo is returned untouched.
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

	void jButton1_actionPerformed(ActionEvent e) {
		okPressed = true;
		hide();
	}

	void jButton5_actionPerformed(ActionEvent e) {
		setDefaultSelection();
		showList();
	}

	/**
	 * Keeps only the selected fields and reorders them to table order, comparing by identity. For
	 * fields A, B, C and selection C, A, the result is A, C.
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

	void jButton6_actionPerformed(ActionEvent e) {
		orderSelection();
		showList();
	}

	String getConditions() {
		return jTextPane1.getText();
	}

	boolean okPressed() {
		return okPressed;
	}

	/**
	 * Format 3 starts with an empty selection. Otherwise every field whose lower-cased name does
	 * not start with "cd" is chosen, plus cd_id. For cd_id, cd_formula and name, the result is
	 * cd_id and name.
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
	 * Offers only fields not already selected (by identity), so a field can never be added twice.
	 * A null result means nothing was chosen. Each flag in selection matches the same position in
	 * selectableFields, and chosen fields are appended in table order.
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
		lid.show();
		boolean selection[] = lid.getSelection();
		if (selection == null)
			return;
		for (int x = 0; x < selection.length; x++) {
			if (selection[x])
				sFields.add(selectableFields.get(x));
		}
	}

	void this_windowOpened(WindowEvent e) {
		jButton1.requestFocus();
	}
}
