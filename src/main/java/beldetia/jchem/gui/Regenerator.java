/*
 * Regenerates structure tables of the connected database. run lists the structure tables, asks
 * through a TransferDialog for one table or for all, asks for confirmation, and then passes the
 * names to regenerateTables. The static regenerateTables and regenerateCTColumns process tables
 * one at a time, each with its own progress dialog, and stop at the first cancel. They report
 * success only if no table was cancelled. The menu bar is disabled for the whole of run and
 * re-enabled in finally blocks.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TransferDialogData;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Handles the regeneration process
 */
public class Regenerator implements Runnable{
    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;
    
    public Regenerator(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
        this.settings = settings;

    }
    
    public void run() {
        // Re-enabled by the finally below on every exit path, including the early returns after a
        // cancelled selection or confirmation.
        parent.getJMenuBar().setEnabled(false);
        try {
            Vector tables;
            Cursor prevCursor = parent.getCursor();
            // The wait cursor covers only the table lookup, and it is restored in finally even if
            // the lookup throws.
            parent.setCursor(new Cursor( Cursor.WAIT_CURSOR));
            try {
                tables = new DatabaseProperties(conh).getStructureTableNames();
            } finally {
                parent.setCursor(prevCursor);
            }
            
            if(tables.size() == 0) {
                MessageDialog.showMessage(parent, "No tables to regenerate.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }

            TransferDialogData tdd;
            
            // null means the selection dialog was cancelled.
            if((tdd = selectTable(tables)) == null) {
                return;
            }


            String msg = null;
            if (tdd.regenerateAll) {
                msg = "Are you sure you want to regenerate all tables ?";
            }
            else {
                msg = "Are you sure you want to regenerate table \"" + tdd.selectedTable + "\" ?";
            }
            
            if( JOptionPane.showConfirmDialog(parent, msg, "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            
            ArrayList tableNames = new ArrayList();
            if(tdd.regenerateAll) {
                // regenerateAll uses every name from the lookup; otherwise only the single
                // selected table is used.
                tableNames.addAll(tables);
            } else {
                tableNames.add(tdd.selectedTable);
            }
            
            // Copies the names into a String array, which the static methods take. Each element is
            // cast, so the list must hold Strings.
            int count = tableNames.size();
            String tableList[] = new String[count];
            for(int x=0; x<count; x++) {
                tableList[x] = (String) tableNames.get(x);
            }
            
            regenerateTables(tableList,conh,parent);
            
        }
        catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
            return;
        }
        catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        } finally{
            parent.getJMenuBar().setEnabled(true);
        }
    }
    
    public static void regenerateTables(String tableNames[], ConnectionHandler conh, JFrame parent) {
        try {
            boolean canceled = false;
            Cursor prevCursor;
            for(int x=0;x<tableNames.length;x++) {
                String tableName = tableNames[x];
                // A fresh progress dialog for each table, with the remaining-time display turned
                // on. The finally below closes it whether or not the recalculation throws.
                ProgressReporter m=new ProgressReporter(parent, "Regenerating " + tableName + " ...", "Molecule: ", true, 1, 1);
                prevCursor = null;
                // parent may be null; then no cursor change or disabling happens, and the menu bar
                // is not touched.
                if( parent != null ) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                try {
                    UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, m);
                    // Cancellation is read from the progress dialog only after recalculateTable
                    // returns. It ends the loop, so the remaining tables are skipped.
                    if(m.isCanceled()) canceled = true;
                } finally{
                    if(parent != null ) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    m.close();
                }
                if(canceled) {
                    MessageDialog.showMessage(parent, "Regeneration cancelled");
                    break;
                }
            }
            if(!canceled) {
                MessageDialog.showMessage(parent, "Tables were regenerated successfully");
            }
        }
        catch (Throwable ex) {
            // Any error ends the loop, shows the exception class and message, and skips the
            // success message.
            MessageDialog.showErrorMessage(parent, ex);
            return;
        } finally{
            // Runs whether or not run called this method, so a direct caller also gets its menu
            // bar re-enabled; a null parent skips this step.
            if(parent != null ) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
        
    }
    

    public static void regenerateCTColumns(String tableNames[], ConnectionHandler conh, JFrame parent) {
        try {
            boolean canceled = false;
            Cursor prevCursor;
            for (int i = 0; i < tableNames.length; i++) {
                String tableName = tableNames[i];
                ProgressReporter m = new ProgressReporter(parent, "Regenerating Chemical Terms in " + tableName + " ...", "Molecule: ", true, 1, 1);
                prevCursor = null;
                if( parent != null ) {
                    prevCursor = parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    parent.setEnabled(false);
                }
                // A new DatabaseProperties for each table supplies that table's chemical term
                // columns for the recalculation.
                DatabaseProperties dbProp = new DatabaseProperties(conh);
                try {
                    UpdateHandler.
                            recalculateCTColumns(conh, tableName, dbProp.getChemTermColumns(tableName), m);
                    if (m.isCanceled()) canceled = true;
                } finally {
                    if (parent != null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    m.close();
                }
                if (canceled) {
                    MessageDialog.showMessage(parent, "Chemical Terms regeneration cancelled");
                break;
                }
            }
            if (!canceled) {
                MessageDialog.showMessage(parent,
                                          "Chemical Terms were regenerated successfully");
            }
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
            return;
        } finally {
            if (parent != null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }
    
    
    private TransferDialogData selectTable(Vector tables) {
        TransferDialogData tdd;
        // Settings are read before the dialog and written back only when it returns data, so a
        // cancel leaves them unchanged.
        tdd = TransferDialogData.getFromSettings(settings, 3);
        
        tdd.tables = tables;
        TransferDialog d = new TransferDialog(parent, 3, conh);
        d.setData(tdd);
        d.show();
        tdd = d.getData();
        if(tdd != null) {
            tdd.save(settings);
        }
        return tdd;
    }

}
