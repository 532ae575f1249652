/*
 * Builds the main window: a File menu and a Help menu, plus an icon toolbar whose buttons call the
 * same handlers as the matching menu items. Most table actions build a worker object and run it on
 * a single background thread. The worker gets this frame, the current ConnectionHandler and,
 * except for Creator, the settings Properties. A new action is ignored while that thread is still
 * alive. Connect replaces the ConnectionHandler, and the Appearance items switch the look and feel
 * and save the choice. Help items open documentation from a directory found through the class
 * path, or from a web address, and exit closes settings and the connection before ending the JVM.
 */
package beldetia.jchem.gui;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.BrowserLauncher;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringUtil;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Top-level window. Its constructor reads the settings and locates the install directory, and it
 * throws a RuntimeException if the settings cannot be read.
 */
public class JChemFrame extends javax.swing.JFrame{

    private JToolBar toolBar;
    private JPanel toolBarPanel;
    private JButton connectButton;
    private JButton createTableButton;
    private JButton importButton;
    private JButton exportButton;
    private JButton deleteButton;
    private JButton optionsButton;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JMenu toolsMenu;
    private JMenuItem connectMenuItem;
    private JMenuItem createTableMenuItem;
    private JMenuItem importMenuItem;
    private JMenuItem exportMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenuItem tableOptionsMenuItem;
    private JMenuItem optionsMenuItem;
    private JMenu appearanceMenu;
    private JMenuItem regenerateMenuItem;
    private JMenuItem admGuideMenuItem;
    private JMenuItem jchemDocMenuItem;
    private JMenuItem jchemAboutMenuItem;
    private JMenuItem exitMenuItem;
    /**
     * Holds the appearance radio items so that only one is selected. initComponents replaces it
     * with a fresh group, and setLFButtons resyncs the selection from it.
     */
    private ButtonGroup bg = new ButtonGroup();
    /**
     * Current connection holder, null until connect succeeds. Each worker receives whatever
     * reference is held here when the worker is built.
     */
    private ConnectionHandler conh = null;
    private SettingsHandler settingsHandler;
    /**
     * The single background worker thread. The synchronized helpers below create, test and start
     * it, and an action is refused while it is alive.
     */
    Thread activeThread = null;
    /**
     * Install directory found from the class-path entry of JARNAME, or null if that entry is
     * absent. getFullUrl uses it to choose between local and web documentation.
     */
    private String jchemPath = null;
    /**
     * Jar file name searched for among the class-path entries to find the install directory.
     */
    private static String JARNAME = "jchem.jar";
    /**
     * Class path and file separator system properties. Both stay null if reading them raises a
     * SecurityException.
     */
    private String cp = null;
    private String fs = null;

    /** Creates new form JChemFrame */
    public JChemFrame() {
        // Components are built and packed before settingsHandler exists. initComponents uses only
        // UIManager, not the settings.
        initComponents();	
		pack();
        setResizable(false);
        try {
            // Almost every action needs the settings, so a read failure aborts construction with
            // an unchecked exception that keeps the IOException as its cause.
            settingsHandler = new SettingsHandler();
        }
        catch (IOException e) {
            //TODO fogadni null-t?
            throw new RuntimeException("Cannot read settings: " + e.getMessage(), e);
        }

        try {
            // Both values must be read before getJChemPath, which splits cp into entries and
            // matches them using fs.
            cp = System.getProperty("java.class.path");
            fs = System.getProperty("file.separator");
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
        jchemPath = getJChemPath();
        if (jchemPath != null) {
            // Points the browser launcher at a helper script under the install directory. For
            // example, a jchemPath of /opt/x/lib/.. gives /opt/x/lib/../bin/np/runbrowser.sh.
            BrowserLauncher.setScriptToRunBrowser(jchemPath +
                                            "/bin/np/runbrowser.sh");
        }
    }

    /**
     * Creates the worker thread but does not start it. Its priority is one below normal, so the
     * GUI thread is favoured. Callers check isActiveThreadRunning, then call this, then
     * startActiveThread.
     */
    private synchronized void setActiveThread(Runnable r) {
        activeThread = new Thread(r);
        activeThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * True only while a worker thread exists and has not finished. The table, options, appearance
     * and connect handlers test this and do nothing when it is true.
     */
    private synchronized boolean isActiveThreadRunning() {
        return activeThread != null && activeThread.isAlive();
    }

    /**
     * Starts the thread made by the last setActiveThread call. A Thread can be started only once,
     * so each setActiveThread is followed by exactly one call to this.
     */
    private synchronized void startActiveThread() {
        activeThread.start();
    }

    /** This method is called from within the constructor to
         * initialize the form.
          */
    private void initComponents() {
        setTitle("JChemManager");
		// Closing the window goes through exitForm, so settings and the connection are closed
		// before the JVM exits.
		addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm();
            }
        });

        getContentPane().setLayout(new java.awt.BorderLayout());

        //menu
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        fileMenu.setText("File");
        connectMenuItem = new JMenuItem();
        connectMenuItem.setText("Connect");
        // Each menu item forwards to a handler method. The toolbar buttons below call the same
        // handlers, so each behaviour is defined once.
        connectMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectMenuItemActionPerformed();
            }
        });
        fileMenu.add(connectMenuItem);
        createTableMenuItem = new JMenuItem();
        createTableMenuItem.setText("Create table");
        createTableMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createTableMenuItemActionPerformed();
            }
        });
        fileMenu.add(createTableMenuItem);
        importMenuItem = new JMenuItem();
        importMenuItem.setText("Import");
        importMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importMenuItemActionPerformed();
            }
        });
        fileMenu.add(importMenuItem);
        exportMenuItem = new JMenuItem();
        exportMenuItem.setText("Export");
        exportMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportMenuItemActionPerformed();
            }
        });
        fileMenu.add(exportMenuItem);
        deleteMenuItem = new JMenuItem();
        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteMenuItemActionPerformed();
            }
        });
        fileMenu.add(deleteMenuItem);
        tableOptionsMenuItem = new JMenuItem();
        tableOptionsMenuItem.setText("Table Options");
        tableOptionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                tableOptionsMenuItemActionPerformed();
            }
        });
        fileMenu.add(tableOptionsMenuItem);

        optionsMenuItem = new JMenuItem();
        optionsMenuItem.setText("Options");
        optionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                optionsMenuItemActionPerformed();
            }
        });
        fileMenu.add(optionsMenuItem);
        fileMenu.addSeparator();

        //appearance
        appearanceMenu = new JMenu();
        appearanceMenu.setText("Appearance");
        fileMenu.add(appearanceMenu);

        //gather info about LookAndFeels
		UIManager.LookAndFeelInfo[] lf = UIManager.getInstalledLookAndFeels();

		// Replaces the group made at field initialization, so the loop fills an empty group.
		bg = new ButtonGroup();
		for (int x = 0; x < lf.length; x++) {
			JRadioButtonMenuItem newItem = new JRadioButtonMenuItem();

			String name = lf[x].getName();
			newItem.setText(name);
			String className = lf[x].getClassName();
			// The component name stores the look-and-feel class name.
			// appearanceMenuActionPerformed and setLFButtons read it back with getName.
			newItem.setName(className);

            // Only looks and feels that install without error get a menu item. validLookAndFeel
            // tries each one and then puts back the current one.
            if (validLookAndFeel(className)) {
                newItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
		    		appearanceMenuActionPerformed(evt);
                    }
                });
                appearanceMenu.add(newItem);
			    bg.add(newItem);
            }
		}//end for-loop

        //set radio button states
		setLFButtons(bg);

        fileMenu.addSeparator();

        regenerateMenuItem = new JMenuItem();
        regenerateMenuItem.setText("Regenerate");
        regenerateMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                regenerateMenuItemActionPerformed();
            }
        });
        fileMenu.add(regenerateMenuItem);

        fileMenu.addSeparator();

        exitMenuItem = new JMenuItem();
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed();
            }
        });
        fileMenu.add(exitMenuItem);
        menuBar.add(fileMenu);
        helpMenu = new JMenu();
        helpMenu.setText("Help");
        admGuideMenuItem = new JMenuItem();
        admGuideMenuItem.setText("Administration Guide");
        admGuideMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                admGuideMenuItemActionPerformed();
            }
        });
        helpMenu.add(admGuideMenuItem);
        jchemDocMenuItem = new JMenuItem();
        jchemDocMenuItem.setText("JChem Documentation");
        jchemDocMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jchemDocMenuItemActionPerformed();
            }
        });
        helpMenu.add(jchemDocMenuItem);
        jchemAboutMenuItem = new JMenuItem();
        jchemAboutMenuItem.setText("About");
        jchemAboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jchemAboutMenuItemActionPerformed();
            }
        });
        helpMenu.add(jchemAboutMenuItem);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        //toolbar
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // The toolbar holds one left-aligned FlowLayout panel with 5-pixel gaps, which keeps the
        // buttons packed at the left edge.
        toolBar.setLayout(new BoxLayout(toolBar,BoxLayout.X_AXIS));
        toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        connectButton = new JButton();
        connectButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/connect.gif")));
        connectButton.setToolTipText("Connect to database through JDBC");
        connectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectButtonActionPerformed();
            }
        });
        toolBarPanel.add(connectButton);
        createTableButton = new JButton();
        createTableButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/create.gif")));
        createTableButton.setToolTipText("Create a structure table");
        createTableButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createTableButtonActionPerformed();
            }
        });
        toolBarPanel.add(createTableButton);
        importButton = new JButton();
        importButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/import.gif")));
        importButton.setToolTipText("Import structures");
        importButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed();
            }
        });
        toolBarPanel.add(importButton);
        exportButton = new JButton();
        exportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/export.gif")));
        exportButton.setToolTipText("Export structures");
        exportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportButtonActionPerformed();
            }
        });
        toolBarPanel.add(exportButton);
        deleteButton = new JButton();
        deleteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/delete.gif")));
        deleteButton.setToolTipText("Drop table");
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed();
            }
        });
        toolBarPanel.add(deleteButton);
        optionsButton = new JButton();
        optionsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/options.gif")));
        optionsButton.setToolTipText("Set options");
        optionsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                optionsButtonActionPerformed();
            }
        });
        toolBarPanel.add(optionsButton);
        toolBar.add(toolBarPanel);
        getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
    }

    /**
     * Creator receives only the frame and the connection holder. The other workers also receive
     * the settings Properties.
     */
    private void createTableMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Creator creator = new Creator(this, conh);
            setActiveThread(creator);
            startActiveThread();
        }
    }

    /**
     * Each toolbar handler below only forwards to its menu-item handler, so the running-thread
     * check applies to both.
     */
    private void exportButtonActionPerformed() {
        exportMenuItemActionPerformed();
    }

    private void deleteButtonActionPerformed() {
        deleteMenuItemActionPerformed();
    }

    private void optionsButtonActionPerformed() {
        optionsMenuItemActionPerformed();
    }

    private void importButtonActionPerformed() {
        importMenuItemActionPerformed();
    }

    private void createTableButtonActionPerformed() {
        createTableMenuItemActionPerformed();
    }

    private void connectButtonActionPerformed() {
        connectMenuItemActionPerformed();
    }

    /**
     * Connect runs on the calling thread, not as a worker. It is still refused while a worker
     * runs, because connect closes the previous handler, which that worker may hold.
     */
    private void connectMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            connect(this);
        }
    }

    private void exitMenuItemActionPerformed() {
        exitForm();
    }

    private void exportMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            // Built with the connection holder current at this moment, which is null if connect
            // has never succeeded.
            Exporter exporter = new Exporter(this, conh,
                                            settingsHandler.getSettings());
            setActiveThread(exporter);
            startActiveThread();
        }
    }

    private void deleteMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Deletor deletor = new Deletor(this, conh,
                                            settingsHandler.getSettings());
            setActiveThread(deletor);
            startActiveThread();
        }
    }

    private void tableOptionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            TableOptionsSetter opt = new TableOptionsSetter(this, conh,
                                            settingsHandler.getSettings());
            setActiveThread(opt);
            startActiveThread();
        }
    }

    private void optionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            OptionsHandler oh = new OptionsHandler(this, conh);
            // OptionsHandler runs directly through go() on the calling thread, so it never
            // occupies activeThread.
            oh.go();
        }
    }

     private void appearanceMenuActionPerformed(java.awt.event.ActionEvent evt) {
        if (!isActiveThreadRunning()) {
            // The source is a radio item whose name holds the class name set in initComponents.
            // Any source that is not a JComponent is ignored.
            Object t = evt.getSource();
            if (!(t instanceof JComponent)) {
                return;
            }
            String className = ((JComponent) t).getName();
            try {
                // The look and feel is switched first, and only if that succeeds is the class name
                // stored under gui.lookAndFeel.className and saved. A failed save is ignored, so
                // the change then lasts only for this session.
                UIManager.setLookAndFeel(className);
                try {
                    settingsHandler.getSettings().put("gui.lookAndFeel.className",
                                                                    className);
                    settingsHandler.save();
                }
                catch (IOException ie) {
                }
            }
            catch (Exception e) {
                System.err.println("Could not set Look And Feel:" + className);
                // On failure the radio items are resynced to the look and feel still in use, which
                // undoes the selection made by the click.
                setLFButtons(bg);
            }
            // Runs in both outcomes. Existing components must reload their UI delegates, and pack
            // resizes the non-resizable frame to its new preferred size.
            SwingUtilities.updateComponentTreeUI(this);
            pack();
        }
    }

    private void regenerateMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Regenerator regenerator = new Regenerator(this, conh,
                                            settingsHandler.getSettings());
            setActiveThread(regenerator);
            startActiveThread();
        }

    }

    private void importMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Importer importer = new Importer(this, conh,
                								settingsHandler.getSettings());
            setActiveThread(importer);
            startActiveThread();
        }
    }

    private void admGuideMenuItemActionPerformed() {
		try {
            // Opens a local file path when the install directory is known, and a web address
            // otherwise; see getFullUrl.
            BrowserLauncher.openURL(getFullUrl("doc/admin/index.html"));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void jchemDocMenuItemActionPerformed() {
		try {
            BrowserLauncher.openURL(getFullUrl("index.html"));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void jchemAboutMenuItemActionPerformed() {
        // Combines the version constant with the JVM vendor and version and the OS arch, name and
        // version system properties.
        String s = "JChem Manager " + VersionInfo.JCHEM_VERSION + "\n" + "\n" +
                "JVM : " + System.getProperty("java.vendor") + " " +
                System.getProperty("java.version") + "\n" +
                "OS  : " + System.getProperty("os.arch") + " " +
                System.getProperty("os.name") + " " +
                System.getProperty("os.version");

        // A single OK choice replaces the standard button set of the option dialog.
        Object[] options = {"OK"};
        JOptionPane.showOptionDialog(this, s,"About", JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    }

    /** Exit the Application */
    private void exitForm() {
        // Each close step catches its own exception. A failed settings close does not stop the
        // connection close, and neither failure stops System.exit.
        try {
            settingsHandler.close();
        }
        catch (IOException e) {
        }
        try {
            // The holder is closed only when it wraps a non-null connection.
            if (conh != null && conh.getConnection() != null) {
                conh.close();
            }
        }
        catch (SQLException e) {
        }
        conh = null;
        System.exit(0);
    }

    /**
     * Opens the connect dialog.
     *
     * @param parent
     */
    public void connect(JFrame parent) {
        // While the connect dialog is open, the parent is disabled and shows a wait cursor. The
        // finally block restores the cursor, re-enables the parent and brings it to the front,
        // including after the early return.
        Cursor prevCursor = null;
        if (parent != null) {
            prevCursor = parent.getCursor();
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            parent.setEnabled(false);
        }
        try {
            Connector connector = new Connector(parent,
                                                settingsHandler.getSettings());
            ConnectionHandler newConh = connector.go();
            // A null result keeps an existing connection and returns. With no earlier connection,
            // exitForm ends the application.
            if (newConh == null) {
                if (conh != null) {
                    return;
                }
                exitForm();
            }

            // A handler with a live connection replaces the old one, which is closed first, and a
            // close failure is ignored so the swap still happens. A handler without a connection
            // leaves an existing conh in place and exits only when there was none.
            if (newConh.getConnection() != null) {
                try {
                    if (conh != null) {
                        conh.close();
                    }
                }
                catch (SQLException e) {
                    ;
                }
                conh = newConh;
            }
            else if (conh == null) {
                exitForm();
            }
        }
        finally {
            if (parent != null) {
                parent.setCursor(prevCursor);
                parent.setEnabled(true);
                parent.toFront();
            }
        }
    }

    /**
     * @param fileName
     * @param pathList
     * @return the path in the given <code>pathList</code> which ends with the
     * given <code>fileName</code>
     */
    private String getPathFromPathList(String fileName, String pathList) {
        String path = null;
        try {
            String s = System.getProperty("path.separator");
            // Only the first character of path.separator is used as the delimiter. Example: with
            // separator ':', fs '/' and pathList a.jar:/opt/x/lib/jchem.jar, the second entry ends
            // with /jchem.jar and is returned. A bare jchem.jar entry also matches by equality,
            // the first match wins, and null means no match.
            StringTokenizer st = new StringTokenizer(pathList, s.substring(0,1));
            while (path == null && st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.endsWith(fs + fileName) || token.equals(fileName)) {
                    path = token;
                }
            }
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return path;
    }

    /**
     * @return The JChem directory derived from the location of the JChem jar
     * on the class path, if it is possible to find, null otherwise.
     */
    private String getJChemPath() {
        String path = null;
        String jarPath = getPathFromPathList(JARNAME, cp);
        // Stays null when the jar is not on the class path. getFullUrl then uses the web address,
        // and the constructor sets no browser script.
        if (jarPath != null) {
            path = StringUtil.replaceString(jarPath, JARNAME, "..");
        }
        return path;
    }

    private String getFullUrl(String relativePath) {
        String path = jchemPath;
        if (path != null) {
            // Relative paths are written with '/' and converted to the platform separator before
            // being appended to the install directory.
            String rp = StringUtil.replaceString(relativePath, "/", fs);
            path = path + fs + rp;
        }
        else {
            // Without a local directory, the relative path is appended unchanged to a fixed
            // documentation web address.
            path = "http://docs.example/jchem/" + relativePath;
        }
        return path;
    }

    public Connection getConnection() {
        // Returns null when no connection holder exists yet.
        if (conh != null) {
            return conh.getConnection();
        }
        return null;
    }

    public Properties getSettings() {
        // Exposes the same settings object that the workers are given.
        return settingsHandler.getSettings();
    }

    public static void main(String args[]) {
        // The constructor already reads settings and builds the menus; show makes the packed frame
        // visible.
        new JChemFrame().show();
    }

	private void setLFButtons(ButtonGroup bg) {
		Enumeration buttons = bg.getElements();
		while (buttons.hasMoreElements()) {
            Object o = buttons.nextElement();
            if (o instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem rb = (JRadioButtonMenuItem)o;
                // Selects the item whose stored class name equals the current look and feel's
                // class and deselects the rest. If no item matches, none is selected.
                rb.setSelected(rb.getName().equals(
                    UIManager.getLookAndFeel().getClass().getName()));
            }
        }
    }

    /**
     * @param lf Look And Feel class name
     * @return true if the given Look And Feel is supported, false otherwise
     */
    private boolean validLookAndFeel(String lf) {
        // Trial-installs the named look and feel, then reinstalls the previous instance, so
        // UIManager ends up unchanged. Any exception from the trial marks the name as invalid.
        boolean valid = true;
        LookAndFeel currentLF = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(lf);
        }
        catch (Exception e) {
            valid = false;
        }
        try {
            // The restore reuses the same LookAndFeel instance that was active before the trial. A
            // failure is only reported on stderr.
            UIManager.setLookAndFeel(currentLF);
        }
        catch (UnsupportedLookAndFeelException e1) {
            //it is not supposed to happen
            System.err.println("Error while testing Look and Feels.");
            System.err.print("Cannot restore system Look And Feel: ");
            System.err.println(currentLF.getName());
        }
        return valid;
    }
}
