/*
 * Lets the user edit three per-table options for the database's structure tables and writes the
 * changes back: the absolute stereo flag, the standardizer configuration and tautomer duplicate
 * filtering. run reads the table names and loads each table's current settings, keeping a deep
 * copy as the baseline. It then shows a TransferDialog and compares the baseline with the edited
 * settings to find changed tables and those needing regeneration. After the user confirms, it
 * calls applyChanges. The menu bar stays disabled for the whole run. applyChanges is public and
 * static and can be called without run and with a null parent.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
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

public class TableOptionsSetter implements Runnable {
    private JFrame parent;
    private ConnectionHandler conh;
    private Properties settings;

    public TableOptionsSetter(JFrame parent,ConnectionHandler conh,
            Properties settings) {
        this.parent=parent;
        this.conh=conh;
        this.settings=settings;
    }

    public void run() {
        // Disabled so no other menu action starts meanwhile; the finally block below re-enables it
        // on every exit, including the early returns.
        parent.getJMenuBar().setEnabled(false);
        try {
            Cursor prevCursor=parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            Vector tables;
            try {
                tables=new DatabaseProperties(conh).getStructureTableNames();
            } finally {
                // Restored in finally so the wait cursor does not stick if reading the table names
                // throws.
                parent.setCursor(prevCursor);
            }
            if(tables.size()==0) {
                MessageDialog.showMessage(parent,
                        "There are no structure tables in the database.");
                parent.getJMenuBar().setEnabled(true);
                return;
            }
            // A null result means the dialog was canceled, so nothing is changed.
            TransferDialogData tdd=selectTableAndOptions(tables);
            if(tdd==null) {
                return;
            }
            ArrayList changedTables=new ArrayList();
            ArrayList tablesToRegenerate=new ArrayList();
            // Example: if only table T's absolute stereo flag was toggled, T lands in
            // changedTables but not tablesToRegenerate, so the message below is "Number of tables
            // affected: 1" with no regeneration lines.
            getChanges(tdd,changedTables,tablesToRegenerate);
            // Nothing differs from the baseline, so the user is not asked anything.
            if(changedTables.size()==0) {
                return;
            }

            String msg="Number of tables affected: "+changedTables.size();
            if(tablesToRegenerate.size()>0) {
                msg+="\n\nTables need regeneration: "+
                    tablesToRegenerate.size();
                msg+="\nRegeneration can take considerable amount of time depending on the size of the tables.";
            }
            msg+="\n\n Continue ?";
            // Closing the dialog returns CLOSED_OPTION rather than NO_OPTION, so anything but an
            // explicit Yes aborts here.
            if(JOptionPane.showConfirmDialog(parent,msg,"",
                    JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
                return;
            }
            applyChanges(conh,tdd,parent,changedTables,tablesToRegenerate);
        } catch(SQLException ex) {
            MessageDialog.showSQLMessage(parent,ex);
        } catch(Throwable ex) {
            MessageDialog.showErrorMessage(parent,ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }

    /** fills changedList with the tables that need to be changed, and fills
     * regenerateList with the tables that need regeneration */
    private void getChanges(TransferDialogData tdd,ArrayList changedList,
            ArrayList regenerateList) {
        // A changed absolute stereo flag only marks the table as changed, while a changed
        // standardization or tautomer filtering flag also marks it for regeneration, so
        // regenerateList is always a subset of changedList.
        Vector tables=tdd.tables;
        TableSettings oldSettings=tdd.oldTableSettings;
        TableSettings newSettings=tdd.tableSettings;
        for(int x=0;x<tables.size();x++) {
            String table=(String)tables.get(x);
            boolean changed=false;
            boolean needsRegeneration=false;
            if(oldSettings.getAbsoluteStereoFlag(table)
                    !=newSettings.getAbsoluteStereoFlag(table)) {
                changed=true;
            }
            if(!equals(oldSettings.getStandardization(table),
                    newSettings.getStandardization(table))) {
                changed=true;
                needsRegeneration=true;
            }
            if(oldSettings.getTautomerDuplicateFiltering(table)
                    !=newSettings.getTautomerDuplicateFiltering(table)) {
                changed=true;
                needsRegeneration=true;
            }
            if(changed) {
                changedList.add(table);
            }
            if(needsRegeneration) {
                regenerateList.add(table);
            }
        }
    }
    /**
     * Null-safe comparison: two nulls are equal and null never equals a non-null config.
     */
    private static boolean equals(String a,String b) {
        if(a==null) {
            return b==null;
        } else {
            return a.equals(b);
        }
    }
    /** parent can be null */
    public static void applyChanges(ConnectionHandler conh,
            TransferDialogData tdd,JFrame parent,
            ArrayList changedTables,ArrayList tablesToRegenerate) {
        // For each changed table, writes the new absolute stereo property if it differs and then
        // recalculates the table only if it is in tablesToRegenerate. Standardization and tautomer
        // changes reach the database only through that recalculation.
        try {
            TableSettings oldSettings=tdd.oldTableSettings;
            TableSettings newSettings=tdd.tableSettings;
            DatabaseProperties dbProp=new DatabaseProperties(conh);
            for(int x=0;x<changedTables.size();x++) {
                String tableName=(String)changedTables.get(x);
                boolean oldAbsStereo=oldSettings.getAbsoluteStereoFlag(
                        tableName);
                boolean newAbsStereo=newSettings.getAbsoluteStereoFlag(
                        tableName);
                if(oldAbsStereo!=newAbsStereo) {
                    // Stored as the property "table.<name>.absoluteStereo" with the text "true" or
                    // "false".
                    dbProp.setProperty(
                            "table."+tableName+".absoluteStereo",
                            ""+newAbsStereo);
                }

                // Left null when the flag is unchanged; otherwise it holds the new value, and
                // recalculateTable receives it as given.
                Boolean tautomerFiltering=null;
                boolean oldTautomerFiltering=oldSettings.
                        getTautomerDuplicateFiltering(tableName);
                boolean newTautomerFiltering=newSettings.
                        getTautomerDuplicateFiltering(tableName);
                if(oldTautomerFiltering!=newTautomerFiltering) {
                    tautomerFiltering=newTautomerFiltering;
                }

                boolean changeStandardization=false;
                String oldStdConfig=oldSettings.getStandardization(tableName);
                String newStdConfig=newSettings.getStandardization(tableName);
                if(!equals(oldStdConfig,newStdConfig)) {
                    changeStandardization=true;
                }

                // Created for every changed table, even one that is not regenerated, and always
                // closed in the finally below.
                ProgressReporter m=new ProgressReporter(parent,
                        "Regenerating " + tableName + " ...","Molecule: ",
                        true,1L,1L);
                Cursor prevCursor=null;
                if(parent!=null) {
                    prevCursor=parent.getCursor();
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // The frame is disabled while this table is processed and re-enabled in the
                    // finally below.
                    parent.setEnabled(false);
                }
                boolean canceled=false;
                try {
                    if(tablesToRegenerate.contains(tableName)) {
                        UpdateHandler.recalculateTable(conh,tableName,
                                changeStandardization,
                                newStdConfig,null,tautomerFiltering,m);
                    }
                    // Cancellation is checked after each table. The property written above and the
                    // tables already processed keep their changes, and the remaining tables are
                    // skipped.
                    if(m.isCanceled()) {
                        canceled=true;
                    }
                } finally {
                    if(parent!=null) {
                        parent.setCursor(prevCursor);
                        parent.setEnabled(true);
                    }
                    m.close();
                }
                if(canceled) {
                    MessageDialog.showMessage(parent,
                            "Regeneration cancelled");
                    return;
                }
            }
        } catch(SQLException ex) {
            MessageDialog.showSQLMessage(parent,ex);
        } catch(Throwable ex) {
            MessageDialog.showErrorMessage(parent,ex);
        } finally {
            // Re-enabled here as well because applyChanges can be called directly, not only from
            // run.
            if(parent!=null) {
                parent.getJMenuBar().setEnabled(true);
            }
        }
    }

    /**
     * Builds the current settings of each table from the database: the stereo flag and
     * standardizer config come from TableInfo and the tautomer flag comes from DatabaseProperties.
     */
    private TableSettings getTableSettings(Vector tables) throws SQLException {
        TableSettings tableSettings=new TableSettings();
        for(int x=0;x<tables.size();x++) {
            String tableName=(String)tables.get(x);
            TableSetting ts=new TableSetting();
            ts.absoluteStereo=TableInfo.isAbsoluteStereo(conh,tableName);
            DatabaseProperties dbProp=new DatabaseProperties(conh);
            ts.tautomerDuplicateFiltering
                    =dbProp.isTautomerDuplicateFilteringEnabled(tableName);
            ts.stdConfig=TableInfo.getStandardizerConfig(conh,tableName);
            tableSettings.addTable(tableName,ts);
        }
        return tableSettings;
    }

    /** returns null if operation canceled */
    private TransferDialogData selectTableAndOptions(Vector tables) throws SQLException {
        // Loads saved dialog data from the persistent settings with the same code 4 that is passed
        // to the dialog below.
        TransferDialogData tdd=TransferDialogData.getFromSettings(settings,
                4);
        tdd.tables=tables;
        tdd.tableSettings=getTableSettings(tables);
        // The clone copies every TableSetting, so edits made in the dialog to tableSettings leave
        // oldTableSettings as the baseline that getChanges compares against.
        tdd.oldTableSettings=(TableSettings)tdd.tableSettings.clone();

        TransferDialog d=new TransferDialog(parent,
                4,
                            conh);
        d.setData(tdd);
        d.show();
        tdd=d.getData();
        if(tdd!=null) {
            // Dialog data is persisted only when the dialog was not canceled.
            tdd.save(settings);
        }
        return tdd;
    }

}
