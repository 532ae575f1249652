/*
 * Opens or saves journal style properties files through a JFileChooser, driven by string commands
 * sent to callback. "setCommand" stores a command array and runs it from a one-shot 20 ms timer:
 * "open" shows an open chooser and hands the chosen file back to LoadJournalStyleDialog through
 * "setFileFromUsr", while "saveAs" keeps reopening the save chooser for as long as an attempt ends
 * in SAVE_NO. pwd sets the folder the chooser opens in and follows each chosen file. When saving,
 * elements 1 to 6 of the command array are written as the values from FontName through BondColor.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.LoadSaveBase;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.MissingResourceException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

public class LoadSaveJSDialog extends LoadSaveBase implements CallbackIface, ActionListener {
    /**
     * saveMode results: SAVE_CANCEL ends the save loop, SAVE_NO reopens the chooser, and
     * SAVE_OVERWRITE and SAVE_RECREATE select how save writes the file.
     */
    private static final int SAVE_CANCEL = 0;
    private static final int SAVE_NO = 1;
    private static final int SAVE_OVERWRITE = 2;
    private static final int SAVE_RECREATE = 3;
    private SketchPanel sketchPanel = null;
    private LoadJournalStyleDialog loadJournalStyleDialog = null;
    private FormatDialog formatDialog = null;
    private FormatMoleculePanel formatMoleculePanel = null;
    /**
     * The most recently chosen file, read back through "getFile".
     */
    private File jsFile = null;
    /**
     * Chooser start folder; it defaults to user.dir and stays null when reading that property
     * throws SecurityException, in which case the chooser uses its own default.
     */
    private File pwd = null;
    /**
     * Required extension; saveAs replaces it with the chosen filter's format.
     */
    private String format = "properties";
    /**
     * Element 0 is the command name; when saving, elements 1 to 6 are the attribute values.
     */
    private Object[] command;
    private int saveMode = SAVE_CANCEL;

    public LoadSaveJSDialog() {
        try {
            this.pwd = new File(System.getProperty("user.dir"));
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    public Object callback(String cmd, Object arg) {
        if (cmd.equals("setSketchPanel")) {
            this.sketchPanel = (SketchPanel)arg;
        } else if (cmd.equals("setFormatDialog")) {
            this.formatDialog = (FormatDialog)arg;
        } else if (cmd.equals("setFormatMoleculePanel")) {
            this.formatMoleculePanel = (FormatMoleculePanel)arg;
        } else if (cmd.equals("setLoadJSDialog")) {
            this.loadJournalStyleDialog = (LoadJournalStyleDialog)arg;
        } else if (cmd.equals("setFile")) {
            File f = (File)arg;
            // A directory only sets pwd and clears jsFile; a file sets jsFile and moves pwd to its
            // parent.
            this.jsFile = f.isDirectory() ? null : f;
            this.setPwd(f);
        } else {
            if (cmd.equals("getFile")) {
                return this.jsFile;
            }

            if (cmd.equals("setCommand")) {
                this.command = (Object[])arg;
                // Running the command from a timer lets this call return before any chooser
                // blocks.
                Timer t = new Timer(20, this);
                t.setRepeats(false);
                t.start();
            }
        }

        return null;
    }

    private void setPwd(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                this.pwd = f;
            } else {
                // A bare name with no parent leaves pwd unchanged.
                String s = f.getParent();
                if (s != null) {
                    this.pwd = new File(s);
                }
            }
        }

    }

    private JFileChooser makeChooser() {
        File cwd = this.pwd;
        JFileChooser w = cwd != null ? new JFileChooser(cwd) : new JFileChooser();
        PropertiesFileFilter pff = new PropertiesFileFilter();
        w.addChoosableFileFilter(pff);
        return w;
    }

    public void actionPerformed(ActionEvent e) {
        Object t = e.getSource();
        if (t instanceof Timer) {
            Object[] v = this.command;
            if (v[0].equals("open")) {
                File f = null;
                if (v[0] != null && v[0] instanceof File) {
                    f = (File)v[0];
                } else {
                    JFileChooser chooser = this.makeChooser();
                    // Cancelling or closing the chooser leaves f null, so no callback is made.
                    int r = chooser.showOpenDialog(this.sketchPanel);
                    if (r == JFileChooser.APPROVE_OPTION) {
                        f = chooser.getSelectedFile();
                    }
                }

                if (f != null) {
                    // jsFile has to be set before the callback, because LoadJournalStyleDialog
                    // reads it back through "getFile".
                    this.jsFile = f;
                    this.loadJournalStyleDialog.callback("setFileFromUsr", this);
                }
            } else if (v[0].equals("saveAs")) {
                JFileChooser w = this.makeChooser();

                // A wrong extension, a declined overwrite or a failed file creation each leave
                // SAVE_NO and reopen the chooser; cancelling, or any attempt that reaches writing,
                // ends the loop.
                do {
                    this.saveAs(w);
                } while (this.saveMode == SAVE_NO);
            }
        }

    }

    private void saveAs(JFileChooser w) {
        File newfile;
        int r = w.showSaveDialog(this.sketchPanel);
        // Reset first so that cancelling the chooser ends the loop in actionPerformed.
        this.saveMode = SAVE_CANCEL;
        if (r == JFileChooser.APPROVE_OPTION && (newfile = w.getSelectedFile()) != null) {
            String fmt = this.format;
            // pwd follows the chosen file even if the save is rejected, so the next chooser opens
            // in the same folder.
            this.setPwd(newfile);
            String ext = MFileFormatUtil.getFileExtensionLC(newfile);
            FileFilter ff = w.getFileFilter();
            // With the properties filter selected, a name with no extension gets the filter's
            // extension appended and fmt is taken from the filter. With another filter, the
            // current format is appended instead, so "mystyle" becomes "mystyle.properties" while
            // format is still "properties".
            if (ff instanceof PropertiesFileFilter) {
                PropertiesFileFilter pff = (PropertiesFileFilter)ff;
                fmt = pff.getFormat();
                if (ext == null) {
                    ext = pff.getExtension();
                    newfile = new File(newfile.getPath() + "." + ext);
                }
            }

            if (ext == null && fmt != null) {
                ext = fmt;
                newfile = new File(newfile.getPath() + "." + ext);
            }

            // The extension must equal the format. For example, "mystyle.txt" chosen under a
            // non-properties filter fails this check, shows the message and retries.
            if (fmt != null && fmt.equals(ext)) {
                this.format = fmt;
                // prepareSaving may already create an empty file here.
                this.saveMode = this.prepareSaving(newfile);
                this.jsFile = newfile;
                if (this.saveMode != SAVE_CANCEL && this.saveMode != SAVE_NO) {
                    try {
                        // A false result and any exception both lead to the same single message.
                        if (!this.save(this.jsFile)) {
                            throw new Exception();
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, "Save was not successfull", "Save aborted", JOptionPane.ERROR_MESSAGE);
                    }

                    // The panels are told to reload after every write attempt, including a failed
                    // one.
                    if (this.formatDialog != null) {
                        this.formatDialog.callback("loadAttrPanels", null);
                    }

                    if (this.formatMoleculePanel != null) {
                        this.formatMoleculePanel.callback("loadAttrPanels", null);
                    }
                }
            } else {
                JOptionPane.showMessageDialog(null, "Style can be saved in .properties extension file.\n" + newfile.getName() + " has wrong extension.", "Unknown output file format", JOptionPane.ERROR_MESSAGE);
                this.saveMode = SAVE_NO;
            }
        }

    }

    /**
     * For an existing file, asks the user: yes gives SAVE_OVERWRITE, while no or closing the
     * prompt gives SAVE_NO. Otherwise it creates the file; success gives SAVE_RECREATE, and
     * failure reports the error and returns SAVE_NO.
     */
    private int prepareSaving(File f) {
        if (f.exists()) {
            int mode = JOptionPane.showConfirmDialog(this.sketchPanel, "File " + f.getName() + " exists. Overwrite?", "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            return mode == JOptionPane.YES_OPTION ? SAVE_OVERWRITE : SAVE_NO;
        } else {
            try {
                if (!f.createNewFile()) {
                    throw new IOException();
                } else {
                    return SAVE_RECREATE;
                }
            } catch (IOException ex) {
                this.sketchPanel.getErrorDisplay().error("Cannot create new file with name " + f.getName(), ex);
                return SAVE_NO;
            }
        }
    }

    /**
     * SAVE_OVERWRITE keeps the leading blank and comment lines and replaces everything from the
     * first property line to the end, but only if that line's key is FontName. SAVE_RECREATE
     * writes the six lines into the newly created file. Any other mode returns false.
     */
    private boolean save(File f) {
        Object[] attrs = this.command;
        String content = null;
        switch(this.saveMode) {
            case SAVE_OVERWRITE:
                if (f.canRead() && f.canWrite()) {
                    try {
                        RandomAccessFile raf = new RandomAccessFile(f, "rw");
                        long fSize = raf.length();
                        long start = raf.getFilePointer();
                        String line = raf.readLine();
                        String eol = System.getProperty("line.separator");

                        // Skips blank and "#" lines while recording each line's start offset. For
                        // "# style", "", "FontName=Arial", start ends at the offset of the third
                        // line.
                        for(; line != null && (line.equals("") || line.startsWith("#")); start = raf.getFilePointer(), line = raf.readLine()) {
                            ;
                        }

                        if (line == null) {
                            throw new IOException("Read error in replaceFileContents");
                        }

                        // start of the first property line, so leading comments are kept
                        long pos = start;
                        if (pos < 0L) {
                            pos = 0L;
                        }

                        // i <= 0 rejects both a line with no "=" (-1) and one with an empty key
                        // (0); that case gets the generic message, while a different key carries
                        // "badResource" and gets its own message.
                        int i = line.indexOf("=");
                        if (i <= 0) {
                            throw new MissingResourceException((String)null, (String)null, (String)null);
                        }

                        String key = line.substring(0, i);
                        if (!key.equals("FontName")) {
                            throw new MissingResourceException(f.getName() + " is not a journal style properties file. Can not overwrite!", f.getName(), "badResource");
                        }

                        // The overwrite uses the platform line separator, whereas the recreate
                        // branch below always uses "\n".
                        content = "FontName=" + attrs[1] + eol + "FontStyle=" + attrs[2] + eol + "FontSize=" + attrs[3] + eol + "FontColor=" + attrs[4] + eol + "BondThickness=" + attrs[5] + eol + "BondColor=" + attrs[6] + eol;
                        byte[] b = content.getBytes();
                        this.replaceFileContents(raf, pos, fSize, b);
                    } catch (FileNotFoundException ex) {
                        JOptionPane.showMessageDialog(this.sketchPanel, "File " + f.getName() + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
                    } catch (IOException ex) {
                        this.sketchPanel.getErrorDisplay().error("Read/Write error in file " + f.getName(), ex);
                    } catch (MissingResourceException ex) {
                        if ("badResource".equals(ex.getKey())) {
                            JOptionPane.showMessageDialog(this.sketchPanel, ex.getMessage(), "Illegal Resource", JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(this.sketchPanel, f.getName() + " is not an acceptable style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }

                // Returns true whenever this branch runs, even after an error was already shown
                // above, so saveAs adds no second message.
                return true;
            case SAVE_RECREATE:
                if (f.canWrite()) {
                    content = "FontName=" + attrs[1] + "\n" + "FontStyle=" + attrs[2] + "\n" + "FontSize=" + attrs[3] + "\n" + "FontColor=" + attrs[4] + "\n" + "BondThickness=" + attrs[5] + "\n" + "BondColor=" + attrs[6] + "\n";
                    this.simpleWrite(f, content, false);
                }

                return true;
            default:
                return false;
        }
    }
}
