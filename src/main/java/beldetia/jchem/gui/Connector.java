package beldetia.jchem.gui;

import beldetia.jchem.db.ConnectionData;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.awt.GridLayout;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the connection data of a database and connects to it. The data are kept in the
 * settings (the password only if the user asks so).
 */
public class Connector {

    private final JFrame parent;
    private final Properties settings;

    public Connector(JFrame parent, Properties settings) {
        this.parent = parent;
        this.settings = settings;
    }

    /**
     * Shows the connection dialog until a connection is made or the dialog is cancelled.
     * A missing property table is created.
     * @return the connected handler, or null if cancelled
     */
    public ConnectionHandler go() {
        ConnectionData cd = ConnectionData.getFromSettings(settings);
        if (cd == null) {
            cd = new ConnectionData();
        }
        JTextField driverField = new JTextField(cd.driver, 30);
        JTextField urlField = new JTextField(cd.url, 30);
        JTextField loginField = new JTextField(cd.login, 30);
        JPasswordField passwordField = new JPasswordField(cd.password, 30);
        JCheckBox rememberBox = new JCheckBox("Remember password", cd.rememberPassword);
        JTextField propTableField = new JTextField(settings.getProperty(
                "connection.propertyTable", DatabaseProperties.DEFAULT_PROPERTY_TABLE), 30);
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        panel.add(new JLabel("JDBC driver:"));
        panel.add(driverField);
        panel.add(new JLabel("Database URL:"));
        panel.add(urlField);
        panel.add(new JLabel("Login:"));
        panel.add(loginField);
        panel.add(new JLabel("Password:"));
        panel.add(passwordField);
        panel.add(new JLabel("Property table:"));
        panel.add(propTableField);
        panel.add(new JLabel());
        panel.add(rememberBox);
        while (true) {
            int ret = JOptionPane.showConfirmDialog(parent, panel, "Connect to database",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (ret != JOptionPane.OK_OPTION) {
                return null;
            }
            cd.driver = driverField.getText().trim();
            cd.url = urlField.getText().trim();
            cd.login = loginField.getText();
            cd.password = new String(passwordField.getPassword());
            cd.rememberPassword = rememberBox.isSelected();
            cd.save(settings);
            settings.put("connection.propertyTable", propTableField.getText().trim());
            ConnectionHandler conh = new ConnectionHandler();
            conh.setDriver(cd.driver);
            conh.setUrl(cd.url);
            conh.setLoginName(cd.login);
            conh.setPassword(cd.password);
            conh.setPropertyTable(propTableField.getText().trim());
            try {
                conh.connect();
                if (!DatabaseProperties.propertyTableExists(conh)) {
                    DatabaseProperties.createPropertyTable(conh);
                }
                return conh;
            } catch (SQLException ex) {
                MessageDialog.showSQLMessage(parent, ex);
            } catch (Exception ex) {
                MessageDialog.showErrorMessage(parent, ex);
            }
        }
    }
}
