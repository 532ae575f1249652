/*
 * Builds read-only Swing tables listing licenses, one row of nine text columns per License, and
 * refills them on request. Each create method makes a fresh table with createOverviewTable, keeps
 * it in a field and fills it; the matching update method refills that stored table, so the create
 * call must come first. Licenses come from the LicenseHandler singleton and the status column from
 * LicenseReader, evaluated at the time captured when a refill starts.
 */
package beldetia.license;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Constructs tables, sets data and update view.
 */
public class LicenseDescriptionGUIFactory {

	/**
	 * Header order must match the value order built in getRowVector.
	 */
	String[] columnNames = new String[] { "Software", "Status", "License Term",
			"Licensee", "Expiration Date", "Support Expiration Date",
			"Restriction", "Number of Users", "Comment" };

	private Font baseFont;
	private JTable licenseTable;
	private JTable licenseOverviewTable;
	private JTable installOverviewTable;
	Vector<Vector<String>> dataRowVectors = new Vector<Vector<String>>();
	Vector<String> columnVector = new Vector<String>();
	DefaultTableModel tmodel;

	/**
	 * Refill timestamp; one value per refill, so every row's status is judged at the same instant.
	 */
	private long time = 0;

	public LicenseDescriptionGUIFactory(Font baseFont) {
		this.baseFont = baseFont;
	}

	/**
	 * Replaces any earlier licenseTable and fills it with the licenses LicenseHandler returns for
	 * this product.
	 */
	public JTable createLicenseTable(String product) {
		licenseTable = createOverviewTable();
		ArrayList<License> licenses = LicenseHandler.getInstance().getLicenses(
				product, null);
		updateLicenseOverviewTable(licenses, licenseTable);
		return licenseTable;
	}

	/**
	 * Refills the table from createLicenseTable; calling this before that leaves licenseTable
	 * null.
	 */
	public void updateLicenseTable(String product) {
		ArrayList<License> licenses = LicenseHandler.getInstance().getLicenses(
				product, null);
		updateLicenseOverviewTable(licenses, licenseTable);
	}

	public JTable createLicenseOverviewTable() {
		licenseOverviewTable = createOverviewTable();
		updateLicenseOverviewTable();
		return licenseOverviewTable;
	}

	public JTable createInstallOverviewTable(ArrayList<License> installedLicenses) {
		installOverviewTable = createOverviewTable();
		updateLicenseOverviewTable(installedLicenses, installOverviewTable);
		return installOverviewTable;
	}

	private JTable createOverviewTable() {
		JTable overviewTable = new JTable();
		// Cells are read-only, and every column reports String so the renderer registered for
		// String covers all nine columns.
		DefaultTableModel tmodel = new DefaultTableModel() {
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}

			public Class getColumnClass(int columnIndex) {
				return String.class;
			}
		};

		tmodel.setColumnIdentifiers(columnNames);
		overviewTable.setModel(tmodel);
		overviewTable.setFont(baseFont);
		// Widths go to Software (0), Status (1) and Restriction (6); other columns keep their
		// default width.
		overviewTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		overviewTable.getColumnModel().getColumn(1).setPreferredWidth(40);
		overviewTable.getColumnModel().getColumn(6).setPreferredWidth(200);

		overviewTable.setDefaultRenderer(String.class,
				new MultiLineCellRenderer());
		// Triple row height gives wrapped cell text room for more than one line.
		overviewTable.setRowHeight(overviewTable.getRowHeight() * 3);
		return overviewTable;
	}

	/**
	 * Values follow columnNames order; the status value uses the field time, so it must be set
	 * before rows are built.
	 */
	private Vector<String> getRowVector(License lic) {
		Vector<String> v = new Vector<String>();
		v.add(lic.getSoftware());
		v.add(LicenseReader.getInstance().getValidationState(lic, time));
		v.add(lic.getLicenseTerm());
		v.add(lic.getLicensee());
		v.add(lic.getExpirationDate());
		v.add(lic.getSupportExpirationDate());
		v.add(lic.getRestrictions());
		v.add(lic.getLicensedUnitCount());
		v.add(lic.getFieldValue("Comment"));
		return v;
	}

	/**
	 * Both filters null, so the overview lists every license LicenseHandler holds; needs
	 * createLicenseOverviewTable first.
	 */
	public void updateLicenseOverviewTable() {
		updateLicenseOverviewTable(
				LicenseHandler.getInstance().getLicenses(null, null),
				licenseOverviewTable);
	}

	/**
	 * Update and set new data: washing old contents
	 */
	public void updateLicenseOverviewTable(ArrayList<License> licenses,
			JTable table) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		// Old rows are dropped by clearing the model's data vector directly.
		model.getDataVector().clear();

		// Set before the loop so all rows share one evaluation time.
		time = System.currentTimeMillis();
		for (License lic : licenses) {
			model.getDataVector().add(getRowVector(lic));
		}
		table.setModel(model);
		// Editing the data vector directly fires no model events, so revalidate and repaint bring
		// the view up to date.
		table.revalidate();
		table.repaint();

	}

	/**
	 * Multi-line cell renderer.
	 */
	private class MultiLineCellRenderer extends JTextArea implements
			TableCellRenderer {
		/**
		 * Wraps at word boundaries; opaque so the cell background is painted under the text.
		 */
		public MultiLineCellRenderer() {
			setLineWrap(true);
			setWrapStyleWord(true);
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// A null value shows as empty text; selection and focus do not change the look.
			setText(value == null ? "" : value.toString());
			// One component instance is reused to paint every cell.
			return this;
		}
	}

}
