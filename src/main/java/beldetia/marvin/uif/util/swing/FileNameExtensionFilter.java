package beldetia.marvin.uif.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting folders and the files with one of the given extensions
 * (compared ignoring case).
 */
public class FileNameExtensionFilter extends FileFilter {

    private final String description;

    private final String[] extensions;

    public FileNameExtensionFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions.clone();
    }

    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            return false;
        }
        String extension = name.substring(dot + 1);
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
