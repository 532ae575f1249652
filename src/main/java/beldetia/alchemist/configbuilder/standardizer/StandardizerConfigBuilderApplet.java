package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.SwingUtilities;

/**
 * Applet for editing the Standardizer configuration file.
 * 
 */
public class StandardizerConfigBuilderApplet extends Applet {
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 2502924191015398953L;

    /**
     * Holds the most recent failure until getLastError() reads and clears it; later failures
     * overwrite earlier ones.
     */
    private Exception lastException = null;
    private ConfigBuilderPanel configBuilderPanel = null;

    /**
     * Creates a new StandardizerConfigBuilderApplet instance.
     *
     */
    public StandardizerConfigBuilderApplet() {
        super();

        try {
            // A failure here leaves the panel null; the applet then shows an empty area, and the
            // setter and getter report errors through lastException.
            configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel();
        } catch (Exception e) {
            lastException = e;
        }

        // Layout is changed on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    setLayout(new BorderLayout());

                    if (configBuilderPanel != null) {
                        add(configBuilderPanel, BorderLayout.CENTER);
                    }
                }
            });
    }

    /**
     * Sets the Standardizer configuration to the panel.
     *
     * @param configuration the configuration to be set.
     * @return true on success, false when the data cannot be read.
     */
    public boolean setConfiguration(final String configuration) {
        try {
            // getBytes() uses the platform default charset, so non-ASCII text depends on the host
            // encoding.
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(configuration.getBytes());
            final StandardizerConfigurationReader reader = new StandardizerConfigurationReader(
            		new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"),
            		inputStream);

            // A null panel throws here, which is caught and reported as a false result.
            configBuilderPanel.readConfiguration(reader);
            return true;
        } catch (Exception e) {
            lastException = e;
            // Callers get only false; the cause is available from getLastError().
            return false;
        }
    }

    /**
     * Returns the configuration of the panel.
     *
     * @return the user configuration, empty string on error.
     */
    public String getConfiguration() {
        // Returned unchanged when writing fails, so an empty string means error; check hasError().
        String result = "";

        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);

            // Writes the configuration
            configBuilderPanel.writeConfiguration(writer);

            outputStream.flush();
            // toString() decodes with the platform default charset.
            result = outputStream.toString();
        } catch (Exception e) {
            lastException = e;
        }

        return result;
    }

    /**
     * Returns the last exception message.
     *
     * @return the last exception message.
     */
    public String getLastError() {
        // Stays empty when there is no error; getMessage() may also return null.
        String message = "";

        if (lastException != null) {
            message = lastException.getMessage();
            // Reading the message clears the error, so hasError() returns false afterwards.
            lastException = null;
        }

        return message;
    }

    /**
     * Returns true if an error occurred.
     *
     * @return true on error, false when no error occurred
     */
    public boolean hasError() {
        return lastException != null;
    }
}
