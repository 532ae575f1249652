package beldetia.marvin.common.swing.modules;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of properties files (e.g. journal styles).
 */
public class PropertiesFileFilter extends FileFilter {

    private static final String EXTENSION = "properties";

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + EXTENSION);
    }

    public String getDescription() {
        return "Properties files (*." + EXTENSION + ")";
    }

    /**
     * The format of the files.
     * @return "properties"
     */
    public String getFormat() {
        return EXTENSION;
    }

    /**
     * The file extension, without dot.
     * @return "properties"
     */
    public String getExtension() {
        return EXTENSION;
    }
}
