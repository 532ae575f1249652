/*
 * Runs a file import into a database table on its own thread, with the menu bar disabled for the
 * whole run. It loads the structure table names, asks for a file and table, then reads the file
 * once to collect its format and field names. For some formats the user maps file fields to table
 * columns in a dialog; for the rest the mapping is made automatically. A second read of the file
 * does the import, and a summary of counts and elapsed time follows.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.FileToSQLHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.io.File;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Imports a file to a JChem database. The import is done asynchronously. 
 * A progress bar is displayed. The user may interrupt the task.
 * 
 */
public class Importer implements Runnable {
	
	private JFrame parent;
	private ConnectionHandler conh;
	private Properties settings;
	
	public Importer(JFrame parent, ConnectionHandler conh, Properties settings) {
		this.parent = parent;
		this.conh = conh;
		this.settings = settings;
	}
	
	/**
	 * Connects the fields of the file to the fields of the table.
	 * 
	 * @param fields information about the table
	 * @param fieldNames list of fields in the file
	 * 
	 * @return the table information (contains also how to connect the fields)
	 */
	private TableInfo connectFieldNames(TableInfo fields, Vector fieldNames) {
		// Fills in the automatic mapping on fields before the dialog opens, so the dialog starts
		// from those choices. Settings are saved only when the dialog returns a model; a null
		// model gives null, which run reads as cancel.
		fields.autoConnectFieldsForImport(fieldNames, settings);
		FieldConnectDialog fcd = new FieldConnectDialog(parent);
		FieldConnectTableModel model = new FieldConnectTableModel(fields);
		model.setOrder();
		fcd.setModel(model, fieldNames);
		fcd.setVisible(true);
		if ((model = fcd.getModel()) != null) {
			fields.save(settings);
			return fields;
		}
		return null;
	}
	
	public void run() {
		ProgressReporterInputStream pris = null;
		parent.getJMenuBar().setEnabled(false);
		try {
			
			Cursor prevCursor = parent.getCursor();
			parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			Vector tables;
			try {
				// The finally restores the cursor even when loading the table names throws.
				tables = new DatabaseProperties(conh).getStructureTableNames();
			} finally {
				parent.setCursor(prevCursor);
			}
			TransferDialogData tdd;
			
			if ((tdd = selectFileAndTable(tables)) != null) {
				
				File file = new File(tdd.fileName);
				// The third argument is true when no positive record count was given in the
				// transfer dialog.
				pris = new ProgressReporterInputStream(parent,
					"Collecting field names from " + file.getName(),
					tdd.numberOfRecords <= 0, 
					new FileInputStream(file));
				ProgressReporter rep = pris.getProgressReporter();
					
				prevCursor = parent.getCursor();
				parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				TableInfo tableFields;
				FileInfo fileInfo;
				try {
					tableFields = TableInfo.getTableInfo(conh, settings, tdd.selectedTable);
					fileInfo = ImportFileHandler.collectFileInfo(pris, rep, tdd.numberOfRecords);
				} finally {
					parent.setCursor(prevCursor);
					// The first stream is closed here, so the import step below opens a new stream
					// on the same file.
					pris.close();
				}

				int format = fileInfo.getFormat();
				// Formats 2, 3, 4, 5 and 6 go through the mapping dialog, but only when at least
				// one field name was found; all other cases are mapped automatically.
				if ((format == 2
					|| format == 4
					|| format == 5
					|| format == 6
					|| format == 3)
					&& fileInfo.fieldNames.size() > 0) {
					tableFields = connectFieldNames(tableFields, fileInfo.fieldNames);
				} else {
					// other formats: connect the fields automatically
					tableFields.autoConnectFieldsForImport(fileInfo.fieldNames, new Properties());
				}
				if (tableFields != null) { // To stop import if cancel was chosen
					
					file = new File(tdd.fileName);
					pris = new ProgressReporterInputStream(parent,
						"Importing " + file.getName(), true, 
						new FileInputStream(file));
					rep = pris.getProgressReporter();

					prevCursor = parent.getCursor();
					parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					// The frame stays disabled for the whole import and is enabled again in the
					// finally, even when the import throws.
					parent.setEnabled(false);
					FileToSQLHandler handler = new FileToSQLHandler(conh, tdd.selectedTable);
					handler.setInfoStream(System.err);
					long startTime = System.currentTimeMillis();
					try {
						DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
						handler.importFile(
							pris, rep, 
							dbOptions,
							tableFields, 
							format, 
							fileInfo, 
							tdd.isHaltAtError, 
							tdd.areDuplicateStructuresAllowed, 
							tdd.setChiralFlag, 
							tdd.allowEmptyStructures, 
							false, false, null,
							false, false, false);
					} finally {
						parent.setCursor(prevCursor);
						parent.setEnabled(true);
						parent.toFront();
						// The summary is built in the finally, so it is shown after a cancel or a
						// failure too; an exception then still reaches the outer catches.
						boolean canceled = rep.isCanceled();
						pris.close();
						long time = System.currentTimeMillis()-startTime;
						int imported = handler.getImported();
						int processed = handler.getProcessed();
						int duplicates = handler.getDuplicates();
						int empties = handler.getEmpty();
						String results = "";
						if (canceled) {
							results += "File import was canceled\n";
						}
						results += "Total number of processed molecules: " + processed + "\n";
						if (!tdd.areDuplicateStructuresAllowed)
							results += "Not imported (duplicates): " + duplicates + "\n";
						if (!tdd.allowEmptyStructures) {
							results += "Not imported (empty): " + empties + "\n";
						}
						// The error count is what remains; for example 100 processed, 5
						// duplicates, 2 empty and 90 imported gives 3. Duplicates and empties are
						// subtracted even when their lines are not shown.
						results += "Not imported (error): " + (processed-duplicates-empties-imported) + "\n";
						results += "Successfully imported: " + imported;
						// Rounds up to whole seconds, so 1500 ms shows as 2 seconds.
						String timeString = "" + (int)Math.ceil(time/1000.0); // in seconds
						results += "\nElapsed time: " + timeString + " seconds";
						MessageDialog.showMessage(parent, results);
					}
				}
			}
		} catch (SQLException ex) {
			MessageDialog.showSQLMessage(parent, ex);
		} catch (InterruptedIOException ex) {
			MessageDialog.showMessage(parent, "File import cancelled");
		} catch (Throwable ex) {
			MessageDialog.showErrorMessage(parent, ex);
		} finally {
			parent.getJMenuBar().setEnabled(true);
		}
	}
	
	/**
	 * Selects the file and the table that are the transfer objects for the
	 * transfer.
	 * 
	 * @return the transfer object or null if cancel was pressed
	 */
	private TransferDialogData selectFileAndTable(Vector tables) {
		// Starts from the values saved in settings and saves the user's choices back only when the
		// dialog returns data; null means cancel.
		TransferDialogData tdd = TransferDialogData.getFromSettings(settings, 0);
		tdd.tables = tables;
		
		TransferDialog d = new TransferDialog(parent, 0);
		d.setData(tdd);
		d.show();
		tdd = d.getData();
		if (tdd != null) {
			tdd.save(settings);
		}
		return tdd;
	}
}
