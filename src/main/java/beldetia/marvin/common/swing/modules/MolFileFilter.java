package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of one molecule file format, or of all structure files
 * ({@link #ALL_STRUCTURE_FILES}).
 */
public class MolFileFilter extends FileFilter {

    /** The format name of the filter accepting every molecule file extension. */
    public static final String ALL_STRUCTURE_FILES = "ALL_STRUCTURE_FILES";

    private final String format;
    private final String[] extensions;
    private final String description;

    /**
     * Creates a filter.
     * @param format the format name (e.g. "mol", "mrv"), or
     *        {@link #ALL_STRUCTURE_FILES}
     */
    public MolFileFilter(String format) {
        this.format = format;
        if (ALL_STRUCTURE_FILES.equals(format)) {
            extensions = MFileFormatUtil.getMolfileExtensions();
            description = "All structure files";
        } else {
            MFileFormat f = MFileFormatUtil.getFormat(format);
            String[] ext = f != null ? f.getExtensions() : null;
            extensions = ext != null && ext.length > 0 ? ext : new String[] {format};
            description = (f != null ? f.getDescription() : format) + " (*." + extensions[0] + ")";
        }
    }

    /**
     * The format name of the filter.
     * @return the format
     */
    public String getFormat() {
        return ALL_STRUCTURE_FILES.equals(format) ? null : format;
    }

    /**
     * The first (default) file extension of the format, without dot.
     * @return the extension
     */
    public String getExtension() {
        String e = extensions[0];
        return e.startsWith(".") ? e.substring(1) : e;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            String e = extensions[i].toLowerCase();
            if (name.endsWith(e.startsWith(".") ? e : "." + e)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
