/*
 * Builds java.util.logging configuration from a properties file and installs it when constructed.
 * The file comes from the logging.config.file system property, or from the cartridge properties if
 * that is unset. The FileHandler pattern is prefixed with the configured output directory, which
 * is created if missing. Any failure is printed and rethrown wrapped in a RuntimeException.
 */
package beldetia.jchem.cartridge.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.LogManager;

public class LoggingConfigurator {
    public LoggingConfigurator() {
        try {
            Properties logProps = readLoggingConfigFile();
            injectLoggingOutputDir(logProps);
            setLoggingProperties(logProps);
        } catch(final Throwable throwable) {
            throwable.printStackTrace();
            throw new RuntimeException(throwable);
        }
    }
    
    
    private Properties readLoggingConfigFile() throws IOException {        
        Properties logProps = new Properties();
        String loggingConfigFile = System.getProperty("logging.config.file");
        if(loggingConfigFile == null) {
            loggingConfigFile = JChemCartProperties.getInstance().getProperty(
                    "logging.config.file");
        }
        // A null path makes FileInputStream throw a NullPointerException, which the constructor
        // wraps.
        FileInputStream fin = new FileInputStream(loggingConfigFile);
        try {
            logProps.load(fin);
        } finally {
            fin.close();
        }
        return logProps;
    }
    
    
    private void injectLoggingOutputDir(Properties logProps) throws IOException {
        String patternKey = "java.util.logging.FileHandler.pattern";
        String loggingOutputDir = JChemCartProperties.getInstance().getProperty(
                 "logging.output.dir");
        File f = new File(loggingOutputDir);
        if(f.exists()) {
            if(! f.isDirectory()) {
                throw new IllegalArgumentException(loggingOutputDir +
                        " exists but it is not a directory");
            }
        } else {
            f.mkdirs();
        }
        // For example, output dir "/var/log/jc" with pattern "jcart%u.log" becomes
        // "/var/log/jc/jcart%u.log" where the separator is '/'.
        String pattern = logProps.getProperty(patternKey);
        pattern = loggingOutputDir + File.separator + pattern;
        logProps.setProperty(patternKey, pattern);
    }
    
    
    /**
     * LogManager reads configuration only from a stream, so the edited properties are stored to
     * bytes and read back. readConfiguration replaces the current logging configuration as a
     * whole.
     */
    private void setLoggingProperties(Properties logProps) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        logProps.store(bout, "JChem Cartridge logging configuration");
        ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
        LogManager.getLogManager().readConfiguration(bin);
    }
}
