/*
 * Builds Swing file-chooser filters for the file formats returned by MFileFormatUtil. A static
 * initializer queries the format list once and copies each format's name, description and
 * extensions into three parallel arrays that share indexes. Each filter looks up its format by
 * name, extends the description with its extension patterns, and accepts directories plus files
 * whose lower-cased names end with one of the extensions. Static helpers create one filter per
 * format not in a disabled set, and map between format names and extensions while skipping
 * disabled formats.
 */
package beldetia.marvin.swing;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class ImageFileFilter extends FileFilter {

    public static final int T_BITMAP = 1;
    public static final int T_VECTOR = 2;
    public static final int T_ALL = T_BITMAP | T_VECTOR;

    private static final String[] FORMATS;
    private static final String[] FORMAT_DESC;
    private static final String[][] FORMAT_EXTS;

    static {
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 512L, 528L);
        int n = formats.length;
        FORMATS = new String[n];
        FORMAT_DESC = new String[n];
        FORMAT_EXTS = new String[n][];
        for (int i = 0; i < n; i++) {
            FORMATS[i] = formats[i].getName();
            FORMAT_DESC[i] = formats[i].getDescription();
            FORMAT_EXTS[i] = formats[i].getExtensions();
        }
    }

    private String[] exts;
    private String desc;
    private String format;

    public ImageFileFilter(String format) {
        this.format = format;
        exts = null;
        desc = null;

        // The first format with an exactly equal, case-sensitive name supplies the description and
        // extensions.
        for (int i = 0; i < FORMATS.length; i++) {
            if (format.equals(FORMATS[i])) {
                desc = FORMAT_DESC[i];
                exts = FORMAT_EXTS[i];
                break;
            }
        }

        // For the description "Images" and the extensions {"img", "pic"}, this builds "Images
        // (*.img *.pic)", with spaces only between the patterns.
        StringBuffer sbuf = new StringBuffer(desc);
        sbuf.append(" (");
        for (int i = 0; i < exts.length; i++) {
            sbuf.append("*.");
            sbuf.append(exts[i]);
            if (i < exts.length - 1) {
                sbuf.append(' ');
            }
        }
        sbuf.append(')');
        desc = sbuf.toString();
    }

    @Override
    public boolean accept(File f) {
        if (f != null) {
            // Directories are always accepted so that the chooser can still navigate into them.
            if (f.isDirectory()) {
                return true;
            }
            String s = f.getName().toLowerCase();
            for (int i = 0; i < exts.length; i++) {
                String ext = exts[i];
                // Extensions are compared as plain suffixes of the lower-cased name, and an entry
                // "*" accepts any file.
                if (s.endsWith(ext) || ext.equals("*")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    public String getFormat() {
        return format;
    }

    public String getExtension() {
        // Returns the first listed extension, the same index 0 that extensionFromFormat returns.
        return exts[0];
    }

    /**
     * Filters keep the order of the static arrays. disabledFormats must not be null, because
     * contains is called on it for every format.
     */
    public static ImageFileFilter[] createAll(int types, Set disabledFormats) {
        ArrayList v = new ArrayList();
        for (int i = 0; i < FORMATS.length; i++) {
            String fmt = FORMATS[i];
            if (!disabledFormats.contains(fmt)) {
                v.add(new ImageFileFilter(fmt));
            }
        }
        ImageFileFilter[] ff = new ImageFileFilter[v.size()];
        v.toArray(ff);
        return ff;
    }

    public static String extensionFromFormat(String fmt, int types, Set disabledFormats) {
        for (int i = 0; i < FORMATS.length; i++) {
            // The first format whose name matches and is not disabled supplies its first
            // extension; otherwise the result is null.
            if (FORMATS[i].equals(fmt) && !disabledFormats.contains(FORMATS[i])) {
                return FORMAT_EXTS[i][0];
            }
        }
        return null;
    }

    public static String formatFromExtension(String ext, int types, Set disabledFormats) {
        if (ext == null) {
            return null;
        }
        // Only the argument is lower-cased, and the stored extensions are compared as they are, so
        // "IMG" finds a format listing "img". The first enabled format in array order wins.
        ext = ext.toLowerCase();
        for (int i = 0; i < FORMATS.length; i++) {
            for (int j = 0; j < FORMAT_EXTS[i].length; j++) {
                if (FORMAT_EXTS[i][j].equals(ext) && !disabledFormats.contains(FORMATS[i])) {
                    return FORMATS[i];
                }
            }
        }
        return null;
    }
}
