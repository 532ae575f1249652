/*
 * Loads the cartridge configuration as a lazily created singleton. The file path comes from a
 * system property, or otherwise defaults to a ".cartridge" file in the dot directory.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jchem.interop.core.JChemServerProperties;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

public class JChemCartProperties extends JChemServerProperties {
    
    public static final String CONFIG_FILE_KEY = "beldetia.jchem.cartridge.config.file";
    private static JChemCartProperties instance;
    
    /**
     * Creation and the first load happen under the class lock, so no caller receives an instance
     * that has not been loaded yet. An IOException from load leaves the instance assigned but only
     * partly loaded.
     */
    public static JChemCartProperties getInstance() throws IOException {
        synchronized(JChemCartProperties.class) {
            if(instance == null) {
                instance = new JChemCartProperties();
                instance.load();
            }
            return instance;
        }
    }
    
    private JChemCartProperties() {
        super(getPropsFileName());
    }
    
    
    /**
     * Clearing before load means keys missing from the new file do not survive from the old one.
     */
    public void setPropsFileName(String propsFileName) throws IOException {
        this.propsFileName = propsFileName;
        clear();
        load();
    }
    
    
    /**
     * An explicit path must already exist or an IllegalArgumentException is thrown. The default
     * path's directory is created if needed, and a trailing separator is stripped first so the
     * separator is not doubled before ".cartridge".
     */
    private static String getPropsFileName() {
        String configFilePath = System.getProperty(CONFIG_FILE_KEY);
        if(configFilePath != null) {
            File f = new File(configFilePath);
            if(! f.exists()) {
                throw new IllegalArgumentException("Config file cannot be found: " + configFilePath);
            }
            return configFilePath;
        }
        
        String fileSep = System.getProperty("file.separator");
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
        if(chemDir.endsWith(fileSep)) {
            chemDir = chemDir.substring(0, chemDir.length() - 1);
        }
        File d = new File(chemDir);
        d.mkdirs();

        return chemDir + fileSep + ".cartridge";
    }
}
