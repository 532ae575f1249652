/*
 * Builds the clustering window inside either a standalone frame or an applet by creating the
 * viewer, importer, exporter and action handler, then adding a menu bar and toolbar. The public
 * methods forward import, clustering and report requests to the importer, and each import path
 * ends by switching the viewer back to the default mode so the toolbar is refreshed. main reads an
 * optional data file name from the first argument and builds the frame on the event thread. It
 * then queues a second event-thread task that loads that file, or the bundled sample set when no
 * argument was given.
 */
package beldetia.clustering.gui;

import beldetia.clustering.JKlustorImport;
import beldetia.clustering.LibraryMCS;
import beldetia.clustering.MGraph;
import beldetia.clustering.gui.component.ClusterViewer;
import beldetia.util.CmdLine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JKlustor {

    Log log = LogFactory.getLog(JKlustor.class);

    /**
     * Joined with version to form the frame title in main, giving "Library MCS 0.7".
     */
    public static final String title = "Library MCS";
    public static final String version = "0.7";

    // command line options
    protected static CmdLine cmdLine = null;

    /** Mode of importing MGraph (data and props).*/
    protected static int mode = 1;

    /** Index numbers of molecule properties. */
    protected static int[] properties = null;

    /**
     * The file containing the molecules to be loaded in the base frame.
     */
    protected static String data = null;

    private LibraryMCS libMCS = null;
    private MGraph workGraph = null;

    private JKMenuBar mainMenuBar;
    private JKToolBar toolBar;
    private ClusterViewer clusterViewer;
    private JKlustorImport dataImporter;
    private JKlustorExport dataExporter;
    JKlustorActions actionHandler;

    /**
     * Applied to the viewer in init; frame.pack() in the frame constructor sizes the window from
     * it.
     */
    private Dimension preferredSize = new Dimension(800, 615);
    // 1 = MView, 2 = tree table, 3 = R-group
    private int defaultViewerMode = 2;


    public JKlustor(JApplet applet) {
        // init must run first because the next lines use clusterViewer and dataImporter, which
        // only init creates.
        init();
        // Create and set up the content pane.
        applet.getContentPane().add(clusterViewer, BorderLayout.CENTER);
        dataImporter.setProgressPanel(clusterViewer.getProgressPanel());

        createMenubar(applet);
        createToolbar(applet);

        setClusterViewerModeToDefault();
    }

    public JKlustor(JFrame frame) {
        setIconImage(frame);
        init();
        // Create and set up the content pane.
        frame.getContentPane().add(clusterViewer, BorderLayout.CENTER);
        dataImporter.setProgressPanel(clusterViewer.getProgressPanel());

        createMenubar(frame);
        createToolbar(frame);

        // Closing the window does nothing by itself; the listener below routes it through the exit
        // action instead.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                actionHandler.invokeExitAction();
            }
        });
        // Packs after the viewer, menu bar and toolbar are added, so the packed size covers all
        // three.
        frame.pack();

        setClusterViewerModeToDefault();
    }


    /**
     * Drops the viewer, graph and importer. Afterwards setGraph, the import methods and clustering
     * would throw NullPointerException, while the mode getters and setters still work through
     * their null checks.
     */
    public void onRemove() {
        clusterViewer.onRemove();
        clusterViewer = null;
        workGraph = null;
        dataImporter = null;
    }

    public void importStructures(String fileName) throws Exception {
        if (log.isTraceEnabled())
            log.trace("importStructures( \"" + fileName + "\" )");
        dataImporter.importStructures(fileName);
        setClusterViewerModeToDefault();
    }

    public void importStructures(String fileName, int[] selectedProperties) throws Exception {
        dataImporter.importStructures(fileName, selectedProperties);
        setClusterViewerModeToDefault();
    }

    public void importStructures(InputStream is) throws Exception {
        dataImporter.importStructures(is);
        setClusterViewerModeToDefault();
    }

    public void importStructures(InputStream is, int[] selectedProperties) throws Exception {
        dataImporter.importStructures(is, selectedProperties);
        setClusterViewerModeToDefault();
    }

    public void addStructures(String fileName) throws Exception {
        dataImporter.addStructures(fileName);
        setClusterViewerModeToDefault();
    }

    /**
     * @return true if the viewer is (or by default would be) in MView mode; false otherwise
     */
    public boolean isMViewMode() {
        // Without a viewer, for example after onRemove, the answer comes from defaultViewerMode,
        // so with the default of 2 only isTreeTableMode returns true.
        if (clusterViewer != null) return clusterViewer.isMViewMode();
        return defaultViewerMode == 1;
    }

    public boolean isRGroupMode() {
        if (clusterViewer != null) return clusterViewer.isRGroupMode();
        return defaultViewerMode == 3;
    }

    public boolean isTreeTableMode() {
        if (clusterViewer != null) return clusterViewer.isTreeTableMode();
        return defaultViewerMode == 2;
    }

    public void setClusterViewerModeToDefault() {
        // Maps 1, 2 and 3 to the three mode setters. With the current default of 2 this picks the
        // tree table, and any other value throws.
        switch (defaultViewerMode) {
            case 1:
                setMViewMode();
                break;
            case 2:
                setTreeTableMode();
                break;
            case 3:
                setRGroupMode();
                break;
            default:
                throw new UnsupportedOperationException("Invalid default view mode");
        }
    }

    public void setMViewMode() {
        if (clusterViewer != null) clusterViewer.setMViewMode();
        // Refreshes the toolbar after the viewer changes mode, and skips it while the toolbar is
        // not yet built.
        if (toolBar != null) toolBar.update();
    }

    public void setRGroupMode() {
        if (clusterViewer != null) clusterViewer.setRGroupMode();
        if (toolBar != null) toolBar.update();
    }

    public void setTreeTableMode() {
        if (clusterViewer != null) clusterViewer.setTreeTableMode();
        if (toolBar != null) toolBar.update();
    }

    public void clustering() {
        // Reset is called before calculate, so each run starts from the importer's reset state.
        dataImporter.resetLibMCS();
        dataImporter.calculateLibMCS();
    }

    public void levelClustering() {
        dataImporter.levelClustering();
        // The viewer refresh runs only while a viewer exists, so this is skipped after onRemove.
        if (clusterViewer != null) clusterViewer.updateStructure();
    }


    public void showReport() {
        // Deferred to the event dispatch thread, so the report is shown only after the current
        // event has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dataImporter.showReport();
            }
        });
    }

    public static void setIconImage(JFrame frame) {
        try {
            // Resolved relative to this class's package. A missing resource prints a message and
            // leaves the frame's default icon.
            URL u = JKlustor.class.getResource("icons/jklustor16.png");
            if (u != null) {
                // Reads the resource as an ImageProducer; any failure here is caught below and
                // only printed.
                Image img = Toolkit.getDefaultToolkit().createImage((ImageProducer) u.getContent());
                frame.setIconImage(img);
            } else {
                System.out.println("URL not found: " + u);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // primitive getters

    public ClusterViewer getClusterViewer() {
        return clusterViewer;
    }

    public void showDefaultGraph() {
        if (log.isTraceEnabled())
            log.trace("showDefaultGraph()");
        try {
            // Tries the bundled SDF with property indices 1 to 4.
            dataImporter.importStructures("beldetia/clustering/data/SC1000.sdf", new int[]{1, 2, 3, 4});
        } catch (Exception e) {
            if (log.isTraceEnabled())
                log.trace("Exception", e);
            try { // fall back to a built-in test graph
                // Used only if the bundled file fails to import. If this fallback fails too, both
                // stack traces are printed and the window stays as it was.
                setGraph(dataImporter.createDefaultTestGraph());
            } catch (Exception e2) {
                e.printStackTrace();
                e2.printStackTrace();
            }
        }
        // Runs whether the import succeeded, fell back or failed, so the viewer always ends in the
        // default mode.
        setClusterViewerModeToDefault();
    }

    public JKlustorImport getDataImporter() {
        return dataImporter;
    }

    public JKlustorExport getDataExporter() {
        return dataExporter;
    }

    public JKlustorActions getActionHandler() {
        return actionHandler;
    }

    public LibraryMCS getLibMCS() {
        return libMCS;
    }

    public void setLibMCS(LibraryMCS libMCS) {
        this.libMCS = libMCS;
    }

    public void setGraph(MGraph g) {
        // Needs a live viewer, so calling this after onRemove throws NullPointerException.
        workGraph = g;
        clusterViewer.setGraph(g);
    }

    public MGraph getGraph() {
        return workGraph;
    }


    // handlers

    public void handleError(Throwable t) {
        actionHandler.handleErrors(t);
    }


    // create phase


    private void init() {
        clusterViewer = new ClusterViewer();
        clusterViewer.setPreferredSize(preferredSize);

        // The importer receives this instance and the current static mode.
        dataImporter = new JKlustorImport(this);
        dataImporter.setMode(mode);

        dataExporter = new JKlustorExport();

        // Created last, after the viewer, importer and exporter it works with. The close listener
        // and handleError rely on it.
        actionHandler = new JKlustorActions(this);
    }


    private void createToolbar(JFrame mainFrame) {
        toolBar = new JKToolBar(this);
        mainFrame.getContentPane().add(toolBar, BorderLayout.PAGE_START);
    }

    private void createToolbar(JApplet mainApplet) {
        toolBar = new JKToolBar(this);
        mainApplet.getContentPane().add(toolBar, BorderLayout.PAGE_START);
    }

    private void createMenubar(JFrame mainFrame) {
        // The boolean is false for a frame and true for an applet, so the menu bar knows which
        // host it runs in.
        mainMenuBar = new JKMenuBar(this, false);
        mainFrame.setJMenuBar(mainMenuBar);
    }

    private void createMenubar(JApplet mainApplet) {
        mainMenuBar = new JKMenuBar(this, true);
        mainApplet.setJMenuBar(mainMenuBar);
    }


    // main method

    public static void main(String[] args) {

        Log log = LogFactory.getLog(JKlustor.class);
        if (log.isDebugEnabled())
            log.debug("main()");

        // The system look and feel is installed only when it is the Windows one; on other systems
        // Swing keeps its default.
        if (UIManager.getSystemLookAndFeelClassName().equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (args != null && args.length > 0) {
            // Only the first argument is used; any further arguments are ignored.
            data = args[0];
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JFrame mainFrame = new JFrame(title + " " + version);
                final JKlustor jKlustor = new JKlustor(mainFrame);
                mainFrame.setLocationRelativeTo(null);
                mainFrame.setVisible(true);
                // Queued as a separate event-thread task, so the import starts only after the
                // frame has been shown.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            if (data != null) { //data file was given in command-line of main
                                jKlustor.importStructures(data, properties);
                            } else { //no data file
                                jKlustor.showDefaultGraph();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

}
