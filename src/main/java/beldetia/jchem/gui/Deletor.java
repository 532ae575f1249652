package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Drops a structure table chosen by the user.
 */
public class Deletor implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;

    public Deletor(JFrame parent, ConnectionHandler conh, Properties settings) {
        this.parent = parent;
        this.conh = conh;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            Vector tables = new DatabaseProperties(conh).getStructureTableNames();
            if (tables.isEmpty()) {
                MessageDialog.showMessage(parent, "There is no structure table.");
                return;
            }
            Object table = JOptionPane.showInputDialog(parent, "Table to delete:", "Delete table",
                    JOptionPane.QUESTION_MESSAGE, null, tables.toArray(),
                    tables.get(0));
            if (table == null) {
                return;
            }
            if (JOptionPane.showConfirmDialog(parent, "Are you sure that you want to delete "
                    + table + "?", "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            UpdateHandler.dropStructureTable(conh, (String) table);
            MessageDialog.showMessage(parent, "Table " + table + " has been deleted.");
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
