/*
 * Lets the user pick a journal style, which is a properties file from the shared style directory
 * or one found through a browse dialog, and passes its font and bond settings to the format
 * panels. Callers first hand over the sketch panel and the optional format dialog and panel
 * through callback, then send "show", which builds a modal dialog and opens it from a one-shot
 * timer. readDirectory fills three index-aligned vectors (display names, full paths, bare file
 * names) sorted by display name; the combo box shows the names, and after OK showDialog maps the
 * chosen name back to its path. Browse loads LoadSaveJSDialog, whose "setFileFromUsr" callback
 * supplies a path that takes precedence over the combo choice.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class LoadJournalStyleDialog implements CallbackIface, ActionListener, FocusListener {
    /**
     * Loaded once in the static block below; if the bundle is missing the whole JVM exits with
     * status 1 instead of an exception reaching the caller.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Shared by all instances and set once when the class loads; when it is null or not a
     * directory, readDirectory returns null and the style list stays empty.
     */
    private static File styleDir;
    private SketchPanel sketchPanel;
    private FormatDialog formatDialog;
    private FormatMoleculePanel formatMoleculePanel;
    private JDialog dialog = null;
    /**
     * Set to true just before the dialog opens and cleared only by the "ok" command, so showDialog
     * applies a style only when that command arrived.
     */
    private boolean canceled;
    private JComboBox journalStyleCombo;
    /**
     * Display name of the current combo selection; showDialog searches journalStyleValues for it
     * to find the matching path.
     */
    private String journalStyleVal;
    /**
     * Full paths, kept at the same indexes as journalStyleValues and journalStyles.
     */
    private Vector journalStyleFiles;
    /**
     * Path picked through the browse dialog; reset to null on each "show" so an earlier pick does
     * not override the combo selection.
     */
    private String usrDefJSFileName;
    private MAction okAction;
    private MAction cancelAction;
    private MAction browseAction;
    /**
     * Tells the timer branch of actionPerformed what to run; "show" is the only value ever set.
     */
    private String timerTask = null;
    /**
     * Browse module, loaded again on every browse click.
     */
    private CallbackIface loadsavejs;
    /**
     * Bare file names, used only to find "default.properties" for the initial selection.
     */
    private Vector journalStyles;
    /**
     * Display names that back the combo box.
     */
    private Vector journalStyleValues;

    static {
        ResourceBundle rc = null;
        try {
            rc = SketchPanel.getResourceBundle(LoadJournalStyleDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("LoadJournalStyleDialog.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
        styleDir = InstallStyles.getStyleDir();
    }

    public LoadJournalStyleDialog() {
        this.okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        this.okAction.addActionListener(this);
        this.cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        this.cancelAction.addActionListener(this);
        this.browseAction = new MAction("browse", RESOURCES.getString("Browse"));
        this.browseAction.addActionListener(this);
        // Browse stays disabled whenever Environment.UNTRUSTED is true.
        this.browseAction.setEnabled(!Environment.UNTRUSTED);
    }

    /**
     * Dispatches on the command string; unknown commands do nothing and every branch but
     * "getStyleDir" returns null. The setters have to come before "show", because init climbs the
     * component tree starting from sketchPanel.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            this.sketchPanel = (SketchPanel)arg;
        } else if (method.equals("setFormatDialog")) {
            this.formatDialog = (FormatDialog)arg;
        } else if (method.equals("setFormatMoleculePanel")) {
            this.formatMoleculePanel = (FormatMoleculePanel)arg;
        } else if (method.equals("show")) {
            this.usrDefJSFileName = null;
            this.init();
            this.dialog.pack();
            try {
                // The method is looked up reflectively; any failure is only printed, and the
                // dialog then keeps its default position.
                Method m = JDialog.class.getMethod("setLocationRelativeTo",
                                                   new Class[] {Component.class});
                m.invoke(this.dialog, new Object[] {this.sketchPanel});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // the modal dialog is shown from a timer so that this call returns first
            this.timerTask = "show";
            Timer tmr = new Timer(20, this);
            // A single firing means the dialog opens exactly once per "show".
            tmr.setRepeats(false);
            tmr.start();
        } else if (method.equals("setFileFromUsr")) {
            // LoadSaveJSDialog stores its file just before making this callback, so "getFile"
            // returns the user's choice.
            File reFile = (File)this.loadsavejs.callback("getFile", null);
            this.usrDefJSFileName = reFile.getPath();
            // Sends a synthetic "close" event to okAction; the path stored above then wins over
            // the combo selection in showDialog.
            ActionEvent ev = new ActionEvent(this, 0, "close");
            this.okAction.actionPerformed(ev);
        } else if (method.equals("getStyleDir")) {
            return styleDir;
        }

        return null;
    }

    /**
     * Walks up from sketchPanel to the nearest Window and creates a modal JDialog owned by it. If
     * that ancestor is neither a Dialog nor a Frame, no new dialog is created and the field keeps
     * its previous value.
     */
    private void init() {
        Component parent;
        for (parent = this.sketchPanel; parent != null && !(parent instanceof Window); parent = parent.getParent()) {
            ;
        }

        if (parent instanceof Dialog) {
            this.dialog = new JDialog((Dialog)parent, true);
        } else if (parent instanceof Frame) {
            this.dialog = new JDialog((Frame)parent, true);
        }

        ResourceBundle rc = RESOURCES;
        this.dialog.setTitle(rc.getString("LoadJStyleDialog"));
        Container contentPane = this.dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        // Lays out two rows: the journal panel gets weighty 1 and takes the extra height, while
        // the button row below gets weighty 0, so it stays at its preferred height, anchored south
        // and stretched across.
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.insets.top = 10;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        ++gbc.gridy;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // addJournalPanel adds the panel to the content pane itself and returns it only so its
        // constraints can be set here.
        gbl.setConstraints(this.addJournalPanel(this.dialog), gbc);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty = 0.0D;
        ++gbc.gridy;
        gbl.setConstraints(this.addOkCancelPanel(this.dialog), gbc);
    }

    private JPanel addJournalPanel(JDialog dialog) {
        ResourceBundle rc = RESOURCES;
        JPanel journalpanel = new JPanel();
        GridBagLayout jgbl = new GridBagLayout();
        journalpanel.setLayout(jgbl);
        GridBagConstraints jgbc = SwingUtil.createTopLeftConstraints();
        jgbc.insets.left = 10;
        jgbc.fill = GridBagConstraints.BOTH;
        JLabel journalStyleLabel = new JLabel(rc.getString("JournalStyleLabel"));
        journalpanel.add(journalStyleLabel);
        jgbl.setConstraints(journalStyleLabel, jgbc);
        ++jgbc.gridx;
        // readDirectory also refills journalStyles and journalStyleFiles; a null result (no usable
        // style directory) becomes an empty vector, which leaves the combo empty.
        this.journalStyleValues = this.readDirectory();
        if (this.journalStyleValues == null) {
            this.journalStyleValues = new Vector();
        }

        this.journalStyleCombo = new JComboBox(this.journalStyleValues);
        // An index of -1 means no selection.
        int j = -1;

        int k;
        // k stops at the index of "default.properties", or at the list size when no such file is
        // present. With [a.properties, default.properties], k is 1 and that entry is preselected;
        // with no default file, k equals the size and entry 0 is chosen; with an empty list, j
        // stays -1.
        for (k = 0; this.journalStyles != null && k < this.journalStyles.size() && ((String)this.journalStyles.get(k)).compareTo("default.properties") != 0; ++k) {
            ;
        }

        if (this.journalStyleValues.size() > 0 && k >= 0 && k < this.journalStyleValues.size()) {
            j = k;
        } else if (this.journalStyleValues.size() > 0 && k == this.journalStyleValues.size()) {
            j = 0;
        }

        // The selection is set before the listener is added, so this initial choice does not fire
        // a "jstyle" event back into actionPerformed.
        this.journalStyleCombo.setSelectedIndex(j);
        if (j >= 0 && j < this.journalStyleValues.size()) {
            this.journalStyleVal = (String)this.journalStyleValues.get(j);
        }

        this.journalStyleCombo.setActionCommand("jstyle");
        this.journalStyleCombo.addActionListener(this);
        journalpanel.add(this.journalStyleCombo);
        jgbl.setConstraints(this.journalStyleCombo, jgbc);
        ++jgbc.gridx;
        // The browse button sits in its own panel so that it gets a right inset of 10.
        JPanel browsepanel = new JPanel();
        GridBagLayout bgbl = new GridBagLayout();
        browsepanel.setLayout(bgbl);
        GridBagConstraints bgbc = SwingUtil.createTopLeftConstraints();
        bgbc.insets.right = 10;
        bgbc.fill = GridBagConstraints.BOTH;
        ActionButton browseButton = new ActionButton(this.browseAction);
        browsepanel.add(browseButton);
        bgbl.setConstraints(browseButton, bgbc);
        journalpanel.add(browsepanel);
        jgbl.setConstraints(browsepanel, jgbc);
        dialog.getContentPane().add(journalpanel);
        return journalpanel;
    }

    /**
     * Returns null when styleDir is unusable. Otherwise it takes each regular file that
     * PropertiesFileFilter accepts and names it by its StyleName property, falling back to the
     * file name without its extension; for example, ACS.properties with no StyleName key is listed
     * as ACS.
     */
    private Vector readDirectory() {
        Vector styles = null;
        if (styleDir != null && styleDir.isDirectory()) {
            PropertiesFileFilter pff = new PropertiesFileFilter();
            File[] flist = styleDir.listFiles();
            this.journalStyles = new Vector(flist.length);
            this.journalStyleFiles = new Vector(flist.length);
            styles = new Vector(flist.length);

            for (int i = 0; i < flist.length; ++i) {
                if (flist[i].isFile() && pff.accept(flist[i])) {
                    String fn = flist[i].getPath();
                    String sn = this.getStyleName(fn);
                    if (sn == null) {
                        String fni = flist[i].getName();
                        int k = fni.lastIndexOf('.');
                        if (k > 0) {
                            sn = fni.substring(0, k);
                        }
                    }

                    // keep the three lists sorted by style name
                    int j;
                    // A linear scan finds the first name that is not smaller, and the entry is
                    // inserted at that index in all three vectors. For example, adding Beta to
                    // [Alpha, Gamma] stops at j=1, giving [Alpha, Beta, Gamma]; an equal name goes
                    // before the existing one.
                    int n = styles.size();
                    for (j = 0; j < n && sn.compareTo(styles.get(j).toString()) > 0; ++j) {
                        ;
                    }

                    this.journalStyleFiles.insertElementAt(fn, j);
                    styles.insertElementAt(sn, j);
                    this.journalStyles.insertElementAt(flist[i].getName(), j);
                }
            }
        }

        return styles;
    }

    /**
     * Parses the file as a PropertyResourceBundle and returns its StyleName value. A read or parse
     * failure is shown to the user and yields null, and a missing StyleName key also yields null.
     */
    private String getStyleName(String fname) {
        String sn = null;
        ResourceBundle rc = null;
        if (fname != null) {
            try {
                File file = new File(fname);
                InputStream in = new FileInputStream(file);
                rc = new PropertyResourceBundle(in);
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(this.sketchPanel, "File " + fname + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                this.sketchPanel.getErrorDisplay().error("Cannot import file " + fname, ex);
            } catch (MissingResourceException ex) {
                JOptionPane.showMessageDialog(this.sketchPanel, fname + " is not an acceptable journal style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
            }
        }

        if (rc == null) {
            return null;
        } else {
            try {
                sn = rc.getString("StyleName");
            } catch (MissingResourceException ex) {
                sn = null;
            }

            return sn;
        }
    }

    /**
     * Uses the panel's default layout, with OK placed before Cancel.
     */
    private JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(this.okAction));
        panel.add(new ActionButton(this.cancelAction));
        return panel;
    }

    /**
     * Timer events run the pending timerTask, and all other events are handled by their action
     * command.
     */
    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();
        if (t instanceof Timer) {
            if (this.timerTask.equals("show")) {
                this.showDialog();
            }
        } else {
            String cmd = ev.getActionCommand();
            if (cmd.equals("ok")) {
                // The modal loop in showDialog returns only after this handler finishes, so
                // canceled is already false when showDialog checks it.
                this.dialog.setVisible(false);
                this.canceled = false;
                // The editor's historize runs before showDialog applies the new attributes.
                this.sketchPanel.getEditor().historize();
            } else if (cmd.equals("cancel")) {
                this.dialog.setVisible(false);
            } else if (cmd.equals("jstyle")) {
                this.journalStyleVal = this.journalStyleValues.get(this.journalStyleCombo.getSelectedIndex()).toString();
            } else if (cmd.equals("browse")) {
                // Wires the freshly loaded module with the sketch panel, this object as the target
                // of its "setFileFromUsr" callback, and a start folder (styleDir, or the dot
                // directory when that is null). Sending "setCommand" with {"open"} then makes the
                // module show its own open chooser from a timer.
                this.loadsavejs = (CallbackIface)MarvinModule.load("sketch.swing.LoadSaveJSDialog", this.sketchPanel);
                this.loadsavejs.callback("setSketchPanel", this.sketchPanel);
                this.loadsavejs.callback("setLoadJSDialog", this);
                this.loadsavejs.callback("setFile", styleDir != null ? styleDir : DotfileUtil.getDotDir());
                Object[] command = new String[1];
                command[0] = "open";
                this.loadsavejs.callback("setCommand", command);
            } else if (cmd.equals("close")) {
                this.dialog.setVisible(false);
            }
        }

    }

    /**
     * setVisible(true) blocks until the modal dialog is hidden. The file is chosen with a
     * user-picked path taking precedence; otherwise the selected name is looked up in
     * journalStyleValues and the path at the same index is used, with the first match winning when
     * names repeat.
     */
    private void showDialog() {
        this.canceled = true;
        this.dialog.setVisible(true);
        if (!this.canceled) {
            ResourceBundle rc = null;
            String fname = null;
            if (this.journalStyleVal != null && this.usrDefJSFileName == null) {
                int n = this.journalStyleFiles.size();

                for (int i = 0; i < n && fname == null; ++i) {
                    if (this.journalStyleValues.elementAt(i).toString().compareTo(this.journalStyleVal) == 0) {
                        fname = this.journalStyleFiles.elementAt(i).toString();
                    }
                }
            } else if (this.usrDefJSFileName != null) {
                fname = this.usrDefJSFileName;
            }

            if (fname != null) {
                try {
                    File file = new File(fname);
                    InputStream in = new FileInputStream(file);
                    rc = new PropertyResourceBundle(in);
                } catch (FileNotFoundException ex) {
                    JOptionPane.showMessageDialog(this.sketchPanel, "File " + fname + " not found", "File not found", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ex) {
                    this.sketchPanel.getErrorDisplay().error("Cannot import file " + fname, ex);
                } catch (MissingResourceException ex) {
                    JOptionPane.showMessageDialog(this.sketchPanel, fname + " is not an acceptable journal style file ", "Missing Resource", JOptionPane.ERROR_MESSAGE);
                }
            }

            // An unreadable file, no selection and a missing key all end in the single message in
            // the catch below.
            try {
                if (rc == null) {
                    throw new MissingResourceException("Style is not selected or invalid", "LoadJournalStyleDialog", "Missing style");
                }

                // Fills slots 0 to 5 with FontName, FontStyle, FontSize, FontColor, BondThickness
                // and BondColor. The sizes are parsed as Double; each color becomes null for
                // "default", an Integer when it parses, and otherwise the raw string, so
                // FontColor=255 gives 255 and FontColor=red gives "red".
                Object[] attrVals = new Object[6];
                String arg = rc.getString("FontName");
                attrVals[0] = arg;
                arg = rc.getString("FontStyle");
                attrVals[1] = arg;
                arg = rc.getString("FontSize");
                attrVals[2] = new Double(arg);
                arg = rc.getString("FontColor");
                if (arg.equals("default")) {
                    attrVals[3] = null;
                } else {
                    try {
                        attrVals[3] = new Integer(arg);
                    } catch (NumberFormatException ex) {
                        attrVals[3] = arg;
                    }
                }

                arg = rc.getString("BondThickness");
                attrVals[4] = new Double(arg);
                arg = rc.getString("BondColor");
                if (arg.equals("default")) {
                    attrVals[5] = null;
                } else {
                    try {
                        attrVals[5] = new Integer(arg);
                    } catch (NumberFormatException ex) {
                        attrVals[5] = arg;
                    }
                }

                // The same array goes to each target that was set; either target may be absent.
                if (this.formatDialog != null) {
                    this.formatDialog.callback("loadAttrPanels", attrVals);
                }

                if (this.formatMoleculePanel != null) {
                    this.formatMoleculePanel.callback("loadAttrPanels", attrVals);
                }
            } catch (MissingResourceException ex) {
                JOptionPane.showMessageDialog(this.sketchPanel, "The selected file is not an acceptable journal style", "Missing Resource", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Focus events are accepted but ignored.
     */
    public void focusGained(FocusEvent ev) {
    }

    public void focusLost(FocusEvent ev) {
    }
}
