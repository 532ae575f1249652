/*
 * Runs a desktop window that shows chemical structures from a file or standard input as a table,
 * with its settings taken from the command line. main parses the options into local variables and
 * into the static coloring settings, then builds the frame on the event thread through
 * createInEDT. It then hands the first input to the table support. Either the whole input is
 * loaded at once, or, in real-time mode, a background thread replaces table cell 0 with each
 * record in turn. Opening another file from the pane clears realTimeMovieThread, which stops any
 * running movie thread, since that thread checks the field before every read. Closing the window
 * goes through windowClosing, which may end the JVM.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.ProgressMonitorInputStream;

/**
 * MarvinView: structure table viewer.
 *
 */
public class View extends JFrame implements WindowListener {

    /**
     * Holds this class's own texts, such as the Table menu label. The static initializer loads it
     * once, and a missing bundle ends the process with status 1.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Defaults for the grid's visible columns and rows. They go to TableOptions unless -c or -r
     * overrides them, and the help text quotes them.
     */
    private static final int VCOLS_DEFAULT = 4;
    private static final int VROWS_DEFAULT = 4;
    /**
     * Default for -n. It is passed unchanged to TableOptions.setMaxSize.
     */
    private static final int MAXSIZE_DEFAULT = 0;
    /**
     * Default for -s; the help text calls the value the starting molecule.
     */
    private static final int STARTAT_DEFAULT = 1;

    /**
     * Set only by setColoring. tagName keeps the SDfile tag, and colorKeys keeps the normalized
     * keys, where the key at index k belongs to atom set k + 1.
     */
    private String tagName = null;
    private List<String> colorKeys = null;

    /**
     * Printed for -h and --help. The numeric defaults are spliced in from the constants above, so
     * the text follows them.
     */
    private static String help = 
            "MarvinView "+MViewPane.VERSION+", (C) 2000-2009 Example Software Inc.\n"
            + "Displays chemical structures from a file.\n"
            + "Usage: mview [options] [structure file or URL]\n"
            + "Options:\n"
            + "-h  --help          this help message\n"
            + "-                   import structures from standard input\n"
            + "--geometry WxH+X+Y  set preferred window size (W x H) and location (X, Y)\n"
            + "--real-time     display input stream in real time as a movie\n"
            + "--spreadsheet   use spreadsheet-like viewer with one row per input record\n"
            + "--gridbag       use compact matrix-like viewer with more molecules in a row\n"
            + "-c <number>     maximum number of visible columns for GridBagView"
            + " (default: " + VCOLS_DEFAULT + ")\n"
            + "-r <number>     maximum number of visible rows for GridBagView"
            + " (default: " + VROWS_DEFAULT + ")\n"
            + "-n <number>     maximum number of molecules to import\n"
            + "-s <number>     start at the molecule specified by the number"
            + " (default: " + STARTAT_DEFAULT + ")\n"
            + "-S              display unique SMILES code\n"
            + "-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n"
            + "                from an SDfile. Field names are separated by colons.\n"
            + "\n"
            + "Options for displaying additional atomic properties stored in SDfile:\n"
            + "-p < file>       palette definition property file\n"
            + "-t <tagName>    name of the tag in the SDfile that contains property symbols"
            + "\n\n"
            + "The structure file may be SDfile, SMILES, or other format supported"
            + " by Marvin\n"
            + "Examples:\n"
            + "1) Displaying the first 1000 structures from str.smi:\n"
            + "     mview str.smi\n"
            + "2) Viewing 500 structures starting at the 9500-th one from str.smi:\n"
            + "     mview -n 500 -s 9500 str.smi\n"
            + "3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n"
            + "     mview -f \"ID:name:stock\" stock.sdf\n"
            + "4) Display in 2 columns, show SMILES code:\n"
            + "     mview -Sc 2 stock.sdf\n"
            + "5) Search using JChem's command line search module and display the\n"
            + "   structure and the ID field from the results:\n"
            + "     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n"
            + "6) Displaying the progress of a molecular dynamics simulation in real time:\n"
            + "     program_producing_molfiles_on_stdout | mview --real-time -\n"
            + "7) Atom coloring according to property symbols in SDFile:\n"
            + "     mview -p colors.ini -t PPL stock.sdf\n";

    /**
     * Created in the constructor. Every menu, dialog and table operation goes through it.
     */
    private MViewPane viewPane = null;
    private int spaceDimensions = -1;

    /**
     * The running movie thread, or null. A movie thread keeps reading only while this field still
     * refers to it, so assigning null or a newer thread is how other code stops it.
     */
    private Thread realTimeMovieThread = null;

    /**
     * Static because main fills them, from -t and -p through initSdfColoring, before any View
     * exists; the constructor then passes them to the table support. --disposeonexit clears
     * shouldExit.
     */
    private static String sdfColoringPropertyTag = null;
    private static Properties sdfColoringProps = null;
    private static boolean shouldExit = true;

    /**
     * Background reader for --real-time. Each document from the source replaces the document in
     * table cell 0 and triggers a repaint, so a stream of records plays like a movie.
     */
    private class RealTimeMovieThread extends Thread {

        private MDocSource docSource;

        RealTimeMovieThread(MDocSource dsrc) {
            docSource = dsrc;
        }

        public void run() {
            // Starts at 1 and counts the documents read. It is used only to say after which record
            // a read failed.
            int i = 1;
            TableSupport tblsup;
            try {
                tblsup = viewPane.getTableSupport();
                // The loop ends when the source returns null, or when realTimeMovieThread no
                // longer refers to this thread, for example after the "file" action set it to
                // null.
                for (MDocument doc;
                     (doc = docSource.nextDoc()) != null
                        && realTimeMovieThread == this;) {
                    i++;
                    // A false result ends the thread at once; the finally block still runs and
                    // closes the source.
                    boolean success = tblsup.setDocument(0, doc);
                    if (success) {
                        viewPane.repaint();
                    } else {
                        return;
                    }
                }
            } catch (IOException ex) {
                // The read error is shown in a dialog, the loop is left, and the finally block
                // still releases the source.
                viewPane.showErrorDialog(
                    "Read error after molecule " + i + ":\n" + 
                    ex.getMessage(), ex);
            } finally {
                // The field is cleared only if it still names this thread, so a newer movie thread
                // assigned in the meantime is left in place.
                if (realTimeMovieThread == this) {
                    realTimeMovieThread = null;
                }
                // A failure while closing is ignored because the thread is ending anyway.
                try { docSource.close(); } catch (IOException ex) {}
            }
        }
    };


    /**
     * Constructs a View.
     * 
     * @param startAt  starting index
     * @param maxSize  maximal number of structures to be imported
     * @param shSmiles whether show SMILES codes
     * @param shFields whether show fields
     * @param incFields fields to include
     * @param maxCols  maximum number of columns
     * @param maxRows  maximum number of rows
     */
    public View(int startAt, int maxSize, boolean shSmiles, boolean shFields,
                String[] incFields, int maxCols, int maxRows,
                int vhtype) {

        // Installed before any Swing component is created, so the pane and menus built below are
        // created under this look and feel.
        Environment.installPlasticLookAndFeel(false);
        // The three action fields are instance initializers, so they are already set when this
        // constructor body runs and can be configured here before the menus use them.
        initActions();

        try {
            // The resource's content is cast to ImageProducer. An IOException only prints a trace,
            // and the frame keeps its default icon.
            URL u = getClass().getResource("/beldetia/icons/marvin/mview16.png");
            Toolkit tk = Toolkit.getDefaultToolkit();
            Image img = tk.createImage((ImageProducer)u.getContent());
            this.setIconImage(img);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setTitle("MarvinView " + VersionInfo.MARVIN_VERSION);
        Container contentPane = getContentPane();
        // A 1x1 grid makes the single view pane fill the whole content area.
        contentPane.setLayout(new GridLayout(1, 1));

        Environment.setSkinEnabled(true);
        contentPane.add(viewPane = new MViewPane());

        // Key events that reach the frame are forwarded to the pane, which serves as the key
        // listener.
        addKeyListener(viewPane);
        // The frame listens to its own window events so that windowClosing can run the shutdown
        // steps.
        addWindowListener(this);

        viewPane.setBorderWidth(1);
        viewPane.setBackground(new Color(0xcccccc));
        viewPane.setEditable(1);
        viewPane.setSaveIniEnabled(true);
        // Handles the pane's "file" command. It stops any movie thread, opens the pane's current
        // file with its detected format, and restarts the table with that importer.
        viewPane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String cmd = ev.getActionCommand();
                if (cmd.equals("file")) {
                    // Clearing the field makes a running RealTimeMovieThread leave its loop at its
                    // next check.
                    realTimeMovieThread = null;
                    File f = viewPane.getFile();
                    if (f != null) {
                        String path = f.getPath();
                        String format = recognizeFormat(f);
                        if (format != null) {
                            // A recognized format is added as a brace suffix, so the importer is
                            // given the format explicitly. For example, "a.mol" with format F
                            // becomes "a.mol{F}". When recognizeFormat returns null, the bare path
                            // is used.
                            path += "{" + format + "}";
                        }
                        MolImporter mi;
                        try {
                            // "Reading %p" is handed to the importer as its progress message.
                            mi = new MolImporter(path, this, "Reading %p");
                        } catch (IOException ex) {
                            viewPane.showErrorDialog(
                                path + ": file cannot be opened\n" + 
                                ex.getMessage(), ex);
                            // On failure the table is not restarted; the hourglass is ended and
                            // the handler returns.
                            viewPane.endHourglass();
                            return;
                        }
                        viewPane.getTableSupport().start(mi, path);
                        // The title now shows the new file's name, built by getPreferredTitle.
                        setTitle(getPreferredTitle());
                    }
                }
            }
        });

        TableSupport tblsup = viewPane.getTableSupport();
        // These are null unless both -t and -p were given on the command line.
        tblsup.setSDFColoring(sdfColoringPropertyTag, sdfColoringProps);

        // The options are set here, before main starts any import, so the first table is built
        // with them.
        TableOptions tableOptions = tblsup.getTableOptions();
        tableOptions.setStartAt(startAt);
        tableOptions.setMaxSize(maxSize);
        tableOptions.setFieldsShown(shFields);
        tableOptions.setSMILESShown(shSmiles);
        tableOptions.setMaxCols(maxCols);
        tableOptions.setMaxRows(maxRows);
        tableOptions.setViewHandlerType(vhtype);
        // A null array leaves the option's own default. main passes null both for "-f all" and
        // when -f is absent.
        if (incFields != null) {
            tableOptions.setSelectedFields(incFields);
        }

        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenu menu;

        menubar.add(menu = BasicActions.createFileMenu());

        menu.add(new ActionMenuItem(openAction));
        viewPane.makeRecentFileListMenu(menu);
        viewPane.makeSaveAsMenu(menu);
        viewPane.getCommonActions().getSaveImageAction().addTo(menu);
        menu.add(new ActionMenuItem(printAction));
        // On macOS with the screen menu bar property set to "true", the Exit item is left out of
        // the File menu. The property name checked depends on whether the Java version starts with
        // "1.3", matching the name set in the static initializer.
        boolean ismac = System.getProperty("os.name").indexOf("Mac") >= 0;
        String jver = System.getProperty("java.version");
        String macmenu = System.getProperty(jver.startsWith("1.3") ?
                                            "com.apple.macos.useScreenMenuBar" :
                                            "apple.laf.useScreenMenuBar");
        if (!ismac || macmenu == null || !macmenu.equals("true")) {
            menu.add(new ActionMenuItem(exitAction));
        }

        // The menus are added in this order: File, Edit, View, Table, then Tools and Help, which
        // the pane adds.
        menubar.add(menu = BasicActions.createEditMenu(true));
        viewPane.makeEditMenu(menu);

        menubar.add(menu = BasicActions.createViewMenu());
        viewPane.makeViewMenu(menu);

        // The Table menu's label comes from this class's bundle under the key "table", and the
        // table support fills in its items.
        menubar.add(menu = SwingUtil.createMenu(RESOURCES, "table"));
        tblsup.makeTableMenu(menu);

        viewPane.addToolsMenu(menubar);

        viewPane.addHelpMenu(menubar);
    }

    /**
     * Creates a View in EDT.
     */
    private static View createInEDT(
            final int startAt, final int maxSize,
            final boolean shSmiles, final boolean shFields,
            final String[] incFields, final int maxCols, final int maxRows,
            final int vhtype) {
        // The one-element array lets the anonymous Runnable hand the built frame back to the
        // calling thread.
        final View[] w = new View[1];
        try {
            // invokeAndWait blocks until the constructor has finished on the event thread, so w[0]
            // is set once it returns. Any failure prints a trace and exits with status 1.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    w[0] = new View(startAt, maxSize,
                                    shSmiles, shFields, incFields,
                                    maxCols, maxRows, vhtype);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        return w[0];
    }

    private void initActions() {
        // Binds each action to its entry in BasicActions' bundle and to a command-key shortcut: O
        // for open, P for print and Q for exit. This must run before the constructor adds the
        // actions to the menus.
        SwingUtil.initAction(openAction, BasicActions.RESOURCES, "open",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        SwingUtil.initAction(printAction, BasicActions.RESOURCES, "print",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(exitAction, BasicActions.RESOURCES, "exit",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    /**
     * Sets the coloring properties of the molecule in table cells.
     *
     * @param tagName  the field name in SDfile
     * @param colorProp  a Properties object containing the coloring information
     */
    public void setColoring(String tagName, Properties colorProp) {
        // If either argument is null, the method does nothing, and the previous tagName and
        // colorKeys stay in place.
        if (tagName == null || colorProp == null) {
            return;
        }

        this.tagName = tagName;
        // colorKeys is rebuilt on every call. Its size before each add gives the next free atom
        // set number.
        colorKeys = new ArrayList<String>();
        // Keys arrive in the Properties table's hash order, not file order, so the set number an
        // ordinary key receives depends on that order.
        Enumeration e = colorProp.keys();

        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String colorSt = (String)colorProp.get(key);
            Color color;
            try {
                // An unparseable color string prints a message and falls back to black.
                color = ColorParser.parseColor(colorSt);
            } catch (IllegalArgumentException ex) {
                System.err.println("Unknown color string: \"" + colorSt + "\".");
                color = Color.black;
            }
                    
            // "other" maps to atom set 63 and "empty" to set 0, and neither enters colorKeys.
            // Every other key gets set colorKeys.size() + 1. For example, the first two such keys
            // get sets 1 and 2 and are stored at indexes 0 and 1.
            if (key.equals("other")) {
                viewPane.setAtomSetColor(63, color);
            } else if (key.equals("empty")) {
                viewPane.setAtomSetColor(0, color);
            } else {
                viewPane.setAtomSetColor(colorKeys.size() + 1, color);
                // Keys are normalized by sorting their slash-separated parts, so "O/N" and "N/O"
                // both become "N/O".
                colorKeys.add(orderTokens(key, "/"));
            }
            
        }
    }

    /**
     * Splits input on the first character of delimiter, sorts the parts in natural String order
     * (uppercase before lowercase), and joins them with the whole delimiter. For example,
     * ("Cl/Br/F", "/") gives "Br/Cl/F". A null or empty delimiter yields null, and an input with
     * no parts yields "".
     */
    private static String orderTokens(String input, String delimiter) {
        StringTokenizer st = null;

        if (delimiter == null) {
            return null;
        }
        if (delimiter.length() == 0) {
            return null;
        }

        // Only the first delimiter character splits the input. StringTokenizer skips adjacent
        // delimiters, so "a//b" gives just the parts "a" and "b".
        st = new StringTokenizer(input, delimiter.substring(0, 1));

        List<String> list = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        Collections.sort(list);

        String newSt = "";
        for (int y = 0; y < list.size(); y++) {
            if (y > 0) {
                newSt += delimiter;
            }
            newSt += list.get(y);
        }
        return newSt;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    //interface WindowListener:
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Shared by the window's close button and exitAction, which passes null. The event argument is
     * never read.
     */
    public void windowClosing(WindowEvent e) {
        if (viewPane != null) {
            // If the pane reports that the exit was canceled, the window stays open and nothing
            // else runs.
            if (viewPane.isExitCanceled()) return;
            viewPane.exit();
        }
        // The frame is hidden and disposed before the shouldExit check, so with --disposeonexit it
        // is still released even though System.exit is skipped.
        setVisible(false);
        dispose();
        if (shouldExit) {
            System.exit(0);
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Returns "" while the table support has no document source. Otherwise it returns the pane
     * file's name without its directory, or "STDIN" when the pane holds no file, as with piped
     * input.
     */
    private String getInputName() {
        TableSupport tblsup = viewPane.getTableSupport();
        MDocSource dsrc = tblsup.getDocStorage().getDocSource();
        if (dsrc == null) {
            return "";
        }

        File f = viewPane.getFile();
        String path = f != null ? f.getName() : "STDIN";
        return (path);
    }

    /**
     * Builds "<input> - " followed by the program name and version, and drops the prefix when
     * getInputName returns "".
     */
    private String getPreferredTitle() {
        StringBuilder sb = new StringBuilder(getInputName());
        if (sb.length() != 0) {
            sb.append(" - ");
        }
        sb.append("MarvinView " + VersionInfo.MARVIN_VERSION);
        return sb.toString();
    }

    /**
     * Reads the first document on the calling thread. If the source is empty, nothing more
     * happens. Otherwise the title is set and a RealTimeMovieThread reads the rest from the same
     * source.
     */
    private void readStreamRT(MDocSource dsrc) {
        int i = 1;
        try {
            MDocument doc = dsrc.nextDoc();
            // If the first read throws, i is still 1 when the error message is built.
            i++;
            if (doc != null) {
                //MDocument obtained from the first next() can be used as the
                //default viewpane doc (if necessary, can be accessed)
                File f = viewPane.getFile();
                if (f != null) {
                    setTitle(f.getName() + " - "
                        + "MarvinView " + VersionInfo.MARVIN_VERSION);
                } else {
                    setTitle("MarvinView " + VersionInfo.MARVIN_VERSION);
                }
                MDocStorage ds = new MDocStorage(1);
                ds.storeMainDoc(doc, 0);

                // The field is assigned before start, so the thread's ownership check holds from
                // its first iteration.
                realTimeMovieThread = new RealTimeMovieThread(dsrc);
                realTimeMovieThread.start();
            }
        } catch (IOException ex) {
            viewPane.showErrorDialog(
                "Read error after molecule " + i + ":\n" + 
                ex.getMessage(), ex);
        }
    }

    /**
     * Trims the property and rewrites numeric text: "  007 " becomes "7" through Integer, "1.50"
     * becomes "1.5" through Double, and text such as "abc" is kept as it is. A non-empty result is
     * appended as a "key: value" line. The returned value is null when the property is absent.
     */
    private String appendField(Molecule mol, String key, StringBuffer sb) {
        String value = mol.getProperty(key);
        if (value != null) {
            value = value.trim();
            try {
                try {
                    // Integer is tried first, so whole numbers get no ".0": "42" stays "42"
                    // instead of becoming Double's "42.0".
                    Integer inum = Integer.valueOf(value);    //check int
                    value = inum.toString();
                } catch (NumberFormatException ex) {
                    Double dnum = Double.valueOf(value);    //check double
                    value = dnum.toString();
                }
            } catch (NumberFormatException ex) {
            }
            if (!value.equals("")) {
                sb.append(key + ": " + value + "\n");
            }
        }
        return value;
    }

    /**
     * Collects the selected fields in the order given by the options, one "key: value" line each,
     * skipping absent or empty values.
     */
    private String getFields(Molecule mol) {
        StringBuffer sb = new StringBuffer();
        TableSupport tblsup = viewPane.getTableSupport();
        String[] incFields = tblsup.getTableOptions().getSelectedFields();
        for (int i = 0; i < incFields.length; i++) {
            appendField(mol, incFields[i], sb);
        }
        // Drops the final newline; an empty buffer stays empty.
        sb.setLength(sb.length() == 0 ? 0 : sb.length() - 1);    //remove trailing newline
        return sb.toString();
    }

    /**
     * Uses only the first entry of files, which is either the System.in object (from the "-"
     * forms) or a path string. Returns null when no input was given, and main then shows an empty
     * window.
     */
    private MolImporter createCmdLineMolImporter(List files, String stdinOpts,
                                                 boolean realTime) {
        MolImporter mi = null;
        if (files.size() != 0) {		//inputfile or stdin defined
            Object f = files.get(0);
            try {
                // An identity check: main adds the System.in object itself for standard-input
                // arguments.
                if (f == System.in) {
                    mi = new MolImporter((InputStream)f, stdinOpts);
                } else {
                    // In real-time mode the importer is built without the progress message.
                    if (realTime) {
                        mi = new MolImporter((String)f);
                    } else {
                        mi = new MolImporter((String)f, this, "Reading %p");
                    }
                    // Records the file in the pane, so the title and getInputName can show its
                    // name.
                    File file = mi.getFile();
                    if (file != null) {
                        viewPane.setFile(file);
                    }
                }
            } catch (FileNotFoundException ex) {
                // When no such file exists, the argument text itself is parsed as structure data
                // with stdinOpts, so a structure can be given directly on the command line. The
                // process exits only if that also fails.
                ByteArrayInputStream bin = new ByteArrayInputStream(((String)f).getBytes());
                try {
                    mi = new MolImporter(bin, stdinOpts);
                } catch (IOException ioex) {
                    System.err.println(f.toString() + ": not found");
                    System.exit(1);
                }
            } catch (MolFormatException ex) {
                // A format error, and below it any other failure, prints a message and exits with
                // status 1.
                System.err.println(f.toString() + ": " + ex.getMessage());
                System.exit(1);
            } catch (Exception ex) {
                System.err.println("Error: " + f + " is not a structure file.");
                System.exit(1);
            }
        }
        return mi;
    }

    /* Check options in command string for SDF coloring */
    private static void initSdfColoring(String paletteFileName) {
        // -t and -p must be given together; either one alone exits with status 1.
        if (sdfColoringPropertyTag == null && paletteFileName != null) {
            System.err.println("Error: cannot specify palette file without property tag.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && paletteFileName == null) {
            System.err.println("Error: cannot specify property tag without palette file.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && paletteFileName != null) {
            // load palette file
            sdfColoringProps = new Properties();
            try {
                // Loads the palette as a Java properties file, whose entries the constructor later
                // passes to the table support. A missing or unreadable file exits with status 1.
                sdfColoringProps.load(new FileInputStream(paletteFileName));
            } catch (FileNotFoundException e) {
                System.err.println("Error: cannot find palette file:" + paletteFileName);
                System.exit(1);
            } catch (IOException e2) {
                System.err.println("Error during parse of palette file.");
                System.exit(1);
            }
        }
    }

    /**
     * Parses a geometry string.
     * Format <width>x<height>[+<xoffset>+<yoffset>]
     * @return a Rectangle containing only the actually defined coordinates
     * or integer minimum values if a certain coordinate was not defined
     */
    private static Rectangle parseGeometry(String geom) {
        // Integer.MIN_VALUE marks each part that was not given, and showWindow reads it that way.
        Rectangle r = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE);
        geom = geom.trim();
        // Trace for "800x600+10+20": x = 3 and p1 = 7, so width is "800" and height is the text at
        // 4..7, "600". Then p1 moves to 8 and p2 = 10, so x is "10" and y is "20". For "800x" only
        // width is set.
        int x = geom.indexOf('x');
        int p1 = geom.indexOf('+', x >= 0 ? x : 0);
        if (x >= 0) {
            if (x > 0) {
                r.width = Integer.parseInt(geom.substring(0, x));
            }
            String s = null;
            if (p1 > x + 1) {
                s = geom.substring(x + 1, p1);
            } else if (p1 < 0 && x < geom.length() - 1) {
                s = geom.substring(x + 1);
            }
            if (s != null) {
                r.height = Integer.parseInt(s);
            }
        }
        // With no 'x', a leading digit means the string starts with the offset, so "10+20" gives x
        // = 10 and y = 20. A leading '+', as in "+10+20", is skipped by moving p1 past it.
        if (x < 0 && Character.isDigit(geom.charAt(0))) {
            p1 = 0;
        } else if (p1 >= 0) {
            ++p1;
        }
        if (p1 >= 0) {
            int p2 = geom.indexOf('+', p1);
            if (p2 > p1) {
                r.x = Integer.parseInt(geom.substring(p1, p2));
            } else if (p2 < 0 && p1 < geom.length()) {
                r.x = Integer.parseInt(geom.substring(p1));
            }
            // y is read only if characters follow the second '+'. A part that is not a number
            // throws NumberFormatException, which main reports as an option error.
            if (p2 >= 0 && p2 < geom.length() - 1) {
                r.y = Integer.parseInt(geom.substring(p2+1));
            }
        }
        return r;
    }

    private static void showWindow(Window win, Rectangle geom) {
        // pack runs first so the preferred size is known. A requested width or height that is not
        // above zero falls back to the packed size.
        win.pack();
        if (geom == null) 
            geom = new Rectangle(Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
        Dimension size = win.getSize();
        int w = geom.width > 0 ? geom.width : size.width;
        int h = geom.height > 0 ? geom.height : size.height;
        if (w > 0 || h > 0) {
            win.setSize(size = new Dimension(w, h));
        }
        int x = geom.x;
        int y = geom.y;
        // A missing coordinate centres the window along that axis. For example, a screen 1920 wide
        // and a window 800 wide give x = 560.
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension scr = tk.getScreenSize();
            if (x == Integer.MIN_VALUE) {
                x = (scr.width - size.width) / 2;
            }
            if (y == Integer.MIN_VALUE) {
                y = (scr.height - size.height) / 2;
            }
        }
        win.setLocation(x, y);
        win.setVisible(true);
    }

    private String recognizeFormat(File f) {
        String format = null;
        String filename = f.getPath();
        // Splits the path into file and options using MFileFormatUtil. A format given in the
        // options becomes the hint; otherwise getUnguessableFormat supplies one from the file
        // name.
        String[] fileopts = MFileFormatUtil.splitFileAndOptions(filename);
        String[] fmtopts;
        if (fileopts[1] != null) {
            fmtopts = MFileFormatUtil.splitFormatAndOptions(fileopts[1]);
            f = new File(fileopts[0]);
        } else {
            fmtopts = new String[2];
        }
        if (fmtopts[0] == null) {
            fmtopts[0] = MFileFormatUtil.getUnguessableFormat(fileopts[0]);
        }
        try {
            // A first stream is opened and closed at once, so a missing file fails here before any
            // progress monitor is created.
            MolInputStream mis = new MolInputStream(new FileInputStream(f));
            mis.close();

            RandomAccessFile raf = new RandomAccessFile(f.getPath(), "r");
            FileInputStream fis = new FileInputStream(raf.getFD());
            // The detection pass reads through a progress monitor over this frame, titled
            // "Examining <path>", and keeps the format the stream reports.
            ProgressMonitorInputStream pis = new ProgressMonitorInputStream(this, 
                "Examining " + f.getPath(), fis);
            mis = new MolInputStream(new BufferedInputStream(pis),
                                     fmtopts[0],null,f.getPath());
            format = mis.getFormat();
            mis.close();
        } catch (IOException ioex) {
            // On an IOException the trace is printed and null is returned, so the "file" handler
            // uses the path without a suffix.
            ioex.printStackTrace();
        }
        return format;
    }

    // -----------------------------------------------------------
    //          S T A T I C
    // -----------------------------------------------------------

    static {
        // Runs before any frame exists, so the screen menu bar property is already set when Swing
        // builds the menu bar. The property name depends on whether the Java version starts with
        // "1.3".
        String jver = System.getProperty("java.version");
        System.setProperty(jver.startsWith("1.3") ?
                             "com.apple.macos.useScreenMenuBar" :
                             "apple.laf.useScreenMenuBar", "true");

        ResourceBundle rc = null;
        try {
            // A missing bundle prints a message and exits with status 1.
            rc = MarvinPane.getResourceBundle(View.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("properties file not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }

    //Actions
    private final Action openAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {
            viewPane.showFileDialog("open", null);
        }
    };    
    
    private final Action printAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {
            viewPane.print();
        }
    };

    private final Action exitAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ev) {	    
            // Reuses the window-close path, including the cancel check and the shouldExit
            // decision.
            windowClosing(null);
        }
    };

    /**
     * Parses the arguments left to right into local variables, checks the coloring options, builds
     * the frame, starts the import, and finally shows the window on the event thread.
     */
    public static void main(String[] args) {
        String[] incFields = null;	//fields to include, default: all
        boolean shSmiles = false;	//whether show SMILES code
        boolean shFields = false;	//whether show fields
        List<Object> files = new ArrayList<Object>();
        String stdinOpts = null;	//stdin options
        int startAt = STARTAT_DEFAULT;	//index of the first sturcture to be imported
        int maxSize = MAXSIZE_DEFAULT;	//maximal number of structures to be imported
        int vRows = VROWS_DEFAULT;
        int vCols = VCOLS_DEFAULT;
        Rectangle geometry = null;
        int vhtype = 0;            //ViewHandler type
        int debug = 0;
        boolean devel = false;
        double tabScale = -1;
        String paletteFileName = null;
        boolean realTime = false;        

        //Parse options
        for (int i = 0; i < args.length;) {
            String arg = args[i];
            // Any Throwable while an option is handled, such as a missing value (args[++i] out of
            // range) or text that is not a number, prints "Error in option" and exits with status
            // 1. A --debug given earlier adds the stack trace.
            try {
                if (arg.startsWith("--")) {
                    if (arg.equals("--help")) {
                        // --help prints the text and returns before any window is built.
                        System.out.print(help);
                        System.out.flush();
                        return;
                    }
                    if (arg.equals("--debug")) {
                        ++debug;
                    } else if (arg.equals("--devel")) {
                        devel = true;
                    } else if (arg.equalsIgnoreCase("--geometry")) {
                        // --geometry takes the next token as its value.
                        geometry = parseGeometry(args[++i]);
                    } else if (arg.equalsIgnoreCase("--gridbag")) {
                        // vhtype 0 means the default handler, 1 gridbag and 2 spreadsheet; when
                        // several of these options are given, the last one wins.
                        vhtype = 1;
                    } else if (arg.equalsIgnoreCase("--spreadsheet")) {
                        vhtype = 2;
                    } else if (arg.equalsIgnoreCase("--tabscale")) {
                        String s = args[++i];
                        if (s.equals("uniform")) {
                            // "uniform" sets the fixed value 26.4, and any other number is taken
                            // as given. When the option is absent, tabScale stays -1.
                            tabScale = 26.4;
                        } else try {
                            tabScale = Double.valueOf(s);
                        } catch (NumberFormatException ex) {
                            System.err.println("Error in option --tabScale: value can only be a number or \"uniform\"");
                            System.exit(1);
                        }
                    } else if (arg.equals("--real-time")) {
                        realTime = true;
                    } else if (arg.equals("--disposeonexit")) {
                        // Keeps the JVM running after the window closes.
                        shouldExit = false;
                    } else if (arg.equals("--desktoplauncher")) {
                        // ignored here
                    } else {
                        System.err.println("WARNING: Unknown option "
                                        + arg + " --- Use -h for help.");
                    }
                    ++i;
                } else {

                    // "-" reads from standard input. "-(opts)" and "-{opts}" also read from
                    // standard input and keep the text between the brackets as importer options,
                    // so "-{xyz}" gives stdinOpts "xyz".
                    if (arg.equals("-")) {
                        files.add(System.in);
                        ++i;
                    } else if (arg.startsWith("-(") && arg.endsWith(")")
                               || arg.startsWith("-{") && arg.endsWith("}")) {
                        files.add(System.in);
                        stdinOpts = arg.substring(2, arg.length()-1);
                        ++i;
                    } else if (arg.startsWith("-")) {
                        // Single-letter options can be combined in one token. A letter that takes
                        // a value uses the rest of the token if it parses, and otherwise the next
                        // token. So "-n500" sets 500 and ends the token, while in "-Sc 2" S is
                        // set, parsing "" for c fails, and vCols comes from "2".
                        for (int j = 1; j < arg.length(); ++j) {
                            char c = arg.charAt(j);
                            switch (c) {
                            case 'S':
                                shSmiles = true;
                                break;					
                            case 'n':
                                try {
                                    maxSize = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    maxSize = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'f':
                                // -f takes the rest of the token, or the next token if nothing is
                                // left. The fields are colon-separated, and "all" leaves incFields
                                // null so every field is shown. In both cases shFields becomes
                                // true.
                                String s = arg.substring(j + 1);
                                j = arg.length();
                                if (s.equals("")) {
                                    s = args[++i];
                                }
                                
                                if (!s.equals("all")) {
                                    StringTokenizer st = new StringTokenizer(s, ":");
                                    int n = st.countTokens();
                                    incFields = new String[n];
                                    for (int t = 0; t < n; t++) {
                                        incFields[t] = st.nextToken();
                                    }
                                }
                                shFields = true;
                                break;
                            case 's':
                                try {
                                    startAt = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    startAt = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'h':
                                System.out.println(help);
                                return;
                            case 'c':	//cols
                                try {
                                    vCols = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    vCols = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 'r':	//rows
                                try {
                                    vRows = Integer.parseInt(arg.substring(j + 1));
                                    j = arg.length();
                                } catch (Throwable e) {
                                    vRows = Integer.parseInt(args[++i]);
                                }
                                break;
                            case 't':	//tagName for SDF coloring
                                try {
                                    sdfColoringPropertyTag = arg.substring(j + 1);
                                    // For -t and -p an empty remainder is not a valid value, so
                                    // the thrown exception sends the code to the next token
                                    // instead.
                                    if (sdfColoringPropertyTag.length() == 0) {
                                        throw new Exception();
                                    }
                                    j = arg.length();
                                } catch (Throwable e) {
                                    sdfColoringPropertyTag = args[++i];
                                }
                                break;
                            case 'p':	//palette fileName for SDF coloring
                                try {
                                    paletteFileName = arg.substring(j + 1);
                                    if (paletteFileName.length() == 0) {
                                        throw new Exception();
                                    }
                                    j = arg.length();
                                } catch (Throwable e) {
                                    paletteFileName = args[++i];
                                }
                                break;
                            default:
                                // An unknown letter only prints a warning; the remaining letters
                                // of the token are still processed.
                                System.err.println("WARNING: Error in option "
                                            + arg + " --- Use -h for help.");
                            }
                        }
                        // Skips this token. Any values read with args[++i] were already skipped.
                        ++i;
                    } else {
                        // Tokens that are not options are inputs. Several may be given, but only
                        // the first is imported.
                        files.add(arg);
                        ++i;
                    }
                }
            } catch (Throwable e) {
                System.err.println("Error in option: " + arg + " --- Use -h for help.");
                if (debug != 0) {
                    e.printStackTrace();
                }
                System.exit(1);
            }
        }

        //Tabcoloring init
        initSdfColoring(paletteFileName);

        final int fin_startAt = startAt, fin_maxSize = maxSize;
        final int fin_vRows = vRows, fin_vCols = vCols;
        final String[] fin_incFields = incFields;
        final boolean fin_shSmiles = shSmiles, fin_shFields = shFields;
        final int fin_vhtype = vhtype;
        
	final View w;
        // Built on the event thread and waited for, so the settings below act on a fully
        // constructed frame.
        w = createInEDT(fin_startAt, fin_maxSize,
                        fin_shSmiles, fin_shFields, fin_incFields,
                        fin_vCols, fin_vRows, fin_vhtype);        
        w.viewPane.setTabScale(tabScale);
        w.viewPane.setDebug(debug);
        w.viewPane.setExperimentalEnabled(devel);

        MolImporter mi = null;
        // Null when no input argument was given; the window then opens empty.
        mi = w.createCmdLineMolImporter(files, stdinOpts, realTime);
        if (mi != null) {
            if (realTime) {
                // In real-time mode the first document is read here and the rest on the movie
                // thread.
                w.readStreamRT(mi);
            } else {
                TableSupport tblsup = w.viewPane.getTableSupport();
                try {
                    // Otherwise the import starts at once, labelled with the input name. An
                    // interruption, or a failure wrapped in InvocationTargetException, prints the
                    // cause and exits with status 1.
                    tblsup.startNow(mi, w.getInputName());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                } catch (InvocationTargetException ex) {
                    ex.getTargetException().printStackTrace();
                    System.exit(1);
                }
            }
        }

        Rectangle fgeometry = geometry;
        // The title and window display happen on the event thread after the import has started. A
        // null geometry gives the packed size, centred on the screen.
        EventQueue.invokeLater(new Runnable() {
                public void run() { 
                    w.setTitle(w.getPreferredTitle());
                    showWindow(w, fgeometry);
                }
            });
    }
}
