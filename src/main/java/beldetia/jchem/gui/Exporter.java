/*
 * Runs an interactive export of one structure table to a file. The user picks a file and table,
 * then fields and a condition, then file options; the rows are then written one record at a time
 * under a cancellable progress window. Leaving any dialog without confirming ends the run with no
 * message. The menu bar is disabled for the whole run and re-enabled in the outer finally, and
 * errors are reported through MessageDialog according to their type.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SQLToFileHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Exporter implements Runnable {
	private JFrame parent;
	private Connection con;
	private ConnectionHandler conh;
	private Properties settings;

	/**
	 * The raw connection is taken once here for the row count and the writer; conh itself serves
	 * the metadata lookups.
	 */
	public Exporter(JFrame parent, ConnectionHandler conh, Properties settings) {
		this.parent = parent;
        this.conh = conh;
		con = conh.getConnection();
		this.settings = settings;
	}

	public void run() {
		parent.getJMenuBar().setEnabled(false);
		try {
			Vector tables;
			// The wait cursor covers only the table-name lookup and is restored in finally even if
			// that query throws.
			Cursor prevCursor = parent.getCursor();
			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				tables = new DatabaseProperties(conh).getStructureTableNames();
			} finally {
				parent.setCursor(prevCursor);
			}
			TransferDialogData tdd;
			if ((tdd = selectFileAndTable(tables)) == null)
				return;

			TableInfo tableFields = TableInfo.getTableInfo(conh, settings, tdd.selectedTable);
			// The format code comes from the chosen file name through FileInfo and drives both
			// option dialogs and the handler.
			int format = FileInfo.getFormat(tdd.fileName);
			String conditions = "";

			ExportOptionsDialog eod = 
				new ExportOptionsDialog(parent, "Fields to export", true, tableFields, format);
			eod.setBounds(10, 10, 500, 400);
			eod.show();
			if (!(eod.okPressed()))
				return;

			conditions = eod.getConditions();
			// getFields rewrites tableFields in place, so its return value is not needed.
			eod.getFields(tableFields);
			tableFields.autoConnectFieldsForExport();
			FileExportOptionsDialog feod = 
				new FileExportOptionsDialog(parent, "Export options", true, format);
			feod.setBounds(10, 10, 310, 400);
			feod.show();

			if (!(feod.okPressed()))
				return;

			String lineSep;
			String delimiter;
			String quotation;
			boolean jtfWithStructure;

			lineSep = feod.getEol();
			delimiter = feod.getDelimiter();
			quotation = feod.getQuotation();
			jtfWithStructure = feod.isJTFStructureNeeded();

			// The file is opened only if it does not exist yet or the user answers Yes; No skips
			// the export without a message.
			File file;
			if (tableFields != null && (!(file = new File(tdd.fileName)).exists() || 
					JOptionPane.showConfirmDialog(parent, tdd.fileName + " exists. " +
						"Are you sure that you want to replace it?", "", JOptionPane.YES_NO_OPTION)
					== JOptionPane.YES_OPTION)) {
				OutputStream os = new FileOutputStream(file);
				int i = 1;

				// The row count of the whole table sets the progress maximum; with a condition,
				// fewer records may actually be written.
				int rowCount = DBUtil.getRowCount(con, tdd.selectedTable);
				ProgressReporter rep = new ProgressReporter(parent, "Exporting...", 
						"Molecule: ", true, 1L, rowCount);
				SQLToFileHandler handler = 
					new SQLToFileHandler(con, tdd.selectedTable, os, tableFields, format, conditions,  
						lineSep, delimiter, quotation, jtfWithStructure, null, null, null);
				prevCursor = parent.getCursor();
				parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				parent.setEnabled(false);
				try {
					rep.setMaximum(rowCount);
					String notePrefix = "Molecule count: ";
					// i numbers the record just written. Progress is updated for each of the first
					// 10 records and then every 10th (20, 30, ...). The loop stops on cancel or
					// when writeNext returns false.
					while (!rep.isCanceled() && handler.writeNext()) {
						if (i <= 10 || i % 10 == 0) {
							rep.setProgress(i);
							rep.setNote(notePrefix + i);
						}
						i++;
					}
				} finally {                        
					// The window is restored and the progress window, handler and stream are
					// closed even if writeNext throws.
					parent.setCursor(prevCursor);
					parent.setEnabled(true);
					parent.toFront();

					rep.close();
					handler.close();
					os.close();
				}

				// i starts at 1 and goes up once after each written record, so i - 1 is the number
				// written.
				MessageDialog.showMessage(parent, "Number of exported molecules: " + (i - 1));
			}
		} catch (SQLException ex) {
			MessageDialog.showSQLMessage(parent, ex);
		} catch (InterruptedIOException ex) {
			// An InterruptedIOException is reported as a cancellation rather than as an error.
			MessageDialog.showMessage(parent, "File export cancelled");
		} catch (Throwable ex) {
			MessageDialog.showErrorMessage(parent, ex);
		} finally {
			parent.getJMenuBar().setEnabled(true);
		}
	}

	/**
	 * Fills the transfer dialog from saved settings plus the table list. A null result means the
	 * user cancelled; otherwise the choice is saved back to settings before returning.
	 */
	private TransferDialogData selectFileAndTable(Vector tables) {
		TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 1);
		tdd.tables = tables;
		TransferDialog d = new TransferDialog(parent, 1);
		d.setData(tdd);

		d.show();
		tdd = d.getData();

		if (tdd != null)
			tdd.save(settings);

		return tdd;
	}
}
