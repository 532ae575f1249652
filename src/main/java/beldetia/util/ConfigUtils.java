package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * Configuration helpers: files of the installation and of the user, and the
 * molecule reading and writing of {@link ConfigTools}.
 */
public class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * Returns the path of the file or directory relative to the code base
     * directory (or to its parent, the installation directory), if it exists;
     * null otherwise.
     */
    public static String getFilePathFromCodebase(String relPath) {
        String codebase = FindCodeBase.getCodeBaseDir();
        if (codebase == null || FindCodeBase.isURL(codebase)) {
            return null;
        }
        File dir = new File(codebase);
        File f = new File(dir, relPath);
        if (!f.exists() && dir.getParentFile() != null) {
            f = new File(dir.getParentFile(), relPath);
        }
        return f.exists() ? f.getPath() : null;
    }

    /**
     * Returns the path of the file or directory in the user's settings
     * directory ({@link DotfileUtil#getDotFile}), if it exists; null otherwise.
     */
    public static String getFilePathFromUserHomeDir(String relPath) {
        File f = DotfileUtil.getDotFile(relPath);
        return f.exists() ? f.getPath() : null;
    }

    /** Same as {@link ConfigTools#getContent}. */
    public static String getContent(BufferedReader br) throws IOException {
        return ConfigTools.getContent(br);
    }

    /** Same as {@link ConfigTools#getTargetMolImporters}. */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        return ConfigTools.getTargetMolImporters(clq);
    }

    /** Same as {@link ConfigTools#readMol}. */
    public static Molecule readMol(MolImporter mi, boolean ignoreError) throws IOException {
        return ConfigTools.readMol(mi, ignoreError);
    }

    /** Same as {@link ConfigTools#isReadErrorMol}. */
    public static boolean isReadErrorMol(Molecule m) {
        return ConfigTools.isReadErrorMol(m);
    }

    /** Same as {@link ConfigTools#getReadErrorMessage}. */
    public static String getReadErrorMessage(Molecule m) {
        return ConfigTools.getReadErrorMessage(m);
    }

    /** Same as {@link ConfigTools#writeMol}. */
    public static void writeMol(Molecule m, MolExporter exporter, boolean ignoreError)
            throws IOException {
        ConfigTools.writeMol(m, exporter, ignoreError);
    }
}
