package beldetia.jchem.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting directories and files with the given extensions.
 */
public class StructureFileFilter extends FileFilter {

    private final String[] extensions;
    private final String description;
    private boolean extensionListInDescription = true;

    public StructureFileFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    public StructureFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    /**
     * @param b whether the description lists the extensions, e.g. "MDL SDfiles (*.sd, *.sdf)"
     */
    public void setExtensionListInDescription(boolean b) {
        extensionListInDescription = b;
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (name.endsWith("." + extensions[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        if (!extensionListInDescription) {
            return description;
        }
        StringBuffer sb = new StringBuffer(description).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("*.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }
}
