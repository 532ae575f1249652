package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The file open and save module of a molecule panel. It is driven by
 * callbacks: {@code setMolPanel}, {@code setFile}, {@code setCwd},
 * {@code setInNewThread}, {@code setInNewFile} (true: a saved structure does
 * not become the panel's file, as a viewer cell saved apart from its table)
 * and {@code setCommand} with an array of file,
 * format options, command ("open", "save", "saveAs", "saveAll" or
 * "saveMore"), molecule and record count. "save" without a file writes the
 * file of the module; a file still missing (or "saveAs") is asked from the
 * user with a file chooser. An opened file is read (its
 * first structure, given to the panel by the {@code getMol} callback); a
 * saved molecule is written in the format of the options, or of the file
 * extension ("mrv" if unknown). "saveAll" and "saveMore" hand the file,
 * format, this module, molecule and record indices back to the panel's
 * callback of the same name, which writes through {@code simpleWrite}.
 */
public class LoadSave extends LoadSaveBase implements CallbackIface {

    /** The file filters offered by the chooser. */
    private static final String[] FORMATS = {
        MolFileFilter.ALL_STRUCTURE_FILES, "mrv", "mol", "sdf", "rxn", "smiles", "cml", "pdb", "xyz"
    };

    private MolPanel molPanel;
    private File file;
    private File cwd;
    private boolean inNewThread = true;
    private boolean inNewFile;
    private Molecule mol;

    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setMolPanel")) {
            molPanel = (MolPanel)arg;
        } else if (cmd.equals("setFile")) {
            File f = (File)arg;
            if (f != null && f.isDirectory()) {
                cwd = f;
            } else {
                file = f;
            }
        } else if (cmd.equals("setCwd")) {
            if (arg != null) {
                cwd = (File)arg;
            }
        } else if (cmd.equals("setInNewThread")) {
            inNewThread = ((Boolean)arg).booleanValue();
        } else if (cmd.equals("setInNewFile")) {
            inNewFile = ((Boolean)arg).booleanValue();
        } else if (cmd.equals("getFile")) {
            return file;
        } else if (cmd.equals("getCwd")) {
            return cwd;
        } else if (cmd.equals("getMol")) {
            return mol;
        } else if (cmd.equals("simpleWrite")) {
            Object[] v = (Object[])arg;
            return Boolean.valueOf(simpleWrite((File)v[0], (String)v[1], ((Boolean)v[2]).booleanValue()));
        } else if (cmd.equals("setCommand")) {
            final Object[] v = (Object[])arg;
            if (inNewThread && !SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        doCommand(v);
                    }
                });
            } else {
                doCommand(v);
            }
        }
        return null;
    }

    private void doCommand(Object[] v) {
        File f = (File)v[0];
        String opts = (String)v[1];
        String what = (String)v[2];
        if (what.equals("open")) {
            if (f == null) {
                f = choose(false);
            }
            if (f != null) {
                open(f, opts);
            }
        } else if (what.startsWith("save")) {
            Molecule mol = v.length > 3 ? (Molecule)v[3] : null;
            if (f == null && what.equals("save")) {
                f = file;
            }
            if (f == null || what.equals("saveAs")) {
                f = choose(true);
            }
            if (f == null) {
                return;
            }
            if (what.equals("saveAll") || what.equals("saveMore")) {
                // The panel writes the records through simpleWrite, "saveMore" those listed.
                int n = v.length > 4 ? ((Integer)v[4]).intValue() : 0;
                int[] cells = new int[n];
                for (int i = 0; i < n; i++) {
                    cells[i] = i;
                }
                file = f;
                molPanel.callback(what, new Object[] {f, format(f, opts), this, mol, cells});
            } else if (mol != null) {
                save(f, opts, mol);
            }
        }
    }

    /** The format of the options, or of the file extension ("mrv" if unknown). */
    private static String format(File f, String opts) {
        String fmt = opts;
        if (fmt == null || fmt.length() == 0) {
            fmt = MFileFormatUtil.getMostLikelyMolFormat(f.getName());
        }
        return fmt != null ? fmt : "mrv";
    }

    private File choose(boolean save) {
        JFileChooser fc = new JFileChooser(file != null ? file.getParentFile() : cwd);
        for (int i = 0; i < FORMATS.length; i++) {
            fc.addChoosableFileFilter(new MolFileFilter(FORMATS[i]));
        }
        fc.setFileFilter(fc.getChoosableFileFilters()[1]);
        int r = save ? fc.showSaveDialog(molPanel) : fc.showOpenDialog(molPanel);
        if (r != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = fc.getSelectedFile();
        cwd = fc.getCurrentDirectory();
        if (save && MFileFormatUtil.getFileExtensionLC(f) == null
                && fc.getFileFilter() instanceof MolFileFilter) {
            MolFileFilter mff = (MolFileFilter)fc.getFileFilter();
            if (mff.getFormat() != null) {
                f = new File(f.getPath() + "." + mff.getExtension());
            }
        }
        return f;
    }

    private void open(File f, String opts) {
        MolImporter mi = null;
        try {
            mi = new MolImporter(f, opts);
            mol = mi.read();
        } catch (IOException | RuntimeException ex) {
            molPanel.getErrorDisplay().error("Cannot read " + f, ex);
            return;
        } finally {
            if (mi != null) {
                try {
                    mi.close();
                } catch (IOException ignored) {
                }
            }
        }
        file = f;
        molPanel.callback("setFileFromLoadSave", this);
    }

    private void save(File f, String opts, Molecule mol) {
        OutputStream os = null;
        try {
            String s = mol.toFormat(format(f, opts));
            os = new FileOutputStream(f);
            os.write(s.getBytes("UTF-8"));
        } catch (IOException | IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(molPanel, "Cannot save " + f + ":\n" + ex.getMessage(),
                    "Save", JOptionPane.ERROR_MESSAGE);
            return;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
        file = f;
        this.mol = null; // nothing read: the panel keeps its molecule
        molPanel.callback("savePerformed", this);
        if (!inNewFile) {
            molPanel.callback("setFileFromLoadSave", this);
        }
    }
}
