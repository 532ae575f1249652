/*
 * Keeps the user settings as Java Properties in a ".jchem" file inside the dot directory returned
 * by DotfileUtil, creating that directory when needed. When ".jchem" is missing there, one found
 * in the parent directory is moved in. A missing file leaves the settings empty. After a
 * successful load, a missing connection.propertyTable entry is filled in and saved at once. save
 * writes the whole property set back, replacing the file.
 */
package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class used for handling the settings file stored in the user's
 * dot directory.
 *
 */
public class SettingsHandler {
    private String settingsPath;
    private Properties settings;
	private String fileSep = System.getProperty("file.separator");


    public SettingsHandler() throws IOException {
        settings = new Properties();
        String chemDir = DotfileUtil.getDotDir().getAbsolutePath();
		// A trailing separator is stripped so the joined path below does not contain it twice.
		if (chemDir.endsWith(fileSep)) {
			chemDir = chemDir.substring(0, chemDir.length() - 1);
		}
        File dir = new File(chemDir);
        if (!dir.exists()){
            dir.mkdir();
        }
        this.settingsPath = chemDir + fileSep + ".jchem";

		//Old JChem file force rename
		if (!(new File(this.settingsPath)).exists()) {
			File old = new File(chemDir).getParentFile();
			old = new File(old, ".jchem");
			if (old.exists()) {
				old.renameTo(new File(chemDir, ".jchem"));
			}
		}

        try {
            FileInputStream in = new FileInputStream(new File(this.settingsPath));
            try {
                settings.load(in);
            } finally {
                in.close();
            }
			//Add the default property table name if it is missing
			if (settings.getProperty("connection.propertyTable") == null) {
				settings.put("connection.propertyTable", "JChemProperties");
				save();
			}
        } catch (FileNotFoundException e) {} catch (IOException e) {
            System.err.println("Warning: settings could not be loaded. " + e.getMessage());
            throw e;
        }
    }

    /**
     * Saves the current settings.
     */
    public void save() throws IOException {
        try {
            FileOutputStream out = new FileOutputStream(new File(this.settingsPath));
            try {
                settings.store(out, "Settings of the ChemDB system");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            System.err.println("Warning: settings could not be saved. " + e.getMessage());
            throw e;
        }
    }

	/**
	 * Saving given Properties to the settings file.
	 */
	public void save(Properties settings) throws IOException {
		// The held Properties object is replaced, not merged, before it is written.
		this.settings = settings;
		save(); 
	}

	public void close() throws IOException {
		save();
	}

    public Properties getSettings(){
        return this.settings;
    }
}
