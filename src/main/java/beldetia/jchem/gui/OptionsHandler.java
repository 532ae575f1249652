/*
 * Loads the database options, lets the user edit them in a modal OptionsDialog, and saves the
 * result unless the dialog was cancelled.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.Frame;
import java.sql.SQLException;

/**
 * Interacts with OptionsDialog to provide database options
 */
public class OptionsHandler {
    ConnectionHandler conh;
    Frame parent;
    
    public OptionsHandler (Frame parent, ConnectionHandler conh) {
        this.conh = conh;
        this.parent = parent;
    }
    
    public DatabaseOptions go() {
        DatabaseOptions dbOptions = null;
        try {
            dbOptions = DatabaseOptions.getFromDatabase(conh);

            OptionsDialog d = new OptionsDialog(parent, true, conh);
            d.setData(dbOptions);
            d.show();
            dbOptions = d.getData();
            // getData returns null on cancel, in which case nothing is saved and go returns null.
            if(dbOptions != null) dbOptions.save(conh);

        } catch(SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch(Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
        // After a failed load this is null. After a failed save it holds the edited options, which
        // were not saved.
        return dbOptions;
    }
    
}
