package beldetia.jchem.gui;

import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import javax.swing.JFrame;

/**
 * Creates a structure table with the options chosen in the table creation dialog.
 */
public class Creator implements Runnable {

    private final JFrame parent;
    private final ConnectionHandler conh;

    public Creator(JFrame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }

    public void run() {
        parent.getJMenuBar().setEnabled(false);
        try {
            TableCreateDialog d = new TableCreateDialog(parent, true, conh);
            d.show();
            StructureTableOptions options = d.getData();
            if (options == null) {
                return;
            }
            UpdateHandler.createStructureTable(conh, options);
            MessageDialog.showMessage(parent, "Table " + options.name + " has been created.");
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        } finally {
            parent.getJMenuBar().setEnabled(true);
        }
    }
}
