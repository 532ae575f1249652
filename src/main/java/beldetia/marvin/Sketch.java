/*
 * Runs a standalone desktop window around the MSketchPane editor, with one frame for each molecule
 * source given on the command line. main parses options and creates each Sketch with shared
 * UserSettings. It schedules ShowWindow on the event thread, then loads standard input, a
 * directory, a file or a molecule string into that frame's pane. All open frames are tracked in
 * the static sketchWindows list. close removes a frame, and when the list empties it may serialize
 * the last pane's state before exiting the JVM. In OLE mode, closing a modified document prints
 * the mrv source and a temporary emf image path between marker strings on standard output.
 */
package beldetia.marvin;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Demo for MSketch bean.
 * Usage: run java beldetia.marvin.Sketch --help for list of options.
 */
public class Sketch extends JFrame implements
    WindowListener, ActionListener, PropertyChangeListener, Serializable
{
    /**
     * Loaded once in the static initializer; if the bundle cannot be found the JVM exits with
     * status 1, so the actions that read it can rely on it being set.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Holds every Sketch frame still open, in creation order; exitAction walks it, and close uses
     * its size to decide when to end the process.
     */
    private static Vector sketchWindows = new Vector();
    private MSketchPane sketchPane;
    /**
     * File to serialize the pane state into at shutdown, or null to skip that; new windows copy it
     * from the frame that created them.
     */
    private String outSerName;


    // OLE related
    private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
    /**
     * Paired with BEGIN_DATA to delimit the mrv document that close prints on standard output, so
     * a reader of that stream can cut the payload out.
     */
    private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
    /**
     * The image markers bracket the canonical path of the temporary emf file written by
     * createImageTempFile.
     */
    private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
    private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";
    /**
     * Static, and set only by --olemode in main before any frame is built; it turns off exit
     * confirmation and ini saving, keeps file names out of the title and enables the update prompt
     * in close.
     */
    private static boolean isOleMode = false;

    /**
     * Packs, centres on screen and shows a frame; main and newWindowAction post it through
     * SwingUtilities.invokeLater so the frame is realized on the event dispatch thread.
     */
    private static class ShowWindow implements Runnable {
        private JFrame win;
        ShowWindow(JFrame w) { win = w; }
        public void run() {
            win.pack();
            win.setLocationRelativeTo(null);
            win.setVisible(true);
        }
    }

    // An init section is needed for the resource properties to run
    // before actions
    static {
        // use the screen menu bar on Mac
        String jver = System.getProperty("java.version");
        // Java 1.3 reads a different property name for the screen menu bar, hence the version
        // test; customizeMenuBar reads back the same property to decide whether to add an Exit
        // item.
        System.setProperty(jver.startsWith("1.3") ?
                    "com.apple.macos.useScreenMenuBar" :
                    "apple.laf.useScreenMenuBar", "true");

        ResourceBundle rc = null;
        try {
            rc = MarvinPane.getResourceBundle(Sketch.class.getName());
        }
        catch (MissingResourceException ex) {
            System.err.println("Sketch.properties not found");
            System.exit(1);
        }
        // Assigned through the local rc because a static final field cannot be set both inside the
        // try block and after the catch.
        RESOURCES = rc;
    }

    /**
     * Builds a frame either from a serialized pane read from inSerName or from a fresh pane using
     * settings and the devel flag; the frame is added to sketchWindows before any failure path can
     * exit.
     */
    private Sketch(String inSerName,
                   UserSettings settings, boolean devel) {

        Environment.installPlasticLookAndFeel (false);
        // Must run before customizeMenuBar builds menu items from newWindowAction and exitAction,
        // so their labels and shortcuts are already set.
        initActions();
        sketchWindows.addElement(this);
        setTitle("MarvinSketch " + VersionInfo.MARVIN_VERSION);
        // The default close is disabled so windowClosing can route through close, which may be
        // canceled by the pane.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

        if (inSerName != null) {
            sketchPane = loadBeanState(inSerName);
            if (sketchPane == null) {
                // loadBeanState has already printed the reason; a missing or unreadable state file
                // ends the process.
                System.exit(1);
            }
        }
        else {
            Environment.setSkinEnabled(true);
            sketchPane = new MSketchPane(settings);
            sketchPane.setExperimentalEnabled(devel);

            if (isOleMode) {
                sketchPane.setConfirmExit(false);
            }
            // In OLE mode the pane does not save its settings to the ini file.
            sketchPane.setSaveIniEnabled(!isOleMode);
        }

        addKeyListener(sketchPane);
        setContentPane(sketchPane);
        sketchPane.addActionListener(this);
        sketchPane.addPropertyChangeListener(this);

        // For a deserialized pane, loadBeanState already moved its menu bar onto the frame, so
        // only a fresh pane's bar is customized and taken over here.
        if (inSerName == null) {
            JMenuBar menubar = sketchPane.getJMenuBar();
            customizeMenuBar(menubar);
            // The bar is detached from the pane before being set on the frame, so the same
            // JMenuBar is not installed in two places.
            sketchPane.setJMenuBar(null);
            setJMenuBar(menubar);
        }

        // The pane may replace its menu bar later; each new bar gets the same New submenu and Exit
        // handling and is installed on the frame, and validate relays out the frame.
        sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
            public void menuBarChanged(final JMenuBar menubar) {
                customizeMenuBar(menubar);
                setJMenuBar(menubar);
                validate();
            }
        });

        try {
            URL u = getClass().getResource("/beldetia/icons/marvin/msketch16.png");
            Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            // The resource URL's content is cast to an ImageProducer to build the icon; an
            // IOException only prints a trace and leaves the default icon.
            Image img = tk.createImage((java.awt.image.ImageProducer)u.getContent());
            setIconImage(img);
        }
        catch (IOException ex){
            ex.printStackTrace();
        }
        
    }

    /**
     * Rewrites the first menu: the item whose command is new is replaced by a New submenu that
     * holds that item, relabelled with clearDesk, plus a New Window item. An Exit item is appended
     * if none exists. A null or empty bar is left alone.
     */
    private void customizeMenuBar(JMenuBar menubar) {
        if (menubar == null || menubar.getMenuCount() == 0) {
            return;
        }
        String os = System.getProperty("os.name");
        boolean ismac = os.indexOf("Mac") >= 0;
        String jver = System.getProperty("java.version");
        String macmenu =
            System.getProperty(jver.startsWith("1.3") ?
                    "com.apple.macos.useScreenMenuBar" :
                    "apple.laf.useScreenMenuBar");

        JMenu filemenu = menubar.getMenu(0);
        filemenu.setSelected(true);
        filemenu.setSelected(false);
        boolean hasExit = false;
        JMenuItem mi;
        for (int j = 0; j < filemenu.getItemCount(); j++) {
            if ((mi = filemenu.getItem(j)) != null) {
                String cmd = mi.getActionCommand();
                if (cmd.equals("new")) {
                    // Removing at j and inserting the submenu at the same index keeps the item
                    // count unchanged, so the loop index stays aligned.
                    filemenu.remove(j);
                    JMenu newMenu = BasicActions.createNewMenu();
                    filemenu.insert (newMenu, j);
                    newMenu.add (mi);
                    SwingUtil.initButton (mi, RESOURCES, "clearDesk");
                    newMenu.add(new ActionMenuItem (newWindowAction));
                }
                else if (cmd.equals("exit")) {
                    hasExit = true;
                }
            }
        }
        // On a Mac with the screen menu bar property equal to true no Exit item is added;
        // elsewhere, a separator and Exit are appended only when no item had the exit command.
        if (!hasExit && !(ismac && macmenu != null && macmenu.equals("true"))) {
            filemenu.addSeparator();
            filemenu.add(mi = new ActionMenuItem(exitAction));
            mi.setActionCommand("exit");
        }
    }

    //
    // Actions
    //

    private final Action newWindowAction = new AbstractAction() {
        // Opens another frame that shares this pane's user settings and experimental flag, and
        // copies the serialization target so whichever frame closes last can write the state.
        public void actionPerformed(ActionEvent ev) {
            Sketch w = new Sketch(null,
                        sketchPane.getUserSettings(),
                        sketchPane.isExperimentalEnabled());
            w.outSerName = outSerName;
            SwingUtilities.invokeLater(new ShowWindow(w));
        }
    };

    private final Action exitAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {
            // check with the user, if there are unsaved molecules
            for (int i = sketchWindows.size() - 1; i >= 0; --i) {
                Sketch w = (Sketch)sketchWindows.elementAt(i);
                if (w.sketchPane.isExitCanceled())
                    return;
            }
            // send this event to all windows
            for (int i = sketchWindows.size() - 1; i >= 0; --i) {
                Sketch w = (Sketch)sketchWindows.elementAt(i);
                w.close();
            }
        }
    };

    private void initActions() {
        // Binds Exit to the platform command key plus Q with labels from the shared BasicActions
        // bundle, and New Window to command plus N with labels from this class's bundle.
        SwingUtil.initAction (
                    exitAction,
                    BasicActions.RESOURCES,
                    "exit",
                    SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));

        SwingUtil.initAction (
                    newWindowAction,
                    RESOURCES, "newWindow",
                    SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
    }

    //
    // Methods for WindowListener
    //

    private void close() {
        // stop if the user canceled the exit
        if (sketchPane.isExitCanceled()) {
            return;
        }

        // Only in OLE mode, and only when the loaded molecule was modified, is the user asked to
        // push data back; answering yes prints the mrv text and then the image path, each between
        // its markers.
        if (isOleMode && sketchPane.isLoadedMolModified()) {
            int r = 0;
            // Ask the user if he would like to update the OLE object when
            // closing Marvin in OLE Mode and the data were modified.
            r = JOptionPane.showConfirmDialog(
                Sketch.this, "Would you like to update the Marvin OLE object?",
                "Update Marvin OLE", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (r == JOptionPane.YES_OPTION) {
                System.out.print(BEGIN_DATA + sketchPane.getMol("mrv") + END_DATA);
                try {
                    // If the image export throws, the mrv data has already been printed, so the
                    // reader gets data without an image path block.
                    File tempfile = createImageTempFile();
                    System.out.print(BEGIN_IMAGE_PATH + tempfile.getCanonicalPath()
                            + END_IMAGE_PATH);
                }
                catch(Exception e) {
                    System.err.println("Cannot create temporary file");
                }
            }
        }

        // Teardown order: the pane exits, then the frame is hidden and disposed, and only then is
        // it removed from the registry.
        sketchPane.exit();
        setVisible(false);
        dispose();
        // if this is the last frame, we close the app
        sketchWindows.remove(this);
        // The last frame to close ends the JVM; the exit status is 1 only when writing the
        // serialized state failed, otherwise 0.
        if (sketchWindows.size() == 0) {
            boolean success = true;
            if (outSerName != null) {
                // This frame stops listening to the pane before the pane is written out.
                sketchPane.removeActionListener(this);
                sketchPane.removePropertyChangeListener(this);
                success = saveBeanState(outSerName);
            }
            System.exit(success ? 0 : 1);
        }
    }

    public void windowOpened(WindowEvent ev) {}
    public void windowClosed(WindowEvent ev) {}

    /**
     * Closing by the window button follows the same path as a pane close command or the Exit
     * action.
     */
    public void windowClosing(WindowEvent ev) {
        close();
    }

    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}

    //
    // Methods for ActionListener
    // to catch "close" command from MSketchPane
    //

    public void actionPerformed(ActionEvent ev) {
        // Only the close command from the pane is handled; a null or different command is ignored.
        String cmd = ev.getActionCommand();
        if (cmd != null && cmd.equals("close"))
            close();
    }

    //
    // Methods for PropertyChangeListener
    // to update title
    //

    public void propertyChange(PropertyChangeEvent ev) {
        // The title follows the file property; in OLE mode the file name is kept out of it, and a
        // null new value leaves the title unchanged.
        String name = ev.getPropertyName();
        if (name.equals("file")) {
            File f = (File)ev.getNewValue();
            if (f != null) {
                if(!isOleMode)
                    setTitle(f.getName() + " - MarvinSketch " + VersionInfo.MARVIN_VERSION);
                else
                    setTitle("MarvinSketch " + VersionInfo.MARVIN_VERSION);
            }
        }
    }

    //
    // bean serialization
    //

    private boolean saveBeanState(String fname) {
        // The menu bar is handed back to the pane and the pane is written wrapped in an MSketch,
        // then the bar returns to the frame. This way the saved state holds the menus that
        // loadBeanState moves back. Any exception prints a trace and returns false.
        try {
            FileOutputStream out = new FileOutputStream(fname);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            JMenuBar menubar = getJMenuBar();
            sketchPane.setJMenuBar(menubar);
            setJMenuBar(null);
            oos.writeObject(new MSketch(sketchPane));
            setJMenuBar(menubar);
            sketchPane.setJMenuBar(null);
            out.close();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Accepts either an MSketch wrapper or a bare MSketchPane, and moves the pane's menu bar onto
     * this frame. It returns null on a missing file, an object of another type or any other error,
     * which the constructor treats as fatal.
     */
    private MSketchPane loadBeanState(String fname) {
        try {
            FileInputStream in = new FileInputStream(fname);
            ObjectInputStream ois = new ObjectInputStream(in);
            Object o = ois.readObject();
            MSketchPane newPane;
            if (o instanceof MSketch) {
                newPane = ((MSketch)o).getMSketchPane();
            }
            else if (o instanceof MSketchPane) {
                newPane = (MSketchPane)o;
            }
            else {
                System.err.println("Cannot deserialize " + o);
                return null;
            }
            setJMenuBar(newPane.getJMenuBar());
            newPane.setJMenuBar(null);
            in.close();
            return newPane;
        }
        catch (FileNotFoundException ex) {
            System.err.println(fname + " not found");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //
    // main
    //

    public static void main(String[] args) {
        // Positional arguments, one window each: - means standard input; otherwise a directory, a
        // file path or a molecule string.
        Vector molstrs = new Vector();
        int debug = 0;
        boolean devel = false;
        String inSerName = null;
        String outSerName = null;
        String strhelp = "MarvinSketch " + MSketchPane.VERSION +
            ", (C) 2000-2009 Example Software Ltd.\n" +
            "Usage: msketch [options] [files or URLs...]\n" +
            "Options:\n" +
            "-h  --help     this help message\n" +
            "-              import a structure from standard input\n" +
            "--debug        debug mode\n" +
            "--serialize    write state into the file MarvinSketch.ser at exit\n" +
            "--deserialize  read state from the file MarvinSketch.ser at start";

        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.startsWith("--")) {
                if (arg.equals("--help")) {
                    System.out.println(strhelp);
                    return;
                }
                else if (arg.equals("--debug")) {
                    // Repeating --debug raises the level by one each time; the level is applied to
                    // every window only when above zero.
                    ++debug;
                }
                else if (arg.equals("--serialize")) {
                    outSerName = "MarvinSketch.ser";
                }
                else if (arg.equals("--deserialize")) {
                    inSerName = "MarvinSketch.ser";
                }
                else if (arg.equals("--devel")) {
                    devel = true;
                }
                    // for the desktop launcher
                else if (arg.equals("--desktoplauncher")) {
                }
                else if (arg.equals("--olemode")) {
                    isOleMode = true;
                }
                else {
                    System.err.println("WARNING: Unknown option " + args[i]);
                }
            }
            else if (arg.equals("-")) {
                molstrs.addElement("-");
            }
            else if (arg.startsWith("-")) {
                // Letters after a single dash are read one by one, as in -h; any letter other than
                // h only prints a warning.
                for (int j = 1; j < arg.length(); ++j) {
                    char c = arg.charAt(j);
                    switch (c) {
                        case 'h':
                            System.out.println(strhelp);
                            return;
                        default:
                            System.err.println("WARNING: Unknown option -" + c);
                    }
                }
            }
            else {
                molstrs.addElement(arg);
            }
        }

        // start even with no molecules
        if (molstrs.size() == 0) {
            // The empty string yields one blank window, since the loading branches below skip it.
            molstrs.addElement("");
        }

        UserSettings settings = new UserSettings();
        settings.tryToLoad();
        
        for (int i = 0; i < molstrs.size(); ++i) {
            String s = (String)molstrs.elementAt(i);
            // With --deserialize every window reads the same state file, and all windows share one
            // loaded settings object.
            Sketch w = new Sketch(inSerName, settings, devel);
            if (debug > 0) {
                w.sketchPane.setDebug(debug);
            }
            w.outSerName = outSerName;
            SwingUtilities.invokeLater(new ShowWindow(w));

            boolean isdir = false;
            // Reads a whole document from standard input into an RgMolecule; structures with fewer
            // than two dimensions get 2D coordinates from clean(2, null). The hourglass is ended
            // in finally even after a read error.
            if (s.equals("-")) {
                MolImporter mi = null;
                try {
                    w.sketchPane.beginHourglass();
                    mi = new MolImporter(System.in, null);
                    Molecule m = new RgMolecule();
                    MDocument doc = mi.readDoc(null, m);
                    if (m.getDim() < 2)
                         m.clean(2, null);
                    w.sketchPane.setDocument(doc);
                }
                catch (IOException ioe) {
                    w.sketchPane.showErrorDialog("Read error on the standard input:\n" + ioe.getMessage(), ioe);
                }
                finally {
                    if (mi != null) {
                        try {
                            mi.close();
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    w.sketchPane.endHourglass();
                }
            }
            else if (s.length() != 0) {
                File f = new File(s);
                // A directory is set as the pane's directory and its open dialog is shown
                // afterwards; an existing file is loaded directly; anything else goes to setMol as
                // a molecule string.
                if (f.isDirectory()) {
                    isdir = true;
                    w.sketchPane.setDirectory(f);
                }
                else if (f.isFile()) {
                    w.sketchPane.setMol(f, null);
                }
                else {
                    w.sketchPane.setMol(s);
                }
            }
            if (isdir)
                w.sketchPane.showFileOpenDialog();
        }
    }

    /**
     * Renders the current structure by re-importing its mrv text and exporting it as emf to a new
     * temporary file with prefix ole and suffix emf; close prints the returned file's path.
     */
    private File createImageTempFile() throws IOException, MolFormatException,
                                              MolExportException, FileNotFoundException {
        File tempfile = File.createTempFile("ole", "emf");
        FileOutputStream outputStream = new FileOutputStream(tempfile);
        MolExporter exporter = new MolExporter(outputStream, "emf");
        exporter.write(MolImporter.importMol(sketchPane.getMol("mrv")));
        exporter.close();
        outputStream.close();
        return tempfile;
    }
}
